package scraper;

import com.ibm.micro.client.mqttv3.MqttCallback;
import com.ibm.micro.client.mqttv3.MqttClient;
import com.ibm.micro.client.mqttv3.MqttDeliveryToken;
import com.ibm.micro.client.mqttv3.MqttException;
import com.ibm.micro.client.mqttv3.MqttMessage;
import com.ibm.micro.client.mqttv3.MqttPersistenceException;
import com.ibm.micro.client.mqttv3.MqttTopic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * An example of an MQTT client that maintains a connection to a broker and scrapes a set
 * of RSS feeds that are published as retained messages.
 */
public class ScraperService implements Runnable, MqttCallback {

	private String serverURL = "tcp://localhost:1883";
	private Thread publishThread = null;
	private boolean running = true;
	private String queueManagerName = "";
	private MqttClient mqttClient;

	/**
	 * Class defining a feed by URL and if it has changed since the client last
	 * successfully scraped it
	 */
	private class Feed {
		/**
		 * The URL of the feed
		 */
		URL url;
		/**
		 * A timestamp for when the feed was last modified
		 */
		long lastModified = 0l;

		/**
		 * Create a new feed
		 * 
		 * @param url
		 *            the URL of the feed
		 */
		Feed(URL url) {
			this.url = url;
		}
	}

	/**
	 * The set of monitored feeds
	 */
	Set<Feed> feeds = new HashSet<Feed>();

	/**
	 * Program entry point
	 * 
	 * @param args
	 *            command line parameters
	 */
	public static void main(String[] args) {
		try {
			// Only errors raised while building the feed URLs show up here. Errors in the
			// publishing thread are printed by run.
			new ScraperService(args);
		} catch (Exception exception) {
			// If everything falls nicely into place this won't happen
			System.out.println("Exception:" + exception);
			exception.printStackTrace();
		}
	}

	/**
	 * Initiates the object
	 * 
	 * @param args
	 *            arguments from the call to the service
	 * 
	 * @throws MalformedURLException
	 *             if the URLs to the feeds are poor
	 * @throws InterruptedException
	 *             if the feed scraper is interrupted
	 */
	public ScraperService(String[] args) throws MalformedURLException,
			InterruptedException {
		// The first argument is the queue manager name and the second the broker URL. Both are
		// optional.
		if (args.length > 0)
			queueManagerName = args[0];
		if (args.length > 1)
			serverURL = args[1];
		System.out.println(new Date() + " " + queueManagerName + " "
				+ serverURL + " " + this.getClass().getSimpleName() + " starting.");

		/* Add the RSS feeds */
		feeds.add(new Feed(
				new URL(
						"http://www.ibm.com/ibm/ideasfromibm/us/library/index.rss")));
		// Feed does not override equals or hashCode, so the set holds each Feed object separately,
		// and its iteration order is undefined.
		feeds.add(new Feed(
				new URL(
						"http://feeds.bbci.co.uk/news/system/latest_published_content/rss.xml")));

		// Start a new thread to publish messages to the client
		publishThread = new Thread(this);
		publishThread.setName(this.getClass().getSimpleName());
		// The constructor returns once the thread starts. That thread then keeps the program
		// running after main ends.
		publishThread.start();
	}

	/**
	 * Program run method. Maintains the client connection and scrapes the feeds,
	 * waiting 60 seconds between rounds.
	 */
	@Override
	public void run() {
		try {
			// This loop runs whilst the code is happy
			while (running) {
				// If the MQTT client is already connected use it to publish
				if ((mqttClient != null) && (mqttClient.isConnected()))
					publishContent();
				else
					try {
						// Create the MQTT client if required
						mqttClient = new MqttClient(serverURL, this
								.getClass().getSimpleName(), null);
						// The callback is set before connecting so that a lost connection always
						// reaches connectionLost.
						mqttClient.setCallback(this);
						// Connect to the MQTT broker
						mqttClient.connect();
						// Content is published straight after connecting rather than one wait
						// later.
						publishContent();
					} catch (MqttException mqttException) {
						// This exception suggests that there is no MQTT
						// broker available.
						if (mqttException.getReasonCode() == 32103) {
							// The loop tries to connect again after the wait
						} else {
							// We don't know how to deal with anything else
							// on the client
							System.out.println("MQTTException:"
									+ mqttException);
							mqttException.printStackTrace();
							// Leaving the loop still runs the disconnect below.
							break;
						}
					}
				// Wait for 1 minute before looping round again.
				synchronized (this) {
					try {
						// Nothing here calls notify, so the wait lasts the full 60000 ms (one
						// minute) unless connectionLost interrupts it.
						wait(60000l);
					} catch (InterruptedException exception) {
						// An interrupt ends the thread, as connectionLost intends.
						break;
					}
				}
			} // while (running)
		} catch (Exception exception) {
			// If everything falls nicely into place this won't happen
			System.out.println("Exception:" + exception);
			exception.printStackTrace();
		}
		// After connectionLost the client is no longer connected, so disconnect is skipped.
		try {
			if (mqttClient != null && mqttClient.isConnected())
				mqttClient.disconnect();
		} catch (MqttException mqttException) {
			System.out.println("MQTTException:" + mqttException);
			mqttException.printStackTrace();
		}
	}

	/**
	 * Parses the configured feeds and publishes these to the default topic
	 * destination on the connected MQTT server.
	 * 
	 * @throws MqttPersistenceException
	 * @throws MqttException
	 */
	private void publishContent() throws MqttPersistenceException,
			MqttException {
		// An MqttException from publishing is not caught per feed. It ends this round and reaches
		// the run loop, where a failed publish stops the thread.
		for (Feed feed : feeds)
			try {
				HttpURLConnection connection = (HttpURLConnection) feed.url
						.openConnection();
				// The 10 second limit covers only making the connection.
				connection.setConnectTimeout(10000);
				// This sets a HTTP property on the call causing the server return a HTTP 304
				// response if the content has not been updated since we last scraped it
				connection.setIfModifiedSince(feed.lastModified);
				// The request is only sent here. A 304 reply, or any status but 200, leaves
				// lastModified unchanged, so the same date is asked for next round. A published
				// feed goes to the retained topic "feeds/" plus host and path, e.g.
				// "feeds/feeds.bbci.co.uk/news/system/latest_published_content/rss.xml".
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) { 
					// If the status code isn't HTTP_OK (200) nothing is published for this feed

					// Now we read the data from the HTTP connection - it might be better to use one of the Apache IO support library classes
					InputStream inputStream = connection.getInputStream();
					// available() only sizes the buffer at the start, and the buffer grows as
					// bytes are written.
					ByteArrayOutputStream outputStream = new ByteArrayOutputStream(
							inputStream.available());
					int inputByte;
					// Bytes are read one at a time until read returns -1 at end of stream. The stream
					// is closed afterwards, also when a read fails, so that its socket is released.
					try (inputStream) {
						while ((inputByte = inputStream.read()) != -1)
							outputStream.write(inputByte);
					}
					// We got all that data
					
					// We'll publish the content to a topic made up of the word feeds followed by the host and path
					String topicName = "feeds/" + feed.url.getHost()
							+ feed.url.getPath();
					// This is where we actually publish the content to the queuing system with QoS 0 (Fire & forget) and indicate that this is retained
					mqttClient.getTopic(topicName)
							.publish(outputStream.toByteArray(), 0, true); 
							
					// Here we set the feed's last-touched information 
					// so that in the next round of scraping we can ask the server not to send us anything we've seen already
					feed.lastModified = connection.getLastModified(); 
				}
				// The connection is released whatever the reply, as an unread error page would otherwise
				// keep its socket open
				connection.disconnect();
				// Errors in talking to the HTTP server are reported and the next feed is tried
			} catch (IOException exception) {
				// An HTTP failure only skips this feed, and the remaining feeds are still tried.
				System.out.println("IOException:" + exception);
				exception.printStackTrace();
			}
	}

	/**
	 * Notification that the connection to the MQTT broker has been lost. In
	 * response the client stops the publishing thread.
	 */
	@Override
	public void connectionLost(Throwable throwable) {
		// Stops the run loop and wakes the publishing thread so that it shuts down
		System.out.println(new Date() + queueManagerName + " " + this.getClass().getSimpleName() + " shutting down.");
		running = false;
		// Setting running to false before the interrupt stops the loop even if the thread is not
		// waiting.
		publishThread.interrupt();
	}

	/**
	 * Notification that a message has been delivered to the default topic at
	 * the desired quality of service
	 */
	@Override
	public void deliveryComplete(MqttDeliveryToken deliveryToken) {
		// We don't care all that much about this method, but if we wanted to be sure that the message was delivered on a QoS 1 or higher publication we would
		// wait for this once the publish method has returned.
	}

	/**
	 * Notification that a message has been delivered to the client's default
	 * topic destination. This is not used in this example.
	 */
	public void messageArrived(MqttTopic topic, MqttMessage message)
			throws Exception {
		// We don't care all that much about this method here since we aren't subscribing
		// to our own messages, but if we were here is where and how we'd react		
	}
}
