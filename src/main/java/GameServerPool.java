/*
 * Runs a lobby that hands out game servers. A websocket welcome server accepts client connections,
 * and this thread's run loop waits on the shared open routine for each new connection, then starts
 * a daemon ClientMessageReceiver for it. Each receiver reads JSON messages. On a new-game request
 * it starts a GameServer on a free random port above the base port and replies with that port. The
 * servers map and the bindings list of (port, client address) pairs are shared by all receivers,
 * and add_game and remove_game are synchronized on the pool. When a receiver fails, it removes
 * every game bound to its client.
 */
import com.google.gson.Gson;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;

import javafx.util.Pair;

public class GameServerPool extends Thread {
    private final Map<Integer, GameServer> servers;
    /**
     * Each pair links a game port to the address string of the client that asked for it. Entries
     * are added after add_game returns and dropped by remove_game(int) for that port.
     */
    private final CopyOnWriteArrayList<Pair<Integer, String>> bindings;
    private final AppWebSocketServer welcome_server;
    private final String host;
    private final int port;
    private final OpenRoutine open_routine;
    /**
     * Width of the port range: games get ports from port + 1 to port + 20000, for example 9001 to
     * 29000 for base port 9000.
     */
    private final int max_games = 20000;

    public GameServerPool(String host, int port) {
        servers = new HashMap<>();
        bindings = new CopyOnWriteArrayList<>();
        this.host = host;
        this.port = port;

        this.open_routine = new OpenRoutine();
        // The same open routine instance is handed to the welcome server here and waited on in
        // run.
        this.welcome_server = new AppWebSocketServer(this.host, this.port, this.open_routine);
    }

    class ClientMessageReceiver implements Runnable {

        /**
         * Address string used to receive from and send to this client through the welcome server,
         * and stored as the owner value in bindings.
         */
        private final String address;
        private final Gson gson;
        /**
         * Cleared only by error; once false, the loop ends after the current iteration.
         */
        private boolean is_running;

        ClientMessageReceiver(Address address) {
            this.address = address.toString();
            gson = new Gson();
            is_running = true;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void run() {
            String message;
            Map<String, Object> parsed_message;

            // Every error path calls error, so a bad protocol message, a missing reply or any
            // exception ends this receiver rather than skipping to the next message.
            while (is_running) {
                try {
                    message = welcome_server.receive(address, false);
                    if (message == null)
                        error("Client timed out.");

                    // Gson turns an untyped JSON object into a Map whose numbers are Doubles,
                    // which is why the protocol checks and casts below use Double.
                    parsed_message = gson.fromJson(message, Map.class);

                    if (!NetworkProtocol.parse_valid_message(parsed_message)) {
                        error("Invalid message - bad protocol");
                        continue;
                    }

                    int message_intention = NetworkProtocol.parse_intention(parsed_message);

                    // 1: new game request, 2: remove game
                    if (message_intention == 1) {
                        new_game_request(parsed_message);
                    } else if (message_intention == 2) {
                        remove_game(parsed_message);
                    }
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                    error("Client disconnected");
                    System.err.println("Kill and remove all bounded games.");
                    int n_games_removed = 0;
                    // The loop reads a copy-on-write snapshot, so the nested remove_game calls can
                    // delete entries from this same list without a
                    // ConcurrentModificationException.
                    for (Pair<Integer, String> binding : bindings)
                        if (binding.getValue().equals(address)) {
                            GameServerPool.this.remove_game(binding.getKey());
                            n_games_removed++;
                        }
                    System.err.println(String.format("%d were removed for %s", n_games_removed, address));
                }
            }
            System.out.println("GameServerPool: Message receiver dies.");
        }

        public void new_game_request(Map<String, Object> parsed_message) {
            Response rsp_new_game_request;
            rsp_new_game_request = NetworkProtocol.parse_new_game_request(parsed_message);
            Message new_game_accepted;
            String rsp_to_send;
            int port;

            // A code of -1 means the intention or a required field such as seed or n_pallets is
            // missing; error then stops this receiver.
            if (rsp_new_game_request.get_code() == -1)
                error("New game request - bad protocol");
            else {
                // JSON numbers arrive as Doubles and are truncated, so a seed of 42 gives 42 and
                // 3.7 pallets gives 3.
                int seed = ((Double) rsp_new_game_request.get_payload("seed")).intValue();
                int n_pallets = ((Double) rsp_new_game_request.get_payload("n_pallets")).intValue();
                port = add_game(seed, n_pallets);
                new_game_accepted = NetworkProtocol.build_new_game_accepted(port);
                rsp_to_send = new_game_accepted.to_json();
                // The game is already running and bound to this client before the reply is sent.
                // If sending fails, error only stops this receiver.
                bindings.add(new Pair<>(port, address));
                try {
                    welcome_server.send(address, rsp_to_send);
                } catch (Exception disconnected) {
                    error("Client disconnected");
                }
            }
        }

        public void remove_game(Map<String, Object> parsed_message) {
            Response rsp_remove_game;
            System.out.println("REMOVE GAME REMOVE GAME REMOVE GAME");
            rsp_remove_game = NetworkProtocol.parse_remove_game(parsed_message);

            if (rsp_remove_game.get_code() == -1)
                error("Remove game - bad protocol");
            else {
                // The port field is read as a Double and truncated, then passed to the pool's
                // remove_game, which ignores ports it does not hold.
                int port = ((Double) rsp_remove_game.get_payload("port")).intValue();
                GameServerPool.this.remove_game(port);
            }
        }

        /**
         * Setting is_running in finally stops the receiver even if printing the reason throws.
         */
        private void error(String reason) {
            try {
                System.err.println(String.format("ERROR_CLIENT: %s", reason));
            } catch (Exception e) {
                System.err.println(String.format("RCV %s", e));
            } finally {
                is_running = false;
            }
        }
    }

    @Override
    public void start() {
        // The welcome server starts first, then this thread's run loop begins waiting on the open
        // routine for connections.
        this.welcome_server.start();
        super.start();
    }

    @Override
    public void run() {
        Address address;
        Runnable client_message_receiver;
        Thread receiver;

        // Loops forever; an exception while waiting or while starting a receiver is printed, and
        // the next connection is awaited.
        while (true) {
            try {
                address = open_routine.wait_connection();

                client_message_receiver = new ClientMessageReceiver(address);

                receiver = new Thread(client_message_receiver);
                // Receiver threads are daemons, so on their own they do not keep the JVM running.
                receiver.setDaemon(true);
                receiver.start();
                System.out.println("Master connected.");
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Checks whether both a TCP and a UDP socket can be bound to the port.
    private static boolean available(int port) {
        ServerSocket ss = null;
        DatagramSocket ds = null;
        try {
            ss = new ServerSocket(port);
            ss.setReuseAddress(true);
            ds = new DatagramSocket(port);
            ds.setReuseAddress(true);
            // The finally block still runs before this return and closes both sockets. A true
            // result only says the port was free at that moment; nothing stays bound.
            return true;
        } catch (IOException e) {
        } finally {
            if (ds != null) {
                ds.close();
            }

            if (ss != null) {
                try {
                    ss.close();
                } catch (IOException e) {
                /* should not be thrown */
                }
            }
        }

        return false;
    }

    /**
     * Picks uniformly random ports until one is neither held by a running game nor refused by
     * available. nextInt's bound is exclusive, so port + max_games + 1 makes port + max_games
     * itself reachable. It then starts the game as a daemon thread and returns its port.
     */
    private synchronized int add_game(int seed, int n_pallets) {
        GameServer game_server;
        int random_port;
        do {
            ThreadLocalRandom random = ThreadLocalRandom.current();
            random_port = random.nextInt(this.port + 1, this.port + max_games + 1);
        } while (servers.containsKey(random_port) || !GameServerPool.available(random_port));

        game_server = new GameServer(this.host, random_port, true, seed, n_pallets);
        servers.put(random_port, game_server);

        game_server.setDaemon(true);
        game_server.start();

        return random_port;
    }

    /**
     * Unknown ports are ignored. For a known one, the server is dropped from the map, every
     * binding for the port is removed and the game thread is killed.
     */
    private synchronized void remove_game(int port) {
        if (servers.containsKey(port)) {
            System.out.println(String.format("REMOVE GAME PORT %s", port));
            GameServer game_server = servers.remove(port);
            bindings.removeIf(binding -> binding.getKey() == port);
            game_server.kill();
        }
    }

    public static void main(String[] args) {
        // Starts a pool for localhost with base port 9000, so games use ports 9001 to 29000.
        GameServerPool server = new GameServerPool("localhost", 9000);
        server.setDaemon(true);
        server.start();
    }
}
