/* Stand-in for the IoT platform that loads these Things; not the platform itself. */
package com.brilabex.metadata.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface BrilabexDataShapeDefinition {
    BrilabexFieldDefinition[] fields();
}
