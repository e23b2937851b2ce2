/*
 * Runs a UDPServer on a background thread and passes each received packet to a UDPCollector, which
 * returns the assembled UDPTransfer once all blocks are in and null before that. A client sends
 * two payloads through NetworkHelper.UDP with a 512-byte buffer, and each must come out of the
 * queue byte for byte.
 */
package net.alsazo.springboot.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import net.alsazo.springboot.network.object.UDPCollector;
import net.alsazo.springboot.network.object.UDPTransfer;
import net.alsazo.springboot.network.server.ServerInfo;
import net.alsazo.springboot.network.server.UDPServer;
import net.alsazo.springboot.network.server.UDPServerConnection;
import net.alsazo.springboot.network.server.UDPServerListener;

/**
 * A payload of many packets goes block by block (each acknowledged) and UDPCollector joins it whole.
 */
class UDPServerTest {

	@Test
	void payloadLargerThanOnePacketArrivesWhole() throws Exception {
		UDPCollector collector = new UDPCollector();
		BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
		CountDownLatch started = new CountDownLatch(1);
		// The port is read back from the server's own datagram socket once it has started.
		UDPServer<UDPServerConnection> server = new UDPServer<>(null, new UDPServerListener<UDPServerConnection>() {
			@Override
			public void onServerStarted(ServerInfo info) {
				started.countDown();
			}
			@Override
			public void onHandleConnection(UDPServerConnection connection) throws Exception {
				UDPTransfer whole = collector.getUDPTransferReceiveListener()
					.onReceive(connection.getSocket(), UDPTransfer.of(connection.getPacket()));
				if (whole != null) {
					received.add(whole.getData());
				}
			}
		});
		Thread thread = new Thread(() -> {
			// A start failure still counts down the latch, so the await returns at once instead of
			// after ten seconds.
			try { server.start(); } catch (Exception e) { started.countDown(); }
		});
		thread.start();
		try {
			started.await(10, TimeUnit.SECONDS);
			assertEquals(server.getDatagramSocket().getLocalPort(), server.getPort());
			// 2012 bytes are exactly four blocks of 512 - 9: the fourth must still end the transfer
			for (int size : new int[] { 5000, 2012 }) {
				byte[] payload = new byte[size];
				// The fixed seed 7 gives the same payload bytes on every run.
				new Random(7).nextBytes(payload);
				try (DatagramSocket socket = new DatagramSocket()) {
					// Bounds each receive wait in the client send to five seconds.
					socket.setSoTimeout(5000);
					NetworkHelper.UDP.clientSendUDPTransfer(socket, new UDPTransfer()
						.setId(collector.getNextId())
						.setBufferSize(512)
						.setAddress(new InetSocketAddress("127.0.0.1", server.getDatagramSocket().getLocalPort()))
						.setData(payload));
				}
				// poll returns null after ten seconds if the collector never finished the
				// transfer, which fails the array comparison.
				assertArrayEquals(payload, received.poll(10, TimeUnit.SECONDS));
			}
		} finally {
			server.stop();
			thread.join(10000);
		}
	}

}
