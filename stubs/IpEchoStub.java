// Stand-in for a "what is my IP" web service, which these machines can't reach: it listens on
// loopback and answers each GET with the caller's address as seen on the connection.
// Start: java stubs/IpEchoStub.java <port>
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@SuppressWarnings("all")
public class IpEchoStub {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRemoteAddress().getAddress().getHostAddress().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("[+]Заглушка сервиса IP работает: http://localhost:" + port + "/");
    }
}
