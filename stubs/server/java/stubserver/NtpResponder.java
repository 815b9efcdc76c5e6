// Stand-in for the company's server (the real one can't be had): the time server the app's
// TrueTime asks (time.google.com), answering with this machine's clock.
package stubserver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;

/**
 * A minimal NTP (RFC 5905) server on UDP: every client request gets a stratum 1 server reply
 * whose receive and transmit times are this machine's clock.
 */
public final class NtpResponder {
    private static final long SECONDS_1900_TO_1970 = 2208988800L;

    private final DatagramSocket socket;
    private final Thread thread;

    private NtpResponder(DatagramSocket socket) {
        this.socket = socket;
        this.thread = new Thread(this::serve, "stub-ntp");
        this.thread.setDaemon(true);
    }

    /**
     * Binds 127.0.0.1:port; null (after a message) when the port can't be had.
     */
    public static NtpResponder start(int port) {
        try {
            NtpResponder ntp = new NtpResponder(new DatagramSocket(new InetSocketAddress("127.0.0.1", port)));
            ntp.thread.start();
            return ntp;
        } catch (SocketException e) {
            System.err.println("Stub NTP responder not started on port " + port + ": " + e.getMessage());
            return null;
        }
    }

    public void stop() {
        socket.close();
    }

    private void serve() {
        byte[] buffer = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                if (request.getLength() < 48) continue;
                long received = System.currentTimeMillis();
                ByteBuffer in = ByteBuffer.wrap(request.getData(), request.getOffset(), 48);
                int version = (in.get(0) >> 3) & 0x7;
                long clientTransmit = in.getLong(40);

                ByteBuffer out = ByteBuffer.allocate(48);
                out.put((byte) ((version == 0 ? 4 : version) << 3 | 4)); // no leap warning, server mode
                out.put((byte) 1);    // stratum 1
                out.put(in.get(2));   // the client's poll interval
                out.put((byte) -20);  // precision about a microsecond
                out.putInt(0);        // root delay
                out.putInt(0);        // root dispersion
                out.put(new byte[]{'L', 'O', 'C', 'L'});
                out.putLong(ntpTime(received)); // reference time
                out.putLong(clientTransmit);    // originate time
                out.putLong(ntpTime(received)); // receive time
                out.putLong(ntpTime(System.currentTimeMillis())); // transmit time
                socket.send(new DatagramPacket(out.array(), 48, request.getSocketAddress()));
            } catch (IOException e) {
                if (!socket.isClosed()) System.err.println("Stub NTP responder: " + e.getMessage());
            }
        }
    }

    /**
     * 32 bits of seconds since 1900, 32 bits of fraction.
     */
    private static long ntpTime(long millis) {
        long seconds = millis / 1000 + SECONDS_1900_TO_1970;
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        return seconds << 32 | fraction;
    }
}
