/* Replacement of the IBM MQTT client (com.ibm.mqtt), which no registry serves: it hands on to Eclipse Paho. */
package com.ibm.mqtt;

public class MqttPersistenceException extends MqttException {
	public MqttPersistenceException(Throwable cause) {
		super(cause);
	}
}
