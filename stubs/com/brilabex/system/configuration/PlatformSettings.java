/* Stand-in for the IoT platform that loads these Things; not the platform itself. */
package com.brilabex.system.configuration;

/**
 * The storage root is the system property brilabex.storageRoot, by default the temporary folder.
 */
public class PlatformSettings {
    private static final PlatformSettings INSTANCE = new PlatformSettings();

    public static PlatformSettings getInstance() {
        return INSTANCE;
    }

    public String getStorageRoot() {
        return System.getProperty("brilabex.storageRoot", System.getProperty("java.io.tmpdir"));
    }
}
