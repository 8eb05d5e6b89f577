/*
 * Stand-in (stubs/) for the old io.socket client API that CoreService was written against; no
 * registry serves it. What a SocketIO reports to its user.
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
