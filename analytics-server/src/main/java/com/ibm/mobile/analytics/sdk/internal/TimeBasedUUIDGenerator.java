/*
 * Builds version-1-style UUIDs from the millisecond clock, a per-millisecond counter and a 48-bit
 * host value fixed when the class loads. The shared lastTime and clockSequence are updated under
 * lock, so calls in the same millisecond get distinct counters. The time is then packed into the
 * high word, and the counter plus host value into the low word.
 */
package com.ibm.mobile.analytics.sdk.internal;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Random;
import java.util.UUID;

public class TimeBasedUUIDGenerator {

    public final static Object lock = new Object();
    private static long lastTime;
    private static long clockSequence = 0;
    private static final long hostIdentifier = getHostId();

    public final static UUID generateId() {
        return generateIdFromTimestamp(System.currentTimeMillis());
    }

    private final static UUID generateIdFromTimestamp(long currentTimeMillis) {

        long clockSequenceHi;
        synchronized (lock) {

            // A new millisecond resets the counter, while the same or an earlier one increments
            // it, so three calls in one millisecond get 0, 1 and 2.
            if (currentTimeMillis > lastTime) {
                lastTime = currentTimeMillis;
                clockSequence = 0;
            } else {
                ++clockSequence;
            }
            clockSequenceHi = clockSequence;
        }
        // For millis 0x0123456789AB, the shift gives 0x456789AB00000000, the mid step ORs in
        // 0x01230000, and the version step ORs in 0x1000, giving 0x456789AB01231000.
        long time = currentTimeMillis;
        // low
        time = currentTimeMillis << 32;

        // mid
        time |= (currentTimeMillis & 0xFFFF00000000L) >> 16;

        // hi and version
        time |= 0x1000 | ((currentTimeMillis >> 48) & 0x0FFF);
        // The counter moves to bit 48 and up, above the 48-bit host value it is ORed with.
        clockSequenceHi <<= 48;
        long lsb = clockSequenceHi | hostIdentifier;

        return new UUID(time, lsb);
    }

    private final static long getHostId() {

        // Random fallback, kept if no interface is chosen or any step throws.
        long macAddressAsLong = new Random().nextLong();

        try {

            Random random = new Random();
            NetworkInterface ni = null;

            for (Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces(); networkInterfaces != null && networkInterfaces.hasMoreElements();) {
                NetworkInterface ifc = networkInterfaces.nextElement();
                if (ifc.isUp()) {

                    for (Enumeration<InetAddress> inetAddresses = ifc.getInetAddresses(); inetAddresses != null && inetAddresses.hasMoreElements();) {

                        InetAddress inetAddress = inetAddresses.nextElement();
                        if (!inetAddress.isLoopbackAddress()) {

                            String hostAddress = inetAddress.getHostAddress();

                            if (hostAddress != null) {
                                // A non-private address takes its interface and leaves the address
                                // loop. A private-range, non-loopback address is taken without
                                // leaving, so a later match can replace it. The break exits only
                                // the inner loop, so later interfaces are still scanned.
                                if (!hostAddress.matches("(^127.*)|(192.168.*)|(^172.1[6-9].*)|(^172.2[0-9].*)|(^::1$)|(^10.*)|(^::1$)|(^[fF][cCdD]*)") && !hostAddress.contains("0:0:0:0:0:0:1")) {
                                    ni = NetworkInterface.getByInetAddress(inetAddress);
                                    break;
                                } else if (!hostAddress.matches("(^127.*)|(^::1$)|(^::1$)|(^[fF][cCdD]*)") && !hostAddress.contains("0:0:0:0:0:0:1")) {
                                    ni = NetworkInterface.getByInetAddress(inetAddress);
                                }
                            }
                        }
                    }
                }
            }

            if (ni != null) {
                byte[] mac = ni.getHardwareAddress();
                if (mac != null) {
                    random.nextBytes(mac);
                    // Each byte is shifted in from the right. With six bytes, the starting value's
                    // bits move above bit 47 and are masked off, so bytes 01 02 03 04 05 06 give
                    // 0x010203040506.
                    for (int i = 0; i < mac.length; i++) {
                        macAddressAsLong <<= 8;
                        macAddressAsLong ^= (long) mac[i] & 0xFF;
                    }
                }
            }

        } catch (Exception e) {
            // ignore, random value will be used for host identifier
        }
        // the top 16 bits are the clock sequence's
        return macAddressAsLong & 0xFFFFFFFFFFFFL;
    }
}
