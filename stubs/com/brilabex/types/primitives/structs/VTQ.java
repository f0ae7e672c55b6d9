/* Stand-in for the IoT platform that loads these Things; not the platform itself. */
package com.brilabex.types.primitives.structs;

import com.brilabex.types.primitives.IPrimitiveType;

/**
 * Value, time and quality of a property; the stand-in keeps the value alone.
 */
public class VTQ {
    private final IPrimitiveType value;

    public VTQ(IPrimitiveType value) {
        this.value = value;
    }

    public IPrimitiveType getValue() {
        return value;
    }
}
