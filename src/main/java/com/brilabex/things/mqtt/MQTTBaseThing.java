/*
 * Base for things that hold a broker connection; it keeps reconnecting in the background until the
 * thing is connected, disabled or stopped, or a retry limit is passed. startThing makes one
 * attempt through connectToMQTT, which subclasses override. If that leaves the thing disconnected,
 * startThing starts a thread that runs retryConnection.
 */
package com.brilabex.things.mqtt;

import com.brilabex.things.Thing;
import com.brilabex.things.connected.IConnectedDevice;

import org.eclipse.paho.client.mqttv3.MqttException;

public abstract class MQTTBaseThing extends Thing implements IConnectedDevice {
    private static final long serialVersionUID = 1L;

    /**
     * Values of 0 and up are a limit; -1 or lower means no limit.
     */
    protected int _retryAttempts = -1;             // The number Of Times To Attempt Re-Subscription (currently unlimited)
    protected int _retryInterval = (60 * 1000);    // Wait A Minute Between Retries

    /**
     * With _retryAttempts 3, attempts 1 to 3 are allowed and attempt 4 returns false. With 0, even
     * attempt 1 is refused.
     */
    protected boolean shouldRetryConnection(int attemptsElapsed) {
        // Only Retry If The Thing Is (a) Enabled, (b) Running, and (c) currently disconnected

        if (!isConnected() && isEnabled() && isRunning()) {
            if(_retryAttempts > -1) {
                if(attemptsElapsed > _retryAttempts) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    protected void retryConnection() {
        int reconnectAttempt = 1;

        while(shouldRetryConnection(reconnectAttempt)) {
            try {
                Thread.sleep(_retryInterval);
            } catch(InterruptedException ignore) {
            }

            // Checked again after the sleep, because the thing may have connected, been disabled
            // or been stopped while it waited.
            if(!shouldRetryConnection(reconnectAttempt))
                break;

            // The counter advances only when an attempt is actually made.
            _logger.info("Attempt {} to Reconnect To MQTT in [{}]", reconnectAttempt++, getName());
            connectToMQTT();
        }
    }

    protected void connectToMQTT() {
    }

    protected abstract void connect() throws MqttException;

    @Override
    protected void startThing() throws Exception {
        connectToMQTT();

        if (!isConnected())
            new Thread(() -> retryConnection()).start();
    }
}
