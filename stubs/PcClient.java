/*
 * Stand-in for the desktop program, which can't be had here: sends text or a command to the input
 * method's UDP port on 127.0.0.1, framing text with the project's own DataProcess, then prints every
 * datagram that comes back within two seconds, unframed and with newlines restored.
 *
 * Run: java -cp target/classes stubs/PcClient.java <port> <kind> [text]
 * kind: text, clip, copy, cut, paste, query, establish
 */
import com.norbelia.ime.DataProcess;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PcClient {

    private static final Map<String, String> COMMANDS = Map.of("copy", "_COPY-BXBF-TEXT",
            "cut", "_CUT-BXBF-TEXT", "paste", "_PASTE-BXBF-TEXT", "query", "_BXBF_QUERY_CONNECTION",
            "establish", "_ESTABLISH_CONNECTION");

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String text = args.length > 2 ? args[2] : "";
        List<String> messages = new ArrayList<>();
        if (args[1].equals("text")) {
            String entered = DataProcess.replaceAllClipEnter(text);
            int start = 0;
            for (; start + 1000 <= entered.length(); start += 1000) {
                messages.add(DataProcess.wrapDataCnt(entered.substring(start, start + 1000)));
            }
            messages.add(DataProcess.wrapDataEnd(entered.substring(start)));
        } else if (args[1].equals("clip")) {
            messages.add(DataProcess.wrapClipCmd(text));
        } else if (COMMANDS.containsKey(args[1])) {
            messages.add(COMMANDS.get(args[1]));
        } else {
            throw new IllegalArgumentException("unknown kind " + args[1]);
        }

        try (DatagramSocket socket = new DatagramSocket()) {
            for (String msg : messages) {
                byte[] bytes = msg.getBytes("UTF-8");
                socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), port));
                System.out.println("sent: " + msg);
            }
            socket.setSoTimeout(2000);
            StringBuilder left = new StringBuilder();
            DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
            while (true) {
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    break;
                }
                String reply = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
                if (DataProcess.hasLeftData(reply)) {
                    left.append(DataProcess.processLeftData(reply));
                    continue;
                }
                if (DataProcess.isEndData(reply)) {
                    reply = left + DataProcess.processEndData(reply);
                    left.setLength(0);
                }
                System.out.println("received: " + DataProcess.replaceAllClipEnterStr(reply));
            }
        }
    }
}
