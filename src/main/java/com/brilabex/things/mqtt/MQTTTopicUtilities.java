package com.brilabex.things.mqtt;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.UniqueID;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.system.subsystems.federation.FederationSubsystem;
import com.brilabex.things.Thing;
import com.brilabex.types.collections.ValueCollection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Builds MQTT client ids and topic mappings from format strings with {s} (server), {t} (thing) and
 * {p} (property) tokens.
 */
public class MQTTTopicUtilities {
    public static final String SERVERNAME_TOKEN = "{s}";
    public static final String THINGNAME_TOKEN  = "{t}";
    public static final String PROPERTYNAME_TOKEN  = "{p}";

    protected static class AutomappingConstants {
      public static final String Automapping = "Automapping";
    }

    /**
     * Returns the MQTT client id using the clientIdFormat field of the
     * ConnectionInfo configuration table, replacing the {s} (server) and
     * {t} (thing) tokens. If the format is empty, generates a unique
     * client id with the TWMQTT prefix.
     *
     * @param thing the MQTT Thing
     * @return MQTT client id
     */
    public static String getClientID(Thing thing){
        String serverName = FederationSubsystem.getSubsystemInstance().getServerName();

        String clientIDFormat = (String) thing.getConfigurationData().getValue("ConnectionInfo", "clientIdFormat");
        String clientID;
        if(StringUtilities.isNonEmpty(clientIDFormat)){
            // String.replace swaps every occurrence, e.g. "/Brilabex/{s}/{t}" with server "S1"
            // and thing "Pump" gives "/Brilabex/S1/Pump".
            clientID = clientIDFormat.replace(MQTTTopicUtilities.SERVERNAME_TOKEN, serverName)
                    .replace(MQTTTopicUtilities.THINGNAME_TOKEN, thing.getName());
        }
        else{
            // A null or empty format gives a generated id, so each new client gets a different id.
            clientID = UniqueID.generateGUID("TWMQTT");
        }

        return clientID;

    }

    /**
     * Initializes the propertyMappings and propertyMappingsByTopic structs, using the
     * current values of the "Mappings" configuration table for
     * the given Thing. If the automapping feature is enabled will use the
     * configured topic format to initialize the mappings for each property in the thing.
     *
     * @param propertyMappings mappings keyed by property name
     * @param propertyMappingsByTopic mappings keyed by topic
     * @param thing the MQTT Thing
     * @throws Exception if the configuration cannot be read
     */
    public static void initializePropertyMappings(HashMap<String, MQTTPropertyMapping> propertyMappings,
                                                   HashMap<String, List<MQTTPropertyMapping>> propertyMappingsByTopic,
                                                   Thing thing) throws Exception {
        boolean automappingEnabled = (boolean) thing.getConfigurationData().getValue(AutomappingConstants.Automapping, "enabled");
        if(automappingEnabled){
            String serverName = FederationSubsystem.getSubsystemInstance().getServerName();
            String format = (String) thing.getConfigurationData().getValue(AutomappingConstants.Automapping, "format");
            // {s} and {t} are replaced once here; {p} is left for each property below.
            String parsedFormat = format.replace(SERVERNAME_TOKEN, serverName);
            parsedFormat = parsedFormat.replace(THINGNAME_TOKEN, thing.getName());

            // If the configuration table doesn't contain any rows
            // then every property will be automapped to a topic.
            int mappedPropertyCount = thing.getConfigurationData().get("Mappings").getRowCount();
            if(mappedPropertyCount == 0)
            {
                for (PropertyDefinition propertyDefinition : thing.getInstancePropertyDefinitions().values()){
                    // E.g. "/Brilabex/S1/Pump/{p}" with property "Temp" gives
                    // "/Brilabex/S1/Pump/Temp".
                    String parsedTopic = parsedFormat.replace(PROPERTYNAME_TOKEN, propertyDefinition.getName());
                    // The third flag is always true; the fourth is true only for properties that
                    // are not read-only.
                    MQTTPropertyMapping propertyMapping = new MQTTPropertyMapping(propertyDefinition.getName(),
                            parsedTopic, true, !propertyDefinition.isReadOnly());

                    addPropertyMappingToCollections(propertyMappings, propertyMappingsByTopic, propertyMapping);
                }
            }
            // If the configuration table contains rows in automapping mode
            // then only the configured properties in the table should be considered
            else
            {
                for(ValueCollection propertyConfiguration : thing.getConfigurationData().get("Mappings").getRows() ){
                    MQTTPropertyMapping propertyMapping = new MQTTPropertyMapping(propertyConfiguration);
                    // the topic is empty, we need to generate it.
                    if(StringUtilities.isNullOrEmpty(propertyMapping.topic)){
                        propertyMapping.topic = parsedFormat.replace(PROPERTYNAME_TOKEN, propertyMapping.name);
                    }

                    addPropertyMappingToCollections(propertyMappings, propertyMappingsByTopic, propertyMapping);
                }
            }
        }
        else
        {
            // With the Automapping disabled only the configuration
            // table will be used to create the property mappings.
            for(ValueCollection propertyConfiguration : thing.getConfigurationData().get("Mappings").getRows() ){
                // Rows are used as given, so an empty topic stays empty and becomes its own key in
                // the by-topic map.
                MQTTPropertyMapping propertyMapping = new MQTTPropertyMapping(propertyConfiguration);
                addPropertyMappingToCollections(propertyMappings, propertyMappingsByTopic, propertyMapping);
            }
        }
    }

    private static void addPropertyMappingToCollections(HashMap<String, MQTTPropertyMapping> propertyMappings,
                                                        HashMap<String, List<MQTTPropertyMapping>> propertyMappingsByTopic,
                                                        MQTTPropertyMapping propertyMapping){
        // A duplicate name replaces the earlier mapping here, but the earlier one stays in its
        // topic list and still receives messages.
        propertyMappings.put(propertyMapping.name, propertyMapping);
        // Several mappings on one topic share a list in insertion order, which is the order
        // messageArrived updates them.
        if (!propertyMappingsByTopic.containsKey(propertyMapping.topic)) {
            List<MQTTPropertyMapping> pms = new ArrayList<MQTTPropertyMapping>();
            propertyMappingsByTopic.put(propertyMapping.topic, pms);
        }
        propertyMappingsByTopic.get(propertyMapping.topic).add(propertyMapping);
    }
}
