/* Stand-in for the IoT platform that loads these Things; not the platform itself. */
package com.brilabex.types.primitives;

public class BooleanPrimitive extends BasePrimitive {
    public BooleanPrimitive(Boolean value) {
        super(value);
    }
}
