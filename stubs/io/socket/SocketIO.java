/*
 * Stand-in for the connection type of the socket.io Java client API that CoreService was
 * written against (no registry here serves it). It hands on to the served
 * io.socket:socket.io-client and does not reconnect by itself: CoreService does that.
 */
package io.socket;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.Arrays;

public class SocketIO {

	private final Socket socket;

	public SocketIO(String url) throws MalformedURLException {
		IO.Options options = new IO.Options();
		options.forceNew = true;
		options.reconnection = false;
		try {
			socket = IO.socket(url, options);
		} catch (URISyntaxException e) {
			throw new MalformedURLException(e.getMessage());
		}
	}

	public void connect(final IOCallback callback) {
		socket.on(Socket.EVENT_CONNECT, args -> callback.onConnect());
		socket.on(Socket.EVENT_CONNECT_ERROR, args -> callback
				.onError(new SocketIOException(String.valueOf(args[0]))));
		// a drop, not this side's own disconnect()
		socket.on(Socket.EVENT_DISCONNECT, args -> {
			if (!"io client disconnect".equals(args[0]))
				callback.onDisconnect();
		});
		// args: the event's name, what the server sent, and an Ack where it asked for one
		socket.onAnyIncoming(args -> {
			int end = args.length;
			IOAcknowledge ack = null;
			if (args[end - 1] instanceof Ack) {
				Ack serverAck = (Ack) args[--end];
				ack = serverAck::call;
			}
			callback.on((String) args[0], ack, Arrays.copyOfRange(args, 1, end));
		});
		socket.connect();
	}

	public void emit(String event, Object... args) {
		socket.emit(event, args);
	}

	public boolean isConnected() {
		return socket.connected();
	}

	public void disconnect() {
		socket.disconnect();
	}
}
