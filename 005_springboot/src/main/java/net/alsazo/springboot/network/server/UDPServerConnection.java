/*
 * Represents one received datagram as a connection. The packet and its sender address are fixed at
 * construction, while the server socket and listener are attached later by UDPServer.execute.
 * send() replies to the sender through that shared socket. run() passes the connection to
 * onHandleConnection, reports errors and always ends with onConnectionClosed.
 */
package net.alsazo.springboot.network.server;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.UUID;

import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.network.exception.SendPacketException;

public class UDPServerConnection implements ServerConnection {
		
	private final String id;
	private final DatagramPacket packet;
	private final InetSocketAddress clientAddress;
	/**
	 * Null until setDatagramSocket is called; a send before then fails with a
	 * NullPointerException, which send wraps as SendPacketException.
	 */
	private DatagramSocket datagramSocket;
	private InetSocketAddress serverAddress;
	private UDPServerListener serverListener = ServerHelper.defaultUDPServerListener();
	
	public UDPServerConnection(final DatagramPacket packet) {
		// "us" plus the 32 hex digits of a random UUID without its hyphens.
		this.id = "us" + UUID.randomUUID().toString().replace("-", "");
		this.packet = packet;
		this.clientAddress = (InetSocketAddress)packet.getSocketAddress();
	}
		
	protected void setServerListener(UDPServerListener serverListener) {
		this.serverListener = ObjectHelper.useOrDefault(serverListener, ServerHelper::defaultUDPServerListener);
	}
	
	protected void setDatagramSocket(DatagramSocket datagramSocket) {
		this.datagramSocket = datagramSocket;
		// Needs a non-null socket, since its local address is read at once.
		this.serverAddress = (InetSocketAddress)datagramSocket.getLocalSocketAddress();
		
	}
	
	@Override
	public String getId() {
		return id;
	}
	
	@Override
	public InetSocketAddress getServerAddress() {
		return serverAddress;
	}
	
	@Override
	public InetSocketAddress getClientAddress() {
		return clientAddress;
	}
	
	@Override
	public void send(final byte[] data) throws SendPacketException {
		if (data != null) {
			try {
				// Each reply goes to the address the packet came from, with the whole array as
				// payload.
				DatagramPacket thePacket = new DatagramPacket(data, data.length, clientAddress);
				datagramSocket.send(thePacket);
			} catch (Exception e) {
				throw new SendPacketException(e);
			}
		}
	}
	
	@Override
	public void run() {
		try {
			serverListener.onHandleConnection(this);
		} catch (Exception e) {
			serverListener.onConnectionError(this, e);			
		} finally {
			serverListener.onConnectionClosed(this);
		}
	}
	
	public DatagramPacket getPacket() {
		return packet;
	}
	
	public DatagramSocket getSocket() {
		// Returns the shared server socket, not one for this connection; closing it makes the
		// server's receive loop end.
		return datagramSocket;
	}
	
	@Override
	public String toString() {
		return "UDPServerConnection [id=" + id + ", clientAddress="
				+ clientAddress + ", serverAddress=" + serverAddress + "]";
	}
}
