package com.pelmera.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NetworkingTest {

	private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	private final LogOutput log = new LogOutput("com.pelmera.explore");
	private Context context;
	private int port;

	@Before
	public void loopbackOnly() throws Exception {
		context = RuntimeEnvironment.getApplication();
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007f; // 127.0.0.1, lowest byte first
		dhcp.netmask = 0xffffffff;
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		// Binding port 0 gets a free port from the system; the socket is closed at once so the
		// class under test can bind that port.
		try (DatagramSocket free = new DatagramSocket(0, LOOPBACK)) {
			port = free.getLocalPort();
		}
	}

	/**
	 * The other device: a datagram in the wire format, sent to the instance's port on 127.0.0.1. (A
	 * second instance cannot bind the same port in this process, and 127.0.0.1 reaches one socket.)
	 */
	private void peerSends(String message) throws Exception {
		try (DatagramSocket peer = new DatagramSocket(0, LOOPBACK)) {
			byte[] data = message.getBytes();
			peer.send(new DatagramPacket(data, data.length, LOOPBACK, port));
		}
	}

	@Test(timeout = 20000)
	public void udpMessagesArriveAgedAndAnEchoSyncsTheClock() throws Exception {
		// The threaded variant receives in the background, so the first poll may find nothing; the
		// loop resends every 50 ms until a message comes back.
		UDPThreaded udp = new UDPThreaded(log, context, "com.pelmera.explore", "A", port);
		UDPSynchronized.AgedMessage message = null;
		while (message == null) {
			// Fields are split by '°'. In the echoes below, the fourth field is the history slot
			// and the fifth is the message number.
			peerSends("B°2.5°0.0°0°0°" + System.currentTimeMillis() + "°hello");
			Thread.sleep(50);
			message = udp.receiveMessage();
		}
		assertEquals("B", message.sender_id);
		assertEquals("hello", message.message_data);
		assertEquals(-2.5f, message.message_age_seconds, 1e-4f);
		assertFalse(message.out_of_order);

		// Advancing by 1.0 s sets the clock to 1.0; the loop below ends as soon as the clock
		// leaves that value.
		float clock = udp.updateSimulationTime(1.0f);
		udp.sendMessage("ping0");
		udp.sendMessage("ping1");
		// the peer echoes message 1 with its own clock, 5 s, as sent 40 ms ago (until it is heard)
		for (int tries = 0; clock == 1.0f && tries < 50; tries++) {
			peerSends("A°1.0°5.0°1°1°" + (System.currentTimeMillis() - 40) + "°ping1");
			Thread.sleep(100);
			clock = udp.updateSimulationTime(0f);
		}
		// 70 % of the own clock and 30 % of the remote clock plus half the round trip
		assertEquals(0.7f * 1.0f + 0.3f * 5.02f, clock, 0.02f);
		udp.shutdown();
	}

	@Test(timeout = 20000)
	public void outOfOrderMessagesAreFlaggedAndStaleOrSlowEchoesLeaveTheClock() throws Exception {
		UDPSynchronized udp = new UDPSynchronized(log, context, "com.pelmera.explore", "A", port);
		udp.updateSimulationTime(1.0f); // answers carry this clock; 0 would mark them as new messages
		long now = System.currentTimeMillis();
		peerSends("B°0.5°0.0°0°7°" + now + "°seventh");
		peerSends("B°0.6°0.0°1°6°" + now + "°sixth");
		// Message 7 arrives first, so message 6 comes after a higher number and is flagged.
		assertFalse(udp.receiveMessage().out_of_order);
		assertTrue(udp.receiveMessage().out_of_order);
		assertNull(udp.receiveMessage()); // the two answers to B come back on the shared port
		assertNull(udp.receiveMessage());

		for (int i = 0; i < 4; i++)
			udp.sendMessage("m" + i); // own messages 0..3 in history slots 0..3, heard back
		now = System.currentTimeMillis();
		peerSends("A°0.0°50.0°0°99°" + now + "°m0"); // slot 0 holds message 0, not 99
		peerSends("A°0.0°2.0°1°1°" + (now - 10) + "°m1");
		peerSends("A°0.0°2.0°2°2°" + (now - 10) + "°m2");
		peerSends("A°0.0°50.0°3°3°" + (now - 1000) + "°m3"); // far above twice the median latency
		// None of the echoes is handed to the caller; each call returns null.
		for (int i = 0; i < 7; i++)
			assertNull(udp.receiveMessage());
		// Only m1 and m2 count, each 2.0 plus half of 10 ms. Blended twice from 1.0: 0.7 × 1.0 +
		// 0.3 × 2.005 = 1.3015, then 0.7 × 1.3015 + 0.3 × 2.005 = 1.51255.
		float clock = udp.updateSimulationTime(0f);
		assertEquals((0.7f * 1.0f + 0.3f * 2.005f) * 0.7f + 0.3f * 2.005f, clock, 0.01f);
		// With nothing new heard, a zero step leaves the clock as it was.
		assertNull(udp.receiveMessage());
		assertEquals(clock, udp.updateSimulationTime(0f), 0f);
		udp.shutdown();
	}

	@Test(timeout = 20000)
	public void setupAndSendingFailuresAreReportedAndEveryShutdownFreesThePort() throws Exception {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		UDPClient first = new UDPClient(context, "com.pelmera.explore", port);
		try {
			// The port is still held by the first client, so the bind fails.
			new UDPClient(context, "com.pelmera.explore", port);
			fail("a second socket on a port in use");
		} catch (java.net.BindException expected) {
		}
		first.shutdown();

		UDPThreaded early = new UDPThreaded(log, context, "com.pelmera.explore", "A", port);
		early.shutdown(); // before its connection exists
		// Waits until updateSimulationTime(1.0f) stops returning 0 before the port is bound again.
		while (early.updateSimulationTime(1.0f) == 0.0f)
			Thread.sleep(10);
		UDPThreaded failing = new UDPThreaded(log, context, "com.pelmera.explore", "A", port);
		failing.sendMessage("x".repeat(70000)); // too long for a datagram: sending stops and shuts down
		// Waits for the error entry that the sending side logs when it stops.
		while (ShadowLog.getLogs().stream().noneMatch(item -> item.msg.equals("UDPClient Error while sending")))
			Thread.sleep(10);
		failing.shutdown();
		// No Wi-Fi lock stays held once every client here has shut down.
		assertEquals(0, shadowOf(wifi).getActiveLockCount());
	}

	/**
	 * One length byte, then the text's bytes. write(int) keeps the low 8 bits, and the character
	 * count equals the byte count for the ASCII texts sent here.
	 */
	private static void serverSends(Socket connection, String message) throws Exception {
		OutputStream out = connection.getOutputStream();
		out.write(message.length());
		out.write(message.getBytes());
		out.flush();
	}

	/**
	 * Reads one unsigned length byte (0 to 255), then exactly that many bytes; readFully blocks
	 * until all of them arrive.
	 */
	private static String serverReceives(Socket connection) throws Exception {
		DataInputStream in = new DataInputStream(connection.getInputStream());
		byte[] message = new byte[in.read()];
		in.readFully(message);
		return new String(message);
	}

	@Test(timeout = 20000)
	public void constantsComeFromCsvAndAreTunedLiveOverTcp() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 5, LOOPBACK)) {
			// The ping succeeds with a non-negative value; the connection it opened is accepted
			// and closed so that the next accept gets the client.
			assertTrue(TCPClient.SimpleSocketPing("127.0.0.1", server.getLocalPort()) >= 0);
			server.accept().close();

			TCPClient client = new TCPClient(log, 2);
			assertNotNull(client.connect("127.0.0.1", server.getLocalPort()));
			Socket connection = server.accept();
			client.sendMessage("hello server");
			assertEquals("hello server", serverReceives(connection));
			serverSends(connection, "hello client");
			assertEquals("hello client", client.receiveMessage_waiting());

			// Name parts are joined with '_', so the row player,speed,2.5 becomes player_speed.
			String csv = "player,speed,2.5\nlives,3\n";
			ConstantsManager constants = new ConstantsManager(log, 2, client, new ByteArrayInputStream(csv.getBytes()));
			int speed = constants.getConstantId("player_speed", ConstantsManager.TYPE_FLOAT);
			int lives = constants.getConstantId("lives", ConstantsManager.TYPE_INT);
			assertEquals(2.5f, constants.getConstantFLOAT(speed), 0f);

			// A put is sent to the server as TYPE_name=value.
			constants.putConstantFLOAT(speed, 3.5f);
			assertEquals("FLOAT_player_speed=3.5", serverReceives(connection));
			serverSends(connection, "INT_lives=5");
			// update is polled every 50 ms, up to 5 s, until it returns true; then the server's
			// value is checked.
			for (int waited = 0; !constants.update() && waited < 5000; waited += 50)
				Thread.sleep(50);
			assertEquals(5, constants.getConstantINT(lives));
			// Looked up by name, the constant shows the value set by the put.
			assertEquals(3.5f, constants.getConstantSLOW_float("player_speed"), 0f);
			connection.close();
		}
	}

	@Test(timeout = 20000)
	public void csvLinesAndServerMessagesFollowTheirFormat() throws Exception {
		// Quotes and spaces around parts are dropped, so the second line gives enemy_count = 4;
		// the first line adds no integer constant.
		String csv = "sep: the lines below are name parts and a value\n \"enemy\", \"count\", 4\nspeed, 1.0\n";
		try (ServerSocket server = new ServerSocket(0, 5, LOOPBACK)) {
			TCPClient client = new TCPClient(log, 2);
			client.connect("127.0.0.1", server.getLocalPort());
			Socket connection = server.accept();
			ConstantsManager constants = new ConstantsManager(log, 2, client, new ByteArrayInputStream(csv.getBytes()));
			assertEquals(1, constants.getConstantCountINT());
			int count = constants.getConstantId("enemy_count", ConstantsManager.TYPE_INT);
			int speed = constants.getConstantId("speed", ConstantsManager.TYPE_FLOAT);
			assertEquals(4, constants.getConstantINT(count));

			// a message without its type stops the update; the next one is read on the next update
			serverSends(connection, "INT_enemy_count=5");
			serverSends(connection, "enemy_count=6");
			serverSends(connection, "FLOAT_speed=1.5");
			// Several updates are needed, because the untyped message ends one update before
			// FLOAT_speed is read.
			for (int waited = 0; constants.getConstantFLOAT(speed) != 1.5f && waited < 5000; waited += 50) {
				constants.update();
				Thread.sleep(50);
			}
			assertEquals(5, constants.getConstantINT(count));
			assertEquals(1.5f, constants.getConstantFLOAT(speed), 0f);
			// The bad message is logged at error level, with an exception that carries its text.
			assertTrue(ShadowLog.getLogs().stream().anyMatch(item -> item.type == Log.ERROR && item.throwable != null
					&& item.throwable.getMessage().equals("unknown message received from server! (enemy_count=6)")));
			connection.close();
		}
	}

	@Test(timeout = 20000)
	public void longOrNonAsciiMessagesKeepTheirFramingAndPollingGoesOnAfterAReconnect() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 5, LOOPBACK)) {
			TCPClient client = new TCPClient(log, 2);
			// One text with non-ASCII letters, and one of 200 characters, which is above 127 and
			// so must be read as an unsigned length.
			for (String text : new String[] { "Gr\u00fc\u00dfe", "x".repeat(200) }) {
				client.connect("127.0.0.1", server.getLocalPort());
				Socket connection = server.accept();
				client.sendMessage(text);
				assertEquals(text, serverReceives(connection));
				serverSends(connection, "hello client");
				String received = null;
				// receiveMessage_ifAvailable returns null until a message has come in, so it is
				// polled.
				for (int waited = 0; received == null && waited < 5000; waited += 50) {
					received = client.receiveMessage_ifAvailable();
					Thread.sleep(50);
				}
				assertEquals("hello client", received);
				connection.close(); // the receive thread ends and disconnects
				// Waits for the client to notice the closed connection before the next round
				// connects again.
				while (client.isConnected())
					Thread.sleep(50);
			}
		}
	}

	@Test(timeout = 20000)
	public void tcpFailuresReachTheCaller() throws Exception {
		int closedPort;
		try (ServerSocket server = new ServerSocket(0, 5, LOOPBACK)) {
			closedPort = server.getLocalPort();
			TCPClient client = new TCPClient(log, 2);
			client.connect("127.0.0.1", closedPort);
			server.accept();
			try {
				// 256 characters is one more than a length byte can hold, so sending must throw.
				client.sendMessage(new String(new char[256]));
				fail("a message of 256 characters has no length byte");
			} catch (Exception expected) {
			}
		}
		// Nothing listens on that port now, so the ping returns −1.
		assertEquals(-1, TCPClient.SimpleSocketPing("127.0.0.1", closedPort));
		TCPClient client = new TCPClient(log, 2);
		try {
			// connect throws ConnectException and leaves the client disconnected, and sending
			// afterwards throws too.
			client.connect("127.0.0.1", closedPort);
			fail("connected to a closed port");
		} catch (java.net.ConnectException expected) {
		}
		assertFalse(client.isConnected());
		try {
			client.sendMessage("x");
			fail("sent without a connection");
		} catch (Exception expected) {
		}
	}
}
