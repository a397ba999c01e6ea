/*
 * Tests run Global_IP, Server and Client end to end by capturing System.out into one shared buffer
 * and checking the log text printed after a recorded byte offset. start launches a separate JVM
 * running the HTTP echo service and waits for its first output line. It then points Global_IP at
 * that service and runs Server.main on a background thread until the waiting message appears. All
 * tests share that server and buffer, so each records out.size() before acting and reads only what
 * follows.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// The IP stand-in and one Server, started through Server.main on a free port, serve every test here.
class ChatTest {
    static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    static Process ipStub;

    @BeforeAll
    static void start() throws Exception {
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        int port = freePort();
        ipStub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/IpEchoStub.java", "" + port).start();
        // Blocks until the child prints its start line, which comes after server.start(), so later
        // requests find the port already listening.
        new BufferedReader(new InputStreamReader(ipStub.getInputStream())).readLine();
        Global_IP.SERVICE_URL = "http://localhost:" + port + "/";
        // The client tests rely on Client.main also connecting to Server.PORT.
        Server.PORT = freePort();
        new Thread(() -> Server.main(new String[0])).start();
        // Offset 0 means the waiting message may appear anywhere in the captured output.
        await(0, "[*]Ожидание клиента...");
    }

    @AfterAll
    static void stop() {
        ipStub.destroy();
    }

    @Test
    void globalIpIsWhatTheServiceReports() {
        assertEquals("127.0.0.1", Global_IP.getGlobalIP());
        assertEquals("127.0.0.1", Server.IP);
    }

    @Test
    void globalIpIsNullAndErrorPrintedWhenNothingAnswers() throws Exception {
        String service = Global_IP.SERVICE_URL;
        // A freshly freed port has nothing listening, so the connection fails and getGlobalIP
        // takes its IOException branch.
        Global_IP.SERVICE_URL = "http://localhost:" + freePort() + "/";
        int from = out.size();
        assertNull(Global_IP.getGlobalIP());
        // Restored before asserting, so a failure here doesn't leave later tests pointed at the
        // dead port.
        Global_IP.SERVICE_URL = service;
        assertTrue(since(from).startsWith("[!]Ошибка: "), since(from));
    }

    @Test
    void typedLinesReachTheServerUnderTheClientsLabelUntilExit() throws Exception {
        int from = out.size();
        System.setIn(new ByteArrayInputStream("hello\nexit\nnot sent\n".getBytes(StandardCharsets.UTF_8)));
        Client.main(new String[0]);
        String log = await(from, "[-]Клиент [127.0.0.1:");
        // The backreference \1 requires the same host:port label on the connect, message and
        // disconnect lines.
        assertTrue(log.matches("(?s).*\\[\\+]Клиент \\[(127\\.0\\.0\\.1:\\d+)] подключился к серверу.*"
                + "\\[\\+]Клиент \\[\\1] сказал: hello\n.*\\[-]Клиент \\[\\1] отключился.*"), log);
        assertFalse(log.contains("not sent"), log);
        from = out.size();
        // Input with no exit line: end of input must still end the session and print the
        // disconnect line.
        System.setIn(new ByteArrayInputStream("no exit\n".getBytes(StandardCharsets.UTF_8)));
        Client.main(new String[0]);
        assertTrue(await(from, "[-]Клиент").contains("сказал: no exit"));
    }

    @Test
    void clientPrintsErrorWhenNoServerListens() throws Exception {
        int port = Server.PORT;
        Server.PORT = freePort();
        int from = out.size();
        Client.main(new String[0]);
        Server.PORT = port;
        assertTrue(since(from).contains("[!]Ошибка"), since(from));
    }

    @Test
    void secondClientWaitsUntilTheFirstDisconnects() throws Exception {
        new Socket("localhost", Server.PORT).close();
        int from = out.size();
        DataOutputStream a = connect("A:1", "hello from A");
        await(from, "сказал: hello from A");
        // B connects while A is still open. The expected log shows all of A's lines, including one
        // written after B's first line, before B's connect line, so the server reads B's queued
        // data only after A closes.
        DataOutputStream b = connect("B:2", "hello from B");
        a.writeUTF("second from A");
        b.writeUTF("second from B");
        a.close();
        b.writeUTF("third from B");
        b.close();
        assertEquals(String.join("\n",
                "[+]Клиент [A:1] подключился к серверу...",
                "[+]Клиент [A:1] сказал: hello from A",
                "[+]Клиент [A:1] сказал: second from A",
                "[-]Клиент [A:1] отключился от сервера...",
                "[+]Клиент [B:2] подключился к серверу...",
                "[+]Клиент [B:2] сказал: hello from B",
                "[+]Клиент [B:2] сказал: second from B",
                "[+]Клиент [B:2] сказал: third from B",
                "[-]Клиент [B:2] отключился от сервера...\n"), await(from, "[-]Клиент [B:2] отключился"));
    }

    // As Client sends: its label, then each line, each one writeUTF.
    static DataOutputStream connect(String label, String line) throws Exception {
        DataOutputStream dos = new DataOutputStream(new Socket("localhost", Server.PORT).getOutputStream());
        dos.writeUTF(label);
        dos.writeUTF(line);
        return dos;
    }

    static int freePort() throws Exception {
        // Port 0 lets the OS pick an unused port, and the socket is closed on return so the caller
        // can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static String since(int from) {
        byte[] bytes = out.toByteArray();
        return new String(bytes, from, bytes.length - from, StandardCharsets.UTF_8);
    }

    // The output since byte 'from', a moment after it holds 'text' (at most 10 s).
    static String await(int from, String text) throws Exception {
        // 200 tries at 50 ms each give the 10 s limit.
        for (int i = 0; i < 200 && !since(from).contains(text); i++) {
            Thread.sleep(50);
        }
        // The extra 100 ms lets output that follows the awaited text arrive before the snapshot is
        // returned.
        Thread.sleep(100);
        assertTrue(since(from).contains(text), "not printed: " + text + "\n" + since(from));
        return since(from);
    }
}
