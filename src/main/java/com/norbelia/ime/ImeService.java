/*
 * Receives desktop messages on a background thread, rebuilds chunked frames and applies each one
 * to the focused field, or answers it. onCreate starts the update check, opens the Connection and
 * starts a reader thread that loops on readMsg and posts each message to the main-thread handler,
 * so onMessage and leftData are only touched on the main thread. onMessage first collects
 * continuation chunks in leftData until an end frame arrives. It then classifies the text with
 * DataProcess.processText. Connection queries and binding work without a field; every other type
 * needs a current InputConnection.
 */
package com.norbelia.ime;

import android.inputmethodservice.InputMethodService;
import android.os.Handler;
import android.os.Looper;
import android.view.inputmethod.InputConnection;

import com.zalrezo.lbs.manager.VersionManager;
import com.zalrezo.lbs.resource.Resources;

/**
 * The input method: reads what the desktop sends through Connection and types it into the focused
 * field on the main thread.
 */
public class ImeService extends InputMethodService {

    /**
     * Bound to the main looper, so posts from the reader thread run on the UI thread, where
     * InputConnection calls and leftData belong.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Chunks of a framed message received so far.
     */
    private final StringBuilder leftData = new StringBuilder();
    private Connection connection;

    @Override
    public void onCreate() {
        super.onCreate();
        // setParam returns before the check finishes (VersionManagerTest polls for its result
        // afterwards), so onCreate is not held up by the network.
        VersionManager.getInstance().setParam(this, getString(R.string.update_url), Resources.IS_DOWNED);
        connection = new Connection(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // readMsg returns null once unBindConnection has closed the socket.
                String msg;
                while ((msg = connection.readMsg()) != null) {
                    final String received = msg;
                    // Each message is copied into a final local and posted, so messages are
                    // handled one at a time, in arrival order.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onMessage(received);
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        connection.unBindConnection();
        super.onDestroy();
    }

    private void onMessage(String msg) {
        // A continuation chunk only accumulates; nothing is typed until the end frame comes.
        if (DataProcess.hasLeftData(msg)) {
            leftData.append(DataProcess.processLeftData(msg));
            return;
        }
        // An unframed message, such as "!" in ImeServiceTest, is used as it is and leaves leftData
        // untouched.
        String text = msg;
        if (DataProcess.isEndData(msg)) {
            // Example: chunk "ab_BXBF_DATA_ENTER" then end frame "中c" give "ab_BXBF_DATA_ENTER中c",
            // later typed as "ab\n中c". Clearing leftData makes the next frame start empty.
            text = leftData + DataProcess.processEndData(msg);
            leftData.setLength(0);
        }

        ProcessType type = DataProcess.processText(text);
        // The query is echoed back unchanged. It is checked before the InputConnection, so it is
        // answered even with no focused field.
        if (type == ProcessType.QUERY_CONNECTION) {
            connection.sendMsg(DataProcess.QUERY_CONNECTION);
            return;
        }
        if (type == ProcessType.ESTABLISH_CONNECTION) {
            // ImeServiceTest expects replies to keep going to the desktop that established the
            // connection, even when another socket sends the query.
            connection.bindAddr(true);
            return;
        }
        InputConnection ic = getCurrentInputConnection();
        // With no focused field, text and clipboard commands are dropped without any reply.
        if (ic == null) {
            return;
        }
        switch (type) {
            case CLIPBOARDPASTE:
                ic.commitText(DataProcess.replaceAllClipEnterStr(DataProcess.processClipboardPaste(text)), 1);
                break;
            case CLIPBOARDCOPY:
            case CLIPBOARDCUT:
                // A null or empty selection sends nothing, and a cut then deletes nothing.
                CharSequence selected = ic.getSelectedText(0);
                if (selected != null && selected.length() > 0) {
                    // send, unlike the sendMsg used for the query echo, frames the text:
                    // ImeServiceTest expects a 1500-character selection to arrive as one
                    // continuation datagram and one end datagram.
                    connection.send(DataProcess.wrapClipCmd(selected.toString()));
                    if (type == ProcessType.CLIPBOARDCUT) {
                        // Committing an empty string replaces the selection, which deletes the cut
                        // text. This happens only after the text was sent.
                        ic.commitText("", 1);
                    }
                }
                break;
            case PASTETEXT:
                // Pastes the phone's own clipboard through the field's context-menu action, not
                // text from the desktop.
                ic.performContextMenuAction(android.R.id.paste);
                break;
            default:
                // Every other type, including unrecognised plain text, is typed with the newline
                // markers turned back into line breaks.
                ic.commitText(DataProcess.replaceAllClipEnterStr(text), 1);
        }
    }
}
