/*
 * Stand-in (stubs/) for the old io.socket client API that CoreService was written against; no
 * registry serves it. It hands on to the served io.socket:socket.io-client. One SocketIO is one
 * connection: it never reconnects by itself (its user does), and once it has failed to connect,
 * dropped, or been disconnected by its user, it calls its IOCallback no more.
 */
package io.socket;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.Arrays;

public class SocketIO {

    private final Socket socket;
    private volatile IOCallback callback;

    public SocketIO(String url) throws MalformedURLException {
        IO.Options options = new IO.Options();
        options.forceNew = true;
        options.reconnection = false;
        try {
            socket = IO.socket(url, options);
        }
        catch (URISyntaxException error) {
            throw new MalformedURLException(error.getMessage());
        }
    }

    public void connect(IOCallback ioCallback) {
        callback = ioCallback;
        socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                IOCallback current = callback;
                if (current != null) {
                    current.onConnect();
                }
            }
        });
        socket.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                IOCallback current = detach();
                if (current != null) {
                    Throwable cause = args.length > 0 && args[0] instanceof Throwable ? (Throwable) args[0] : null;
                    current.onError(new SocketIOException("connect failed: " + (cause == null ? "" : cause.getMessage()), cause));
                }
            }
        });
        socket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                IOCallback current = detach();
                if (current != null) {
                    current.onDisconnect();
                }
            }
        });
        // Every incoming event comes as its name followed by its arguments.
        socket.onAnyIncoming(new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                IOCallback current = callback;
                if (current != null && args.length > 0) {
                    // Unlike the old io.socket client, which hands on() an IOAcknowledge when the
                    // server asks for a reply, this stub always passes null, so no event can be
                    // acknowledged.
                    current.on(String.valueOf(args[0]), null, Arrays.copyOfRange(args, 1, args.length));
                }
            }
        });
        socket.connect();
    }

    private synchronized IOCallback detach() {
        IOCallback current = callback;
        callback = null;
        return current;
    }

    public boolean isConnected() {
        return socket.connected();
    }

    public void emit(String event, Object... args) {
        socket.emit(event, args);
    }

    public void disconnect() {
        detach();
        socket.disconnect();
    }
}
