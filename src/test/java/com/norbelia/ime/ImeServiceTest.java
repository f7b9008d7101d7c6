/*
 * End-to-end tests of ImeService under Robolectric. A real DatagramSocket plays the desktop and
 * sends to port 6321 on loopback, while the service's reader thread receives and posts to the
 * paused main looper. Every wait helper alternates short sleeps or timeouts with idle() on that
 * looper, because messages are handled only when it runs. setUp makes an EditText the current
 * input. tearDown destroys the service, closing its connection before the next test creates
 * another.
 */
package com.norbelia.ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.zalrezo.lbs.resource.Resources;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

@RunWith(RobolectricTestRunner.class)
public class ImeServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ImeService ime;
    private EditText edit;
    /**
     * Bound to an ephemeral port. The replies checked below come back to this socket.
     */
    private DatagramSocket desktop;

    @Before
    public void setUp() throws Exception {
        ime = Robolectric.setupService(ImeService.class);
        edit = new EditText(context);
        EditorInfo info = new EditorInfo();
        // Without startInput, getCurrentInputConnection would be null and the typing tests would
        // see nothing.
        ime.onCreateInputMethodInterface().startInput(edit.onCreateInputConnection(info), info);
        desktop = new DatagramSocket();
    }

    @After
    public void tearDown() {
        ime.onDestroy();
        desktop.close();
    }

    private static void send(DatagramSocket from, String msg) throws Exception {
        byte[] bytes = msg.getBytes("UTF-8");
        // 6321 is ConfigReader's default input method port, as ConfigReaderTest shows.
        from.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), 6321));
    }

    /** Runs the service's main thread while waiting up to tries * 50 ms; null when nothing came. */
    private static String receive(DatagramSocket at, int tries) throws Exception {
        // A datagram longer than 4096 bytes would be cut to fit this buffer.
        DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
        // Example: receive(at) waits up to 100 × 50 ms = 5 s, and receive(at, 10) up to 500 ms.
        at.setSoTimeout(50);
        for (int i = 0; i < tries; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                at.receive(packet);
                return new String(packet.getData(), 0, packet.getLength(), "UTF-8");
            } catch (SocketTimeoutException e) {
                // nothing yet
            }
        }
        return null;
    }

    private static String receive(DatagramSocket at) throws Exception {
        return receive(at, 100);
    }

    private void awaitField(String expected) throws Exception {
        // Polls up to 100 × 50 ms = 5 s and stops early once the field matches. The final assert
        // then reports the actual text.
        for (int i = 0; i < 100 && !expected.equals(edit.getText().toString()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, edit.getText().toString());
    }

    @Test
    public void typesFramedAndPlainText() throws Exception {
        // The continuation chunk carries the newline marker and waits in leftData until the end
        // frame. Both are UTF-8 on the wire, so 中 arrives intact.
        send(desktop, DataProcess.wrapDataCnt("ab_BXBF_DATA_ENTER"));
        send(desktop, DataProcess.wrapDataEnd("中c"));
        awaitField("ab\n中c");
        // An unframed message is typed directly at the cursor, after the earlier text.
        send(desktop, "!");
        awaitField("ab\n中c!");
    }

    @Test
    public void pastesDesktopClipboard() throws Exception {
        send(desktop, DataProcess.wrapClipCmd("x\ny"));
        awaitField("x\ny");
    }

    @Test
    public void copiesAndCutsSelectionToDesktop() throws Exception {
        // 1500 characters are more than one frame holds, so the copy reply is expected as exactly
        // two datagrams.
        String selected = "a".repeat(1500);
        edit.setText(selected + "z");
        edit.setSelection(0, 1500);

        send(desktop, "_COPY-BXBF-TEXT");
        String first = receive(desktop);
        String last = receive(desktop);
        assertTrue(DataProcess.hasLeftData(first));
        assertTrue(DataProcess.isEndData(last));
        // The joined payloads must equal wrapClipCmd of the whole selection, so the text is
        // wrapped first and split into chunks after.
        assertEquals(DataProcess.wrapClipCmd(selected),
                DataProcess.processLeftData(first) + DataProcess.processEndData(last));

        send(desktop, "_CUT-BXBF-TEXT");
        // A cut sends the same two datagrams as the copy, then deletes the selection, leaving "z".
        assertEquals(first, receive(desktop));
        assertEquals(last, receive(desktop));
        awaitField("z");

        send(desktop, "_COPY-BXBF-TEXT");
        // After the cut nothing is selected, so a copy sends nothing. Ten tries keep this wait
        // near 500 ms.
        assertNull(receive(desktop, 10));
    }

    @Test
    public void pastesPhoneClipboard() throws Exception {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Fills Robolectric's clipboard so the context-menu paste has something to insert.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "phone"));
        send(desktop, "_PASTE-BXBF-TEXT");
        awaitField("phone");
    }

    @Test
    public void answersAndHoldsConnection() throws Exception {
        send(desktop, DataProcess.QUERY_CONNECTION);
        // The query comes back unchanged to its sender.
        assertEquals(DataProcess.QUERY_CONNECTION, receive(desktop));

        send(desktop, DataProcess.ESTABLISH_CONNECTION);
        send(desktop, DataProcess.QUERY_CONNECTION);
        assertEquals(DataProcess.QUERY_CONNECTION, receive(desktop));
        try (DatagramSocket other = new DatagramSocket()) {
            send(other, DataProcess.QUERY_CONNECTION);
            // A query from a different socket is still answered to desktop, the address held since
            // the establish message.
            assertEquals(DataProcess.QUERY_CONNECTION, receive(desktop));
        }
    }

    @Test
    public void registersDownloadCompleteReceiver() {
        Intent intent = new Intent(Resources.DOWNLOAD_COM_ACTION).setPackage(context.getPackageName());
        // Exactly one receiver in the app's manifest must match the download-complete action for
        // this package.
        assertEquals(1, context.getPackageManager().queryBroadcastReceivers(intent, 0).size());
    }
}
