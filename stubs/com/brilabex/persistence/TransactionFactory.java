/* Stand-in for the IoT platform that loads these Things; not the platform itself. */
package com.brilabex.persistence;

/**
 * The stand-in keeps no database, so a transaction has nothing to begin, commit or roll back.
 */
public class TransactionFactory {
    public static void beginTransactionRequired() {
    }

    public static void failure() {
    }

    public static void endTransactionRequired() {
    }
}
