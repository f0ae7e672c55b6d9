package com.brilabex.things.mqtt;

import com.brilabex.types.collections.ValueCollection;

/**
 * Ties a property, by its alias name, to an MQTT topic: publish sends the property's writes to the
 * topic, subscribe stores the topic's messages in the property.
 */
public class MQTTPropertyMapping {
    public String name;
    public String topic;
    public boolean publish;
    public boolean subscribe;

    public MQTTPropertyMapping(String name, String topic, boolean publish, boolean subscribe) {
        this.name = name;
        this.topic = topic;
        this.publish = publish;
        this.subscribe = subscribe;
    }

    /**
     * Builds the mapping from a row of the Mappings configuration table. An empty flag counts as
     * false.
     */
    public MQTTPropertyMapping(ValueCollection row) {
        this((String) row.getValue("name"), (String) row.getValue("topic"),
                Boolean.TRUE.equals(row.getValue("publish")), Boolean.TRUE.equals(row.getValue("subscribe")));
    }

    public String getTopic() {
        return topic;
    }

    public boolean isPublish() {
        return publish;
    }
}
