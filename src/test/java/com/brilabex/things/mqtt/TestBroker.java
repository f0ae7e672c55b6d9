/*
 * Lets the MQTT tests run against a Moquette broker embedded in the JVM on a loopback port picked
 * once per instance, so stop and start can restart it on the same port. An interceptor records the
 * topic filters that clients subscribe and unsubscribe. A Paho client, created when first needed
 * and reconnected after a restart, publishes to the things and records what it receives. thing
 * registers every thing it creates, so close can stop the things, disconnect the client and stop
 * the server, in that order.
 */
package com.brilabex.things.mqtt;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilabex.system.managers.ThingManager;
import com.brilabex.things.Thing;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.primitives.IPrimitiveType;

import io.moquette.broker.ClientDescriptor;
import io.moquette.broker.Server;
import io.moquette.broker.config.IConfig;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.moquette.interception.messages.InterceptUnsubscribeMessage;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * An embedded Moquette broker on a free loopback port, a plain MQTT client on it, and the host's
 * steps that the tests share.
 */
class TestBroker implements AutoCloseable {
    /**
     * Being a record, Received compares topic, payload and qos by value, which assertEquals and
     * contains rely on.
     */
    record Received(String topic, String payload, int qos) { }

    final int port;
    /**
     * These lists are written from broker and client callback threads while the test thread reads
     * them.
     */
    final List<String> subscribedTopics = new CopyOnWriteArrayList<>();
    final List<String> unsubscribedTopics = new CopyOnWriteArrayList<>();
    final List<Received> received = new CopyOnWriteArrayList<>();
    private final List<Thing> things = new ArrayList<>();
    private Server server;
    private MqttClient client;

    TestBroker() throws Exception {
        // The port comes from a socket bound to port 0 and then closed, so every restart of this
        // instance reuses the same number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
    }

    TestBroker start() throws Exception {
        Properties properties = new Properties();
        properties.setProperty(IConfig.HOST_PROPERTY_NAME, "127.0.0.1");
        properties.setProperty(IConfig.PORT_PROPERTY_NAME, String.valueOf(port));
        // With persistence off, nothing survives a restart, so any subscription seen after a
        // restart was made again by the clients.
        properties.setProperty(IConfig.PERSISTENCE_ENABLED_PROPERTY_NAME, "false");
        properties.setProperty(IConfig.ALLOW_ANONYMOUS_PROPERTY_NAME, "true");
        properties.setProperty(IConfig.ENABLE_TELEMETRY_NAME, "false");
        // A new Server is built on every start, so stop followed by start gives a fresh broker.
        server = new Server();
        server.startServer(new MemoryConfig(properties), List.of(new AbstractInterceptHandler() {
            public String getID() {
                return "subscriptions";
            }

            public void onSubscribe(InterceptSubscribeMessage message) {
                subscribedTopics.add(message.getTopicFilter());
            }

            public void onUnsubscribe(InterceptUnsubscribeMessage message) {
                unsubscribedTopics.add(message.getTopicFilter());
            }

            public void onSessionLoopError(Throwable error) {
            }
        }));
        return this;
    }

    void stop() {
        server.stopServer();
    }

    List<String> connectedClientIds() {
        return server.listConnectedClients().stream().map(ClientDescriptor::getClientID).collect(Collectors.toList());
    }

    /**
     * Creates a thing as the host does; one with ConnectionInfo is pointed at this broker and
     * retries every 200 ms.
     */
    <T extends Thing> T thing(String name, Class<T> thingClass) throws Exception {
        // Only thing kinds whose configuration has ConnectionInfo are pointed at this broker; a
        // subscriber has no ConnectionInfo and is only registered for close.
        T thing = ThingManager.getInstance().createThing(name, thingClass);
        if (thing.getConfigurationData().containsKey("ConnectionInfo")) {
            thing.getConfigurationData().setValue("ConnectionInfo", "serverName", "127.0.0.1");
            thing.getConfigurationData().setValue("ConnectionInfo", "serverPort", (double) port);
            // 200.0 here is the 200 ms retry interval named in the comment above.
            thing.getConfigurationData().setValue("ConnectionInfo", "retryInterval", 200.0);
        }
        things.add(thing);
        return thing;
    }

    static void map(Thing thing, String property, BaseTypes type, String topic, boolean publish, boolean subscribe) {
        // The property is writable, and its row must be added before the thing starts.
        thing.defineProperty(property, type, false);
        thing.getConfigurationData().get("Mappings").addRow(property, topic, publish, subscribe);
    }

    static Object value(Thing thing, String property) {
        IPrimitiveType value = thing.getPropertyValue(property);
        // Returns the unwrapped value, or null while the property has none.
        return value == null ? null : value.getValue();
    }

    /**
     * The plain client, connected anew after a broker restart; what reaches its subscriptions is
     * recorded in received.
     */
    MqttClient client() throws Exception {
        if (client == null || !client.isConnected()) {
            // The client id includes the port, so each broker instance sees its own client.
            // MemoryPersistence keeps the client's state out of files.
            client = new MqttClient("tcp://127.0.0.1:" + port, "test-client-" + port, new MemoryPersistence());
            client.connect();
        }
        return client;
    }

    void subscribe(String topic) throws Exception {
        // Subscribing at QoS 2 means each recorded qos is the one the publisher used, because MQTT
        // delivers at the lower of the publish and subscription QoS.
        client().subscribe(topic, 2, (receivedTopic, message) ->
                received.add(new Received(receivedTopic, new String(message.getPayload()), message.getQos())));
    }

    void publish(String topic, byte[] payload) throws Exception {
        // Messages are sent at QoS 1 and are not retained, so only current subscribers get them.
        client().publish(topic, payload, 1, false);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 10 seconds, then fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
        }
    }

    @Override
    public void close() throws Exception {
        // The things are stopped while the broker is still up, so their unsubscribes and
        // disconnects can reach it.
        for (Thing thing : things) {
            thing.stop();
        }
        if (client != null && client.isConnected()) {
            client.disconnect();
        }
        stop();
    }
}
