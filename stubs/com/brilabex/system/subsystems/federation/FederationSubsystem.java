/* Stand-in for the IoT platform that loads these Things; not the platform itself. */
package com.brilabex.system.subsystems.federation;

/**
 * The server name is the system property brilabex.serverName, by default "LocalServer".
 */
public class FederationSubsystem {
    private static final FederationSubsystem INSTANCE = new FederationSubsystem();

    public static FederationSubsystem getSubsystemInstance() {
        return INSTANCE;
    }

    public String getServerName() {
        return System.getProperty("brilabex.serverName", "LocalServer");
    }
}
