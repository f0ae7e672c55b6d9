/* Stand-in for the IoT platform that loads these Things; not the platform itself. */
package com.brilabex.things.properties;

import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.types.primitives.structs.VTQ;

public class ThingProperty {
    private final PropertyDefinition propertyDefinition;
    private volatile VTQ value;

    public ThingProperty(PropertyDefinition propertyDefinition) {
        this.propertyDefinition = propertyDefinition;
    }

    public PropertyDefinition getPropertyDefinition() {
        return propertyDefinition;
    }

    public VTQ getValue() {
        return value;
    }

    public void setValue(VTQ value) {
        this.value = value;
    }
}
