/*
 * Models one chunk of a chunked UDP transfer and converts it to and from a datagram: a 9-byte
 * header of id, sequence number and status, followed by the raw payload. The listener interfaces
 * let callers observe each send and handle each received chunk, and a receive handler may return a
 * completed transfer or null.
 */
package net.alsazo.springboot.network.object;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;

import lombok.Getter;

@Getter
public class UDPTransfer {

	public static final int ACCEPT 	= 1; // ACK
	public static final int REJECT	= 2; // REJECT
	public static final int START	= 3; // First packet
	public static final int MORE	= 4; // Next
	public static final int END		= 5; // Last packet

	public static interface SendListener {
		public void onSend(DatagramSocket socket, UDPTransfer transfer);
	}
	
	public static interface ReceiveListener {
		public UDPTransfer onReceive(DatagramSocket socket, UDPTransfer transfer) throws Exception;
	}
	
	private int	id;
	
	private int seqno;
	
	private int status;
	
	private byte[] data;
	
	/**
	 * Not part of the wire format; it is only held in memory and shown by toString.
	 */
	private int bufferSize;
	
	/**
	 * Peer address, filled from the datagram on decode and used as the destination by
	 * toDatagramPacket; it is never serialized.
	 */
	private InetSocketAddress address;
	
	public UDPTransfer setId(int id) {
		this.id = id;
		return this;
	}
	
	public UDPTransfer setSeqno(int seqno) {
		this.seqno = seqno;
		return this;
	}
	
	public UDPTransfer setStatus(int status) {
		this.status = status;
		return this;
	}
	
	public UDPTransfer setData(byte[] data) {
		this.data = data;
		return this;
	}
	
	public UDPTransfer setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
		return this;
	}
	
	public UDPTransfer setAddress(InetSocketAddress address) {
		this.address = address;
		return this;
	}
	
	/**
	 * Layout is big-endian: bytes 0-3 hold id, 4-7 seqno, 8 status and 9 onward data. For example,
	 * id 1, seqno 2, status END and 3 data bytes give 12 bytes starting 00 00 00 01 00 00 00 02
	 * 05. data must be non-null, since its length sizes the array.
	 */
	public byte[] toByteArray() {
		byte[] bytes = new byte[data.length + 9]; // integer + integer + byte + data
		ByteBuffer bId = ByteBuffer.allocate(4).putInt(id);
		System.arraycopy(bId.array(), 0, bytes, 0, 4);
		ByteBuffer bSeqno = ByteBuffer.allocate(4).putInt(seqno);
		System.arraycopy(bSeqno.array(), 0, bytes, 4, 4);
		// Only the low 8 bits of status are kept; the defined codes 1 to 5 fit.
		bytes[8] = (byte) status;
		System.arraycopy(data, 0, bytes, 9, data.length);
		return bytes;
	}
	
	public DatagramPacket toDatagramPacket() {
		byte[] bytes = toByteArray();
		return new DatagramPacket(bytes, bytes.length, address);
	}
	
	@Override
	public String toString() {
		return "UDPTransfer " + 
			   "[id=" + id + 
			   ", seqno=" + seqno + 
			   ", status=" + status +
			   ", bufferSize=" + bufferSize +
			   ", address=" + address +
			   ", data=" + Arrays.toString(data) + 
			   "]";
	}
	
	
	/**
	 * Inverse of toByteArray, leaving address and bufferSize unset. Input shorter than 9 bytes
	 * makes the copies fail, and status is read as a signed byte, so values above 127 come back
	 * negative.
	 */
	public static UDPTransfer of(byte[] bytes) {
		UDPTransfer packet = new UDPTransfer();
		byte[] bId = new byte[4];
		System.arraycopy(bytes, 0, bId, 0, 4);
		packet.id = ByteBuffer.wrap(bId).getInt();
		byte[] bSeqno = new byte[4];
		System.arraycopy(bytes, 4, bSeqno, 0, 4);
		packet.seqno = ByteBuffer.wrap(bSeqno).getInt();
		packet.status = bytes[8];
		byte[] bData = new byte[bytes.length - 9];
		System.arraycopy(bytes, 9, bData, 0, bytes.length - 9);
		packet.data = bData;
		return packet;
	}
	
	/**
	 * Copies only the received span of the packet buffer, which may be larger than the datagram,
	 * and records the sender address for replies.
	 */
	public static UDPTransfer of(DatagramPacket packet) {
		return UDPTransfer.of(Arrays.copyOfRange(packet.getData(), packet.getOffset(), packet.getOffset() + packet.getLength()))
				.setAddress((InetSocketAddress) packet.getSocketAddress());
	}
}
