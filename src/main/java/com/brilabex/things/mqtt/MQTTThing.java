/*
 * Connects platform properties to an MQTT broker through a Paho `MqttClient`. `initializeThing`
 * reads the ConnectionInfo table into fields, then builds two mapping tables: one keyed by
 * property name and one keyed by topic. When a property with a publish mapping is written,
 * `preprocessSetPropertyVTQ` connects if needed and publishes the new value. Incoming messages
 * reach `messageArrived`, which stores each converted payload in the properties mapped to that
 * topic, each in its own transaction. The `connected` flag is the shared connection state:
 * `setConnected` updates it and copies it to the isConnected and lastConnection properties, and
 * `publish` and `subscription` check it before using the client.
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
import com.brilabex.things.connected.IConnectedDevice;
import com.brilabex.things.properties.ThingProperty;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.structs.VTQ;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.HashMap;
import java.util.List;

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
 * An implementation of a generic MQTT Thing capable of exchanging data with an MQTT server.
 * The configuration table Mappings determine how the Thing interacts with the outside MQTT devices.
 * Each mapping ties a property, by its alias name, to a topic. The value can be published to the topic
 * when the property is written, and values received on a subscribed topic are stored in the property.
 */
@BrilabexConfigurationTableDefinitions(tables = {
		@BrilabexConfigurationTableDefinition(name = "ConnectionInfo", description = "Connection Settings", isMultiRow = false, dataShape = @BrilabexDataShapeDefinition(fields = {
				@BrilabexFieldDefinition(name = "clientIdFormat", description = "MQTT client id format (including {s} and {t} tokens)", baseType = "STRING", aspects = {"defaultValue:/Brilabex/{s}/{t}"}, ordinal = 0),
				@BrilabexFieldDefinition(name = "useSSL", description = "Use SSL connection", baseType = "BOOLEAN", aspects = {"defaultValue:false"}, ordinal = 1),
				@BrilabexFieldDefinition(name = "serverName", description = "MQTT Server name", baseType = "STRING", ordinal = 2),
				@BrilabexFieldDefinition(name = "serverPort", description = "MQTT Server port", baseType = "NUMBER", aspects = {"defaultValue:1883"}, ordinal = 3),
				@BrilabexFieldDefinition(name = "userId", description = "MQTT user id", baseType = "STRING", ordinal = 4),
				@BrilabexFieldDefinition(name = "password", description = "MQTT password", baseType = "PASSWORD", ordinal = 5),
				@BrilabexFieldDefinition(name = "timeout", description = "Timeout (milliseconds) to execute a request", baseType = "NUMBER", aspects = {"defaultValue:5000"}, ordinal = 6),
				@BrilabexFieldDefinition(name = "connectTimeout", description = "Timeout (milliseconds) to connect", baseType = "NUMBER", aspects = {"defaultValue:10000"}, ordinal = 7),
				@BrilabexFieldDefinition(name = "retryInterval", description = "Timeout (milliseconds) to retry a connection", baseType = "NUMBER", aspects = {"defaultValue:30000"}, ordinal = 8),
				@BrilabexFieldDefinition(name = "retryAttempts", description = "Number of attempts to retry to connect once the connection is lost. -1 for indefinite attempts", baseType = "NUMBER", aspects = {"defaultValue:-1"}, ordinal = 9),
				@BrilabexFieldDefinition(name = "pingInterval", description = "Interval (milliseconds) to check if the connection is active. This value should be less than connectionIdelTimeout", baseType = "NUMBER", aspects = {"defaultValue:45000"}, ordinal = 10),
				@BrilabexFieldDefinition(name = "connectionIdleTimeout", description = "Timeout (milliseconds) to wait for any activity in the connection. + "
						+ " This should be greater than pingInterval. Set 0 for no timeout", baseType = "NUMBER", aspects = {"defaultValue:60000"}, ordinal = 11),
				@BrilabexFieldDefinition(name = "qos", description = "Desired QoS", baseType = "INTEGER", aspects = {"defaultValue:0"}, ordinal = 12)                
		})),
		@BrilabexConfigurationTableDefinition(name = "Automapping", description = "Automapping Settings", isMultiRow = false, dataShape = @BrilabexDataShapeDefinition(fields = {
				@BrilabexFieldDefinition(name = "enabled", description = "Enable auto mapping", baseType = "BOOLEAN", aspects = {"defaultValue:false"}),
				@BrilabexFieldDefinition(name = "format", description = "Topic format (including {s} (server) {t} (thing) and {p} (property) tokens)", baseType = "STRING", aspects = {"defaultValue:/Brilabex/{s}/{t}/{p}"})
		})),

		@BrilabexConfigurationTableDefinition(name = "Mappings", description = "Property to MQTT topic mappings", isMultiRow = true, dataShape = @BrilabexDataShapeDefinition(fields = {
				@BrilabexFieldDefinition(name = "name", description = "Alias name", baseType = "STRING"),
				@BrilabexFieldDefinition(name = "topic", description = "MQTT Topic ID", baseType ="STRING"),
				@BrilabexFieldDefinition(name = "publish", description = "Publish changes", baseType ="BOOLEAN"),
				@BrilabexFieldDefinition(name = "subscribe", description = "Subscribe to changes", baseType = "BOOLEAN")
		}))
		
	})
@BrilabexImplementedShapeDefinitions(shapes = { 
		@BrilabexImplementedShapeDefinition(name = "Connectable")
})
public class MQTTThing extends MQTTBaseThing implements MqttCallback, IConnectedDevice {

    private static final long serialVersionUID = 1L;
    
    protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(MQTTThing.class);

    // Stays null until `connect` creates it. It is set back to null by `disconnectFromMQTT`, and
    // replaced when the server URI changes.
    private MqttClient		mqtt 					= null;
	// Changed only through `setConnected`. `isConnected` reports this flag, not the client's own
	// state.
	private boolean 		connected				= false;
	// Holds the epoch, time 0, until the first successful connection.
	private DateTime		lastConnectionTime		= new DateTime(0);
	private String 			_serverName				= "";
	private int				_serverPort				= 1883;
	// These defaults are in milliseconds and are overwritten by `initializeThing`. `connect` turns
	// the connect timeout and ping interval into whole seconds.
	private int				_timeout				= 60000;
	private int 			_connectTimeout 		= 60000;
	private int 			_pingInterval 			= 45000;
	private int 			_connectionIdleTimeout = 60000;
	private boolean         _useSSL     	        = false;
	protected	String 		_userId					= "";
	protected	String 		_password				= "";
	private int 			_qos			        = 0;

	// Guards `connectToMQTT` so only one thread at a time connects and subscribes.
	private Object connectionLockObj = new Object();
	// Keyed by property name. `getMQTTPropertyMapping` uses it to publish, and connect and
	// disconnect use it to find the topics to subscribe or unsubscribe.
	// `initializePropertyMappings` replaces it with a new map.
	HashMap<String, MQTTPropertyMapping> _propertyMappings = new HashMap<String, MQTTPropertyMapping>();
	// Keyed by topic, with a list for each topic because several properties can map to the same
	// topic. `messageArrived` uses it to route payloads.
	HashMap<String, List<MQTTPropertyMapping>> _propertyMappingsById = new HashMap<String, List<MQTTPropertyMapping>>();

	// Each numeric setting is read through `Number.intValue()`, so a missing value throws a
	// `NullPointerException`. The mappings are built last, after all connection settings are in
	// place.
	@Override
	protected void initializeThing() {
		  	
		_serverName    = (String) 		getConfigurationData().getValue("ConnectionInfo", "serverName");	  
		_serverPort    = ((Number) 		getConfigurationData().getValue("ConnectionInfo", "serverPort")).intValue();
		_timeout   	   = ((Number) 		getConfigurationData().getValue("ConnectionInfo", "timeout")).intValue();
		_connectTimeout   	= ((Number) 		getConfigurationData().getValue("ConnectionInfo", "connectTimeout")).intValue();
		_retryInterval	= ((Number) 		getConfigurationData().getValue("ConnectionInfo", "retryInterval")).intValue();
		_retryAttempts	= ((Number) 		getConfigurationData().getValue("ConnectionInfo", "retryAttempts")).intValue();
		_pingInterval   = ((Number)         getConfigurationData().getValue("ConnectionInfo", "pingInterval")).intValue();
		_connectionIdleTimeout   = ((Number)         getConfigurationData().getValue("ConnectionInfo", "connectionIdleTimeout")).intValue();
		_useSSL         = (Boolean)        getConfigurationData().getValue("ConnectionInfo", "useSSL");
		_userId		   = (String) 		getConfigurationData().getValue("ConnectionInfo", "userId");
		_password	   = (String) 		getConfigurationData().getValue("ConnectionInfo", "password");
		setQoS( (Integer) getConfigurationData().getValue("ConnectionInfo", "qos") );

		initializePropertyMappings();		
	}

	public Integer getQoS() { return _qos; }

	// Set the QoS if between 0 to 2 otherwise, set it to QoS 0
	public void setQoS(Integer value) {
		// Any value outside 0 to 2 falls back to 0. For example, 1 is kept while 3 or -1 become 0.
		// A null value throws on unboxing.
		if( value >= 0 && value <= 2 ) {
			_qos = value;
		} else {
			_qos = 0;
		}
	}

	// Checks twice: first without the lock, so an already connected thing returns cheaply, then
	// again inside the lock. A failed connect runs the full cleanup and leaves the flag false. No
	// exception reaches the caller, so callers must check `isConnected` afterwards.
	protected void connectToMQTT()
	{		
		String thingName = getName();
		if( isConnected() ) {
			_logger.debug("[connectToMQTT()] MQTTThing {} was already connected.", thingName);
			return;
		}

		_logger.debug("[connectToMQTT()] MQTTThing {} is not connected.", thingName);

		try {
			synchronized(connectionLockObj) {
				// Another thread may have finished connecting while this one waited for the lock.
				if( isConnected() ) {
					_logger.debug("[connectToMQTT()] the MQTT Thing {} got connected by a different thread.", thingName);
					return;
				}
			
				_logger.debug("[connectToMQTT()] Attempting connect on the MQTT Thing {}", thingName);
				connect();
				// The flag must be set before subscribing, because `subscription` does nothing but
				// log when `isConnected` is false.
				setConnected(true);
			
				// Subscribe to the topics we declared
				for (MQTTPropertyMapping  propertyMapping : _propertyMappings.values()) {
					if(propertyMapping.subscribe)
					{
						try {
							// `subscription` logs its own broker errors and does not throw them. A
							// failure on one topic neither stops the other subscriptions nor
							// undoes the connection.
							subscription(propertyMapping.topic, _qos, true);
						}
						catch (Exception ex) {
							_logger.error("Unable to subscribe to topic {} in MQTT Thing {}",  propertyMapping.topic, thingName);
						}
						
					}
				}
			}
		}
		catch (Exception eConnect) {
			_logger.error("Unable to connect to MQTT in [{}] : {}" , thingName, eConnect.getMessage());
			try {
				// Closes and drops the client, so the next attempt builds a new one.
				disconnectFromMQTT();
			}
			catch (Exception e) {
			}
			setConnected(false);
		}		
	}

	// Unsubscribes while still connected, then disconnects and closes the client. `subscription`
	// checks the `connected` flag rather than the client, so if the flag is already false each
	// unsubscribe only logs an error.
	protected void disconnectFromMQTT() {
		if (mqtt != null) {
			if (mqtt.isConnected()) {
				try {
					// Unsubscribe to the topics we declared
					for (MQTTPropertyMapping  propertyMapping : _propertyMappings
							.values()) {
						if(propertyMapping.subscribe)
						{
							try {
								subscription(propertyMapping.topic, _qos, false);
							}
							catch (Exception ex) {
								_logger.error("Unable to unsubscribe from topic " 
										+ propertyMapping.topic
										+ " in MQTT Thing " + getName());
							}
						}
					}
					
					// A quiesce timeout of 0 disconnects without waiting for in-flight work to
					// finish.
					mqtt.disconnect(0);
				}
				catch (Exception eDisconnect) {
					_logger.error("Unable to disconnect from server in MQTT Thing " + getName() + " : " + eDisconnect.getMessage());
				}
			}

			try {
				// Runs even when the client was not connected, so its resources are still
				// released. Errors are only logged.
				mqtt.close();
			}
			catch (Exception eClose) {
				_logger.error("Unable to close client in MQTT Thing " + getName() + " : " + eClose.getMessage());
			}
			mqtt = null;
		}
		// Runs even when no client existed, so the flag and the isConnected property always end up
		// false.
		setConnected(false);
	}

	protected void stopThing() throws Exception
	{
		disconnectFromMQTT();
	}

	// New maps replace the old ones before filling. If the utility throws partway, the mappings
	// added before the error stay in place.
	public void initializePropertyMappings() {
		_propertyMappings = new HashMap<String, MQTTPropertyMapping>();
		_propertyMappingsById = new HashMap<String, List<MQTTPropertyMapping>>();

		try {
			MQTTTopicUtilities.initializePropertyMappings(_propertyMappings, _propertyMappingsById, this);
		}
		catch (Exception e) {
			_logger.error("Unable To Initialize MQTT Property Mappings In [" + getName() + "] : " + e.getMessage());
		}
	}
		
	// Properties with no mapping, or with publish off, pass through untouched. For a publish
	// mapping, the method tries one connect. It throws if still not connected, and a publish error
	// also propagates to the caller of the property write.
	@Override
	public void preprocessSetPropertyVTQ(ThingProperty property, VTQ newValue, boolean withUpdate) throws Exception 
	{
		MQTTPropertyMapping propertyMapping = getMQTTPropertyMapping(property);

		if(propertyMapping != null && propertyMapping.isPublish())
		{
			// if the mapping for this property specify to publish to the mqtt server
			// then block and publish the value to the specified topic in the mapping.

			// if the connection is down then try to create it first
			if( !isConnected() ) {
				connectToMQTT();
			}

			// if still not connected then throw an error
			if( !isConnected() ) {
				String msg = "MQTT client not connected in " + this.getName();
				_logger.error(msg);
				throw new Exception(msg);
			}

			// IMAGE values are sent as their raw bytes. All other types are sent as their string
			// form, encoded with the platform default charset.
			if(property.getPropertyDefinition().getBaseType() == BaseTypes.IMAGE){
				//Publish message body as raw bytes
				publish( propertyMapping.getTopic(), (byte[]) newValue.getValue().getValue(), _qos);
			}
			else{
				publish( propertyMapping.getTopic(), newValue.getValue().getStringValue().getBytes(), _qos);
			}		
		}

	}

	// Looks up by the property definition's name, which must equal the mapping's alias name.
	// Returns null for an unmapped property.
	protected MQTTPropertyMapping getMQTTPropertyMapping(ThingProperty property) {
		return _propertyMappings.get(property.getPropertyDefinition().getName());
	}
	
	// Checks the `connected` flag, not the client. An `MqttException` is logged and rethrown.
	public void publish(String topicName, byte[] payload, int qos) throws Exception
	{
		if (this.isConnected())
		{
			try
			{
				MqttTopic topic = mqtt.getTopic(topicName);
				MqttMessage message = new MqttMessage(payload);
				message.setQos(qos);
				topic.publish(message);
			}
			catch (MqttException ex)
			{
				_logger.error("MQTT publish exception : " + ex.getMessage());
				throw ex;
			}
		}
		else
		{
			throw new Exception("MQTT client not connected");
		}
	}
	
	// Unlike `disconnectFromMQTT`, this leaves the subscriptions, the client object and the
	// `connected` flag as they were. The info message is logged even when there was no client.
	public void disconnect()
	{
		if (mqtt != null && mqtt.isConnected())
		{
			try 
			{				
				mqtt.disconnect(0);
			}
			catch (Exception ex)
			{
				_logger.error("MQTT disconnect error : " + ex.getMessage());
			}
		}

		_logger.info("WebSphere MQ Telemetry transport disconnected");
	}
		
	@Override
	public void connect() throws MqttException {
	    String thingName = this.getName();
		String connStr;

		if(_useSSL){
		    connStr = "ssl://" + _serverName + ":" + _serverPort;
        }
		else {
            connStr = "tcp://" + _serverName + ":" + _serverPort;
        }

        String clientID = MQTTTopicUtilities.getClientID(this);

        // if the mqtt client points to a different server uri then throw
        // that connection away and create a new one.
        if (mqtt!= null && !connStr.equals(mqtt.getServerURI()))
        {
            if (mqtt.isConnected())
                mqtt.disconnect(0);
            mqtt.close();
            mqtt = null;
        }

        if (mqtt== null) {
            String directoryPath = MQTTPersistenceUtilities.getMqttDirectoryPath();
            // Message persistence is stored in the directory given by `MQTTPersistenceUtilities`.
            // Registering this object as the callback sends connection loss, arriving messages and
            // delivery events here.
            mqtt = new MqttClient(connStr, clientID, new MqttDefaultFilePersistence(directoryPath));
            mqtt.setCallback(this);
        }
		MqttConnectOptions connectOptions = new MqttConnectOptions();
		try {
			// Integer division converts milliseconds to seconds: 10000 becomes 10 and 45000
			// becomes 45. Values under 1000 become 0. Negative values make Paho throw
			// `IllegalArgumentException`, which is logged with the thing name and rethrown.
			connectOptions.setConnectionTimeout(_connectTimeout / 1000);
			connectOptions.setKeepAliveInterval(_pingInterval / 1000);
			if (!_useSSL) {
				// Only plain TCP connections get the factory that carries the idle timeout. With
				// SSL, connectionIdleTimeout is not applied.
				connectOptions.setSocketFactory(new MQTTSocketFactory(_connectionIdleTimeout));
			}
		}
		catch (IllegalArgumentException e){
			_logger.error("There are some invalid configurations in {}. Please check the connectTimeout, pingInterval and connectionIdleTimeout values", thingName, e);
			throw e;
		}
		catch(Exception e){
			_logger.error("Could not set the MQTT connection options", e);
			throw e;
		}


		// Credentials are set only when non-empty, so blank values connect anonymously as far as
		// these options go.
		if(StringUtilities.isNonEmpty(_userId))
		{

			connectOptions.setUserName(_userId);
		}
		if(StringUtilities.isNonEmpty(_password))
		{
			connectOptions.setPassword(_password.toCharArray());
		}

        // Limits how long blocking client calls wait, in milliseconds, using the configured
        // timeout (5000 by default).
        mqtt.setTimeToWait(_timeout);
		mqtt.connect(connectOptions);
	}

	// Subscribes when `sub` is true and unsubscribes otherwise. Every failure, including not being
	// connected, is logged and never thrown.
	public void subscription(String topic, int qos, boolean sub)
	{
		if (this.isConnected())
		{
			try
			{
				if (sub)
				{
					mqtt.subscribe(topic, qos);
				}
				else
				{
					mqtt.unsubscribe(topic);
				}
			}
			catch (Exception ex)
			{
				MQTTThing._logger.error("MQTT subscription : " + ex.getMessage());
				
			}
		}
		else
		{
			MQTTThing._logger.error("MQTT client not connected");
		}		
	}

	// The flag is updated first, so a failure writing the properties, which is swallowed, never
	// stops the state change. Only a true value refreshes the connection time.
	public void setConnected(boolean value)
	{
		connected = value;
		// Fetched once and used by both branches.
		ThingProperty isConnectedPropertyWithOldValue = this.internalGetProperty("isConnected");
		try {
			if( value == true ) {
				this.rawSetPropertyVTQ(
						isConnectedPropertyWithOldValue, new VTQ(new BooleanPrimitive(true)), false);
				
				lastConnectionTime = DateTime.now();
				this.rawSetPropertyVTQ(
						this.internalGetProperty("lastConnection"), new VTQ(new DatetimePrimitive(lastConnectionTime)), false);
			}
			else
			{
				this.rawSetPropertyVTQ(
						isConnectedPropertyWithOldValue, new VTQ(new BooleanPrimitive(false)), false);
			}
		}
		catch (Exception e) {
		}
	}

	// Sets a super-user context and a transaction so that the property writes in `setConnected`
	// and `retryConnection` are persisted. Success is marked only after the retry returns; an
	// exception marks the transaction as failed. The finally block always ends the transaction and
	// clears the context, and dispatches queued events only on success.
	@Override
	public void connectionLost(Throwable exception) {

		_logger.warn("Lost MQTT Connection For [" + getName() + "]" + " : Exception Was " + exception.getMessage());

		// A wrapped cause is logged separately, because its message often differs from the outer
		// exception's.
		if(exception.getCause() != null){
			_logger.warn("Lost MQTT Connection For [" + getName() + "]" + " : Cause Was " + exception.getCause().getMessage());
		}

		try
		{
			ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());

			TransactionFactory.beginTransactionRequired();

			setConnected(false);
			retryConnection();

			ThreadLocalContext.setTransactionSuccess(true);

		}
		catch (Exception eConnect)
		{
			try {
				TransactionFactory.failure();
			}
			catch (Exception e) {
			}

			_logger.error("Unable to process connection lost in [" + getName() + "] : " + eConnect.getMessage());
		}
		finally
		{
			try {
				TransactionFactory.endTransactionRequired();
			}
			catch (Exception e)
			{
				_logger.error("Unable to commit database transaction in [" + getName() + "] : " + e.getMessage());
			}

			if( ThreadLocalContext.getTransactionSuccessStatus() )
			{
				try {
					ThreadLocalContext.dispatchQueuedEvents();
				}
				catch (Exception ePostProcessEvents)
				{
					_logger.error("Unable to post-process events after database commit", ePostProcessEvents);
				}
			}

			ThreadLocalContext.clearSecurityContext();
		}
	}
	

	// Topics with no mappings are ignored. Each subscribed mapping is handled in its own
	// system-user transaction, so one failing mapping does not roll back the others.
	@Override
	public void messageArrived(String topic, MqttMessage message) throws Exception {

		List<MQTTPropertyMapping> propMappings = _propertyMappingsById.get(topic);

		if(propMappings != null)
		{
			for (MQTTPropertyMapping propMapping : propMappings) {
				if(propMapping.subscribe)
				{
					try
					{
						ThreadLocalContext.setSecurityContext(SecurityContext.createSystemUserContext());
						TransactionFactory.beginTransactionRequired();						
						
						ThingProperty property =  this.internalGetProperty(propMapping.name);
						
						if(property != null)
						{
							BaseTypes propBaseType = property.getPropertyDefinition().getBaseType();

							// IMAGE properties take the raw payload bytes. Other types decode the
							// payload with the platform default charset and convert the text to
							// the property's base type.
							if(propBaseType == BaseTypes.IMAGE){
								IPrimitiveType value = BaseTypes.ConvertToPrimitive(message.getPayload(), propBaseType);
								this.rawSetPropertyVTQ(property, new VTQ(value), false);
							}
							else{
								String stringValue = new String(message.getPayload());
								IPrimitiveType value = BaseTypes.ConvertToPrimitive(stringValue, propBaseType);
								this.rawSetPropertyVTQ(property, new VTQ(value), false);
							}

						}
						else
						{
							_logger.error(
									"Could not retrieve the property [{}] mapped to topic [{}]",
									propMapping.name, topic);
						}
	
						ThreadLocalContext.setTransactionSuccess(true);
					}
					catch (Exception eExecute)
					{
						try {
							TransactionFactory.failure();
						}
						catch (Exception e) {
						}
	
						// The thread-local success flag may still be true from an earlier loop
						// pass. Resetting it here makes the finally block skip event dispatch for
						// this failed mapping.
						ThreadLocalContext.setTransactionSuccess(false);
						
						_logger.error("Error Handling Publish Arrived for [{}] : [{}]", topic, eExecute.getMessage());
					}
					finally
					{
						TransactionFactory.endTransactionRequired();
	
						if( ThreadLocalContext.getTransactionSuccessStatus() )
						{
							try {
								ThreadLocalContext.dispatchQueuedEvents();
							}
							catch (Exception ePostProcessEvents)
							{
								_logger.error("Unable to post-process events after database commit [{}]", ePostProcessEvents.getMessage(), ePostProcessEvents);
							}
						}
	
						ThreadLocalContext.clearSecurityContext();
					}
				}
			}
		}
	}

	// Nothing is tracked after a publish completes.
	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
	}
	
	// Reports the flag kept by `setConnected`, not a live check of the client.
	@Override
	public boolean isConnected()
	{
		return connected;
	}
	
	// Returns the epoch until `setConnected(true)` first records a time.
	@Override
	public DateTime getLastConnectionTime() {
		return lastConnectionTime;
	}
}
