/* Stand-in for the IoT platform that loads these Things; not the platform itself. */
package com.brilabex.types.primitives;

import org.joda.time.DateTime;

public class DatetimePrimitive extends BasePrimitive {
    public DatetimePrimitive(DateTime value) {
        super(value);
    }
}
