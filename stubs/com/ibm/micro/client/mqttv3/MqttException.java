// Stand-in for the MQTT client library that can't be had here: it hands on to Eclipse Paho.
package com.ibm.micro.client.mqttv3;

public class MqttException extends Exception {
	private final int reasonCode;

	MqttException(org.eclipse.paho.client.mqttv3.MqttException cause) {
		super(cause.getMessage(), cause);
		reasonCode = cause.getReasonCode();
	}

	/** Paho's reason code, e.g. 32103 when no broker is there */
	public int getReasonCode() {
		return reasonCode;
	}

	static MqttException of(org.eclipse.paho.client.mqttv3.MqttException cause) {
		if (cause instanceof org.eclipse.paho.client.mqttv3.MqttPersistenceException)
			return new MqttPersistenceException(cause);
		return new MqttException(cause);
	}
}
