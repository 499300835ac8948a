/* Replacement of the IBM MQTT client (com.ibm.mqtt), which no registry serves: it hands on to Eclipse Paho. */
package com.ibm.mqtt;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * An MQTT 3.1 client on Paho. The address may be in the IBM form "tcp://host@port"; it is
 * turned into Paho's "tcp://host:port". The client id is given at connect time.
 */
public class MqttClient implements IMqttClient {
	private final String serverURI;
	private org.eclipse.paho.client.mqttv3.MqttClient client;
	private MqttSimpleCallback callback;

	private MqttClient(String serverURI) {
		this.serverURI = serverURI;
	}

	/**
	 * The persistence argument is ignored, unlike the IBM client, which keeps in-flight messages
	 * in the persistence it is given; connect always hands Paho a MemoryPersistence.
	 */
	public static IMqttClient createMqttClient(String url, Object persistence) throws MqttException {
		if (url == null) {
			throw new MqttException(new IllegalArgumentException("no server address"));
		}
		return new MqttClient(url.replace('@', ':'));
	}

	@Override
	public boolean isConnected() {
		return client != null && client.isConnected();
	}

	@Override
	public void connect(String clientId, boolean cleanStart, short keepAlive) throws MqttException {
		try {
			client = new org.eclipse.paho.client.mqttv3.MqttClient(serverURI, clientId, new MemoryPersistence());
			client.setCallback(new MqttCallback() {
				@Override
				public void connectionLost(Throwable cause) {
					try {
						if (callback != null) {
							callback.connectionLost();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void messageArrived(String topic, MqttMessage message) throws Exception {
					if (callback != null) {
						callback.publishArrived(topic, message.getPayload(), message.getQos(), message.isRetained());
					}
				}

				@Override
				public void deliveryComplete(IMqttDeliveryToken token) {
				}
			});
			MqttConnectOptions options = new MqttConnectOptions();
			options.setCleanSession(cleanStart);
			options.setKeepAliveInterval(keepAlive);
			client.connect(options);
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw new MqttException(e);
		}
	}

	@Override
	public void registerSimpleHandler(MqttSimpleCallback callback) {
		this.callback = callback;
	}

	@Override
	public int subscribe(String[] topics, int[] qos) throws MqttException {
		try {
			client.subscribe(topics, qos);
			// Always 0 here, unlike the IBM client, whose subscribe returns the message id of the
			// SUBSCRIBE it sent.
			return 0;
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw new MqttException(e);
		}
	}

	@Override
	public void disconnect() throws MqttPersistenceException {
		try {
			if (client != null && client.isConnected()) {
				client.disconnect();
			}
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw new MqttPersistenceException(e);
		}
	}

	@Override
	public void terminate() {
		try {
			if (client != null) {
				client.close();
			}
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			e.printStackTrace();
		}
	}
}
