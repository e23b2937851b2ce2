/*
 * Tracks chunked UDP transfers in both directions and drives a stop-and-wait exchange. The send
 * listener records each outgoing transfer. The receive listener either advances that transfer when
 * the peer answers ACCEPT, or collects incoming chunks and acknowledges each one until an END
 * chunk lets it rebuild the whole payload. Both sides key their state by local address, remote
 * address and transfer id. That state lives in concurrent maps, which an optional timer sweeps of
 * expired entries, and the two listeners are exposed through getters.
 */
package net.alsazo.springboot.network.object;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.helper.TimeHelper;
import net.alsazo.springboot.network.NetworkHelper;
import net.alsazo.springboot.object.CounterInteger;
import net.alsazo.springboot.object.TimeValue;

public class UDPCollector {

	/**
	 * Chunks of one incoming transfer keyed by seqno, plus the epoch-millis time after which a
	 * sweep may drop it; expireAt is set once at START and never extended.
	 */
	private static class ReceiveObject {
		private Map<Integer, byte[]> bytes;
		private long expireAt;
	}
	
	/**
	 * The outgoing transfer whose seqno and status the listeners advance, plus an expiry that is
	 * fixed when the entry is first created.
	 */
	private static class SendObject {
		private UDPTransfer transfer;
		private long	 expireAt;
	}
	
	/**
	 * Keys take the form local-address-remote-address-id, so equal ids from different peers or
	 * sockets do not collide; the maps are concurrent because the timer thread removes entries
	 * while listeners read and write them.
	 */
	private final Map<String, ReceiveObject> mapReceive = new ConcurrentHashMap<>();
	private final Map<String, SendObject> 	 mapSend = new ConcurrentHashMap<>();
	
	private CounterInteger idCounter = new CounterInteger()
			.min(0).max(Integer.MAX_VALUE);
	
	/**
	 * Expiry is measured from creation, not from last activity: with the 5 s default, a transfer
	 * started at t=0 becomes removable after t=5 s even if chunks are still flowing.
	 */
	private TimeValue receiveExpiry = TimeValue.of(TimeUnit.SECONDS, 5L);
	private TimeValue sendExpiry 	= TimeValue.of(TimeUnit.SECONDS, 5L);
	
	private Timer timer;
	private Boolean 	enableSchedule = true;
	private TimeValue 	scheduleDelay  = TimeValue.of(TimeUnit.SECONDS, 1L);
	private TimeValue 	schedulePeriod = TimeValue.of(TimeUnit.SECONDS, 10L);
	
	public UDPCollector setIdCounter(CounterInteger idCounter) {
		ErrorHelper.throwNull(idCounter, () -> "idCounter cannot be null");
		this.idCounter = idCounter;
		return this;
	}
	
	public Integer getNextId() {
		return idCounter.next();
	}

	public TimeValue getReceiveExpiry() {
		return receiveExpiry;
	}

	public UDPCollector setReceiveExpiry(TimeValue receiveExpiry) {
		ErrorHelper.throwIf(!TimeValue.isGreaterThanZero(receiveExpiry), () -> StringHelper.format(
			"Invalid receiveExpiry value: {}", 
			receiveExpiry
		));
		this.receiveExpiry = receiveExpiry;
		return this;
	}

	public TimeValue getSendExpiry() {
		return sendExpiry;
	}

	public UDPCollector setSendExpiry(TimeValue sendExpiry) {
		ErrorHelper.throwIf(!TimeValue.isGreaterThanZero(sendExpiry), () -> StringHelper.format(
			"Invalid sendExpiry value: {}", 
			sendExpiry
		));
		this.sendExpiry = sendExpiry;
		return this;
	}
	
	public UDPTransfer.SendListener getUDPTransferSendListener() {
		return sendListener;
	}
	
	public UDPTransfer.ReceiveListener getUDPTransferReceiveListener() {
		return receiveListener;
	}
	
	/**
	 * Drops entries whose expiry is strictly before now, so an entry due exactly now survives
	 * until the next call.
	 */
	public UDPCollector removeExpiredSend() {
		Long now = TimeHelper.currentEpochMillis();
		mapSend.entrySet().removeIf(entry -> entry.getValue().expireAt < now );
		return this;
	}
	
	public UDPCollector removeExpiredReceive() {
		Long now = TimeHelper.currentEpochMillis();
		mapReceive.entrySet().removeIf(entry -> entry.getValue().expireAt < now );
		return this;
	}
	
	/**
	 * The count includes expired entries that the sweep has not yet removed.
	 */
	public Integer getInProgressSend() {
		return mapSend.size();
	}
	
	public Integer getInProgressReceive() {
		return mapReceive.size();
	}
	
	public Boolean getEnableSchedule() {
		return enableSchedule;
	}

	public UDPCollector setEnableSchedule(Boolean enableSchedule) {
		this.enableSchedule = enableSchedule;
		return this;
	}

	public TimeValue getScheduleDelay() {
		return scheduleDelay;
	}

	public UDPCollector setScheduleDelay(TimeValue scheduleDelay) {
		ErrorHelper.throwIf(!TimeValue.isGreaterThanZero(scheduleDelay), () -> StringHelper.format(
			"Invalid scheduleDelay value: {}", 
			scheduleDelay
		));
		this.scheduleDelay = scheduleDelay;
		return this;
	}

	public TimeValue getSchedulePeriod() {
		return schedulePeriod;
	}

	public UDPCollector setSchedulePeriod(TimeValue schedulePeriod) {
		ErrorHelper.throwIf(!TimeValue.isGreaterThanZero(schedulePeriod), () -> StringHelper.format(
			"Invalid schedulePeriod value: {}", 
			schedulePeriod
		));
		this.schedulePeriod = schedulePeriod;
		return this;
	}
	
	/**
	 * Cancels any running timer first, so repeated calls never leave two sweepers. With the
	 * defaults the sweeps run at 1 s, 11 s, 21 s and so on, so an entry expiring at 5 s lingers
	 * until 11 s. new Timer() runs a non-daemon thread, which keeps the JVM alive until
	 * stopSchedule cancels it.
	 */
	public UDPCollector startSchedule() {
		stopSchedule();
		if (Boolean.TRUE.equals(enableSchedule)) {
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					removeExpiredReceive();
					removeExpiredSend();
				}
			}, 
			scheduleDelay.toMillis(), 
			schedulePeriod.toMillis());
		}
		return this;
	}
	
	/**
	 * A cancelled Timer cannot be scheduled again, so the field is cleared and startSchedule
	 * creates a fresh one.
	 */
	public UDPCollector stopSchedule() {
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
		return this;
	}
	
	/**
	 * Runs on each send. The first send for a key creates the entry and starts its expiry clock;
	 * later sends only copy seqno and status onto the stored transfer, so the receive listener
	 * knows which chunk went out last and whether it was END.
	 */
	private final UDPTransfer.SendListener sendListener = (socket, transfer) -> {
		String key = 
				socket.getLocalSocketAddress().toString() + 
				"-" + 
				transfer.getAddress().toString() +  
				"-" + 
				transfer.getId();
		
		SendObject sendObject = mapSend.get(key);
		if (sendObject == null) {
			sendObject = new SendObject();
			sendObject.transfer = transfer;
			sendObject.expireAt = TimeHelper.currentEpochMillis() + sendExpiry.toMillis();			
		}
		sendObject.transfer.setSeqno(transfer.getSeqno());
		sendObject.transfer.setStatus(transfer.getStatus());
		mapSend.put(key, sendObject);
	};
	
	/**
	 * Returns the reassembled transfer only after an END chunk has been stored; every other path
	 * returns null or throws.
	 */
	private final UDPTransfer.ReceiveListener receiveListener = (socket, transfer) -> {
		int status = transfer.getStatus();
		String key = 
			socket.getLocalSocketAddress().toString() + 
			"-" + 
			transfer.getAddress().toString() +  
			"-" + 
			transfer.getId();
		
		Map<Integer, byte[]> mbytes = null;
		// ACCEPT is the peer acknowledging our last chunk. If that chunk was END the send is
		// finished; otherwise the seqno is bumped and the transfer is passed back to
		// serverSendUDPTransfer. An ACCEPT with no tracked send is ignored.
		if (UDPTransfer.ACCEPT == status) {
			SendObject sendObject = mapSend.get(key);
			if (sendObject != null) {
				if (UDPTransfer.END == sendObject.transfer.getStatus()) {
					mapSend.remove(key);
				}
				else {
					sendObject.transfer.setSeqno(sendObject.transfer.getSeqno() + 1);
					NetworkHelper.UDP.serverSendUDPTransfer(socket, sendObject.transfer, sendListener);
				}
			}
			return null;
		}
		else if (UDPTransfer.REJECT == status) {
			mapSend.remove(key);
			throw new Exception("Packet has been rejected by client " + transfer.getAddress().toString() + ", because: " + new String(transfer.getData()));
		}
		else if (UDPTransfer.START == status) {
			mbytes = new HashMap<>();
			ReceiveObject receiveObject = new ReceiveObject();
			receiveObject.expireAt = TimeHelper.currentEpochMillis() + receiveExpiry.toMillis();
			receiveObject.bytes = mbytes;
			mapReceive.put(key, receiveObject);
		}
		else if (UDPTransfer.MORE == status) {
			ReceiveObject receiveObject = mapReceive.get(key);
			mbytes = receiveObject != null ? receiveObject.bytes : null;
		}
		else if (UDPTransfer.END == status) {
			// END removes the entry in every case; with no entry, the packet is treated as a
			// one-chunk message.
			ReceiveObject receiveObject = mapReceive.remove(key);
			if (receiveObject != null) {
				mbytes = ObjectHelper.useOrDefault(receiveObject.bytes, HashMap::new);
			}
			else {
				mbytes = new HashMap<>();
				mbytes.put(0, transfer.getData());
			}
		}
		// Reuses the incoming transfer to answer REJECT with a reason text, so the sender drops
		// its state.
		if (mbytes == null) {
			byte[] rejectBytes = transfer.setData("INVALID_STATE".getBytes()).setStatus(UDPTransfer.REJECT).toByteArray();
			DatagramPacket rejectPacket = new DatagramPacket(rejectBytes, rejectBytes.length, transfer.getAddress());
			socket.send(rejectPacket);
			return null;
		}
		// Storing by seqno makes a repeated chunk overwrite its earlier copy instead of
		// duplicating it, and the ACCEPT prompts the sender's next chunk.
		mbytes.put(transfer.getSeqno(), transfer.getData());
		byte[] ackBytes = transfer.setStatus(UDPTransfer.ACCEPT).setData(ObjectHelper.emptyBinary()).toByteArray();
		DatagramPacket ackPacket = new DatagramPacket(ackBytes, ackBytes.length, transfer.getAddress());
		socket.send(ackPacket);
		
		if (UDPTransfer.END == status) {
			// Reassemble the chunks in sequence order
			List<Integer> seqnos = new ArrayList<>(mbytes.keySet());
			// Example: chunks stored as {2:"c", 0:"a", 1:"b"} are written as "abc". The result has
			// id, seqno and status zeroed, so it reads as a whole message rather than a chunk.
			Collections.sort(seqnos);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			while (!seqnos.isEmpty()) {
				Integer seqno = seqnos.remove(0);
				baos.write(mbytes.remove(seqno));
			}
			byte[] data = baos.toByteArray();
			return transfer.setData(data).setStatus(0).setId(0).setSeqno(0);
		}
		return null;
	};
	
}
