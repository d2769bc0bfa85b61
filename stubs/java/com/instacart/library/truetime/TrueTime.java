// Stand-in for the TrueTime library (com.instacart.library.truetime), used because TrueTime
// is not available here. It asks an SNTP server once (commons-net) and keeps the clock offset.
package com.instacart.library.truetime;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Date;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

public class TrueTime {

    private static final int TIMEOUT_MS = 3000;
    private static final TrueTime INSTANCE = new TrueTime();

    private static volatile Long offsetMillis;

    private TrueTime() {
    }

    public static TrueTime build() {
        return INSTANCE;
    }

    public void initialize() throws IOException {
        // This stub takes host and port from system properties, defaulting to localhost:1123,
        // whereas the library takes its host from the builder and queries the standard NTP port
        // 123.
        String host = System.getProperty("truetime.host", "localhost");
        int port = Integer.getInteger("truetime.port", 1123);
        NTPUDPClient client = new NTPUDPClient();
        client.setDefaultTimeout(TIMEOUT_MS);
        try {
            client.open();
            TimeInfo info = client.getTime(InetAddress.getByName(host), port);
            info.computeDetails();
            Long offset = info.getOffset();
            if (offset == null) {
                throw new IOException("SNTP answer from " + host + ":" + port + " gave no offset");
            }
            offsetMillis = offset;
        } catch (IOException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new IOException("SNTP request to " + host + ":" + port + " failed", e);
        } finally {
            client.close();
        }
    }

    public static Date now() {
        Long offset = offsetMillis;
        if (offset == null) {
            throw new IllegalStateException("You need to call init() on TrueTime at least once.");
        }
        return new Date(System.currentTimeMillis() + offset);
    }

    public static boolean isInitialized() {
        return offsetMillis != null;
    }
}
