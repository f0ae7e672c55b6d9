/* Stand-in for the IoT platform that loads these Things; not the platform itself. */
package com.brilabex.types;

import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.types.collections.ValueCollection;

import java.util.ArrayList;
import java.util.List;

/**
 * A configuration table built from its annotation. A single-row table starts with one row of the
 * fields' "defaultValue:" aspects; a multi-row table starts empty.
 */
public class ConfigurationTable {
    private static final String DEFAULT_VALUE_ASPECT = "defaultValue:";

    private final BrilabexFieldDefinition[] fields;
    private final List<ValueCollection> rows = new ArrayList<>();

    public ConfigurationTable(BrilabexConfigurationTableDefinition definition) throws Exception {
        fields = definition.dataShape().fields();
        if (!definition.isMultiRow()) {
            ValueCollection row = new ValueCollection();
            for (BrilabexFieldDefinition field : fields) {
                for (String aspect : field.aspects()) {
                    if (aspect.startsWith(DEFAULT_VALUE_ASPECT)) {
                        row.put(field.name(), BaseTypes.ConvertToPrimitive(aspect.substring(DEFAULT_VALUE_ASPECT.length()),
                                BaseTypes.valueOf(field.baseType())).getValue());
                    }
                }
            }
            rows.add(row);
        }
    }

    public int getRowCount() {
        return rows.size();
    }

    public List<ValueCollection> getRows() {
        return rows;
    }

    public Object getValue(String fieldName) {
        return rows.get(0).getValue(fieldName);
    }

    /**
     * Host entry: sets a field of the first row.
     */
    public void setValue(String fieldName, Object value) {
        rows.get(0).put(fieldName, value);
    }

    /**
     * Host entry: adds a row whose values are given in the order of the table's fields.
     */
    public void addRow(Object... values) {
        ValueCollection row = new ValueCollection();
        for (int i = 0; i < values.length; i++) {
            row.put(fields[i].name(), values[i]);
        }
        rows.add(row);
    }
}
