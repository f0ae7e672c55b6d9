/* Stand-in for the IoT platform that loads these Things; not the platform itself. */
package com.brilabex.system.managers;

import com.brilabex.things.Thing;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The registry of things by name.
 */
public class ThingManager {
    private static final ThingManager INSTANCE = new ThingManager();

    private final ConcurrentHashMap<String, Thing> things = new ConcurrentHashMap<>();

    public static ThingManager getInstance() {
        return INSTANCE;
    }

    public Thing getEntityDirect(String name) {
        return name == null ? null : things.get(name);
    }

    /**
     * Host entry: creates a thing of the given class and registers it under its name.
     */
    public <T extends Thing> T createThing(String name, Class<T> thingClass) throws Exception {
        T thing = thingClass.getDeclaredConstructor().newInstance();
        thing.create(name);
        things.put(name, thing);
        return thing;
    }
}
