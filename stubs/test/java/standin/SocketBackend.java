/*
 * Stand-in (stubs/) for the app maker's socket.io backend, which can't be had here. It hands on
 * to the served netty-socketio and listens on 127.0.0.1 only. A login {key, signType} is answered
 * with loginCallBack, global.success for a key it was given and global.key.invalid for any other;
 * the client is then known under its key, and can be sent any event or dropped. Each login, and
 * each event of a name it was told to accept, is kept in order as "EVENT DATA", DATA as JSON text.
 */
package standin;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class SocketBackend {

    private final SocketIOServer server;
    private final List<String> acceptedKeys;
    private final Map<String, SocketIOClient> clients = new ConcurrentHashMap<String, SocketIOClient>();
    private final ObjectMapper json = new ObjectMapper();
    public final List<String> received = new CopyOnWriteArrayList<String>();

    public SocketBackend(int port, String... acceptedKeys) {
        this.acceptedKeys = Arrays.asList(acceptedKeys);
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        server = new SocketIOServer(config);
        server.addEventListener("login", Map.class, (client, login, ack) -> {
            keep("login", login);
            String key = String.valueOf(login.get("key"));
            boolean accepted = this.acceptedKeys.contains(key);
            if (accepted) {
                clients.put(key, client);
            }
            String message = accepted ? "global.success" : "global.key.invalid";
            client.sendEvent("loginCallBack", new JSONObject().put("message", message).toString());
        });
        server.addDisconnectListener(client -> clients.values().remove(client));
    }

    /**
     * Keeps every event of that name that clients send.
     */
    public void accept(final String event) {
        server.addEventListener(event, Object.class, (client, data, ack) -> keep(event, data));
    }

    private void keep(String event, Object data) throws Exception {
        received.add(event + " " + json.writeValueAsString(data));
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop();
    }

    public boolean hasClient(String key) {
        return clients.containsKey(key);
    }

    /**
     * Sends the event with a text payload to the client logged in under the key.
     */
    public void push(String key, String event, String text) {
        SocketIOClient client = clients.get(key);
        if (client == null) {
            throw new IllegalStateException("no client logged in under " + key);
        }
        client.sendEvent(event, text);
    }

    public void drop(String key) {
        SocketIOClient client = clients.remove(key);
        if (client != null) {
            client.disconnect();
        }
    }
}
