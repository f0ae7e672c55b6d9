/* Stand-in for the IoT platform that loads these Things; not the platform itself. */
package com.brilabex.things.connected;

import org.joda.time.DateTime;

public interface IConnectedDevice {
    boolean isConnected();

    DateTime getLastConnectionTime();
}
