/*
 * Drives MQTTThings, and in two tests a connection with a subscriber, the way the host does:
 * start, property writes and stop, against a fresh embedded broker for each test. It checks
 * connection state, conversion of incoming payloads to property types, that only publishing
 * mappings are sent, automapped topics, retrying a failed start, resubscribing after a broker
 * restart, and unsubscribing on stop. Anything that happens asynchronously is polled with await,
 * which fails after ten seconds.
 */
package com.brilabex.things.mqtt;

import static com.brilabex.things.mqtt.TestBroker.await;
import static com.brilabex.things.mqtt.TestBroker.map;
import static com.brilabex.things.mqtt.TestBroker.value;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilabex.types.BaseTypes;
import com.brilabex.types.primitives.BasePrimitive;

import java.util.List;

import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * What MQTTThing does, driven as the host drives it, against an embedded broker.
 */
class MQTTThingTest {
    private TestBroker broker;

    @BeforeEach
    void startBroker() throws Exception {
        broker = new TestBroker().start();
    }

    @AfterEach
    void stopBroker() throws Exception {
        broker.close();
    }

    @Test
    void connectsOnStartWithItsSettings() throws Exception {
        // The time is taken before the thing is created, so lastConnection must be at or after it.
        DateTime before = DateTime.now();
        MQTTThing pump = broker.thing("ConnectingPump", MQTTThing.class);
        pump.start();

        assertTrue(pump.isConnected());
        assertEquals(true, value(pump, "isConnected"));
        assertFalse(((DateTime) value(pump, "lastConnection")).isBefore(before));
        await(() -> broker.connectedClientIds().contains("/Brilabex/LocalServer/ConnectingPump"));
    }

    @Test
    void storesMessagesOfSubscribedMappingsConvertedToTheirTypes() throws Exception {
        MQTTThing pump = broker.thing("ReceivingPump", MQTTThing.class);
        map(pump, "temperature", BaseTypes.NUMBER, "pump/temperature", false, true);
        // shadow shares the temperature topic but does not subscribe, so it stays null even though
        // the message arrives.
        map(pump, "shadow", BaseTypes.STRING, "pump/temperature", false, false);
        // The IMAGE property is compared byte for byte, so the payload must be stored as raw bytes
        // with no text conversion; 0xFF is included for that reason.
        map(pump, "picture", BaseTypes.IMAGE, "pump/picture", false, true);
        pump.start();

        byte[] picture = { 0, 1, (byte) 0xFF };
        broker.publish("pump/temperature", "21.5".getBytes());
        broker.publish("pump/picture", picture);

        await(() -> value(pump, "temperature") != null && value(pump, "picture") != null);
        assertEquals(21.5, value(pump, "temperature"));
        assertArrayEquals(picture, (byte[]) value(pump, "picture"));
        assertNull(value(pump, "shadow"));
    }

    @Test
    void publishesWritesOfPublishingMappingsAndFailsWhenItCannotConnect() throws Exception {
        MQTTThing pump = broker.thing("PublishingPump", MQTTThing.class);
        map(pump, "speed", BaseTypes.NUMBER, "pump/speed", true, false);
        map(pump, "status", BaseTypes.STRING, "pump/status", false, false);
        pump.start();
        // status has no publish flag, so only speed goes out, as "7" at QoS 0, since this thing
        // sets no qos in ConnectionInfo.
        broker.subscribe("pump/#");

        pump.setPropertyValue("status", new BasePrimitive("quiet"));
        pump.setPropertyValue("speed", new BasePrimitive(7.0));

        await(() -> !broker.received.isEmpty());
        assertEquals(List.of(new TestBroker.Received("pump/speed", "7", 0)), broker.received);
        assertEquals(7.0, value(pump, "speed"));

        // With the thing stopped and the broker down, a publishing write throws "MQTT client not
        // connected in <thing>" and the stored value stays 7.0. The broker is started again at the
        // end so close has a running server to stop.
        pump.stop();
        broker.stop();
        Exception error = assertThrows(Exception.class,
                () -> pump.setPropertyValue("speed", new BasePrimitive(8.0)));
        assertEquals("MQTT client not connected in PublishingPump", error.getMessage());
        assertEquals(7.0, value(pump, "speed"));
        broker.start();
    }

    @Test
    void automapsEveryPropertyOfTheThingAndOfASubscriber() throws Exception {
        MQTTThing pump = broker.thing("AutoPump", MQTTThing.class);
        // Automapping is enabled and level is defined before start. The incoming "3" becomes the
        // Integer 3. The valve is automapped under its own name, not under its connection's name.
        pump.getConfigurationData().setValue("Automapping", "enabled", true);
        pump.defineProperty("level", BaseTypes.INTEGER, false);
        MQTTConnectionThing connection = broker.thing("AutoConnection", MQTTConnectionThing.class);
        MQTTSubscriberThing valve = broker.thing("AutoValve", MQTTSubscriberThing.class);
        valve.getConfigurationData().setValue("SharedConnection", "mqttConnectionName", "AutoConnection");
        valve.getConfigurationData().setValue("Automapping", "enabled", true);
        valve.defineProperty("open", BaseTypes.BOOLEAN, false);
        pump.start();
        connection.start();
        valve.start();
        broker.subscribe("/Brilabex/LocalServer/AutoPump/level");

        broker.publish("/Brilabex/LocalServer/AutoPump/level", "3".getBytes());
        broker.publish("/Brilabex/LocalServer/AutoValve/open", "true".getBytes());
        await(() -> value(pump, "level") != null && value(valve, "open") != null);
        assertEquals(3, value(pump, "level"));
        assertEquals(true, value(valve, "open"));

        pump.setPropertyValue("level", new BasePrimitive(4));
        await(() -> broker.received.contains(new TestBroker.Received("/Brilabex/LocalServer/AutoPump/level", "4", 0)));
    }

    @Test
    void retriesAFailedStartAndReconnectsAfterTheBrokerComesBack() throws Exception {
        // The broker is down when all three things start, so the first connect fails and the
        // things retry every 200 ms as set by TestBroker.thing.
        broker.stop();
        MQTTThing pump = broker.thing("RetryingPump", MQTTThing.class);
        map(pump, "temperature", BaseTypes.NUMBER, "pump/temperature", false, true);
        MQTTConnectionThing connection = broker.thing("RetryingConnection", MQTTConnectionThing.class);
        MQTTSubscriberThing valve = broker.thing("RetryingValve", MQTTSubscriberThing.class);
        valve.getConfigurationData().setValue("SharedConnection", "mqttConnectionName", "RetryingConnection");
        map(valve, "position", BaseTypes.NUMBER, "valve/position", false, true);
        pump.start();
        connection.start();
        valve.start();
        assertFalse(pump.isConnected());

        broker.start();
        await(() -> pump.isConnected() && connection.isConnected());
        broker.stop();
        await(() -> !pump.isConnected() && !connection.isConnected());
        // The recorded subscriptions are cleared so that the next wait proves both topics were
        // subscribed again after the second restart: the thing's own topic, and the subscriber's
        // topic through its connection.
        broker.subscribedTopics.clear();
        broker.start();
        await(() -> broker.subscribedTopics.containsAll(List.of("pump/temperature", "valve/position")));

        broker.publish("pump/temperature", "30".getBytes());
        broker.publish("valve/position", "40".getBytes());
        await(() -> value(pump, "temperature") != null && value(valve, "position") != null);
        assertEquals(30.0, value(pump, "temperature"));
        assertEquals(40.0, value(valve, "position"));
    }

    @Test
    void stopUnsubscribesAndDisconnects() throws Exception {
        MQTTThing pump = broker.thing("StoppingPump", MQTTThing.class);
        map(pump, "temperature", BaseTypes.NUMBER, "pump/temperature", false, true);
        pump.start();

        // Stop must unsubscribe the mapped topic and disconnect, and isConnected must turn false
        // both as a method result and as a property value.
        pump.stop();

        assertFalse(pump.isConnected());
        assertEquals(false, value(pump, "isConnected"));
        await(() -> broker.unsubscribedTopics.contains("pump/temperature"));
        await(() -> !broker.connectedClientIds().contains("/Brilabex/LocalServer/StoppingPump"));
    }
}
