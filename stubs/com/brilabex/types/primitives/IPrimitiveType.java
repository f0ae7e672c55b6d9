/* Stand-in for the IoT platform that loads these Things; not the platform itself. */
package com.brilabex.types.primitives;

public interface IPrimitiveType {
    Object getValue();

    String getStringValue();
}
