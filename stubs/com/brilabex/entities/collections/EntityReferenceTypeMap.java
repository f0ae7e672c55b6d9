/* Stand-in for the IoT platform that loads these Things; not the platform itself. */
package com.brilabex.entities.collections;

import com.brilabex.things.Thing;

import java.util.LinkedHashSet;

/**
 * The entities that one entity depends on.
 */
public class EntityReferenceTypeMap extends LinkedHashSet<Thing> {
    private static final long serialVersionUID = 1L;

    public void addMember(Thing entity) {
        add(entity);
    }
}
