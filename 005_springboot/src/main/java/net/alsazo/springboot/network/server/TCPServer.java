/*
 * Runs a blocking TCP accept loop. start() binds a server socket from the copied config. For each
 * accepted socket it asks the listener to build a connection, runs an SSL handshake when that
 * applies, and hands the connection to an executor or runs it inline. Failures before
 * onServerStarted returns are thrown as ServerActionException; later ones go to onServerError, and
 * onServerStopped follows a successful start. stop() shuts the executor and closes the socket,
 * which ends the loop. The getters report live socket values once a socket exists and config
 * values before that.
 */
package net.alsazo.springboot.network.server;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocket;

import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.network.exception.CloseConnectionException;
import net.alsazo.springboot.network.exception.ServerActionException;
import net.alsazo.springboot.object.TimeValue;

public class TCPServer<T extends TCPServerConnection> implements ServerAction, ServerInfo {
	
	/**
	 * Volatile so that stop() and the getters, when run on another thread, see the socket and
	 * executor that start() installs.
	 */
	private volatile ServerSocket serverSocket;
	private volatile ExecutorService executorService;
	private TCPServerConfig serverConfig = new TCPServerConfig();
	private TCPServerListener<T> serverListener = ServerHelper.defaultTCPServerListener();
	
	public TCPServer() {
		this(null, null);
	}
	
	public TCPServer(TCPServerConfig serverConfig, TCPServerListener<T> serverListener) {
		this.setServerConfig(serverConfig);
		this.setServerListener(serverListener);
	}
	
	public TCPServer<T> setServerConfig(TCPServerConfig serverConfig) {
		// The given config is cloned, so later changes made by the caller do not reach this
		// server; null yields a fresh default config.
		this.serverConfig = ObjectHelper.callOrElse(serverConfig != null, 
				() -> ServerHelper.cloneServerConfig(serverConfig), 
				TCPServerConfig::new
		);
		ServerHelper.prepareServerConfig(this.serverConfig);
		// An unset backlog becomes 0 through useOrDefault.
		this.serverConfig.setBacklog(ObjectHelper.useOrDefault(this.serverConfig.getBacklog(), 0));
		return this;
	}
	
	public TCPServer<T> setServerListener(TCPServerListener<T> serverListener) {
		this.serverListener = ObjectHelper.useOrDefault(serverListener, ServerHelper::defaultTCPServerListener);
		return this;
	}
	
	@Override
	public void start() throws ServerActionException {
		// Returns at once while a socket exists and is open; with no socket isClosed() gives TRUE,
		// so a first start goes ahead.
		if (Boolean.FALSE.equals(isClosed())) {
			return;
		}
		serverSocket = ServerHelper.stopServerSocket(serverSocket);
		executorService = ServerHelper.startExecutorService(executorService, this);
		boolean started = false;
		try {
			// try-with-resources closes the socket when the loop ends; when stop() closes it
			// first, accept() throws and that exception reaches onServerError.
			try (ServerSocket socketServer = ServerHelper.createServerSocket(serverConfig)) {
				serverSocket = socketServer;
				serverListener.onServerStarted(this);
				// Set only after onServerStarted returns, so a failure there or in socket creation
				// is rethrown instead of reported.
				started = true;
				while(!serverSocket.isClosed()) {
					Socket socket = serverSocket.accept();
					// execute ignores a null connection, and the accepted socket is then not
					// closed here.
					T connection = serverListener.onCreateConnection(socket, this);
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
			// Runs on both paths, so the executor is stopped whether the loop ends normally or by
			// an exception.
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
		connection.setServerListener(serverListener);
		Runnable task = () -> {
			try {
				//	SSL handshake, only for SSL sockets when handshake is not disabled
				ObjectHelper.callIf(ObjectHelper.isInstance(SSLSocket.class, connection.getSocket()) &&
									serverConfig.getSSLParam() != null &&
									!Boolean.FALSE.equals(serverConfig.getSSLParam().getEnableHandshake()), () -> {
					((SSLSocket)connection.getSocket()).startHandshake();				
					// startHandshake is void, so the lambda returns null to satisfy callIf.
					return null;
				});
			} catch (Exception e) {
				serverListener.onConnectionError(connection, e);
				close(connection);
				return;
			}
			// Reached only when the handshake step did not throw.
			connection.run();
		};
		try {
			if (executorService != null) {
				executorService.execute(task);
			} else {
				// Without an executor the connection runs on the accept thread, so no new socket
				// is accepted until it finishes.
				task.run();
			}
		} catch (Exception e) {
			// Handshake failures and executor rejections are reported for this connection only and
			// do not end the accept loop; the connection that never runs is closed.
			serverListener.onConnectionError(connection, e);
			close(connection);
		}
	}
	
	/**
	 * Closes the socket of a connection that never ran and ends it with onConnectionClosed, as run()
	 * would have.
	 */
	private void close(T connection) {
		try {
			connection.close();
		} catch (CloseConnectionException e) {
			serverListener.onConnectionError(connection, e);
		}
		// Called even when closing the socket failed, after that failure was reported.
		serverListener.onConnectionClosed(connection);
	}
	
	@Override
	public void stop() throws ServerActionException {
		if (Boolean.TRUE.equals(isClosed())) {
			return;
		}
		// Closing the socket here makes the blocked accept() in start() throw, which ends the loop
		// and runs its finally block.
		executorService = ServerHelper.stopExecutorService(executorService);
		serverSocket = ServerHelper.stopServerSocket(serverSocket);
	}
	
	@Override
	public InetAddress getInetAddress() {
		return ObjectHelper.callIf(serverSocket != null, 
			() -> serverSocket.getInetAddress()
		);
	}

	@Override
	public Integer getPort() {
		return ObjectHelper.callOrElse(serverSocket != null, 
			() -> serverSocket.getLocalPort(), 
			serverConfig::getPort
		);
	}

	@Override
	public Integer getReceiveBufferSize() {
		return ObjectHelper.callOrElse(serverSocket != null, 
			() -> serverSocket.getReceiveBufferSize(),
			serverConfig::getReceiveBufferSize
		);
	}

	@Override
	public Boolean getReuseAddress() {
		return ObjectHelper.callOrElse(serverSocket != null,
			() -> serverSocket.getReuseAddress(),
			serverConfig::getReuseAddress
		);
	}

	@Override
	public Integer getSendBufferSize() {
		// ServerSocket has no send-buffer option, so this value always comes from the config.
		return serverConfig.getSendBufferSize();
	}

	@Override
	public TimeValue getSoTimeout() {
		// The socket gives milliseconds as an int, e.g. 5000 becomes a TimeValue of 5000
		// milliseconds.
		return ObjectHelper.callOrElse(serverSocket != null,
			() -> TimeValue.of(TimeUnit.MILLISECONDS, (long)serverSocket.getSoTimeout()),
			serverConfig::getSoTimeout
		);
	}
	
	@Override
	public Boolean isBound() {
		return ObjectHelper.callOrElse(serverSocket != null, () -> serverSocket.isBound(), () -> Boolean.FALSE);
	}
	
	@Override
	public Boolean isClosed() {
		return ObjectHelper.callOrElse(serverSocket != null, () -> serverSocket.isClosed(), () -> Boolean.TRUE);
	}
	
	@Override
	public ServerConfig getServerConfig() {
		return serverConfig;
	}
}
