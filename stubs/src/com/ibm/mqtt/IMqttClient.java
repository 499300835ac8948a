/* Replacement of the IBM MQTT client (com.ibm.mqtt), which no registry serves: it hands on to Eclipse Paho. */
package com.ibm.mqtt;

public interface IMqttClient {
	boolean isConnected();

	void connect(String clientId, boolean cleanStart, short keepAlive) throws MqttException;

	void registerSimpleHandler(MqttSimpleCallback callback);

	int subscribe(String[] topics, int[] qos) throws MqttException;

	void disconnect() throws MqttPersistenceException;

	void terminate();
}
