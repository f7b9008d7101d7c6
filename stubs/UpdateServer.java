/*
 * Stand-in for the update server, which can't be had here. On a POST it checks that Enc_String is
 * the MD5 of the AppList text followed by the key the updater appends, and answers in the shape of
 * UpdateInfoJson: one entry for the given APK when its versionCode is above the request's
 * VersionCode, none when not. A GET of /TiantianIME.apk serves the APK. One line per request.
 *
 * Run, after mvn -q compile: java -cp target/classes stubs/UpdateServer.java <port> <apk file> <versionCode>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zalrezo.util.MD5Util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Path apk = Path.of(args[1]);
        int versionCode = Integer.parseInt(args[2]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String method = exchange.getRequestMethod();
            if (method.equals("GET") && exchange.getRequestURI().getPath().equals("/TiantianIME.apk")) {
                System.out.println("GET " + exchange.getRequestURI() + ": " + Files.size(apk) + " bytes");
                respond(exchange, Files.readAllBytes(apk));
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String reply = answer(body, versionCode, "http://127.0.0.1:" + port + "/TiantianIME.apk");
            System.out.println(method + " " + exchange.getRequestURI() + " " + body + " -> " + reply);
            respond(exchange, reply.getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        System.out.println("update server on http://127.0.0.1:" + port + "/update, version " + versionCode);
    }

    private static String answer(String body, int versionCode, String downloadUrl) {
        Matcher form = Pattern.compile("Enc_String=([^&]*)&AppList=(.*)", Pattern.DOTALL).matcher(body);
        if (!form.matches() || !form.group(1).equalsIgnoreCase(MD5Util.MD5(form.group(2) + "YOUR_SIGNING_KEY"))) {
            return "{\"statecodeid\":1,\"isok\":false,\"description\":\"Enc_String does not match AppList\"}";
        }
        Matcher installed = Pattern.compile("\"VersionCode\":\"(\\d+)\"").matcher(form.group(2));
        String applist = "";
        if (installed.find() && versionCode > Integer.parseInt(installed.group(1))) {
            applist = "{\"appvercode\":\"" + versionCode + "\",\"downloadurl\":\"" + downloadUrl + "\"}";
        }
        return "{\"statecodeid\":0,\"isok\":true,\"description\":\"\",\"applist\":[" + applist + "]}";
    }

    private static void respond(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
