// Stand-in for the MQTT client library that can't be had here: it hands on to Eclipse Paho.
package com.ibm.micro.client.mqttv3;

public interface MqttCallback {
	void connectionLost(Throwable throwable);

	void deliveryComplete(MqttDeliveryToken deliveryToken);

	void messageArrived(MqttTopic topic, MqttMessage message) throws Exception;
}
