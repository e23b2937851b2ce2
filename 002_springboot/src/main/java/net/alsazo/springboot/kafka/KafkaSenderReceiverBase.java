/*
 * Sender base that also exposes a request-reply sender with start and stop control.
 */
package net.alsazo.springboot.kafka;

public interface KafkaSenderReceiverBase extends KafkaSenderBase {
	
	KafkaSenderReceiver getKafkaSenderReceiver();
	
	boolean isRunning();
	
	boolean start();

	boolean stop();

}
