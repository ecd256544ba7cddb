// Stand-in for the MQTT client library that can't be had here: it hands on to Eclipse Paho.
package com.ibm.micro.client.mqttv3;

public class MqttTopic {
	private final org.eclipse.paho.client.mqttv3.MqttTopic topic;

	MqttTopic(org.eclipse.paho.client.mqttv3.MqttTopic topic) {
		this.topic = topic;
	}

	public MqttDeliveryToken publish(byte[] payload, int qos, boolean retained)
			throws MqttException, MqttPersistenceException {
		try {
			return new MqttDeliveryToken(topic.publish(payload, qos, retained));
		} catch (org.eclipse.paho.client.mqttv3.MqttException exception) {
			throw MqttException.of(exception);
		}
	}
}
