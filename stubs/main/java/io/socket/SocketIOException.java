/*
 * Stand-in (stubs/) for the old io.socket client API that CoreService was written against; no
 * registry serves it. A failed connect, as IOCallback.onError gets it.
 */
package io.socket;

public class SocketIOException extends Exception {

    public SocketIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
