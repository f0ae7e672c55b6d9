/*
 * Links this thing's properties to MQTT topics through a separate connection thing named in its
 * configuration. initializeThing loads the property-to-topic mappings through MQTTTopicUtilities.
 * startThing looks up the connection and registers the topics of subscribing mappings with it, and
 * stopThing unregisters them. When a property with a publish mapping is written, the new value is
 * sent out to its topic. messageArrived turns an incoming payload into each subscribing property's
 * base type and stores it. Connection status and last connection time come from the connection
 * thing.
 */
package com.brilabex.things.mqtt;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.things.Thing;
import com.brilabex.things.connected.IConnectedDevice;
import com.brilabex.things.properties.ThingProperty;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.structs.VTQ;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;

/**
 * There are three configuration tables. SharedConnection is a single row naming the connection
 * thing. Automapping holds an on/off flag and a topic pattern. Mappings has one row per property
 * alias, with a topic and publish and subscribe flags.
 */
@BrilabexConfigurationTableDefinitions(
        tables = { @BrilabexConfigurationTableDefinition(name = MQTTSubscriberThing.DeviceConfigConstants.SharedConnection, description = "Shared connection",
                isMultiRow = false, dataShape = @BrilabexDataShapeDefinition(fields = {
                @BrilabexFieldDefinition(name = MQTTSubscriberThing.DeviceConfigConstants.MqttConnectionName, description = "MQTT connection name", baseType = "THINGNAME", aspects = {
                        "thingTemplate:MQTTConnection", "friendlyName:MQTT Connection Name" }) })),
                @BrilabexConfigurationTableDefinition(name = MQTTSubscriberThing.AutomappingConstants.Automapping, description = "Automapping Settings",
                        isMultiRow = false, dataShape = @BrilabexDataShapeDefinition(fields = {
                        @BrilabexFieldDefinition(name = "enabled", description = "Enable auto mapping", baseType = "BOOLEAN", aspects = {
                                "defaultValue:false", "friendlyName:Enabled" }),
                        @BrilabexFieldDefinition(name = "format",
                                description = "Topic format (including {s} (server) {t} (thing) and {p} (property) tokens)",
                                baseType = "STRING", aspects = { "defaultValue:/Brilabex/{s}/{t}/{p}",
                                "friendlyName:Format" }) }
                )),
                @BrilabexConfigurationTableDefinition(name = "Mappings", description = "Property to MQTT topic mappings",
                        isMultiRow = true, dataShape = @BrilabexDataShapeDefinition(fields = {
                        @BrilabexFieldDefinition(name = "name", description = "Alias name", baseType = "STRING", aspects = {
                                "friendlyName:Name", }), @BrilabexFieldDefinition(name = "topic",
                                description = "MQTT Topic ID", baseType = "STRING", aspects = { "friendlyName:Topic" }),
                        @BrilabexFieldDefinition(name = "publish", description = "Publish changes", baseType = "BOOLEAN", aspects = {  "friendlyName:Publish" }),
                        @BrilabexFieldDefinition(name = "subscribe", description = "Subscribe to changes", baseType = "BOOLEAN", aspects = {  "friendlyName:Subscribe" })})) })
public class MQTTSubscriberThing extends Thing implements IConnectedDevice {

    // These strings must match the annotation's table and field names, because
    // getMqttConnectionName reads the configuration with them.
    protected static class DeviceConfigConstants {
        public static final String SharedConnection = "SharedConnection";
        public static final String MqttConnectionName = "mqttConnectionName";
    }

    // Only the table name is held here; the Automapping fields are named as literals in the
    // annotation.
    protected static class AutomappingConstants {
        public static final String Automapping = "Automapping";

    }

    protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(MQTTSubscriberThing.class);

    // This is set only in startThing and stays null if the lookup finds nothing. While it is null,
    // publishing, registration and unregistration are skipped, and the connection queries return
    // fallbacks.
    private MQTTConnectionThing _connectionThing;

    // Keyed by property name, because preprocessSetPropertyVTQ looks mappings up by the name in
    // the property definition.
    HashMap<String,MQTTPropertyMapping> _propertyMappings = new HashMap<>();
    // Keyed by topic, because messageArrived looks mappings up by the incoming topic name; the
    // list lets one topic feed several mappings.
    HashMap<String, List<MQTTPropertyMapping>> _propertyMappingsById = new HashMap<>();
    HashSet<String> _topics = new HashSet<>();

    @Override
    protected void initializeThing() {
        // Mappings must exist before startThing, which builds the subscribe topics from
        // _propertyMappings.
        initializePropertyMappings();
    }

    @Override
    protected void startThing() throws Exception {

        // The named entity is cast to MQTTConnectionThing, so an entity of any other type makes
        // this cast throw and start fails.
        _connectionThing = (MQTTConnectionThing) ThingManager.getInstance().getEntityDirect(getMqttConnectionName());

        if (_connectionThing != null) {
            // A fresh set is built so topics from an earlier start are not carried over. Two
            // mappings on the same topic add it only once.
            _topics = new HashSet<>();
            for (MQTTPropertyMapping propertyMapping : _propertyMappings.values()) {
                if (propertyMapping.subscribe) {
                    _topics.add(propertyMapping.topic);
                }
            }
            // The connection is given this thing itself, which is the handle stopThing uses to
            // unregister.
            _connectionThing.registerPropertyMappings(this, _topics);
        }
    }

    @Override
    protected void stopThing() throws Exception {
        if (_connectionThing != null) {
            _connectionThing.unregisterPropertyMappings(this);
        }
    }

    public String getMqttConnectionName() {
        // Reads the one field of the single-row SharedConnection table; it is null or empty when
        // nothing is configured.
        return (String) this.getConfigurationData().getValue(DeviceConfigConstants.SharedConnection, DeviceConfigConstants.MqttConnectionName);
    }

    public void initializePropertyMappings() {
        // New maps replace those from any earlier call. If loading throws, the error is only
        // logged and whatever was added before the failure stays.
        _propertyMappings = new HashMap<>();
        _propertyMappingsById = new HashMap<>();

        try {
            MQTTTopicUtilities.initializePropertyMappings(_propertyMappings, _propertyMappingsById, this);
        }
        catch (Exception e) {
            _logger.error("Unable To Initialize MQTT Property Mappings In [" + this.getName() + "] : " + e.getMessage());
        }
    }

    @Override
    public void preprocessSetPropertyVTQ(ThingProperty property, VTQ newValue, boolean allowReadOnlyUpdate) throws Exception {
        // Runs before the new value is stored. Only properties whose mapping has publish set are
        // published, and only when the connection was found at start.
        MQTTPropertyMapping propertyMapping = _propertyMappings.get(property.getPropertyDefinition().getName());
        if (propertyMapping != null && propertyMapping.isPublish() && _connectionThing != null) {
            // IMAGE values are sent as raw bytes, which relies on the image primitive holding a
            // byte array.
            if (property.getPropertyDefinition().getBaseType() == BaseTypes.IMAGE) {
                _connectionThing.publishToMQTT(propertyMapping.topic, (byte[])newValue.getValue().getValue(), _connectionThing.getQoS());
            } else {
                // Other types are sent as their string form, encoded with the platform default
                // charset. The QoS for every publish comes from the connection thing.
                _connectionThing.publishToMQTT(propertyMapping.topic, newValue.getValue().getStringValue().getBytes(), _connectionThing.getQoS());
            }
        }
    }

    public void messageArrived(String topicName, byte[] payload) throws Exception {
        // The match is on the exact topic string, so a topic with no mapping is ignored without
        // any log.
        List<MQTTPropertyMapping> propMappings = _propertyMappingsById.get(topicName);

        if(propMappings != null){
            try {
                for (MQTTPropertyMapping propertyMapping : propMappings) {
                    if (propertyMapping.subscribe) {
                        // The property is found by the mapping's alias name; a row naming no
                        // existing property reaches the error log below.
                        ThingProperty property = internalGetProperty(propertyMapping.name);
                        if (property != null) {
                            BaseTypes propBaseType = property.getPropertyDefinition().getBaseType();
                            if (propBaseType == BaseTypes.IMAGE) {
                                // An image payload is converted straight from its bytes, with no
                                // string step.
                                IPrimitiveType value = BaseTypes.ConvertToPrimitive(payload, propBaseType);
                                rawSetPropertyVTQ(property, new VTQ(value), false);
                            }
                            else {
                                // The payload is decoded with the default charset, matching the
                                // publish side. For example, bytes for "42" become the string
                                // "42", which is then converted to the property's base type, such
                                // as an integer.
                                String stringValue = new String(payload);
                                IPrimitiveType value = BaseTypes.ConvertToPrimitive(stringValue, propBaseType);
                                rawSetPropertyVTQ(property, new VTQ(value), false);
                            }
                        }
                        else {
                            _logger.error("Could not retrieve the property [{}] mapped to topic [{}]", propertyMapping.name, topicName);
                        }
                    }
                }
            }
            catch (Exception eExecute) {
                // One failing mapping stops the remaining mappings for this topic, and the
                // exception is logged but not rethrown to the caller.
                _logger.error("Error Handling Publish Arrived for [{}] : [{}]", topicName, eExecute.getMessage());
            }
        }
    }

    @Override
    public EntityReferenceTypeMap getDependencies() {
        EntityReferenceTypeMap dependencies = super.getDependencies();
        // The connection thing becomes a dependency only when a name is configured.
        if (StringUtilities.isNonEmpty(getMqttConnectionName())) {
            Thing thing = ThingUtilities.findThing(getMqttConnectionName());
            dependencies.addMember(thing);
        }
        return dependencies;
    }

    @Override
    public boolean isConnected() {
        if(_connectionThing != null) {
            // Status is taken from the shared connection, so every subscriber on one connection
            // reports the same value.
            return _connectionThing.isConnected();
        } else {
            return false;
        }
    }

    public DateTime getLastConnectionTime() {
        if(_connectionThing != null) {
            return _connectionThing.getLastConnectionTime();
        } else {
            // With no connection, the result is the epoch instant (zero milliseconds) rather than
            // null.
            return new DateTime(0L);
        }
    }
}
