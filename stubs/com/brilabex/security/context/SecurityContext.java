/* Stand-in for the IoT platform that loads these Things; not the platform itself. */
package com.brilabex.security.context;

public class SecurityContext {
    private final String userName;

    private SecurityContext(String userName) {
        this.userName = userName;
    }

    public static SecurityContext createSuperUserContext() {
        return new SecurityContext("SuperUser");
    }

    public static SecurityContext createSystemUserContext() {
        return new SecurityContext("System");
    }

    public String getUserName() {
        return userName;
    }
}
