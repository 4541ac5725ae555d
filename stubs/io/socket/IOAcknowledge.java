/*
 * Stand-in for the acknowledgement type of the socket.io Java client API that CoreService
 * was written against (no registry here serves it): answers an event the server asked an ack for.
 */
package io.socket;

public interface IOAcknowledge {

	void ack(Object... args);
}
