/*
 * Runs a blocking UDP receive loop. start() opens a datagram socket from the copied config and
 * turns each received packet into a connection through the listener. It gives that connection the
 * shared socket and the listener, then runs it on the executor or inline. As in the TCP server,
 * failures before onServerStarted are thrown as ServerActionException, later ones go to
 * onServerError, and onServerStopped follows a successful start. stop() shuts the executor and
 * closes the socket, which ends the loop.
 */
package net.alsazo.springboot.network.server;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.network.NetworkHelper;
import net.alsazo.springboot.network.exception.ServerActionException;
import net.alsazo.springboot.object.TimeValue;

public class UDPServer<T extends UDPServerConnection> implements ServerAction, ServerInfo {
	
	private DatagramSocket datagramSocket;
	private ExecutorService executorService;
	private UDPServerConfig serverConfig = new UDPServerConfig();
	private UDPServerListener<T> serverListener = ServerHelper.defaultUDPServerListener();

	public UDPServer() {
		this(null, null);
	}
	
	public UDPServer(UDPServerConfig serverConfig, UDPServerListener<T> serverListener) {
		this.setServerConfig(serverConfig);
		this.setServerListener(serverListener);
	}
	
	public UDPServer<T> setServerConfig(UDPServerConfig serverConfig) {
		// Cloning keeps the caller's later changes out of this server; null yields a default
		// config, and unlike TCP no backlog is set.
		this.serverConfig = ObjectHelper.callOrElse(serverConfig != null, 
				() -> ServerHelper.cloneServerConfig(serverConfig), 
				UDPServerConfig::new
		);
		ServerHelper.prepareServerConfig(this.serverConfig);
		return this;
	}
	
	public UDPServer<T> setServerListener(UDPServerListener<T> serverListener) {
		this.serverListener = ObjectHelper.useOrDefault(serverListener, ServerHelper::defaultUDPServerListener);
		return this;
	}
	
	@Override
	public void start() throws ServerActionException {
		// Returns while an open socket exists; with no socket isClosed() gives TRUE.
		if (Boolean.FALSE.equals(isClosed())) {
			return;
		}
		datagramSocket = ServerHelper.stopDatagramSocket(datagramSocket);
		executorService = ServerHelper.startExecutorService(executorService, this);
		boolean started = false;
		try {
			// Closed by try-with-resources when the loop ends; once stop() closes it, the loop
			// condition fails at its next check.
			try (DatagramSocket socketDatagram = ServerHelper.createDatagramSocket(serverConfig)) {
				datagramSocket = socketDatagram;
				serverListener.onServerStarted(this);
				// Set only after onServerStarted returns, so earlier failures are rethrown rather
				// than reported.
				started = true;
				// Allocated once and passed to every receive call in this loop.
				byte[] buffer = new byte[2048];
				while(!datagramSocket.isClosed()) {
					DatagramPacket packet = NetworkHelper.UDP.receivePacket(datagramSocket, buffer);
					// Each datagram becomes its own connection; execute skips a null result.
					T connection = serverListener.onCreateConnection(packet, this);
					execute(connection);
				}
			}
		} catch (Exception e) {
			if (started) {
				serverListener.onServerError(this, e);
			} else {
				throw new ServerActionException(e);
			}
		} finally {
			executorService = ServerHelper.stopExecutorService(executorService);
			if (started) {
				serverListener.onServerStopped(this);
			}
		}		
	}
	
	private void execute(T connection) {
		if (connection == null) {
			return;
		}
		// Set before running, so send() can reply through the server's socket and
		// getServerAddress() is filled.
		connection.setDatagramSocket(datagramSocket);
		connection.setServerListener(serverListener);
		try {
			if (executorService != null) {
				// The connection is itself the task; there is no handshake step as in TCP.
				executorService.execute(connection);
			} else {
				connection.run();
			}
		} catch (Exception e) {
			// Only reported: a packet has no socket of its own to close, and onConnectionClosed is
			// not called for it.
			serverListener.onConnectionError(connection, e);
		}
	}
	
	@Override
	public void stop() throws ServerActionException {
		if (Boolean.TRUE.equals(isClosed())) {
			return;
		}
		// Closing the socket makes the loop condition in start() false, ending the loop.
		executorService = ServerHelper.stopExecutorService(executorService);
		datagramSocket = ServerHelper.stopDatagramSocket(datagramSocket);
	}
	
	@Override
	public InetAddress getInetAddress() {
		return ObjectHelper.callIf(datagramSocket != null, 
			() -> datagramSocket.getLocalAddress()
		);
	}

	@Override
	public Integer getPort() {
		return ObjectHelper.callOrElse(datagramSocket != null, 
			() -> datagramSocket.getLocalPort(), 
			serverConfig::getPort
		);
	}

	@Override
	public Integer getReceiveBufferSize() {
		return ObjectHelper.callOrElse(datagramSocket != null, 
			() -> datagramSocket.getReceiveBufferSize(),
			serverConfig::getReceiveBufferSize
		);
	}

	@Override
	public Boolean getReuseAddress() {
		return ObjectHelper.callOrElse(datagramSocket != null,
			() -> datagramSocket.getReuseAddress(),
			serverConfig::getReuseAddress
		);
	}

	@Override
	public Integer getSendBufferSize() {
		// Unlike ServerSocket, DatagramSocket exposes its send buffer, so the live value is used
		// once a socket exists.
		return ObjectHelper.callOrElse(datagramSocket != null, 
			() -> datagramSocket.getSendBufferSize(),
			serverConfig::getSendBufferSize
		);
	}

	@Override
	public TimeValue getSoTimeout() {
		return ObjectHelper.callOrElse(datagramSocket != null,
			() -> TimeValue.of(TimeUnit.MILLISECONDS, (long)datagramSocket.getSoTimeout()),
			serverConfig::getSoTimeout
		);
	}
	
	@Override
	public Boolean isBound() {
		return ObjectHelper.callOrElse(datagramSocket != null, () -> datagramSocket.isBound(), () -> Boolean.FALSE);
	}

	@Override
	public Boolean isClosed() {
		return ObjectHelper.callOrElse(datagramSocket != null, () -> datagramSocket.isClosed(), () -> Boolean.TRUE);
	}
	
	@Override
	public ServerConfig getServerConfig() {
		return serverConfig;
	}

	/**
	 * Null until start() runs; start() itself does not clear the field when its loop ends.
	 */
	public DatagramSocket getDatagramSocket() {
		return datagramSocket;
	}
}
