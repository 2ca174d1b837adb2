/*
 * Bridges the WebSocket library's callback threads to blocking reads per client. Each connection
 * gets a queue keyed by its remote address string; onMessage fills it and receive drains it, while
 * send and close look up the connection by the same key. onOpen creates the queue and registers
 * the connection before announcing the address through OpenRoutine, so a consumer that starts
 * reading at once finds the queue. onClose drops the connection and queues the CLOSED marker
 * behind any pending text, so readers get every earlier message first and then null.
 */
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class AppWebSocketServer extends WebSocketServer {
    private static final int TIMEOUT_SECONDS = 5;
    // Queued once a client closes; compared by identity, so no text message can match it.
    private static final String CLOSED = new String("closed");
    private final OpenRoutine open_routine;
    private final Map<String, WebSocket> clients = new ConcurrentHashMap<>();
    private final Map<String, BlockingQueue<String>> messages = new ConcurrentHashMap<>();

    public AppWebSocketServer(String host, int port, OpenRoutine open_routine) {
        super(new InetSocketAddress(host, port));
        this.open_routine = open_routine;
        setReuseAddr(true);
    }

    /**
     * Blocks until the next text for the address; with timeout set it waits at most
     * TIMEOUT_SECONDS and yields null if nothing came. Null also results from the close marker,
     * after which the queue is discarded, and from an interrupt.
     */
    public String receive(String address, boolean timeout) {
        BlockingQueue<String> queue = messages.get(address);
        try {
            String message = timeout ? queue.poll(TIMEOUT_SECONDS, TimeUnit.SECONDS) : queue.take();
            if (message != CLOSED)
                return message;
            messages.remove(address);
        } catch (InterruptedException e) {
        }
        return null;
    }

    public void send(String address, String text) throws IOException {
        WebSocket conn = clients.get(address);
        if (conn == null)
            throw new IOException(String.format("Client %s is gone", address));
        conn.send(text);
    }

    public void close(String address) {
        WebSocket conn = clients.get(address);
        if (conn != null)
            conn.close();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String address = conn.getRemoteSocketAddress().toString();
        // The attachment lets onMessage and onClose find the key without asking the socket for its
        // address again.
        conn.setAttachment(address);
        messages.put(address, new LinkedBlockingQueue<>());
        clients.put(address, conn);
        open_routine.add_connection(new Address(address));
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        String address = conn.getAttachment();
        clients.remove(address);
        messages.get(address).add(CLOSED);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        messages.get((String) conn.getAttachment()).add(message);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onStart() {
    }
}
