// Stand-in for the MQTT client library that can't be had here: it hands on to Eclipse Paho.
package com.ibm.micro.client.mqttv3;

public class MqttMessage {
	final org.eclipse.paho.client.mqttv3.MqttMessage message;

	MqttMessage(org.eclipse.paho.client.mqttv3.MqttMessage message) {
		this.message = message;
	}
}
