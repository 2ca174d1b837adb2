/*
 * A player's cell, whose size is the square root of its mass and also the half side of its square
 * hitbox, so the start mass of 10 gives a box about 6.3 wide that widens as the cell eats. Each
 * update reads the owning player's input and the shared game's bounds, pallets and players, and
 * feeds mass back into the cell.
 */
import java.util.HashMap;
import java.util.Map;

import javafx.util.Pair;

class Cell extends UpdatableEntity {
    private static final double SPEED = 10;
    private final String id;
    private final Player player;
    private double mass;
    private double pos_x, pos_y;
    private double vel_x, vel_y;

    Cell(String id, Player player, double mass, double pos_x, double pos_y) {
        this.id = id;
        this.player = player;
        this.mass = mass;
        this.pos_x = pos_x;
        this.pos_y = pos_y;
    }

    // Moves by the player's input within the game's bounds, then eats the pallets
    // and the smaller cells of other players that it overlaps.
    @SuppressWarnings("unchecked")
    @Override
    public void update(double delta_t) {
        Game game = player.get_game();
        vel_x = player.get_input_x() * SPEED;
        vel_y = player.get_input_y() * SPEED;
        // Example: input 1 at SPEED 10 over 0.033 s moves 0.33 units; a huge delta_t pins the cell
        // at 0 or at the width or height.
        pos_x = Math.max(0, Math.min(game.get_width(), pos_x + vel_x * delta_t));
        pos_y = Math.max(0, Math.min(game.get_height(), pos_y + vel_y * delta_t));

        PalletContainer pallets = game.get_pallets();
        // Each hit carries the pallet's grid indices and id, which are needed to look the pallet
        // up for its mass before removing it.
        for (Object item : pallets.get_overlapping(get_hitbox())) {
            Pair<Integer[], String> pair = (Pair<Integer[], String>) item;
            Pair<Integer, Integer> sub_pos = new Pair<>(pair.getKey()[0], pair.getKey()[1]);
            mass += pallets.get_pallet(sub_pos, pair.getValue()).get_mass();
            pallets.remove_item(pair);
        }

        for (Player other : game.get_players())
            if (other != player)
                for (Pair<String, String> pair : other.get_overlapping(get_hitbox())) {
                    Cell cell = other.get_cell(pair.getValue());
                    // Equal masses never eat each other; the eaten player is removed from the game
                    // by the name held in the pair's key.
                    if (cell.mass < mass) {
                        mass += cell.mass;
                        game.remove_player(pair.getKey());
                    }
                }
    }

    public double get_mass() {
        return mass;
    }

    public double get_size() {
        return Math.sqrt(mass);
    }

    public double get_pos_x() {
        return pos_x;
    }

    public double get_pos_y() {
        return pos_y;
    }

    public double get_vel_x() {
        return vel_x;
    }

    public double get_vel_y() {
        return vel_y;
    }

    public String get_id() {
        return id;
    }

    @Override
    public HitBox get_hitbox() {
        return new HitBox(pos_x, pos_y, get_size());
    }

    @Override
    public boolean is_overlapping(HitBox hitbox) {
        return get_hitbox().is_overlapping(hitbox);
    }

    @Override
    public Object get_dump() {
        Map<String, Object> dump = new HashMap<>();
        dump.put("id", id);
        dump.put("pos_x", pos_x);
        dump.put("pos_y", pos_y);
        dump.put("mass", mass);
        dump.put("size", get_size());
        return dump;
    }
}
