/* Stand-in for the IoT platform that loads these Things; not the platform itself. */
package com.brilabex.webservices.context;

import com.brilabex.security.context.SecurityContext;

/**
 * The security context and transaction outcome of the current thread. The stand-in queues no
 * events, so there is nothing to dispatch.
 */
public class ThreadLocalContext {
    private static final ThreadLocal<SecurityContext> securityContext = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> transactionSuccess = ThreadLocal.withInitial(() -> false);

    public static void setSecurityContext(SecurityContext context) {
        securityContext.set(context);
    }

    public static void clearSecurityContext() {
        securityContext.remove();
    }

    public static void setTransactionSuccess(boolean success) {
        transactionSuccess.set(success);
    }

    public static boolean getTransactionSuccessStatus() {
        return transactionSuccess.get();
    }

    public static void dispatchQueuedEvents() {
    }

    public static void cleanupContext() {
        clearSecurityContext();
        transactionSuccess.remove();
    }
}
