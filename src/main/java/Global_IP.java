import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@SuppressWarnings("all")
public class Global_IP {
    // A "what is my IP" web service: one GET, and the body is the caller's address as text.
    public static String SERVICE_URL = System.getProperty("global_ip.url", "https://api.ipify.org/");

    public static String getGlobalIP() {
        try (InputStream in = new URL(SERVICE_URL).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            System.out.println("[!]Ошибка: " + e);
            return null;
        }
    }
}
