// Stand-in for the MQTT client library that can't be had here: it hands on to Eclipse Paho.
package com.ibm.micro.client.mqttv3;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;

public class MqttDeliveryToken {
	final IMqttDeliveryToken token;

	MqttDeliveryToken(IMqttDeliveryToken token) {
		this.token = token;
	}
}
