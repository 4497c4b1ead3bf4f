// Stand-in for the registration server (register.php) that the PROD build of QWERTY Convert posts its
// registration code to. The real one is a licence server that can't be had here, so this one always
// refuses: it prints the fields of every POST to /register.php and answers -1 ("Invalid key"), never 1.
// Start: java stubs/RegistrationServer.java PORT   (listens on 127.0.0.1 only; the emulator reaches it
// through its proxy setting: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT)
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class RegistrationServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/register.php", exchange -> {
            String posted = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("received " + exchange.getRequestMethod() + " " + String.join(" ", posted.split("&")));
            byte[] answer = "-1".getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("registration server stand-in listening on 127.0.0.1:" + port);
    }
}
