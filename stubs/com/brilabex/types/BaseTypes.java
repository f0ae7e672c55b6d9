/* Stand-in for the IoT platform that loads these Things; not the platform itself. */
package com.brilabex.types;

import com.brilabex.types.primitives.BasePrimitive;
import com.brilabex.types.primitives.IPrimitiveType;

import java.nio.charset.StandardCharsets;

import org.joda.time.DateTime;

public enum BaseTypes {
    STRING, PASSWORD, THINGNAME, NUMBER, INTEGER, BOOLEAN, DATETIME, IMAGE;

    /**
     * Converts a value (text, or the raw bytes of an IMAGE) to a primitive of the given type.
     * Text that is no valid value of that type throws.
     */
    public static IPrimitiveType ConvertToPrimitive(Object value, BaseTypes type) throws Exception {
        if (type == IMAGE) {
            return new BasePrimitive(value instanceof byte[] ? value : value.toString().getBytes(StandardCharsets.UTF_8));
        }
        String text = value.toString();
        switch (type) {
            case NUMBER:
                return new BasePrimitive(Double.valueOf(text.trim()));
            case INTEGER:
                return new BasePrimitive(Integer.valueOf(text.trim()));
            case BOOLEAN:
                return new BasePrimitive(Boolean.valueOf(text.trim()));
            case DATETIME:
                return new BasePrimitive(new DateTime(text.trim()));
            default:
                return new BasePrimitive(text);
        }
    }
}
