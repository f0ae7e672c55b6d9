/* Stand-in for the IoT platform that loads these Things; not the platform itself. */
package com.brilabex.things;

import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinitions;
import com.brilabex.things.properties.ThingProperty;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.collections.ConfigurationTableCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.structs.VTQ;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * A thing as the host drives it: created with its configuration tables, given its properties,
 * initialized and started, written and read by users, stopped.
 */
public abstract class Thing implements Serializable {
    private static final long serialVersionUID = 1L;

    protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(Thing.class);

    private String name;
    private volatile boolean enabled = true;
    private volatile boolean running = false;
    private final ConfigurationTableCollection configurationData = new ConfigurationTableCollection();
    // The properties defined on the thing itself; those of its implemented shapes are in properties only.
    private final Map<String, PropertyDefinition> instancePropertyDefinitions = new HashMap<>();
    private final Map<String, ThingProperty> properties = new HashMap<>();

    /**
     * Host entry: names the thing, builds its configuration tables from the class's annotations
     * and gives it the properties of the "Connectable" shape where the class implements it.
     */
    public void create(String name) throws Exception {
        this.name = name;
        BrilabexConfigurationTableDefinitions tables = getClass().getAnnotation(BrilabexConfigurationTableDefinitions.class);
        if (tables != null) {
            for (BrilabexConfigurationTableDefinition table : tables.tables()) {
                configurationData.put(table.name(), new ConfigurationTable(table));
            }
        }
        BrilabexImplementedShapeDefinitions shapes = getClass().getAnnotation(BrilabexImplementedShapeDefinitions.class);
        if (shapes != null) {
            for (BrilabexImplementedShapeDefinition shape : shapes.shapes()) {
                if ("Connectable".equals(shape.name())) {
                    addProperty(new PropertyDefinition("isConnected", BaseTypes.BOOLEAN, true));
                    addProperty(new PropertyDefinition("lastConnection", BaseTypes.DATETIME, true));
                }
            }
        }
    }

    /**
     * Host entry: defines a property on the thing itself.
     */
    public void defineProperty(String propertyName, BaseTypes baseType, boolean readOnly) {
        PropertyDefinition definition = new PropertyDefinition(propertyName, baseType, readOnly);
        instancePropertyDefinitions.put(propertyName, definition);
        addProperty(definition);
    }

    private void addProperty(PropertyDefinition definition) {
        properties.put(definition.getName(), new ThingProperty(definition));
    }

    /**
     * Host entry: initializeThing(), then the thing is running and startThing() runs.
     */
    public void start() throws Exception {
        initializeThing();
        running = true;
        startThing();
    }

    /**
     * Host entry: the thing stops running, then stopThing() runs.
     */
    public void stop() throws Exception {
        running = false;
        stopThing();
    }

    /**
     * Host entry: a user's write. preprocessSetPropertyVTQ runs first; when it throws, nothing is
     * stored.
     */
    public void setPropertyValue(String propertyName, IPrimitiveType value) throws Exception {
        ThingProperty property = internalGetProperty(propertyName);
        if (property == null) {
            throw new Exception("Property [" + propertyName + "] not found in [" + name + "]");
        }
        VTQ vtq = new VTQ(value);
        preprocessSetPropertyVTQ(property, vtq, false);
        rawSetPropertyVTQ(property, vtq, false);
    }

    /**
     * Host entry: a property's current value, null when it has none.
     */
    public IPrimitiveType getPropertyValue(String propertyName) {
        ThingProperty property = internalGetProperty(propertyName);
        VTQ vtq = property == null ? null : property.getValue();
        return vtq == null ? null : vtq.getValue();
    }

    protected void initializeThing() {
    }

    protected void startThing() throws Exception {
    }

    protected void stopThing() throws Exception {
    }

    public void preprocessSetPropertyVTQ(ThingProperty property, VTQ newValue, boolean allowReadOnlyUpdate) throws Exception {
    }

    public ThingProperty internalGetProperty(String propertyName) {
        return properties.get(propertyName);
    }

    public void rawSetPropertyVTQ(ThingProperty property, VTQ value, boolean allowReadOnlyUpdate) {
        property.setValue(value);
    }

    public Map<String, PropertyDefinition> getInstancePropertyDefinitions() {
        return instancePropertyDefinitions;
    }

    public ConfigurationTableCollection getConfigurationData() {
        return configurationData;
    }

    public EntityReferenceTypeMap getDependencies() {
        return new EntityReferenceTypeMap();
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isRunning() {
        return running;
    }
}
