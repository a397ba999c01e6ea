/*
 * Runs a console chat client that connects over TCP to the address from Global_IP.getGlobalIP() on
 * the server's port. It first sends one UTF frame naming itself as "address:localPort", then sends
 * each typed line as its own UTF frame until the user types "exit" or input ends. Then it closes
 * the stream and the socket.
 */
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.NoSuchElementException;
import java.util.Scanner;

@SuppressWarnings("all")
public class Client {
    /**
     * Reuses Server's static port so both sides use the same port number.
     */
    private int PORT = Server.PORT;
    private String my_Global_IP = Global_IP.getGlobalIP();
    private Socket socket;
    private DataOutputStream dos;

    public void start() {
        try {
            socket = new Socket(my_Global_IP, PORT);
            System.out.println(
                    "############### INFORMATION ###############\n" +
                            "[+]Глобальный IP: " + my_Global_IP + "\n" +
                            "[+]Локальный порт клиента: " + socket.getLocalPort() + "\n" +
                            "############### INFORMATION ###############\n");
            System.out.println("[+]Клиент подключился к серверу: 127.0.0.1");

            dos = new DataOutputStream(socket.getOutputStream());
            // The server reads this first frame as the client's label before any messages, e.g.
            // "<address>:51234" when the local port is 51234.
            dos.writeUTF(my_Global_IP + ":" + socket.getLocalPort());
            System.out.println("[+]Глобальный IP отправлен!");
            dos.flush();
            // sendMessageToServer writes through dos, so it only works after dos is opened above.
            sendMessageToServer();
            dos.close();
            socket.close();
        } catch (IOException e) {
            System.out.println("[!]Ошибка: " + e.getMessage());
        }
    }

    public void sendMessageToServer() {
        Scanner scan = new Scanner(System.in);
        try {
            while (true) {
                System.out.print("[*]Сообщение серверу:\n");
                String messageToServer = scan.nextLine();
                // "exit" itself is never sent; once start closes the socket, the server's readUTF
                // hits end of stream.
                if (messageToServer.equals("exit")) {
                    break;
                }
                dos.writeUTF(messageToServer);
                dos.flush();
                System.out.println("[+]Сообщение отправлено серверу.");
            }
        } catch (IOException | NoSuchElementException e) {
        }
    }

    public static void main(String[] args) {
        Client client = new Client();
        client.start();
    }
}
