/*
 * Checks the rules the MQTT things rest on without a running broker: client-id formatting, how
 * Mappings rows and automapping fill the by-name and by-topic maps, QoS clamping, retry counting,
 * the socket factory's read timeout and where client persistence is kept. Things come from the
 * ThingManager singleton, and each test gives its thing its own name. The one test that starts a
 * thing points it at a port that was closed again, so the connection is refused. The two maps are
 * fields that each mapping test passes to initializePropertyMappings and then inspects.
 */
package com.brilabex.things.mqtt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilabex.mqtt.common.MQTTSocketFactory;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.things.Thing;
import com.brilabex.types.BaseTypes;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules that the things rest on, without a broker.
 */
class MQTTRulesTest {
    /**
     * JUnit Jupiter creates a new test instance per method by default, so these maps start empty
     * in every test. byTopic lists every mapping that uses a topic, and one topic can hold several
     * mappings.
     */
    private final HashMap<String, MQTTPropertyMapping> byName = new HashMap<>();
    private final HashMap<String, List<MQTTPropertyMapping>> byTopic = new HashMap<>();

    /**
     * speed is a writable NUMBER and serial a read-only STRING; the automapping tests expect these
     * two flags to give different publish and subscribe settings.
     */
    private MQTTThing pump(String name) throws Exception {
        MQTTThing pump = ThingManager.getInstance().createThing(name, MQTTThing.class);
        pump.defineProperty("speed", BaseTypes.NUMBER, false);
        pump.defineProperty("serial", BaseTypes.STRING, true);
        return pump;
    }

    @Test
    void clientIdComesFromTheFormatOrIsGeneratedWhenItIsEmpty() throws Exception {
        Thing pump = pump("IdPump");
        // Per the expected id, each {t} becomes the thing name and {s} becomes "LocalServer":
        // "{t}@{s}/{t}" turns into "IdPump@LocalServer/IdPump".
        pump.getConfigurationData().setValue("ConnectionInfo", "clientIdFormat", "{t}@{s}/{t}");
        assertEquals("IdPump@LocalServer/IdPump", MQTTTopicUtilities.getClientID(pump));

        // With an empty format the id is generated with the "TWMQTT" prefix. Two calls return
        // different ids, so the id is made anew on each call and not kept.
        pump.getConfigurationData().setValue("ConnectionInfo", "clientIdFormat", "");
        String generated = MQTTTopicUtilities.getClientID(pump);
        assertTrue(generated.startsWith("TWMQTT"));
        assertNotEquals(generated, MQTTTopicUtilities.getClientID(pump));
    }

    @Test
    void withoutAutomappingTheRowsAreTakenAsGiven() throws Exception {
        Thing pump = pump("RowsPump");
        // With automapping off, an empty topic stays empty, and byTopic keys the mapping under ""
        // as well.
        pump.getConfigurationData().get("Mappings").addRow("speed", "", true, false);
        MQTTTopicUtilities.initializePropertyMappings(byName, byTopic, pump);

        assertEquals(1, byName.size());
        MQTTPropertyMapping speed = byName.get("speed");
        assertEquals("", speed.topic);
        assertTrue(speed.publish);
        assertFalse(speed.subscribe);
        assertEquals(List.of(speed), byTopic.get(""));
    }

    @Test
    void automappingWithoutRowsMapsEveryPropertyOfTheThingItself() throws Exception {
        Thing pump = pump("AutoRulesPump");
        // With no rows, every defined property is mapped to
        // "/Brilabex/LocalServer/<thing>/<property>". Writable speed both publishes and
        // subscribes, while read-only serial only publishes.
        pump.getConfigurationData().setValue("Automapping", "enabled", true);
        MQTTTopicUtilities.initializePropertyMappings(byName, byTopic, pump);

        assertEquals(2, byName.size());
        MQTTPropertyMapping speed = byName.get("speed");
        MQTTPropertyMapping serial = byName.get("serial");
        assertEquals("/Brilabex/LocalServer/AutoRulesPump/speed", speed.topic);
        assertTrue(speed.publish && speed.subscribe);
        assertTrue(serial.publish);
        assertFalse(serial.subscribe);
        assertEquals(List.of(serial), byTopic.get("/Brilabex/LocalServer/AutoRulesPump/serial"));
    }

    @Test
    void automappingWithRowsGeneratesOnlyTheEmptyTopics() throws Exception {
        Thing pump = pump("AutoRowsPump");
        pump.getConfigurationData().setValue("Automapping", "enabled", true);
        // With the format "{t}/{p}", only the row whose topic is null gets a generated one
        // ("AutoRowsPump/speed"). The row with a given topic keeps it.
        pump.getConfigurationData().setValue("Automapping", "format", "{t}/{p}");
        pump.getConfigurationData().get("Mappings").addRow("speed", null, true, true);
        pump.getConfigurationData().get("Mappings").addRow("serial", "given/serial", false, true);
        MQTTTopicUtilities.initializePropertyMappings(byName, byTopic, pump);

        assertEquals("AutoRowsPump/speed", byName.get("speed").topic);
        assertEquals("given/serial", byName.get("serial").topic);
        assertEquals(List.of(byName.get("speed")), byTopic.get("AutoRowsPump/speed"));
    }

    @Test
    void qosOutsideZeroToTwoBecomesZero() {
        MQTTThing pump = new MQTTThing();
        MQTTConnectionThing connection = new MQTTConnectionThing();
        // Each pair is the value set and the value expected back: -1 and 3 fall back to 0, while
        // 0, 1 and 2 are kept. Both thing kinds clamp the same way.
        for (int[] qosAndExpected : new int[][] { { -1, 0 }, { 0, 0 }, { 1, 1 }, { 2, 2 }, { 3, 0 } }) {
            pump.setQoS(qosAndExpected[0]);
            connection.setQoS(qosAndExpected[0]);
            assertEquals(qosAndExpected[1], pump.getQoS());
            assertEquals(qosAndExpected[1], connection.getQoS());
        }
    }

    @Test
    void retriesCountAttemptsWhileTheThingRuns() throws Exception {
        MQTTThing pump = pump("RetryRulesPump");
        // The port is bound and then released when the try block ends, so the connect attempt at
        // start is refused. With retryAttempts 0, no retry is allowed even for attempt 1.
        try (ServerSocket closed = new ServerSocket(0)) {
            pump.getConfigurationData().setValue("ConnectionInfo", "serverName", "127.0.0.1");
            pump.getConfigurationData().setValue("ConnectionInfo", "serverPort", (double) closed.getLocalPort());
        }
        pump.getConfigurationData().setValue("ConnectionInfo", "retryAttempts", 0.0);
        pump.start();
        assertFalse(pump.isConnected());
        assertFalse(pump.shouldRetryConnection(1));

        // A limit of 3 allows attempts up to 3 but not 4, and -1 allows any count. After stop, no
        // retry is allowed whatever the limit.
        pump._retryAttempts = 3;
        assertTrue(pump.shouldRetryConnection(3));
        assertFalse(pump.shouldRetryConnection(4));
        pump._retryAttempts = -1;
        assertTrue(pump.shouldRetryConnection(1000));

        pump.stop();
        assertFalse(pump.shouldRetryConnection(1));
    }

    @Test
    void socketFactorySetsTheReadTimeoutAndRefusesANegativeOne() throws Exception {
        // The value passed becomes the socket's SO_TIMEOUT in milliseconds; a negative value is
        // refused when the factory is built.
        try (Socket socket = new MQTTSocketFactory(1234).createSocket()) {
            assertEquals(1234, socket.getSoTimeout());
        }
        assertThrows(IllegalArgumentException.class, () -> new MQTTSocketFactory(-1));
    }

    @Test
    void clientPersistenceLivesUnderTheStorageRoot(@TempDir Path storageRoot) throws Exception {
        // getMqttDirectoryPath reads this system property, returns "<root>/mqtt" and creates that
        // directory. The finally block clears the property so later tests do not see it.
        System.setProperty("brilabex.storageRoot", storageRoot.toString());
        try {
            File directory = new File(MQTTPersistenceUtilities.getMqttDirectoryPath());
            assertEquals(storageRoot.resolve("mqtt").toFile(), directory);
            assertTrue(directory.isDirectory());
        } finally {
            System.clearProperty("brilabex.storageRoot");
        }
    }
}
