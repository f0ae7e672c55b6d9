/* Stand-in for the IoT platform that loads these Things; not the platform itself. */
package com.brilabex.types.collections;

import java.util.HashMap;

/**
 * One row: field name to value.
 */
public class ValueCollection extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    public Object getValue(String fieldName) {
        return get(fieldName);
    }
}
