/*
 * Manages one broker connection that subscriber things share. It reads the connection settings
 * from configuration, builds and reuses a Paho client, and mirrors the connection state into the
 * isConnected and lastConnection properties. It counts topic subscriptions per subscriber name, so
 * a broker subscription is dropped only when its last subscriber leaves. Arriving messages are
 * routed to the subscribing things inside a transaction run as the system user. The connected flag
 * gates subscribe and publish calls, so connectToMQTT sets it before restoring subscriptions and
 * disconnectFromMQTT clears it only after unsubscribing.
 */
package com.brilabex.things.mqtt;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinitions;
import com.brilabex.mqtt.common.MQTTSocketFactory;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.things.connected.IConnectedDevice;
import com.brilabex.things.properties.ThingProperty;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.structs.VTQ;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.HashMap;
import java.util.HashSet;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;
import org.joda.time.DateTime;
import org.slf4j.Logger;

/**
 * Declares the single-row ConnectionInfo table that initializeThing reads. Its defaults replace
 * the field initialisers below, for example timeout becomes 5000 ms instead of 60000. Keep
 * pingInterval below connectionIdleTimeout: with 45000 and 60000, a keep-alive exchange happens
 * well inside the 60 s socket read timeout that MQTTSocketFactory sets, so an idle but healthy
 * link is not cut.
 */
@BrilabexConfigurationTableDefinitions(
        tables = {
                @BrilabexConfigurationTableDefinition(
                        name = MQTTConnectionThing.ConfigConstants.ConnectionInfo,
                        description = "Connection Settings",
                        isMultiRow = false,
                        dataShape = @BrilabexDataShapeDefinition(

                                fields = {

                                        @BrilabexFieldDefinition(name = MQTTConnectionThing.ConfigConstants.ClientIdFormat, description = "MQTT client id format (including {s} and {t} tokens)", baseType = "STRING", aspects = {"defaultValue:/Brilabex/{s}/{t}"}, ordinal = 0),
                                        @BrilabexFieldDefinition(name = MQTTConnectionThing.ConfigConstants.UseSSL, description = "Use SSL connection", baseType = "BOOLEAN", aspects = {"defaultValue:false"}, ordinal = 1),
                                        @BrilabexFieldDefinition(name = MQTTConnectionThing.ConfigConstants.ServerName, description = "MQTT Server name", baseType = "STRING", ordinal = 2),
                                        @BrilabexFieldDefinition(name = MQTTConnectionThing.ConfigConstants.ServerPort, description = "MQTT Server port", baseType = "NUMBER", aspects = {"defaultValue:1883"}, ordinal = 3),
                                        @BrilabexFieldDefinition(name = MQTTConnectionThing.ConfigConstants.UserId, description = "MQTT user id", baseType = "STRING", ordinal = 4),
                                        @BrilabexFieldDefinition(name = MQTTConnectionThing.ConfigConstants.Password, description = "MQTT password", baseType = "PASSWORD", ordinal = 5),
                                        @BrilabexFieldDefinition(name = MQTTConnectionThing.ConfigConstants.Timeout, description = "Timeout (milliseconds) to execute a request", baseType = "NUMBER", aspects = {"defaultValue:5000"}, ordinal = 6),
                                        @BrilabexFieldDefinition(name = MQTTConnectionThing.ConfigConstants.ConnectTimeout, description = "Timeout (milliseconds) to connect", baseType = "NUMBER", aspects = {"defaultValue:10000"}, ordinal = 7),
                                        @BrilabexFieldDefinition(name = MQTTConnectionThing.ConfigConstants.RetryInterval, description = "Timeout (milliseconds) to retry a connection", baseType = "NUMBER", aspects = {"defaultValue:30000"}, ordinal = 8),
                                        @BrilabexFieldDefinition(name = MQTTConnectionThing.ConfigConstants.RetryAttempts, description = "Number of attempts to retry to connect once the connection is lost. -1 for infinite attempts", baseType = "NUMBER", aspects = {"defaultValue:-1"}, ordinal = 9),
                                        @BrilabexFieldDefinition(name = MQTTConnectionThing.ConfigConstants.PingInterval, description = "Interval (milliseconds) to check if the connection is active This value should be less than connectionIdleTimeout.", baseType = "NUMBER", aspects = {"defaultValue:45000"}, ordinal = 10),
                                        @BrilabexFieldDefinition(name = MQTTConnectionThing.ConfigConstants.ConnectionIdleTimeout, description = "Timeout (milliseconds) to wait for any activity in the connection. + This should be greater than pingInterval. Set 0 for no timeout.", baseType = "NUMBER", aspects = {"defaultValue:60000"}, ordinal = 11),
                                        @BrilabexFieldDefinition(name = MQTTConnectionThing.ConfigConstants.QoS, description = "Desired QoS", baseType = "INTEGER", aspects = {"defaultValue:0"}, ordinal = 12)
                                }
                        )
                )
        }
)

@BrilabexImplementedShapeDefinitions(
        shapes = {
                @BrilabexImplementedShapeDefinition(name = "Connectable")
        }
)

public class MQTTConnectionThing extends MQTTBaseThing implements MqttCallback, IConnectedDevice {

    private static final long serialVersionUID = 1L;

    // The three MQTT QoS levels; setQoS clamps to this range.
    public static final int MQTT_MINIMUM_QOS = 0;
    public static final int MQTT_MEDIUM_QOS = 1;
    public static final int MQTT_MAXIMUM_QOS = 2;

    protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(MQTTConnectionThing.class);

    protected static class ConfigConstants {
        public static final String ConnectionInfo = "ConnectionInfo";
        public static final String ServerName = "serverName";
        public static final String ServerPort = "serverPort";
        public static final String Timeout = "timeout";
        public static final String ConnectTimeout = "connectTimeout";
        public static final String RetryInterval = "retryInterval";
        public static final String RetryAttempts = "retryAttempts";
        public static final String PingInterval = "pingInterval";
        public static final String ConnectionIdleTimeout = "connectionIdleTimeout";
        public static final String UseSSL = "useSSL";
        public static final String UserId = "userId";
        public static final String ClientIdFormat = "clientIdFormat";
        public static final String Password = "password";
        public static final String QoS = "qos";
    }

    // Internal State
    private MqttClient mqtt = null;

    // Connection State
    private boolean connected = false;

    // Epoch start until the first successful connection; after that it is set only by
    // setConnected(true).
    private DateTime lastConnectionTime = new DateTime(0);

    // Connection Values
    private String _serverName = "";
    // Placeholders only; initializeThing overwrites every connection value from configuration.
    private int _serverPort = 1883;
    private int _timeout = 60000;
    private int _connectTimeout = 60000;
    private int _pingInterval = 45000;
    private int _connectionIdleTimeout = 60000;
    private boolean _useSSL = false;
    protected String _userId = "";
    protected String _password = "";
    private Integer _qos = MQTT_MINIMUM_QOS;

    // Topic to subscriber-name counter. Entries are never removed, so after a reconnect
    // connectToMQTT can resubscribe every topic that still has subscribers. Guarded by this
    // object's lock.
    HashMap<String, MQTTSubscriptionCounter> _activeTopics
            = new HashMap<>();


    // Subscriber thing name to the topic set it registered. The caller's set object is stored, not
    // a copy.
    HashMap<String, HashSet<String>> _subscribersById
            = new HashMap<>();


    @Override
    protected void initializeThing() {

        // Save Connection Values From Config Table
        _serverName      = (String)getConfigurationData().getValue(ConfigConstants.ConnectionInfo, ConfigConstants.ServerName);
        // Numeric settings are read as Number and narrowed with intValue, so fractional values are
        // truncated.
        _serverPort      = ((Number)getConfigurationData().getValue(ConfigConstants.ConnectionInfo, ConfigConstants.ServerPort)).intValue();
        _timeout         = ((Number)getConfigurationData().getValue(ConfigConstants.ConnectionInfo, ConfigConstants.Timeout)).intValue();
        _connectTimeout = ((Number)getConfigurationData().getValue(ConfigConstants.ConnectionInfo, ConfigConstants.ConnectTimeout)).intValue();
        // This overwrites the retry fields inherited from MQTTBaseThing, so the configured
        // interval and attempt limit drive retryConnection.
        _retryInterval   = ((Number)getConfigurationData().getValue(ConfigConstants.ConnectionInfo, ConfigConstants.RetryInterval)).intValue();
        _retryAttempts = ((Number)getConfigurationData().getValue(ConfigConstants.ConnectionInfo, ConfigConstants.RetryAttempts)).intValue();
        _pingInterval = ((Number) getConfigurationData().getValue(ConfigConstants.ConnectionInfo, ConfigConstants.PingInterval)).intValue();
        _connectionIdleTimeout = ((Number) getConfigurationData().getValue(ConfigConstants.ConnectionInfo, ConfigConstants.ConnectionIdleTimeout)).intValue();
        _useSSL          = (Boolean)getConfigurationData().getValue(ConfigConstants.ConnectionInfo, ConfigConstants.UseSSL);
        _userId          = (String)getConfigurationData().getValue(ConfigConstants.ConnectionInfo, ConfigConstants.UserId);
        _password        = (String)getConfigurationData().getValue(ConfigConstants.ConnectionInfo, ConfigConstants.Password);
        // Goes through setQoS so that an out-of-range configured level falls back to 0.
        setQoS((Integer)getConfigurationData().getValue(ConfigConstants.ConnectionInfo, ConfigConstants.QoS));
    }

    public Integer getQoS() {
        return _qos;
    }

    public void setQoS(Integer value) {
        // Any level outside 0 to 2 becomes 0; for example 5 gives 0. The Integer is unboxed for
        // the comparison, so it must not be null.
        if ((value < MQTT_MINIMUM_QOS) || (value > MQTT_MAXIMUM_QOS))
            _qos = MQTT_MINIMUM_QOS;
        else
            _qos = value;
    }

    // These Methods Are Used For Subscribing To Topics By Subscriber Things

    public synchronized void registerPropertyMappings(MQTTSubscriberThing source, HashSet<String> topics) {
        // We Need To Collect The Topics That Need To Be Subscribed To At The Connection
        HashSet<String> topicsToSubscribe = new HashSet<>();

        // Every topic in the set gets this subscriber's name added to its counter and is
        // subscribed at the broker, even if another subscriber already holds it. When the client
        // is disconnected, subscription only logs and the counter alone records the interest, so
        // connectToMQTT subscribes it later.
        if(topics != null) {
            // Now Attempt To Subscribe
            for(String topic : topics) {
                MQTTSubscriptionCounter counter = _activeTopics.get(topic);
                if(counter == null) {
                    counter = new MQTTSubscriptionCounter();
                    _activeTopics.put(topic,counter);
                }
                counter.addSubscriber(source.getName());
                topicsToSubscribe.add(topic);
            }

            // Now Subscribe To added topics
            for(String topic : topicsToSubscribe)
                this.subscription(topic, _qos, true);

            _subscribersById.put(source.getName(), topics);
        }
    }

    // Reverses registerPropertyMappings for the topics stored under the source's name. A broker
    // unsubscribe is sent only for topics whose counter reports no remaining subscribers. A name
    // that was never registered changes nothing.
    public synchronized void unregisterPropertyMappings(MQTTSubscriberThing source) {
        // Remove From List To Unsubscribe
        HashSet<String> topics = _subscribersById.get(source.getName());
        HashSet<String> topicsToUnsubscribe = new HashSet<>();

        if(topics != null) {
            for(String topic : topics) {
                MQTTSubscriptionCounter counter = _activeTopics.get(topic);
                counter.removeSubscriber(source.getName());
                if(!counter.isSubscribed())
                    topicsToUnsubscribe.add(topic);
            }

            // Now Unsubscribe From Topics
            for(String topic : topicsToUnsubscribe)
                this.subscription(topic, _qos, false);

            _subscribersById.remove(source.getName());
        }
    }

    @Override
    protected void connectToMQTT() {
        try {
            //connect
            connect();
            // Set before resubscribing because subscription does nothing unless the connected flag
            // is true.
            setConnected(true);

            // Holds the same lock as registration so the topic map cannot change while it is being
            // walked.
            synchronized (this) {
                for(String topic: _activeTopics.keySet()) {
                    if(_activeTopics.get(topic).isSubscribed()) {
                        try {
                            this.subscription(topic, _qos, true);
                        } catch (Exception ex) {
                            _logger.error("Unable to subscribe to topic " + topic + " in MQTT Connectino Thing " + getName());
                            continue;
                        }
                    }
                }
            }

        } catch (Exception eConnect) {
            // On any connect failure the client is disconnected and the flag cleared, so retry
            // checks see a disconnected thing.
            _logger.error("Unable to connect to MQTT in [" + getName() + "] : " + eConnect.getMessage());
            try {
                disconnect();
            } catch (Exception ignore) {  }
            setConnected(false);
        }
    }

    // Tears the connection down completely. It unsubscribes topics that still have subscribers
    // while the flag is still true, disconnects without waiting, closes the client and drops it so
    // the next connect builds a new one. Counters are kept so a later connect can restore the
    // subscriptions.
    protected void disconnectFromMQTT() {
        if (mqtt != null) {
            if (mqtt.isConnected()) {
                try {
                    for(String topic: _activeTopics.keySet()) {
                        if(_activeTopics.get(topic).isSubscribed()) {
                            try {
                                this.subscription(topic, _qos, false);
                            } catch (Exception ex) {
                                _logger.error("Unable to unsubscribe from topic " + topic + " in MQTT Thing " + getName());
                            }
                        }
                    }
                    // disconnect immediately
                    mqtt.disconnect(0);
                } catch (Exception eDisconnect) {
                    _logger.error("Unable to disconnect from server in MQTT Thing " + getName() + " : " + eDisconnect.getMessage());
                }
            }
            try {
                mqtt.close();
            } catch (Exception eClose) {
                _logger.error("Unable to close client in MQTT Thing " + getName() + " : " + eClose.getMessage());
            }
            mqtt = null;
        }
        setConnected(false);
    }

    protected void stopThing() throws Exception {
        disconnectFromMQTT();
    }

    // Sends with the qos argument as given, not the configured _qos. It relies on the connected
    // flag rather than on the client's own state; when the flag is false it throws a plain
    // Exception. Paho failures are logged and rethrown.
    public void publishToMQTT(String topicName, byte[] payload, int qos) throws Exception {
        if (connected) {
            try {
                MqttTopic topic = mqtt.getTopic(topicName);
                MqttMessage message = new MqttMessage(payload);
                message.setQos(qos);
                topic.publish(message);
            } catch (MqttException ex) {
                _logger.error("MQTT publish exception : " + ex.getMessage());
                throw ex;
            }
        } else {
            throw new Exception("MQTT client not connected");
        }
    }

    // Only disconnects the client. It neither closes nor drops it and leaves the connected flag
    // unchanged; connectToMQTT relies on it after a failed attempt.
    public void disconnect() {
        if (mqtt!=null){
            try {
                mqtt.disconnect(0);
            } catch (Exception ex){
                _logger.error("MQTT disconnect error : "+ex.getMessage());
            }
        }
        _logger.info("WebSphere MQ Telemetry transport disconnected");
    }

    public void connect() throws MqttException {

        String thingName = getName();
        String connStr;
        if(_useSSL) {
            connStr = "ssl://" + _serverName + ":" + _serverPort;
        } else {
            connStr = "tcp://" + _serverName + ":" + _serverPort;
        }

        String clientID = MQTTTopicUtilities.getClientID(this);

        if (mqtt!=null && !connStr.equals(mqtt.getServerURI())) {
            if (mqtt.isConnected())
                mqtt.disconnect(0);
            mqtt.close();
            mqtt = null;
        }

        if (mqtt==null) {
            String directoryPath = MQTTPersistenceUtilities.getMqttDirectoryPath();
            mqtt = new MqttClient(connStr,clientID, new MqttDefaultFilePersistence(directoryPath));
            mqtt.setCallback(this);
        }

        MqttConnectOptions connectOptions = new MqttConnectOptions();

        try {
            // Paho takes seconds while configuration holds milliseconds, so integer division
            // applies: 10000 becomes 10, and anything under 1000 becomes 0.
            connectOptions.setConnectionTimeout(_connectTimeout / 1000);

            // Same conversion: 45000 ms gives a 45 s keep-alive. A negative result makes Paho
            // throw IllegalArgumentException, as does a negative idle timeout in
            // MQTTSocketFactory, and both are caught below.
            connectOptions.setKeepAliveInterval(_pingInterval / 1000);
            // The idle timeout socket factory is only used for plain TCP connections
            if (!_useSSL) {
                connectOptions.setSocketFactory(new MQTTSocketFactory(_connectionIdleTimeout));
            }
        } catch (IllegalArgumentException e) {
            _logger.error("There are some invalid configurations in {}. Please check the connectTimeout, pingInterval and connectionIdleTimeout values"
                    , thingName, e);
            throw e;
        } catch (Exception e) {
            _logger.error("Could not set the MQTT connection options", e);
            throw e;
        }

        // Setup User ID / Password
        if (StringUtilities.isNonEmpty(_userId)) {
            connectOptions.setUserName(_userId);
        }

        if (StringUtilities.isNonEmpty(_password)) {
            connectOptions.setPassword(_password.toCharArray());
        }

        // Sets the wait, in milliseconds, that blocking client actions use.
        mqtt.setTimeToWait(_timeout);

        mqtt.connect(connectOptions);
    }

    public void subscription(String topic, int qos, boolean sub) {
        // Errors are logged and never thrown, so callers cannot tell whether a subscribe or
        // unsubscribe took effect.
        if (connected) {
            try {
                if (sub) {
                    mqtt.subscribe(topic, qos);
                } else {
                    mqtt.unsubscribe(topic);
                }
            } catch (Exception ex) {
                _logger.error("MQTT subscription : "+ex.getMessage());
            }
        } else {
            _logger.error("MQTT client not connected");
        }
    }

    public void setConnected(boolean value) {
        // The field is set first, so isConnected and the gating checks reflect the new state even
        // if the property writes below fail and their exception is swallowed.
        connected = value;

        ThingProperty isConnectedPropertyWithOldValue = internalGetProperty("isConnected");
        try {
            if(value == true) {
                // The last connection time changes only on connect; a disconnect leaves the
                // previous timestamp in place.
                rawSetPropertyVTQ(isConnectedPropertyWithOldValue, new VTQ(new BooleanPrimitive(true)), false);
                lastConnectionTime = DateTime.now();
                rawSetPropertyVTQ(internalGetProperty("lastConnection"), new VTQ(new DatetimePrimitive(lastConnectionTime)), false);
            } else {
                rawSetPropertyVTQ(isConnectedPropertyWithOldValue, new VTQ(new BooleanPrimitive(false)), false);
            }
        } catch(Exception ignore) {
        }
    }

    // MQTT Callbacks
    public void connectionLost(Throwable exception){
        // Runs on the client's callback thread. The whole retry loop executes inside this
        // transaction, so the method returns only when retryConnection stops.
        _logger.warn("Lost MQTT Connection For [" + this.getName() + "] : Cause Was " + exception.getMessage());
        try {
            TransactionFactory.beginTransactionRequired();

            // Use System User To Update Connected Property
            ThreadLocalContext.setSecurityContext(SecurityContext.createSystemUserContext());

            // Cleared before retrying, because shouldRetryConnection only proceeds while the thing
            // reports itself disconnected.
            setConnected(false);
            retryConnection();

            ThreadLocalContext.setTransactionSuccess(true);
        } catch (Exception eConnect) {
            try {
                TransactionFactory.failure();
            } catch(Exception ignore) {
            }
            _logger.error("Unable to process connection lost in [" + getName() + "] : " + eConnect.getMessage());
        } finally {
            try {
                TransactionFactory.endTransactionRequired();
            } catch(Exception e) {
                _logger.error("Unable to commit database transaction in [" + getName() + "] : " + e.getMessage());
            }

            // Queued events are dispatched only after the transaction has ended and it was marked
            // successful.
            if(ThreadLocalContext.getTransactionSuccessStatus()) {
                try {
                    ThreadLocalContext.dispatchQueuedEvents();
                } catch (Exception ePostProcessEvents) {
                    _logger.error("Unable to post-process events after database commit", ePostProcessEvents);
                }
            }

            ThreadLocalContext.clearSecurityContext();
        }
    }
    public void deliveryComplete(IMqttDeliveryToken token){
        // Ignore
    }

    // Delivers an incoming message to each thing registered for the exact topic string. The
    // subscriber set is snapshotted so registration changes cannot disturb the loop.
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        HashSet<String> subscribers = null;

        // Copied under the lock that registration takes, so the loop below walks a stable set.
        synchronized (this) {
            MQTTSubscriptionCounter counter = _activeTopics.get(topic);
            if(counter != null)
                subscribers = new HashSet<>(counter.getSubscribers());
        }

        if(subscribers != null) {
            // Call Each One
            try {
                TransactionFactory.beginTransactionRequired();

                // Use System User To Deliver The Message To Subscribers
                ThreadLocalContext.setSecurityContext(SecurityContext.createSystemUserContext());
                ThingManager thingManager = ThingManager.getInstance();

                for (String thingName : subscribers) {
                    // Names that no longer resolve to a thing are skipped. Each name must resolve
                    // to an MQTTSubscriberThing for the cast to hold.
                    MQTTSubscriberThing thing = (MQTTSubscriberThing) thingManager.getEntityDirect(thingName);
                    if (thing != null) {
                        thing.messageArrived(topic, message.getPayload());
                    }
                }

                ThreadLocalContext.setTransactionSuccess(true);
            } catch (Exception eExecute) {
                try {
                    TransactionFactory.failure();
                } catch(Exception ignore) {
                }
                ThreadLocalContext.setTransactionSuccess(false);
                _logger.error("Error Handling Publish Arrived for [" + topic + " : " + eExecute.getMessage());
            } finally {
                // This call is outside any catch, so an exception here leaves messageArrived.
                TransactionFactory.endTransactionRequired();

                if(ThreadLocalContext.getTransactionSuccessStatus()) {
                    try {
                        ThreadLocalContext.dispatchQueuedEvents();
                    } catch (Exception ePostProcessEvents) {
                        _logger.error("Unable to post-process events after database commit", ePostProcessEvents);
                    }
                }
                ThreadLocalContext.cleanupContext();
            }
        }
    }

    // Return The Status for IsConnected
    public boolean isConnected() {
        return connected;
    }

    public DateTime getLastConnectionTime() {
        return lastConnectionTime;
    }
}
