/*
 * Runs the scraper service end to end against a real mosquitto broker and a local HTTP proxy that
 * serves two feeds from a temporary folder. It checks what reaches MQTT subscribers on feeds/#,
 * flattened to "topic [retained ]payload" strings in one shared queue. Tests start the broker and
 * service in their own order, then drive the publishing thread round by round: idle detects that
 * it waits inside ScraperService, wake notifies the service's monitor, and round checks the exact
 * messages that follow.
 */
package scraper;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import feedsite.FeedSite;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class ScraperServiceTest {
	static final String IBM = "www.ibm.com/ibm/ideasfromibm/us/library/index.rss",
			BBC = "feeds.bbci.co.uk/news/system/latest_published_content/rss.xml";
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	int port;
	Process broker;
	HttpServer site;
	ScraperService service;
	Thread thread;
	BlockingQueue<String> received = new LinkedBlockingQueue<String>();

	@Before
	public void setUp() throws Exception {
		port = freePort();
		site = FeedSite.start(0, folder.getRoot());
		proxy(site.getAddress().getPort());
		write(IBM, "ibm 1");
		write(BBC, "bbc 1");
	}

	@After
	public void tearDown() throws Exception {
		if (broker != null)
			broker.destroy(); // a dropped connection ends the service
		thread.join(10000);
		site.stop(0);
	}

	@Test
	public void publishesEachFeedRetained() throws Exception {
		startBroker("-p", "" + port);
		subscribe();
		start();
		take(2); // passed on live, so the broker holds them now
		subscribe();
		assertEquals(set("feeds/" + IBM + " retained ibm 1", "feeds/" + BBC + " retained bbc 1"), take(2));
	}

	@Test
	public void republishesOnlyAChangedFeed() throws Exception {
		startBroker("-p", "" + port);
		start();
		// Once the first round is over the broker holds both feeds, so the subscriber's first two
		// messages are those retained copies, and take discards them.
		idle();
		subscribe();
		take(2);
		// write moves the file into a later second, so FeedSite, which compares whole seconds,
		// sees it as newer than the earlier fetch.
		write(IBM, "ibm 2");
		round("feeds/" + IBM + " ibm 2");
	}

	@Test
	public void skipsAFailingFeed() throws Exception {
		startBroker("-p", "" + port);
		proxy(freePort()); // refused: both fetches fail with an IOException
		start();
		idle();
		proxy(site.getAddress().getPort());
		new File(folder.getRoot(), IBM).delete(); // 404
		subscribe();
		round("feeds/" + BBC + " bbc 1");
	}

	@Test
	public void retriesUntilABrokerIsThere() throws Exception {
		start();
		idle();
		startBroker("-p", "" + port);
		subscribe();
		round("feeds/" + IBM + " ibm 1", "feeds/" + BBC + " bbc 1");
	}

	@Test
	public void stopsOnAnyOtherMqttError() throws Exception {
		File config = folder.newFile();
		Files.write(config.toPath(), ("listener " + port + "\n").getBytes()); // refuses anonymous clients
		startBroker("-c", config.getPath());
		start();
		thread.join(10000);
		assertFalse(thread.isAlive());
	}

	@Test
	public void shutsDownWhenTheConnectionIsLost() throws Exception {
		startBroker("-p", "" + port);
		start();
		idle();
		// Relies on the service connecting with client id ScraperService, since MQTT keeps only
		// one client per id connected.
		MqttClient other = new MqttClient("tcp://localhost:" + port, "ScraperService", null);
		other.connect(); // the broker drops the service's connection
		thread.join(10000);
		assertFalse(thread.isAlive());
		other.disconnect();
	}

	/**
	 * Reads the private publishThread field by reflection so tests can join it and inspect its
	 * stack; renaming that field fails every test with NoSuchFieldException.
	 */
	void start() throws Exception {
		service = new ScraperService(new String[] { "QM1", "tcp://localhost:" + port });
		Field field = ScraperService.class.getDeclaredField("publishThread");
		field.setAccessible(true);
		thread = (Thread) field.get(service);
	}

	/** Waits until the service waits for its next round */
	void idle() throws Exception {
		for (int i = 0; i < 200; i++) {
			StackTraceElement[] stack = thread.getStackTrace();
			// Skips the Object frames of wait itself, then judges by the first caller: idle only
			// when the top frame is a wait called from ScraperService. A wait reached through a
			// library, or a sleep, does not count, and an empty stack finds no frame and retries.
			for (StackTraceElement element : stack)
				if (!element.getClassName().equals("java.lang.Object")) {
					if (stack[0].getMethodName().startsWith("wait")
							&& element.getClassName().equals("scraper.ScraperService"))
						return;
					break;
				}
			Thread.sleep(50);
		}
		fail("service not waiting");
	}

	void wake() throws Exception {
		// Confirming the wait first keeps the notify from being lost before the thread starts
		// waiting.
		idle();
		synchronized (service) {
			service.notifyAll();
		}
	}

	/** Wakes the service for a round that publishes these messages and nothing more */
	void round(String... messages) throws Exception {
		wake();
		assertEquals(set(messages), take(messages.length));
		// The thread back in wait marks the round as over, so the one-second poll then catches any
		// extra message from it.
		idle();
		assertNull(received.poll(1, SECONDS));
	}

	void startBroker(String option, String value) throws Exception {
		broker = new ProcessBuilder("mosquitto", option, value).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		for (int i = 0;; i++)
			try (Socket socket = new Socket("localhost", port)) {
				return;
			} catch (Exception exception) {
				if (i == 100)
					throw exception;
				Thread.sleep(50);
			}
	}

	void subscribe() throws Exception {
		MqttClient subscriber = new MqttClient("tcp://localhost:" + port,
				MqttClient.generateClientId(), null);
		subscriber.connect();
		subscriber.subscribe("feeds/#", (topic, message) -> received
				.add(topic + (message.isRetained() ? " retained " : " ") + new String(message.getPayload())));
	}

	Set<String> take(int count) throws Exception {
		// A set, since feeds arrive in any order; a duplicate counts toward count but collapses in
		// the set.
		Set<String> messages = new HashSet<String>();
		for (int i = 0; i < count; i++) {
			String message = received.poll(10, SECONDS);
			assertNotNull(message);
			messages.add(message);
		}
		return messages;
	}

	Set<String> set(String... messages) {
		return new HashSet<String>(Arrays.asList(messages));
	}

	void write(String path, String content) throws Exception {
		File file = new File(folder.getRoot(), path);
		file.getParentFile().mkdirs();
		long before = file.lastModified();
		Files.write(file.toPath(), content.getBytes());
		// The new time must land in a later second: old 10_500 ms and now 10_900 gives 12_500,
		// second 12 against 10. A new file has lastModified 0, so it simply gets now.
		file.setLastModified(Math.max(System.currentTimeMillis(), before + 2000)); // a later second
	}

	static void proxy(int port) {
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", "" + port);
	}

	/**
	 * Nothing listens on the port after the socket closes, which is why skipsAFailingFeed gets
	 * refused connections from it.
	 */
	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
