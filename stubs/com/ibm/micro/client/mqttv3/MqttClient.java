// Stand-in for the MQTT client library that can't be had here: it hands on to Eclipse Paho.
package com.ibm.micro.client.mqttv3;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;

public class MqttClient {
	private final org.eclipse.paho.client.mqttv3.MqttClient client;

	/** A null persistence keeps in-flight messages in memory */
	public MqttClient(String serverURI, String clientId, MqttClientPersistence persistence)
			throws MqttException {
		try {
			client = new org.eclipse.paho.client.mqttv3.MqttClient(serverURI, clientId, persistence);
		} catch (org.eclipse.paho.client.mqttv3.MqttException exception) {
			throw MqttException.of(exception);
		}
	}

	/** Hands Paho's callbacks on to the given one */
	public void setCallback(final MqttCallback callback) {
		client.setCallback(new org.eclipse.paho.client.mqttv3.MqttCallback() {
			public void connectionLost(Throwable throwable) {
				callback.connectionLost(throwable);
			}

			public void deliveryComplete(IMqttDeliveryToken token) {
				callback.deliveryComplete(new MqttDeliveryToken(token));
			}

			public void messageArrived(String topic, org.eclipse.paho.client.mqttv3.MqttMessage message)
					throws Exception {
				callback.messageArrived(getTopic(topic), new MqttMessage(message));
			}
		});
	}

	public void connect() throws MqttException {
		try {
			client.connect();
		} catch (org.eclipse.paho.client.mqttv3.MqttException exception) {
			throw MqttException.of(exception);
		}
	}

	public boolean isConnected() {
		return client.isConnected();
	}

	public void disconnect() throws MqttException {
		try {
			client.disconnect();
		} catch (org.eclipse.paho.client.mqttv3.MqttException exception) {
			throw MqttException.of(exception);
		}
	}

	public MqttTopic getTopic(String topic) {
		return new MqttTopic(client.getTopic(topic));
	}
}
