/* Stand-in for the IoT platform that loads these Things; not the platform itself. */
package com.brilabex.entities.utils;

import com.brilabex.system.managers.ThingManager;
import com.brilabex.things.Thing;

public class ThingUtilities {
    public static Thing findThing(String name) {
        return ThingManager.getInstance().getEntityDirect(name);
    }
}
