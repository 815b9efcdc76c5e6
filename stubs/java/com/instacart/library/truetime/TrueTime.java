// STAND-IN for com.instacart.library.truetime.TrueTime (instacart truetime-android 3.x, which is
// published on JitPack only). Written from this app's callers; only the members they use. It hands
// the NTP request on to commons-net's NTPUDPClient.
package com.instacart.library.truetime;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Date;

/**
 * Network time: initialize() asks an NTP server once for the offset of the device clock, and
 * now() is the device clock corrected by that offset.
 */
public class TrueTime {
    /**
     * Server time minus device time in milliseconds; null until an initialize() succeeded.
     */
    private static volatile Long offset;

    private int connectionTimeout;
    private String ntpHost;

    private TrueTime() {
    }

    public static TrueTime build() {
        return new TrueTime();
    }

    public TrueTime withConnectionTimeout(int timeoutInMillis) {
        connectionTimeout = timeoutInMillis;
        return this;
    }

    public TrueTime withNtpHost(String host) {
        ntpHost = host;
        return this;
    }

    /**
     * Blocks until the server answers or the timeout passes; a failure leaves an earlier offset
     * as it was.
     */
    public void initialize() throws IOException {
        NTPUDPClient client = new NTPUDPClient();
        client.setDefaultTimeout(Duration.ofMillis(connectionTimeout));
        client.open();
        try {
            TimeInfo info = client.getTime(InetAddress.getByName(ntpHost));
            info.computeDetails();
            Long measured = info.getOffset();
            if (measured == null) {
                throw new IOException("The answer of " + ntpHost + " gives no clock offset");
            }
            offset = measured;
        } finally {
            client.close();
        }
    }

    public static boolean isInitialized() {
        return offset != null;
    }

    /**
     * Throws IllegalStateException before a successful initialize().
     */
    public static Date now() {
        Long current = offset;
        if (current == null) {
            throw new IllegalStateException("TrueTime was not initialized");
        }
        return new Date(System.currentTimeMillis() + current);
    }
}
