/* Stand-in for the IoT platform that loads these Things; not the platform itself. */
package com.brilabex.types.primitives;

import java.math.BigDecimal;

/**
 * A value of one base type. A whole NUMBER reads as text without a fraction: 7.0 gives "7".
 */
public class BasePrimitive implements IPrimitiveType {
    private final Object value;

    public BasePrimitive(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public String getStringValue() {
        if (value instanceof Double) {
            return BigDecimal.valueOf((Double) value).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(value);
    }
}
