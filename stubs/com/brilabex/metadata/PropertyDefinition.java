/* Stand-in for the IoT platform that loads these Things; not the platform itself. */
package com.brilabex.metadata;

import com.brilabex.types.BaseTypes;

public class PropertyDefinition {
    private final String name;
    private final BaseTypes baseType;
    private final boolean readOnly;

    public PropertyDefinition(String name, BaseTypes baseType, boolean readOnly) {
        this.name = name;
        this.baseType = baseType;
        this.readOnly = readOnly;
    }

    public String getName() {
        return name;
    }

    public BaseTypes getBaseType() {
        return baseType;
    }

    public boolean isReadOnly() {
        return readOnly;
    }
}
