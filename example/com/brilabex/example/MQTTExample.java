/*
 * Example host program: it plays the part of the IoT platform that loads the MQTT Things, through
 * the platform stand-in in stubs/. It creates an MQTTThing "Pump", an MQTTConnectionThing "Broker"
 * and an MQTTSubscriberThing "Valve" that shares Broker's connection, starts them against the MQTT
 * broker at the given host and port (default localhost 1883), then reads commands from standard
 * input: "Thing.property=value" writes a property as a user would, "Thing.property" prints its
 * value, "quit" stops the things and ends.
 */
package com.brilabex.example;

import com.brilabex.system.managers.ThingManager;
import com.brilabex.things.Thing;
import com.brilabex.things.mqtt.MQTTConnectionThing;
import com.brilabex.things.mqtt.MQTTSubscriberThing;
import com.brilabex.things.mqtt.MQTTThing;
import com.brilabex.things.properties.ThingProperty;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.primitives.IPrimitiveType;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class MQTTExample {

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "localhost";
        // A second argument that is not a number makes parseInt throw here, before any thing is
        // created.
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 1883;
        ThingManager thingManager = ThingManager.getInstance();

        // Each property is defined before its Mappings row. addRow takes name, topic, publish and
        // subscribe, the columns MQTTPropertyMapping reads.
        MQTTThing pump = thingManager.createThing("Pump", MQTTThing.class);
        connectTo(pump, host, port);
        pump.defineProperty("temperature", BaseTypes.NUMBER, false);
        pump.defineProperty("status", BaseTypes.STRING, false);
        // The third argument true is stored as readOnly in the property definition.
        pump.defineProperty("serial", BaseTypes.STRING, true);
        ConfigurationTable pumpMappings = pump.getConfigurationData().get("Mappings");
        // Only temperature publishes. status and serial only subscribe, so writes to them from the
        // console are stored but not sent to the broker, as MQTTThingTest checks for rows that do
        // not publish.
        pumpMappings.addRow("temperature", "pump/temperature", true, true);
        pumpMappings.addRow("status", "pump/status", false, true);
        pumpMappings.addRow("serial", "pump/serial", false, true);

        MQTTConnectionThing broker = thingManager.createThing("Broker", MQTTConnectionThing.class);
        // Broker gets the same ConnectionInfo but no properties or mappings; it carries the
        // connection that Valve names.
        connectTo(broker, host, port);

        MQTTSubscriberThing valve = thingManager.createThing("Valve", MQTTSubscriberThing.class);
        // This value must equal the name Broker was created under. The tests show that a
        // subscriber naming no existing thing still stores writes but never connects.
        valve.getConfigurationData().setValue("SharedConnection", "mqttConnectionName", "Broker");
        valve.defineProperty("position", BaseTypes.NUMBER, false);
        valve.defineProperty("mode", BaseTypes.STRING, false);
        valve.defineProperty("model", BaseTypes.STRING, true);
        ConfigurationTable valveMappings = valve.getConfigurationData().get("Mappings");
        valveMappings.addRow("position", "valve/position", true, true);
        valveMappings.addRow("mode", "valve/mode", false, true);
        valveMappings.addRow("model", "valve/model", false, true);

        Thing[] things = { pump, broker, valve };
        // Broker starts before Valve, the order the tests use for a connection and its subscriber.
        for (Thing thing : things) {
            thing.start();
        }
        System.out.println("Started Pump, Broker and Valve on " + host + ":" + port
                + ". Commands: Thing.property=value, Thing.property, quit");

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        String line;
        // The loop ends at end of input, when readLine returns null, or on a line that reads
        // "quit" once trimmed; blank lines are skipped.
        while ((line = input.readLine()) != null && !line.trim().equals("quit")) {
            if (!line.isBlank()) {
                System.out.println(execute(thingManager, line.trim()));
            }
        }

        // Things stop in reverse start order, so Valve stops before the Broker connection it
        // shares.
        for (int i = things.length - 1; i >= 0; i--) {
            things[i].stop();
        }
    }

    private static void connectTo(Thing thing, String host, int port) {
        thing.getConfigurationData().setValue("ConnectionInfo", "serverName", host);
        // The port is stored as a double, and the retry interval 2000.0 is ten times the 200.0
        // that TestBroker documents as 200 ms.
        thing.getConfigurationData().setValue("ConnectionInfo", "serverPort", (double) port);
        thing.getConfigurationData().setValue("ConnectionInfo", "retryInterval", 2000.0);
    }

    private static String execute(ThingManager thingManager, String command) {
        // Both splits have a limit of 2, so a value may contain "=" and a property name may
        // contain ".". For example, "Pump.status = idle" gives the target Pump and status and the
        // value "idle".
        String[] assignment = command.split("=", 2);
        String[] target = assignment[0].trim().split("\\.", 2);
        Thing thing = thingManager.getEntityDirect(target[0]);
        // An unknown thing or a command with no "." leaves property null, and the command is
        // answered with the unknown message.
        ThingProperty property = thing == null || target.length < 2 ? null : thing.internalGetProperty(target[1]);
        if (property == null) {
            return "Unknown thing or property: " + assignment[0];
        }
        if (assignment.length < 2) {
            IPrimitiveType value = thing.getPropertyValue(target[1]);
            // A property that has never been set prints "(no value)".
            return value == null ? "(no value)" : value.getStringValue();
        }
        try {
            // The text is converted to the property's base type. A failed conversion or a failed
            // write, such as the "MQTT client not connected" error the tests expect, is returned
            // as text so the loop keeps running.
            BaseTypes baseType = property.getPropertyDefinition().getBaseType();
            thing.setPropertyValue(target[1], BaseTypes.ConvertToPrimitive(assignment[1].trim(), baseType));
            return "OK";
        } catch (Exception e) {
            return "Error: " + e.getMessage();
        }
    }
}
