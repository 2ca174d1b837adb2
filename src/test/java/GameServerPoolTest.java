/*
 * Exercises the running program over real sockets: a master connection on port 9000 asks for games
 * and gets their ports, and player connections on those ports join, steer and read broadcast
 * frames. Each Client queues every parsed incoming message, and the helpers skip ahead to the
 * intention they want, so frames arriving in between do not disturb the assertions. Timing rests
 * on short sleeps and three-second polls.
 */
import com.google.gson.Gson;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

// Drives the program as its users do: a master on port 9000 and players on the games' ports.
@SuppressWarnings("unchecked")
class GameServerPoolTest {
    static class Client extends WebSocketClient {
        final BlockingQueue<Map<String, Object>> messages = new LinkedBlockingQueue<>();

        Client(int port) throws Exception {
            super(new URI("ws://localhost:" + port));
        }

        // The next message of that intention, skipping the others.
        Map<String, Object> next(int intention) throws InterruptedException {
            while (true) {
                Map<String, Object> message = messages.poll(3, TimeUnit.SECONDS);
                assertNotNull(message, "no message " + intention);
                if (((Double) message.get("message_intention")).intValue() == intention)
                    return message;
            }
        }

        // A frame that comes after what was sent so far, and a player or the pallets in it.
        Map<String, Object> next_frame(String key) throws InterruptedException {
            // Waiting 200 ms and then clearing the queue makes the frame read one built after any
            // input just sent, not a stale one queued earlier.
            Thread.sleep(200);
            messages.clear();
            return (Map<String, Object>) ((Map<String, Object>) next(5).get("frame_dump")).get(key);
        }

        Map<String, Object> next_player(String name) throws InterruptedException {
            return (Map<String, Object>) next_frame("players").get(name);
        }

        public void onOpen(ServerHandshake handshake) {
        }

        public void onMessage(String message) {
            messages.add(new Gson().fromJson(message, Map.class));
        }

        public void onClose(int code, String reason, boolean remote) {
        }

        public void onError(Exception ex) {
        }
    }

    static Client connect(int port) throws Exception {
        Client client = new Client(port);
        assertTrue(client.connectBlocking(2, TimeUnit.SECONDS), "no game on " + port);
        return client;
    }

    static boolean listening(int port) throws Exception {
        // The half-second pause lets a game start or stop before the probe connects.
        Thread.sleep(500);
        return new Client(port).connectBlocking(2, TimeUnit.SECONDS);
    }

    static int new_game(Client master, int seed, int n_pallets) throws Exception {
        master.send(String.format("{\"message_intention\":1,\"seed\":%d,\"n_pallets\":%d}", seed, n_pallets));
        // A new-game reply has intention 3 and carries the port as a string.
        return Integer.parseInt((String) master.next(3).get("port"));
    }

    static Client join(int port, String name) throws Exception {
        Client player = connect(port);
        player.send("{\"message_intention\":4,\"player_name\":\"" + name + "\"}");
        return player;
    }

    @BeforeAll
    static void start() throws Exception {
        GameServerPool.main(new String[0]);
        Thread.sleep(500);
    }

    @Test
    void masters_get_games_on_ports_of_their_own_and_remove_them() throws Exception {
        Client master = connect(9000);
        int port = new_game(master, 7, 50), other_port = new_game(master, 7, 50);
        assertNotEquals(port, other_port);
        assertTrue(listening(port));
        master.send("{\"message_intention\":2,\"port\":" + port + "}");
        assertFalse(listening(port));
        assertTrue(listening(other_port));

        // A new-game request lacking n_pallets must get no reply within a second.
        master.send("{\"message_intention\":1,\"seed\":7}");
        assertNull(master.messages.poll(1, TimeUnit.SECONDS));
    }

    @Test
    void a_master_that_leaves_takes_its_games_along() throws Exception {
        Client master = connect(9000);
        int port = new_game(master, 7, 50);
        master.closeBlocking();
        assertFalse(listening(port));
    }

    @Test
    void players_join_and_get_frames() throws Exception {
        Client master = connect(9000);
        Client ana = connect(new_game(master, 7, 50));
        ana.send("{\"message_intention\":4}");
        // Intention -1 marks an error reply, here for a new-player request without a name.
        ana.next(-1);
        ana.send("{\"message_intention\":4,\"player_name\":\"ana\"}");
        assertNotNull(ana.next_player("ana"));
        assertEquals(50.0, ana.next_frame("pallets").get("n_remaining_pallets"));
    }

    @Test
    void players_steer_their_cells() throws Exception {
        Client master = connect(9000);
        // Seed 2 with zero pallets leaves nothing to eat, so only movement changes the cell.
        Client ana = join(new_game(master, 2, 0), "ana");
        ana.send("{\"message_intention\":3,\"input_x\":1,\"input_y\":0}");
        double pos_x = (Double) ana.next_player("ana").get("pos_x");
        Map<String, Object> later = ana.next_player("ana");
        assertTrue((Double) later.get("pos_x") > pos_x);
        assertTrue((Double) later.get("vel_x") > 0);

        // Sending only input_y must keep the earlier input_x, so both velocities are positive.
        ana.send("{\"message_intention\":3,\"input_y\":1}");
        later = ana.next_player("ana");
        assertTrue((Double) later.get("vel_x") > 0);
        assertTrue((Double) later.get("vel_y") > 0);

        // An input message with neither axis is rejected with an error.
        ana.send("{\"message_intention\":3}");
        ana.next(-1);
    }

    @Test
    void cells_eat_pallets() throws Exception {
        Client master = connect(9000);
        // 3000 pallets on a 100 by 100 area give one per about 3.3 square units; the test counts
        // on a cell moving diagonally overlapping some within the frames it reads.
        Client ana = join(new_game(master, 7, 3000), "ana");
        ana.send("{\"message_intention\":3,\"input_x\":1,\"input_y\":1}");
        double score = (Double) ana.next_player("ana").get("total_score");
        Map<String, Object> pallets = ana.next_frame("pallets"), player = ana.next_player("ana");
        assertTrue((Double) pallets.get("n_remaining_pallets") < 3000);
        assertTrue((Double) player.get("total_score") > score);
    }

    @Test
    void players_are_answered_whether_alive_and_on_bad_messages() throws Exception {
        Client master = connect(9000);
        Client ana = connect(new_game(master, 7, 50));
        ana.send("{\"message_intention\":0}");
        // The alive reply has intention 1; an unparseable message draws an error and the
        // connection keeps answering afterwards.
        ana.next(1);
        ana.send("no message");
        ana.next(-1);
        ana.send("{\"message_intention\":0}");
        ana.next(1);
    }

    @Test
    void players_leave_when_they_close_or_keep_silent() throws Exception {
        Client master = connect(9000);
        int port = new_game(master, 7, 50);
        Client ana = join(port, "ana"), bo = join(port, "bo");
        assertNotNull(ana.next_player("bo"));
        bo.closeBlocking();
        // Once bo's socket closes, his player disappears from the frames ana receives.
        assertNull(ana.next_player("bo"));

        // ana sends nothing for 5.5 seconds, longer than the 5-second receive timeout, so the
        // server is expected to close her even while frames keep arriving.
        Thread.sleep(5500);
        assertTrue(ana.isClosed());
    }
}
