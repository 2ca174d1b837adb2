/*
 * Represents a player as a list of cells whose first cell drives the player's position, velocity,
 * hitbox and view scope. Each update advances every cell and recomputes the total score as the sum
 * of cell masses. It then copies the first cell's position and resizes the scope box around it.
 * The dump exposes those values along with each cell's own dump. Overlap queries report (player
 * name, cell id) pairs for the cells touching a hitbox.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javafx.util.Pair;

class Player extends UpdatableEntity {
    private final Game game;
    /**
     * Exponent for scope growth: scope = 1 + size^0.8, so a first cell of size 32 gives 1 + 16 =
     * 17.
     */
    private static final double SCOPE_EXPONENT_FACTOR = 0.8;
    private final String name;
    private final int[] color;
    private final ArrayList<Cell> cells;
    private double total_score;
    private double scope;
    /**
     * One Scope object is created and then changed in place by update, so a reference taken from
     * get_scope_bounding_box stays current.
     */
    private final Scope scope_bounding_box;
    private double pos_x, pos_y;
    private double input_x;
    private double input_y;

    public double get_input_x() {
        return input_x;
    }

    public double get_input_y() {
        return input_y;
    }

    Player(Game game, String name, double init_mass, double init_pos_x, double init_pos_y, int[] color) {
        this.game = game;
        this.name = name;
        this.color = color;

        cells = new ArrayList<>();
        // The first cell's id is the player name with "_cell_0" appended, for example "p1_cell_0".
        cells.add(new Cell(String.format("%s_cell_0", this.name), this, init_mass, init_pos_x, init_pos_y));

        // Until the first update, the score is just the starting mass.
        total_score = init_mass;
        scope = get_scope();
        scope_bounding_box = new Scope(new Point(cells.get(0).get_pos_x(), cells.get(0).get_pos_y()), scope);

        pos_x = init_pos_x;
        pos_y = init_pos_y;
        input_x = input_y = 0;
    }

    public Game get_game() {
        return game;
    }

    public void set_input(double input_x, double input_y) {
        this.input_x = input_x;
        this.input_y = input_y;
    }

    private double get_scope() {
        double size = cells.get(0).get_size();
        return 1 + Math.pow(size, SCOPE_EXPONENT_FACTOR);
    }

    public Scope get_scope_bounding_box() {
        return scope_bounding_box;
    }

    @Override
    public void update(double delta_t) {
        for (Cell cell : cells)
            cell.update(delta_t);

        total_score = 0;
        for (Cell cell : cells)
            total_score += cell.get_mass();

        // Every method that reads cells.get(0) needs the list to stay non-empty. The constructor
        // adds one cell, and nothing here removes any.
        pos_x = cells.get(0).get_pos_x();
        pos_y = cells.get(0).get_pos_y();

        scope = get_scope();

        scope_bounding_box.update(scope, pos_x, pos_y);
    }

    @Override
    public HitBox get_hitbox() {
        // Only the first cell's hitbox is used.
        return cells.get(0).get_hitbox();
    }

    @Override
    public boolean is_overlapping(HitBox hitbox) {
        // Only cells overlap, never the player itself.
        return false;
    }

    @Override
    public Object get_dump() {
        Map<String, Object> dump = new HashMap<>();
        dump.put("pos_x", pos_x);
        dump.put("pos_y", pos_y);
        dump.put("vel_x", cells.get(0).get_vel_x());
        dump.put("vel_y", cells.get(0).get_vel_y());
        dump.put("scope", scope);
        dump.put("total_score", total_score);
        dump.put("color", color);

        ArrayList<Object> cells_dump = new ArrayList<>();
        for (Cell cell : cells) {
            cells_dump.add(cell.get_dump());
        }
        dump.put("cells", cells_dump);

        return dump;
    }

    ArrayList<Pair<String, String>> get_overlapping(HitBox hitbox) {
        ArrayList<Pair<String, String>> ret = new ArrayList<>();

        for (Cell cell : cells)
            if (cell.is_overlapping(hitbox))
                ret.add(new Pair<>(name, cell.get_id()));

        return ret;
    }

    public Cell get_cell(String id) {
        for (Cell cell : cells)
            if (cell.get_id().equals(id))
                return cell;
        // Linear search by id; returns null when no cell matches.
        return null;
    }

    public String get_name() {
        return name;
    }
}
