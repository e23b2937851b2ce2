/*
 * Provides static helpers for three jobs: probing whether a local port can be bound, moving a byte
 * array over UDP in numbered blocks, and wrapping javax.crypto ciphers with hex and nonce
 * utilities. A UDP transfer splits data into blocks of buffer size minus 9 bytes, each sent as a
 * UDPTransfer with a shared id, a seqno counting from 0 and a status of START, MORE or END. The
 * client sender waits for a reply to each block, and the client receiver acknowledges each block
 * and joins them by seqno. The server side handles one block per call through its listeners.
 */
package net.alsazo.springboot.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.Key;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.network.object.UDPTransfer;

public final class NetworkHelper {

	private NetworkHelper() {}
	
	/**
	 * Binds TCP and UDP on the same port in one try-with-resources and returns true only when both
	 * binds succeed. Both sockets close again before returning, so the answer holds only for the
	 * moment of the check. A port outside 0 to 65535 raises IllegalArgumentException from the
	 * socket constructor rather than returning false.
	 */
	public static boolean isPortAvailable(int port) {
		try (
			ServerSocket tcpport = new ServerSocket(port);    
			DatagramSocket udpport = new DatagramSocket(port)
		) {
			return true;
		} catch (IOException e) {
			return false;
		}	
	}
	
	public static boolean isTCPPortAvailable(int port) {
		try (ServerSocket tcpport = new ServerSocket(port);) {    
			return true;
		} catch (IOException e) {
			return false;
		}
	}
	
	public static boolean isUDPPortAvailable(int port) {
		try (DatagramSocket udpport = new DatagramSocket(port)) {    
			return true;
		} catch (IOException e) {
			return false;
		}		
	}
	
	public static final class UDP {
	
		private UDP() {}
		
		public static DatagramPacket receivePacket(final DatagramSocket datagramSocket, final byte[] receiveBuffer) throws IOException {
			DatagramPacket receivePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
			// Blocks until a datagram arrives or the socket's timeout expires; a datagram longer
			// than the buffer is cut to the buffer's length.
			datagramSocket.receive(receivePacket);
			// Copies just the received bytes into a fresh array and sets it on the packet, so the
			// returned data has the exact length and the caller can reuse receiveBuffer on the
			// next receive without overwriting it.
			byte[] receivedData = new byte[receivePacket.getLength()];
			System.arraycopy(receivePacket.getData(), receivePacket.getOffset(), receivedData, 0, receivedData.length);
			receivePacket.setData(receivedData);
			return receivePacket;
		}
		
		/*
		 * Client mengirim data ke server per blok, tiap blok menunggu balasan dari server
		 */
		public static void clientSendUDPTransfer(DatagramSocket socket, UDPTransfer transfer) throws Exception {
			// The buffer size must exceed 9 so the block size is positive and the loop advances.
			byte[] data = transfer.getData();
			int length = data.length;
			// ukuran buffer pengiriman client
			int bufferSize = transfer.getBufferSize();
			// ukuran blok data
			int dtsz = bufferSize - 9;
			// assign id
			int id = transfer.getId();
			//urutan blok
			int count = 0;
			// byte-data balasan yang diterima dari server setelah dikirim
			byte[] rcvbuffer = new byte[bufferSize];
			// proses pengiriman data per-blok
			for (int i=0; i<length; i+=dtsz) {
				// Example with 2500 bytes and buffer size 1024: the block size is 1015, so i runs
				// 0, 1015 and 2030, and remain is 2500, 1485 and then 470. That gives blocks of
				// 1015 (START), 1015 (MORE) and 470 (END) bytes with seqnos 0, 1 and 2. Data that
				// fits one block goes out as a single END block, and an empty array sends nothing.
				int remain = length - i;
				UDPTransfer sendobj = new UDPTransfer()
										.setId(id)
										.setSeqno(count)
										.setAddress(transfer.getAddress())
										.setBufferSize(bufferSize);
				byte[] tmpbytes = null;
				if (remain <= dtsz) {
					tmpbytes = new byte[remain];
					sendobj.setStatus(UDPTransfer.END); // status blok terakhir
				} else {
					tmpbytes = new byte[dtsz];
					sendobj.setStatus((i==0) ? UDPTransfer.START : UDPTransfer.MORE); // status blok pertama atau blok berikutnya
				}
				System.arraycopy(data, i, tmpbytes, 0, tmpbytes.length); // copy data ke ukuran blok
				sendobj.setData(tmpbytes);
				
				// send
				DatagramPacket sendpack = sendobj.toDatagramPacket();
				socket.send(sendpack);
				
				// receive
				DatagramPacket rcvpack = receivePacket(socket, rcvbuffer);
				UDPTransfer rcvobj = UDPTransfer.of(rcvpack);
				// periksa objek yang dikirim dan yang diterima
				if (sendobj.getId() != rcvobj.getId() || sendobj.getSeqno() != rcvobj.getSeqno()) {
					throw new Exception("INVALID_IDENTIFIER");
				}
				// status error, pesan error ada di data
				if (UDPTransfer.REJECT == rcvobj.getStatus()) {
					// The rejection text is decoded with the platform default charset.
					throw new Exception(new String(rcvobj.getData()));
				}
				// Advances only after an accepted reply, so the seqno always equals the block's
				// index.
				count ++;
			}
		}
		
		/*
		 * Client menerima dari server
		 */
		public static UDPTransfer clientReceiveUDPTransfer(DatagramSocket socket, InetSocketAddress address, byte[] buffer) throws Exception {
			// penampung data
			Map<Integer, byte[]> mbytes = new ConcurrentHashMap<>();
			// proses
			try {
				int status;
				do {
					// receive
					DatagramPacket packet = receivePacket(socket, buffer);
					// The ack built below reuses this transfer, so it carries the same id and
					// seqno that the sender checks for.
					UDPTransfer transfer = UDPTransfer.of(packet)
											.setBufferSize(buffer.length)
											.setAddress(address);
					// The status is read before the object is switched to ACCEPT for the ack,
					// because the loop condition needs the received status.
					status = transfer.getStatus();
					// Keyed by seqno, so a repeated block replaces the earlier copy rather than
					// being joined twice.
					mbytes.put(transfer.getSeqno(), transfer.getData());
					// send ack, data kosong
					DatagramPacket ackPacket = transfer
												.setStatus(UDPTransfer.ACCEPT)
												.setData(ObjectHelper.emptyBinary())
												.toDatagramPacket();
					socket.send(ackPacket);
				} while (UDPTransfer.END != status);
			} catch (Exception e) {
				// On any failure, a receive timeout included, the partial blocks are dropped and
				// the exception is rethrown unchanged.
				mbytes.clear();
				throw e;
			}
			// urutkan key berdasarkan urutan blok
			List<Integer> seqnos = new ArrayList<>(mbytes.keySet());
			// Sorting the seqnos joins the blocks in sequence order, whatever order they arrived
			// in. The result carries only data, address and buffer size; id, seqno and status are
			// left unset.
			Collections.sort(seqnos);
			// baca data ke ByteArrayOutputStream
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			while (!seqnos.isEmpty()) {
				Integer seqno = seqnos.remove(0);
				baos.write(mbytes.remove(seqno));
			}
			// convert ke byte[]
			byte[] data = baos.toByteArray();
			// return
			return new UDPTransfer()
					.setData(data)
					.setAddress(address)
					.setBufferSize(buffer.length);
		}
		
		/*
		 * Server menerima dari client
		 */
		public static UDPTransfer serverReceiveUDPTransfer(DatagramSocket socket, byte[] buffer, UDPTransfer.ReceiveListener listener) throws Exception {
			DatagramPacket packet = receivePacket(socket, buffer);
			// Recording the buffer length as the buffer size lets a later serverSendUDPTransfer on
			// this transfer use the same block size.
			UDPTransfer transfer = UDPTransfer.of(packet).setBufferSize(buffer.length);
			// Whatever the listener returns, including null, is passed straight back to the
			// caller.
			return listener.onReceive(socket, transfer);
		}
		
		/*
		 * Server mengirim ke client
		 */
		public static void serverSendUDPTransfer(DatagramSocket socket, UDPTransfer transfer, UDPTransfer.SendListener listener) throws Exception {
			byte[] data = transfer.getData();
			int length = data.length;
			int dtsz = transfer.getBufferSize() - 9;
			int seqno = transfer.getSeqno();
			// One block is sent per call, chosen by seqno. With 2500 bytes and buffer size 1024,
			// seqno 2 gives offset 2030 and remain 470, so the last 470 bytes go out as END. An
			// offset equal to the data length sends an empty END block. An offset past it makes
			// remain negative, and the array allocation throws NegativeArraySizeException.
			int offset = seqno * dtsz;
			int remain = length - offset;
			UDPTransfer sendtrf = new UDPTransfer()
									.setAddress(transfer.getAddress())
									.setId(transfer.getId())
									.setBufferSize(transfer.getBufferSize())
									.setSeqno(transfer.getSeqno());
			byte[] bytes = null;
			if (remain <= dtsz) {
				bytes = new byte[remain];
				sendtrf.setStatus(UDPTransfer.END);
				// The caller's transfer gets the same status, so it and the listener can tell
				// whether this was the last block.
				transfer.setStatus(UDPTransfer.END);
			} else {
				bytes = new byte[dtsz];
				sendtrf.setStatus((seqno == 0) ? UDPTransfer.START : UDPTransfer.MORE);
				transfer.setStatus((seqno == 0) ? UDPTransfer.START : UDPTransfer.MORE);
			}
			System.arraycopy(data, offset, bytes, 0, bytes.length);
			sendtrf.setData(bytes);
			// The listener runs before the datagram is sent; if it throws, this block is not sent.
			listener.onSend(socket, transfer);
			// send
			DatagramPacket packet = sendtrf.toDatagramPacket();
			socket.send(packet);
		}
	}
	
	public static final class Crypto {
		
		private Crypto() {}
		
		public static String hex(final byte[] bytes) {
			StringBuilder result = new StringBuilder();
			for (byte b: bytes) {
				// %02x prints each byte as two lowercase hex digits and a negative byte as its
				// unsigned value, so {0x0a, -1} gives "0aff"; an empty array gives an empty
				// string.
				result.append(String.format("%02x", b));
			}
			return result.toString();
		}
		
		/**
		 * Splits the hex string into pieces of blocksize bytes (2 * blocksize characters) and
		 * returns the list's toString form. For example, bytes aa bb cc dd ee with blocksize 2
		 * give "[aabb, ccdd, ee]", where the last piece may be shorter.
		 */
		public static String hexWithBlockSize(final byte[] bytes, final int blocksize) {
			String hex = hex(bytes);
			int sizeblock = blocksize * 2;
			List<String> result = new ArrayList<>();
			int index = 0;
			while (index < hex.length()) {
			    result.add(hex.substring(index, Math.min(index + sizeblock, hex.length())));
			    index += sizeblock;
			}
			return result.toString();
		}
		
		/**
		 * One SecureRandom instance shared by every getRandomNonce call.
		 */
		private static final SecureRandom SECURE_RANDOM = new SecureRandom();
		
		public static byte[] getRandomNonce(final int numBytes) {
		    byte[] nonce = new byte[numBytes];
		    SECURE_RANDOM.nextBytes(nonce);
		    return nonce;
		}
		
		private static byte[] getCipherBytes(final int mode, final String alg, final Key key, final AlgorithmParameterSpec parameterSpec, final byte[] bytes) throws Exception {
			// A new Cipher is obtained and initialised on every call, so no cipher state carries
			// over between calls; a null parameter spec initialises it with the key alone, and
			// doFinal processes the whole input in one step.
			Cipher cipher = Cipher.getInstance(alg);
			if (parameterSpec != null) {
				cipher.init(mode, key, parameterSpec);
			} else {
				cipher.init(mode, key);
			}
			return cipher.doFinal(bytes);
		}
		
		private static byte[] getCipherBytes(final int mode, final String alg, final Certificate cert, final byte[] bytes) throws Exception {
			Cipher cipher = Cipher.getInstance(alg);
			// Initialising with a certificate uses the public key it holds.
			cipher.init(mode, cert);
			return cipher.doFinal(bytes);
		}
		
		// proses encrypt
		public static byte[] encrypt(final String alg, final Key key, final byte[] bytes) throws Exception {
			return encrypt(alg, key, null, bytes);
		}
		
		public static byte[] encrypt(final String alg, final Key key, final AlgorithmParameterSpec parameterSpec, final byte[] bytes) throws Exception {
			return getCipherBytes(Cipher.ENCRYPT_MODE, alg, key, parameterSpec, bytes);
		}
		
		public static byte[] encrypt(final String alg, final Certificate cert, final byte[] bytes) throws Exception {
			return getCipherBytes(Cipher.ENCRYPT_MODE, alg, cert, bytes);
		}
		// proses decrypt
		public static byte[] decrypt(final String alg, final Key key, final byte[] bytes) throws Exception {
			return decrypt(alg, key, null, bytes);
		}
		
		public static byte[] decrypt(final String alg, final Key key, final AlgorithmParameterSpec parameterSpec, final byte[] bytes) throws Exception {
			return getCipherBytes(Cipher.DECRYPT_MODE, alg, key, parameterSpec, bytes);
		}
		
		public static byte[] decrypt(final String alg, final Certificate cert, final byte[] bytes) throws Exception {
			return getCipherBytes(Cipher.DECRYPT_MODE, alg, cert, bytes);
		}
		// Key
		public static Key generateKey(final String alg, final String encryptionKey) {
			// The string becomes key bytes through the platform default charset, and its byte
			// length must suit the algorithm, such as 16 bytes for a 128-bit AES key.
			// SecretKeySpec rejects an empty string with IllegalArgumentException.
			return new SecretKeySpec(encryptionKey.getBytes(), alg);
		}
	}
	
}
