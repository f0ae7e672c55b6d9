/* Stand-in for the IoT platform that loads these Things; not the platform itself. */
package com.brilabex.common.utils;

import java.util.UUID;

public class UniqueID {
    public static String generateGUID(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "");
    }
}
