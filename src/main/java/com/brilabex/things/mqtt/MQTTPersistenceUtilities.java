package com.brilabex.things.mqtt;

import com.brilabex.system.configuration.PlatformSettings;

import java.io.File;

import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * The MQTTPersistenceUtilities is used for Eclipse Paho-MQTT client persistence operations.
 */
public class MQTTPersistenceUtilities {

    private static final String MQTT_DIRECTORY = "mqtt";

    //Prevent initialization of helper methods class
    private MQTTPersistenceUtilities() {
    }

    /**
     * 
     * Gets the persistence location needed for MQTT client
     * 
     * @return mqtt directory absolute path
     * @throws MqttException if any error occurs
     */
    public static String getMqttDirectoryPath() throws MqttException {
        
        // Any failure to resolve the storage root is wrapped as MqttException, the type connect()
        // already declares.
        String rootPath = null;
        try {
            rootPath = PlatformSettings.getInstance().getStorageRoot();
        } catch (Exception e) {
            throw new MqttException(e);
        }

        File mqttDirectory = new File(rootPath + File.separator + MQTT_DIRECTORY);
        // mkdir creates only the last level, so the storage root must already exist. Its result is
        // ignored, so an existing directory is fine.
        mqttDirectory.mkdir();

        return mqttDirectory.getAbsolutePath();
    }
}
