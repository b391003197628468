// Stand-in for the TrueTime library (not served by any reachable registry): a small SNTP client on
// commons-net's NTPUDPClient. initialize() queries the NTP host once with a short timeout and keeps
// the offset; now() is the device clock corrected by that offset.
package com.instacart.library.truetime;

import android.util.Log;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Date;

public class TrueTime {

    private static final TrueTime INSTANCE = new TrueTime();
    private static volatile Long offset;

    private boolean logging;
    private String ntpHost = "pool.ntp.org";

    public static TrueTime build() {
        return INSTANCE;
    }

    public TrueTime withLoggingEnabled(boolean enabled) {
        logging = enabled;
        return this;
    }

    public TrueTime withNtpHost(String host) {
        ntpHost = host;
        return this;
    }

    public void initialize() throws IOException {
        NTPUDPClient client = new NTPUDPClient();
        client.setDefaultTimeout(3000);
        try {
            client.open();
            TimeInfo info = client.getTime(InetAddress.getByName(ntpHost));
            info.computeDetails();
            offset = info.getOffset() == null ? 0L : info.getOffset();
            if (logging) {
                Log.i("TrueTime", "offset " + offset + " ms from " + ntpHost);
            }
        } finally {
            client.close();
        }
    }

    public static boolean isInitialized() {
        return offset != null;
    }

    public static Date now() {
        if (offset == null) {
            throw new IllegalStateException("TrueTime was not initialized successfully yet");
        }
        return new Date(System.currentTimeMillis() + offset);
    }
}
