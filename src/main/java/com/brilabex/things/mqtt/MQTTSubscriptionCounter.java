/*
 * Tracks subscribers by name in a set, so adding the same name twice counts once. isSubscribed
 * stays true while any name remains. getSubscribers returns the live set, so changes made through
 * it alter the count.
 */
package com.brilabex.things.mqtt;

import java.util.HashSet;

public class MQTTSubscriptionCounter {
    HashSet<String> _subscribers = new HashSet<>();

    public HashSet<String> getSubscribers() {
        return _subscribers;
    }

    public void addSubscriber(String name) {
        _subscribers.add(name);
    }

    public void removeSubscriber(String name) {
        try {
            _subscribers.remove(name);
        }
        catch (Exception e) {
            // In case we error here, no need to fail.
        }
    }

    public int getSubscriptionCount() {
        return _subscribers.size();
    }

    public boolean isSubscribed() {
        return getSubscriptionCount() > 0;
    }
}
