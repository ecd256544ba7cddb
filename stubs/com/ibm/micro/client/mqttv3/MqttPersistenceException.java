// Stand-in for the MQTT client library that can't be had here: it hands on to Eclipse Paho.
package com.ibm.micro.client.mqttv3;

public class MqttPersistenceException extends MqttException {
	MqttPersistenceException(org.eclipse.paho.client.mqttv3.MqttException cause) {
		super(cause);
	}
}
