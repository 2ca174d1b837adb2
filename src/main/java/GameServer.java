/*
 * Runs one game behind its own WebSocket server with three kinds of threads: an acceptor that
 * takes each new address from OpenRoutine and starts a daemon receiver for it, one receiver per
 * client that parses JSON and applies it, and this thread, which steps the game, broadcasts the
 * frame and sleeps about 33 ms. After construction the game and the address-to-name map are
 * touched only while holding the game's monitor; frames are built under it but sent after
 * releasing it. start must be called rather than run, so the server and acceptor come up first.
 */
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

// One game on a port of its own: accepts players, applies their messages and sends them frames.
public class GameServer extends Thread {
    private static final int FRAMES_PER_SECOND = 30;
    private final Game game;
    private final AppWebSocketServer server;
    private final OpenRoutine open_routine;
    private final Thread acceptor;
    private final boolean timeout;
    // Player names by address; guarded, with the game, by the game's lock.
    private final Map<String, String> players;
    private volatile boolean is_running;

    public GameServer(String host, int port, boolean timeout, int seed, int n_pallets) {
        this.game = new Game(seed, n_pallets);
        this.open_routine = new OpenRoutine();
        this.server = new AppWebSocketServer(host, port, open_routine);
        this.timeout = timeout;
        this.players = new HashMap<>();
        this.is_running = true;
        this.acceptor = new Thread(() -> {
            try {
                while (is_running) {
                    String address = open_routine.wait_connection().toString();
                    Thread receiver = new Thread(() -> receive(address));
                    receiver.setDaemon(true);
                    receiver.start();
                }
            } catch (InterruptedException e) {
            }
        });
        acceptor.setDaemon(true);
    }

    @Override
    public void start() {
        server.start();
        acceptor.start();
        super.start();
    }

    @Override
    public void run() {
        long last_time = System.nanoTime();
        while (is_running) {
            String frame;
            ArrayList<String> addresses;
            long time = System.nanoTime();
            synchronized (game) {
                // delta_t is the measured wall time in seconds since the previous step; a 33 ms
                // sleep (1000 / 30 in integer division) plus the work makes it a little over
                // 0.033.
                game.update((time - last_time) / 1e9);
                frame = NetworkProtocol.build_frame_dump_msg(game.get_dump()).to_json();
                addresses = new ArrayList<>(players.keySet());
            }
            last_time = time;
            // A failed send to a departed client is ignored here; that client's receiver thread
            // does the cleanup.
            for (String address : addresses)
                try {
                    server.send(address, frame);
                } catch (Exception disconnected) {
                }
            try {
                Thread.sleep(1000 / FRAMES_PER_SECOND);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void receive(String address) {
        Gson gson = new Gson();
        String message;
        // Ends when the client closes, when the receive timeout passes with no message, or on
        // interrupt, since server.receive returns null in each case.
        while ((message = server.receive(address, timeout)) != null) {
            Message reply;
            try {
                Map<String, Object> parsed_message = gson.fromJson(message, Map.class);
                synchronized (game) {
                    reply = handle(address, parsed_message);
                }
            } catch (Exception e) {
                reply = NetworkProtocol.build_error_msg("Invalid message");
            }
            try {
                if (reply != null)
                    server.send(address, reply.to_json());
            } catch (Exception disconnected) {
                break;
            }
        }
        // Removes the client's player from the game if it had joined; close afterwards does
        // nothing when the connection is already gone.
        synchronized (game) {
            String name = players.remove(address);
            if (name != null)
                game.remove_player(name);
        }
        server.close(address);
    }

    // 0: is alive, 3: input, 4: new player. Returns the reply, or null for none.
    private Message handle(String address, Map<String, Object> parsed_message) {
        if (!NetworkProtocol.parse_valid_message(parsed_message))
            return NetworkProtocol.build_error_msg("Invalid message - bad protocol");

        int message_intention = NetworkProtocol.parse_intention(parsed_message);
        if (message_intention == 0)
            return NetworkProtocol.build_alive_msg();
        if (message_intention == 4) {
            Response rsp_new_player = NetworkProtocol.parse_new_player(parsed_message);
            if (rsp_new_player.get_code() != 1)
                return NetworkProtocol.build_error_msg("New player - bad protocol");
            String name = (String) rsp_new_player.get_payload("player_name");
            game.add_player(name);
            players.put(address, name);
            return null;
        }
        if (message_intention == 3) {
            Response rsp_input = NetworkProtocol.parse_input_controller(parsed_message);
            Player player = game.get_player(players.get(address));
            if (rsp_input.get_code() != 1 || player == null)
                return NetworkProtocol.build_error_msg("Input - bad protocol or no player");
            // Gson yields JSON numbers as Double; a missing axis keeps the player's current value,
            // so a message with only input_y leaves input_x as it was.
            Object input_x = rsp_input.get_payload("input_x"), input_y = rsp_input.get_payload("input_y");
            player.set_input(input_x == null ? player.get_input_x() : (Double) input_x,
                    input_y == null ? player.get_input_y() : (Double) input_y);
            return null;
        }
        return NetworkProtocol.build_error_msg("Unknown message intention");
    }

    public void kill() {
        // The game loop stops at its next check, and stopping the server closes the connections,
        // whose close markers end the receivers.
        is_running = false;
        acceptor.interrupt();
        try {
            server.stop();
        } catch (InterruptedException e) {
        }
    }
}
