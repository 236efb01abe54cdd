import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * One connection to the game server. A frame is a 6-byte header whose bytes 4 and 5 hold the
 * payload's length XOR 0xA5A5, low byte first, then the payload (UTF-8) coded with byte 4 as the
 * key. PacketReaderThread reads the frames through the static accessors.
 */
final class NetworkSession {
    private StreamConnection connection;
    private InputStream input;
    private final OutputStream output;
    private byte[] buffer;
    private int position;
    private byte[] payload;
    private Exception error;
    /** Commands sent since the last packet arrived. */
    private static int pending;

    /** Opens url, becomes Engine.activeSession in place of the one before and starts its reader. */
    NetworkSession(String url) throws IOException {
        connection = (StreamConnection)Connector.open(url);
        input = connection.openInputStream();
        output = connection.openOutputStream();
        if (Engine.activeSession != null && Engine.activeSession.connection != null) {
            Engine.activeSession.connection.close();
        }
        Engine.activeSession = this;
        new PacketReaderThread(this).start();
    }

    synchronized void send(String command) throws IOException {
        byte[] data = command.getBytes("UTF-8");
        int length = data.length ^ 0xA5A5;
        byte[] header = { 0, 0, 0, 0, (byte)length, (byte)(length >> 8) };
        Engine.decodePacket(data, header[4]);
        output.write(header);
        output.write(data);
        output.flush();
        ++pending;
    }

    /** The last packet's text. */
    String payloadText() {
        try {
            return new String(payload, "UTF-8");
        }
        catch (IOException ex) {
            return "";
        }
    }

    /** The reader has stopped: the server closed the connection or it failed. */
    boolean isClosed() {
        return input == null || error != null;
    }

    static InputStream getInput(NetworkSession session) {
        return session.input;
    }

    static void setInput(NetworkSession session, InputStream input) {
        session.input = input;
    }

    static StreamConnection getConnection(NetworkSession session) {
        return session.connection;
    }

    static void setConnection(NetworkSession session, StreamConnection connection) {
        session.connection = connection;
    }

    static byte[] getBuffer(NetworkSession session) {
        return session.buffer;
    }

    static void setBuffer(NetworkSession session, byte[] buffer) {
        session.buffer = buffer;
    }

    static int getPosition(NetworkSession session) {
        return session.position;
    }

    static void setPosition(NetworkSession session, int position) {
        session.position = position;
    }

    static void addPosition(NetworkSession session, int count) {
        session.position += count;
    }

    static void setPayload(NetworkSession session, byte[] payload) {
        session.payload = payload;
    }

    static void setError(NetworkSession session, Exception error) {
        session.error = error;
    }

    static void setPending(int count) {
        pending = count;
    }

    static void notifyLock(Object lock) {
        synchronized (lock) {
            lock.notifyAll();
        }
    }
}
