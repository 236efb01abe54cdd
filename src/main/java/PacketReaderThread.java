/**
 * Reads length-prefixed packets from the owning NetworkSession's input stream while that session
 * is Engine.activeSession, keeping buffer and position in the session through its static
 * accessors. Each packet starts with a 6-byte header; an all-zero header is a keep-alive, and
 * otherwise bytes 4 and 5 give the body length. A complete body is passed to Engine.decodePacket
 * and stored as the session payload. The header's first 4 bytes are then queued on Engine.outbox,
 * and waiters on Engine.sessionLock are notified. On leaving the loop the input and connection are
 * closed and cleared, and any exception is recorded on the session.
 */
final class PacketReaderThread extends Thread {

    private final NetworkSession owner;

    PacketReaderThread(NetworkSession instance) {
        owner = instance;
    }

    public final synchronized void run() {
        try {
            byte[] header = null;
            NetworkSession.setPosition(owner, 0);
            while (Engine.activeSession == owner
                    && NetworkSession.getInput(owner) != null) {
                if (NetworkSession.getBuffer(owner) == null) {
                    header = new byte[6];
                    int headerRead = 0;
                    int count;
                    // Loops until all 6 header bytes arrive, since read may return fewer; end of
                    // stream stops early and ends the session loop.
                    while (headerRead < header.length && (count = NetworkSession.getInput(owner).read(header, headerRead, header.length - headerRead)) != -1) {
                        headerRead += count;
                    }
                    if (headerRead != header.length) {
                        System.out.println("header failed");
                        break;
                    }
                    if (header[0] == 0 && header[1] == 0 && header[2] == 0 && header[3] == 0 && header[4] == 0 && header[5] == 0) {
                        // empty keep-alive header
                        NetworkSession.setPosition(owner, 0);
                        continue;
                    } else {
                        // Little-endian length XORed with 0xA5A5: byte 4 = 0xA7 and byte 5 = 0xA5
                        // give 0xA5A7 ^ 0xA5A5 = 2.
                        int packetLength = (header[4] & 0xFF) + ((header[5] & 0xFF) << 8);
                        packetLength = packetLength ^ 0xA5A5;
                        NetworkSession.setBuffer(owner, new byte[packetLength]);
                        NetworkSession.setPosition(owner, 0);
                    }
                }
                if (NetworkSession.getPosition(owner) < NetworkSession.getBuffer(owner).length) {
                    int readAmount;
                    // Fills the buffer across partial reads, tracking progress in the session
                    // position; end of stream stops the filling.
                    do {
                        readAmount = NetworkSession.getInput(owner).read(NetworkSession.getBuffer(owner),
                                NetworkSession.getPosition(owner),
                                NetworkSession.getBuffer(owner).length - NetworkSession.getPosition(owner));
                        if (readAmount == -1) {
                            break;
                        }
                        NetworkSession.addPosition(owner, readAmount);
                    } while (NetworkSession.getPosition(owner) < NetworkSession.getBuffer(owner).length);
                }
                if (NetworkSession.getPosition(owner) >= NetworkSession.getBuffer(owner).length) {
                    // header[4] is passed to decodePacket along with the body.
                    Engine.decodePacket(NetworkSession.getBuffer(owner), header[4]);
                    NetworkSession.setPayload(owner, NetworkSession.getBuffer(owner));
                    byte[] newBuffer = new byte[4];
                    System.arraycopy(header, 0, newBuffer, 0, newBuffer.length);
                    Engine.outbox.addElement(newBuffer);
                    NetworkSession.setPending(0);
                    NetworkSession.notifyLock(Engine.sessionLock);
                }
                // The buffer is cleared on every pass, so the next pass starts by reading a fresh
                // header.
                NetworkSession.setBuffer(owner, null);
                yield();
                // run is synchronized because wait needs this object's monitor; the 200 ms wait
                // paces the polling between packets.
                wait(200);
            }
            if (NetworkSession.getInput(owner) != null) {
                NetworkSession.getInput(owner).close();
                NetworkSession.setInput(owner, null);
            }
            if (NetworkSession.getConnection(owner) != null) {
                NetworkSession.getConnection(owner).close();
                NetworkSession.setConnection(owner, null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            NetworkSession.setError(owner, ex);
        }
    }
}
