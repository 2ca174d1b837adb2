/*
 * Holds one match: a fixed 100 by 100 area, players keyed by name in join order, and the pallets,
 * all positioned from a single seeded Random. Pallets draw from that Random first, then each
 * joining player draws three color values and two coordinates, so the same seed, pallet count and
 * join order reproduce the same layout.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

class Game {
    private static final double WIDTH = 100, HEIGHT = 100, START_MASS = 10;
    private final Random random;
    private final Map<String, Player> players;
    private final PalletContainer pallets;

    Game(int seed, int n_pallets) {
        random = new Random(seed);
        players = new LinkedHashMap<>();
        pallets = new PalletContainer(this);
        for (int i = 0; i < n_pallets; i++)
            pallets.add_item(new Pallet(String.format("pallet_%d", i), random.nextDouble() * WIDTH, random.nextDouble() * HEIGHT));
    }

    public double get_width() {
        return WIDTH;
    }

    public double get_height() {
        return HEIGHT;
    }

    public PalletContainer get_pallets() {
        return pallets;
    }

    public ArrayList<Player> get_players() {
        return new ArrayList<>(players.values());
    }

    public Player get_player(String name) {
        return players.get(name);
    }

    public void add_player(String name) {
        int[] color = {random.nextInt(256), random.nextInt(256), random.nextInt(256)};
        players.put(name, new Player(this, name, START_MASS, random.nextDouble() * WIDTH, random.nextDouble() * HEIGHT, color));
    }

    public void remove_player(String name) {
        players.remove(name);
    }

    public void update(double delta_t) {
        // Iterates a snapshot because cells remove eaten players mid-update; the identity check
        // skips anyone removed earlier in this same pass.
        for (Player player : get_players())
            if (players.get(player.get_name()) == player)
                player.update(delta_t);
    }

    public Map<String, Object> get_dump() {
        Map<String, Object> players_dump = new HashMap<>();
        ArrayList<Scope> scopes = new ArrayList<>();
        for (Player player : players.values()) {
            players_dump.put(player.get_name(), player.get_dump());
            // Every player's scope is gathered here and handed to the pallet dump together.
            scopes.add(player.get_scope_bounding_box());
        }
        Map<String, Object> dump = new HashMap<>();
        dump.put("players", players_dump);
        dump.put("pallets", pallets.get_dump(new Scopes(scopes)));
        return dump;
    }
}
