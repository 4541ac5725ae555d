/*
 * Stand-in for the callback type of the socket.io Java client API that CoreService was
 * written against (no registry here serves it). SocketIO calls it.
 */
package io.socket;

import org.json.JSONObject;

public interface IOCallback {

	void onDisconnect();

	void onConnect();

	void onMessage(String data, IOAcknowledge ack);

	void onMessage(JSONObject json, IOAcknowledge ack);

	void on(String event, IOAcknowledge ack, Object... args);

	void onError(SocketIOException socketIOException);
}
