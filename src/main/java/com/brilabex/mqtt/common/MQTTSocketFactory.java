/*
 * Creates sockets through every SocketFactory entry point and applies one fixed read timeout,
 * taken at construction, to each socket before returning it. Each createSocket overload builds the
 * Socket with the matching constructor, so the connecting forms open the connection first and then
 * get the timeout. All of them pass through updateReadTimeout. A timeout of zero is accepted and,
 * under the standard Socket rules, makes reads block without limit.
 */
package com.brilabex.mqtt.common;

import com.brilabex.logging.LogUtilities;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

import org.slf4j.Logger;

/**
 * SocketFactory implementation that always sets the specified read timeout to the created Socket
 */

public class MQTTSocketFactory extends SocketFactory {

    private static final Logger _logger = LogUtilities.getInstance().getApplicationLogger(MQTTSocketFactory.class);
    /**
     * Read timeout in milliseconds for Socket.setSoTimeout. It is fixed for the life of the
     * factory and is never negative.
     */
    private int socketTimeout;

    /**
     * Constructor
     * @param readTimeout the read timeout
     * @throws IllegalArgumentException if the input param is not valid
     */
    public MQTTSocketFactory(int readTimeout) {
        // Rejecting negatives here keeps setSoTimeout, which throws on a negative value, from
        // failing later on every socket.
        if (readTimeout < 0) {
            throw new IllegalArgumentException("The connectionIdleTimeout value cannot be negative");
        }
        socketTimeout = readTimeout;
    }

    @Override
    public Socket createSocket() {
        // The socket is unconnected; the timeout set now still applies after the caller connects
        // it.
        Socket socket = new Socket();
        return updateReadTimeout(socket);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        Socket socket = new Socket(host, port);
        return updateReadTimeout(socket);
    }

    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException {
        Socket socket = new Socket(address, port);
        return updateReadTimeout(socket);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress clientAddress, int clientPort) throws IOException, UnknownHostException {
        Socket socket = new Socket(host, port, clientAddress, clientPort);
        return updateReadTimeout(socket);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress clientAddress, int clientPort) throws IOException {
        Socket socket = new Socket(address, port, clientAddress, clientPort);
        return updateReadTimeout(socket);
    }

    /*
     * Sets the configured read timeout into the socket
     */
    private Socket updateReadTimeout(Socket socket) {
        try {
            // If this fails, the error is logged and the socket is still returned with whatever
            // timeout it already had.
            socket.setSoTimeout(this.socketTimeout);
        } catch (SocketException e) {
            _logger.error("Error setting the SoTimeout on socket object. Returning with default value", e);
        }
        return socket;
    }

}
