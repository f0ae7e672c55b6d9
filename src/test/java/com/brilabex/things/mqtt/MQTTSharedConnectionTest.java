/*
 * Checks an MQTTConnectionThing and the MQTTSubscriberThings that name it in mqttConnectionName,
 * against a fresh embedded broker for each test. The shared connection is started at QoS 1 before
 * each test. The tests cover sending one topic's message to several subscribers, keeping the
 * broker subscription until the last subscriber leaves, publishing at the connection's QoS, and
 * how a subscriber reports the connection's state. All things are made through broker.thing, so
 * close stops them before it stops the broker.
 */
package com.brilabex.things.mqtt;

import static com.brilabex.things.mqtt.TestBroker.await;
import static com.brilabex.things.mqtt.TestBroker.map;
import static com.brilabex.things.mqtt.TestBroker.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilabex.types.BaseTypes;
import com.brilabex.types.primitives.BasePrimitive;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * What MQTTConnectionThing and the MQTTSubscriberThings that share it do, against an embedded
 * broker.
 */
class MQTTSharedConnectionTest {
    private TestBroker broker;
    private MQTTConnectionThing connection;

    @BeforeEach
    void startBrokerAndConnection() throws Exception {
        broker = new TestBroker().start();
        connection = broker.thing("SharedConnection", MQTTConnectionThing.class);
        // The QoS is set on the connection, not on the subscribers; the publishing test expects
        // QoS 1 from this value.
        connection.getConfigurationData().setValue("ConnectionInfo", "qos", 1);
        connection.start();
    }

    @AfterEach
    void stopBroker() throws Exception {
        broker.close();
    }

    private MQTTSubscriberThing subscriber(String name) throws Exception {
        MQTTSubscriberThing valve = broker.thing(name, MQTTSubscriberThing.class);
        // The subscriber is linked only by the connection's thing name and is not started yet, so
        // callers add mappings first.
        valve.getConfigurationData().setValue("SharedConnection", "mqttConnectionName", "SharedConnection");
        return valve;
    }

    @Test
    void connectionConnectsOnStart() throws Exception {
        assertTrue(connection.isConnected());
        assertEquals(true, value(connection, "isConnected"));
        // Without a clientIdFormat, the connection's client id is "/Brilabex/LocalServer/<thing>".
        // The broker's client list is polled until the id shows up.
        await(() -> broker.connectedClientIds().contains("/Brilabex/LocalServer/SharedConnection"));
    }

    @Test
    void handsAMessageToEverySubscriberOfItsTopic() throws Exception {
        MQTTSubscriberThing first = subscriber("FirstValve");
        // Both subscribers map the same topic, one as NUMBER and one as STRING, so the single
        // payload "12" is stored as 12.0 in one and "12" in the other.
        map(first, "position", BaseTypes.NUMBER, "valve/position", false, true);
        MQTTSubscriberThing second = subscriber("SecondValve");
        map(second, "position", BaseTypes.STRING, "valve/position", false, true);
        first.start();
        second.start();

        broker.publish("valve/position", "12".getBytes());

        await(() -> value(first, "position") != null && value(second, "position") != null);
        assertEquals(12.0, value(first, "position"));
        assertEquals("12", value(second, "position"));
    }

    @Test
    void dropsTheBrokerSubscriptionOnlyWhenTheLastSubscriberLeaves() throws Exception {
        MQTTSubscriberThing first = subscriber("LeavingValve");
        map(first, "position", BaseTypes.NUMBER, "valve/position", false, true);
        MQTTSubscriberThing second = subscriber("StayingValve");
        map(second, "position", BaseTypes.NUMBER, "valve/position", false, true);
        first.start();
        second.start();

        // After the first subscriber stops, the second still receives messages and no unsubscribe
        // has reached the broker; only the last stop removes the topic.
        first.stop();
        broker.publish("valve/position", "5".getBytes());
        await(() -> value(second, "position") != null);
        assertEquals(List.of(), broker.unsubscribedTopics);

        second.stop();
        await(() -> broker.unsubscribedTopics.contains("valve/position"));
    }

    @Test
    void publishesWritesOfPublishingMappingsAtTheConnectionsQoS() throws Exception {
        MQTTSubscriberThing valve = subscriber("PublishingValve");
        map(valve, "position", BaseTypes.NUMBER, "valve/position", true, false);
        map(valve, "mode", BaseTypes.STRING, "valve/mode", false, false);
        valve.start();
        // The wildcard would also catch valve/mode, yet only position arrives, because mode's row
        // does not publish. Its write is still stored locally.
        broker.subscribe("valve/#");

        valve.setPropertyValue("mode", new BasePrimitive("auto"));
        valve.setPropertyValue("position", new BasePrimitive(3.0));

        await(() -> !broker.received.isEmpty());
        // 3.0 is sent as the text "3" at the connection's QoS 1.
        assertEquals(List.of(new TestBroker.Received("valve/position", "3", 1)), broker.received);
        assertEquals("auto", value(valve, "mode"));
    }

    @Test
    void storesWritesWhenItsConnectionIsNotFound() throws Exception {
        MQTTSubscriberThing valve = broker.thing("UnconnectedValve", MQTTSubscriberThing.class);
        // This name matches no thing, but a write to a publishing mapping is still stored and does
        // not throw.
        valve.getConfigurationData().setValue("SharedConnection", "mqttConnectionName", "MissingConnection");
        map(valve, "position", BaseTypes.NUMBER, "valve/position", true, false);
        valve.start();

        valve.setPropertyValue("position", new BasePrimitive(3.0));
        assertEquals(3.0, value(valve, "position"));
    }

    @Test
    void subscriberReportsItsConnectionAndDependsOnIt() throws Exception {
        MQTTSubscriberThing valve = subscriber("ReportingValve");
        // A subscriber is unconnected until started. It then reports the connection's state and
        // last connection time and lists the connection as a dependency. Stopping the connection
        // makes the subscriber report disconnected.
        assertFalse(valve.isConnected());
        valve.start();

        assertTrue(valve.isConnected());
        assertEquals(connection.getLastConnectionTime(), valve.getLastConnectionTime());
        assertTrue(valve.getDependencies().contains(connection));
        connection.stop();
        assertFalse(valve.isConnected());
    }
}
