/* Stand-in for the IoT platform that loads these Things; not the platform itself. */
package com.brilabex.types.collections;

import com.brilabex.types.ConfigurationTable;

import java.util.HashMap;

/**
 * A thing's configuration tables by name.
 */
public class ConfigurationTableCollection extends HashMap<String, ConfigurationTable> {
    private static final long serialVersionUID = 1L;

    public Object getValue(String tableName, String fieldName) {
        return get(tableName).getValue(fieldName);
    }

    /**
     * Host entry: sets a field of a single-row table.
     */
    public void setValue(String tableName, String fieldName, Object value) {
        get(tableName).setValue(fieldName, value);
    }
}
