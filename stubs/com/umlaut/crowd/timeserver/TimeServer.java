/*
 * Stand-in for the umlaut insight Core SDK's time source
 * (com.umlaut.crowd.timeserver.TimeServer): with no time server it answers the device clock.
 */
package com.umlaut.crowd.timeserver;

public class TimeServer {

    private TimeServer() {
    }

    /**
     * @return the device clock, in milliseconds since the epoch
     */
    public static long getTimeInMillis() {
        return System.currentTimeMillis();
    }
}
