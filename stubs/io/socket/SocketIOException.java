/*
 * Stand-in for the error type of the socket.io Java client API that CoreService was written
 * against (no registry here serves it): why a connection could not be made.
 */
package io.socket;

public class SocketIOException extends Exception {

	public SocketIOException(String message) {
		super(message);
	}
}
