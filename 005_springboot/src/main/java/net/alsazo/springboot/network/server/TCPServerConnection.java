/*
 * Wraps one accepted TCP socket as a connection: it records a generated id and both endpoint
 * addresses at construction and writes outgoing bytes straight to the socket. run() hands the
 * connection to the listener's onHandleConnection, reports any exception and always ends with
 * onConnectionClosed.
 */
package net.alsazo.springboot.network.server;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.UUID;

import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.network.exception.CloseConnectionException;
import net.alsazo.springboot.network.exception.SendPacketException;

public class TCPServerConnection implements ServerConnection {
	
	private final String id;
	private final Socket socket;
	private final InetSocketAddress serverAddress;
	private final InetSocketAddress clientAddress;
	/**
	 * Replaced by TCPServer.execute before run(); the default avoids a null listener when
	 * setServerListener was never called.
	 */
	private TCPServerListener serverListener = ServerHelper.defaultTCPServerListener();
	
	public TCPServerConnection(final Socket socket) {
		// "ts" plus the 32 hex digits left after removing the four hyphens of a random UUID, 34
		// characters in all.
		this.id = "ts" + UUID.randomUUID().toString().replace("-", "");
		this.socket = socket;
		// Captured once; an unconnected socket gives null for the remote address.
		this.serverAddress = (InetSocketAddress)socket.getLocalSocketAddress();
		this.clientAddress = (InetSocketAddress)socket.getRemoteSocketAddress();
	}
	
	protected void setServerListener(TCPServerListener serverListener) {
		this.serverListener = ObjectHelper.useOrDefault(serverListener, ServerHelper::defaultTCPServerListener);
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
	public void close() throws CloseConnectionException {
		try {
			socket.close();
		} catch (Exception e) {
			throw new CloseConnectionException(e);
		}
	}
	
	@Override
	public boolean isClosed() {
		return socket.isClosed();
	}
	
	@Override
	public void send(final byte[] data) throws SendPacketException {
		// A null array sends nothing and raises no error.
		if (data != null) {
			try {
				socket.getOutputStream().write(data);
				socket.getOutputStream().flush();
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
			// Exceptions from the handler are reported, not rethrown, so an executor thread sees
			// run() return normally.
			serverListener.onConnectionError(this, e);
		} finally {
			serverListener.onConnectionClosed(this);			
		}
	}
	
	public Socket getSocket() {
		return socket;
	}
	
	@Override
	public String toString() {
		return "TCPServerConnection [id=" + id + ", clientAddress="
				+ clientAddress + ", serverAddress=" + serverAddress + "]";
	}
}
