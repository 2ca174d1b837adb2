/*
 * Hands newly opened client addresses from the WebSocket callback thread to a consumer that blocks
 * in wait_connection until one arrives.
 */
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class OpenRoutine {
    private final BlockingQueue<Address> connections = new LinkedBlockingQueue<>();

    public void add_connection(Address address) {
        connections.add(address);
    }

    public Address wait_connection() throws InterruptedException {
        return connections.take();
    }
}
