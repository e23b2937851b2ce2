/*
 * Declares a remote call that takes a byte array and returns bytes.
 */
package net.alsazo.springboot.remote;

import java.rmi.RemoteException;

public interface RemoteCallService {

	public byte[] call(byte[] object) throws RemoteException;
	
}
