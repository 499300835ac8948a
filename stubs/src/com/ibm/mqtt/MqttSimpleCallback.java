/* Replacement of the IBM MQTT client (com.ibm.mqtt), which no registry serves: it hands on to Eclipse Paho. */
package com.ibm.mqtt;

public interface MqttSimpleCallback {
	void connectionLost() throws Exception;

	void publishArrived(String topicName, byte[] payload, int qos, boolean retained) throws Exception;
}
