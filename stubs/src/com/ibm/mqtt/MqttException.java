/* Replacement of the IBM MQTT client (com.ibm.mqtt), which no registry serves: it hands on to Eclipse Paho. */
package com.ibm.mqtt;

public class MqttException extends Exception {
	public MqttException(Throwable cause) {
		super(cause);
	}
}
