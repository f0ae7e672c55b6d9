/* Stand-in for the IoT platform that loads these Things; not the platform itself. */
package com.brilabex.security.context;

/**
 * The stand-in checks no permissions: a context only stands for the user a thread acts as.
 */
public class SecurityContext {
    public static SecurityContext createSuperUserContext() {
        return new SecurityContext();
    }

    public static SecurityContext createSystemUserContext() {
        return new SecurityContext();
    }
}
