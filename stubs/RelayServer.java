/*
 * Stand-in for the game server: a plain relay, not a game. It listens on the port of the
 * descriptor's `borough` address (or the port given), prints every command the client sends,
 * and sends every line typed on its standard input (\\uXXXX escapes allowed) as one message.
 * Start: java stubs/RelayServer.java [port]
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

public final class RelayServer {
    private final ServerSocket server;
    private final PrintStream log;
    private volatile OutputStream client;

    RelayServer(int port, PrintStream log) throws IOException {
        server = new ServerSocket(port);
        this.log = log;
    }

    int port() {
        return server.getLocalPort();
    }

    /** Takes one client after another on a thread of its own, printing what each sends. */
    void start() {
        Thread accepter = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    client = socket.getOutputStream();
                    log.println("client connected");
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    byte[] header = new byte[6];
                    while (true) {
                        in.readFully(header);
                        byte[] data = new byte[((header[4] & 255) | (header[5] & 255) << 8) ^ 0xA5A5];
                        in.readFully(data);
                        code(data, header[4]);
                        log.println("command: " + new String(data, "UTF-8"));
                    }
                }
                catch (IOException ex) {
                    log.println("client gone");
                }
            }
        });
        accepter.setDaemon(true);
        accepter.start();
    }

    /** Sends one message to the client in the game server's frame. */
    synchronized void send(String message) throws IOException {
        if (client == null) {
            log.println("no client yet");
            return;
        }
        byte[] data = message.getBytes("UTF-8");
        int length = data.length ^ 0xA5A5;
        byte[] header = { 0, 0, 0, 0, (byte)length, (byte)(length >> 8) };
        code(data, header[4]);
        client.write(header);
        client.write(data);
        client.flush();
    }

    void close() throws IOException {
        server.close();
    }

    /** The client's packet codec: every byte XOR the key, the same both ways. */
    private static void code(byte[] data, byte key) {
        for (int i = 0; i < data.length; ++i) {
            data[i] ^= key;
        }
    }

    static String unescape(String line) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < line.length(); ++i) {
            if (line.startsWith("\\u", i) && i + 6 <= line.length()) {
                sb.append((char)Integer.parseInt(line.substring(i + 2, i + 6), 16));
                i += 5;
            }
            else {
                sb.append(line.charAt(i));
            }
        }
        return sb.toString();
    }

    public static void main(String[] args) throws IOException {
        int port;
        if (args.length > 0) {
            port = Integer.parseInt(args[0]);
        }
        else {
            String borough = null;
            try (BufferedReader jad = new BufferedReader(new FileReader("src/main/jad/AppMain.jad"))) {
                for (String line; (line = jad.readLine()) != null;) {
                    if (line.startsWith("borough:")) {
                        borough = line;
                    }
                }
            }
            port = Integer.parseInt(borough.substring(borough.lastIndexOf(':') + 1).trim());
        }
        RelayServer relay = new RelayServer(port, System.out);
        relay.start();
        System.out.println("listening on port " + relay.port());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null;) {
            relay.send(unescape(line));
        }
        relay.close();
    }
}
