/* Stand-in for the IoT platform that loads these Things; not the platform itself. */
package com.brilabex.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogUtilities {
    private static final LogUtilities INSTANCE = new LogUtilities();

    public static LogUtilities getInstance() {
        return INSTANCE;
    }

    public Logger getApplicationLogger(Class<?> owner) {
        return LoggerFactory.getLogger(owner);
    }
}
