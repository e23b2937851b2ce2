package net.alsazo.springboot.queue;

import java.io.Serializable;

/**
 * Header carried by a QueueMessage. Serializable, because the whole message is.
 */
public class QueueHeader implements Serializable {

	private static final long serialVersionUID = 5120935702146983301L;

}
