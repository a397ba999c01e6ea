/*
 * Runs a TCP server on port 6666 that prints what clients send. The constructor binds the port and
 * starts a thread running run on this same instance. That thread accepts one connection at a time.
 * From each connection it reads a UTF label frame, then prints each following UTF message until
 * "exit", end of stream or an error. Then it closes the connection and waits for the next client.
 */
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

@SuppressWarnings("all")
public class Server implements Runnable {
    public static String IP = Global_IP.getGlobalIP();
    /**
     * Client reads this value too, so both ends agree on the port.
     */
    public static int PORT = 6666;
    private Socket socket = null;
    private ServerSocket serverSocket;
    private BufferedInputStream bis;
    private DataInputStream dis;
    private Thread thread;
    /**
     * Static and overwritten by each accepted client's label, so it holds the most recent one.
     */
    public static String IP_CLIENT = "";

    public Server() {
        try {
            serverSocket = new ServerSocket(PORT);
            System.out.println("[+]Сервер [" + IP + "] работает на порту: " + serverSocket.getLocalPort());
            System.out.println("[*]Ожидание клиента...");
            // The thread is not a daemon thread, so it keeps the JVM alive after main returns.
            thread = new Thread(this);
            thread.start();

        } catch (IOException e) {
            System.out.println("[!]Ошибка : " + e);
        }
    }

    @Override
    public void run() {
        try {
            // thread is assigned only in the constructor, so this loop keeps accepting until
            // accept throws.
            while (thread != null) {
                // Clients are served one after another; a new connection waits until the current
                // client disconnects.
                socket = serverSocket.accept();
                bis = new BufferedInputStream(socket.getInputStream());
                dis = new DataInputStream(bis);
                try {
                    // If no label frame arrives, the socket is closed and the loop goes back to
                    // accept.
                    IP_CLIENT = dis.readUTF();
                } catch (IOException e) {
                    socket.close();
                    continue;
                }
                System.out.println("[+]Клиент [" + IP_CLIENT + "] подключился к серверу...");
                try {
                    while (true) {
                        String messageFromClient = dis.readUTF();
                        if (messageFromClient.equals("exit")) {
                            break;
                        }
                        System.out.println("[+]Клиент [" + IP_CLIENT + "] сказал: " + messageFromClient);
                    }
                } catch (IOException e) {

                }

                // An EOFException when the client closes lands in the empty catch above, so a
                // close and "exit" both reach this cleanup.
                dis.close();
                socket.close();
                System.out.println("[-]Клиент [" + IP_CLIENT + "] отключился от сервера...");
            }
        } catch (IOException e) {
            System.out.println("[!]Ошибка : " + e);
        }
    }

    public static void main(String[] args) {
        new Server();
    }

}
