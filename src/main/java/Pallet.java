/*
 * Stationary food with a fixed mass of 1 and a hitbox of half side 0.5, which makes a 1 by 1
 * square around its position. Position never changes after construction, and the dump carries the
 * id and position but not the mass.
 */
import java.util.HashMap;
import java.util.Map;

class Pallet {
    private static final double MASS = 1, SIZE = 0.5;
    private final String id;
    private final double pos_x, pos_y;

    Pallet(String id, double pos_x, double pos_y) {
        this.id = id;
        this.pos_x = pos_x;
        this.pos_y = pos_y;
    }

    public String get_id() {
        return id;
    }

    public double get_pos_x() {
        return pos_x;
    }

    public double get_pos_y() {
        return pos_y;
    }

    public double get_mass() {
        return MASS;
    }

    public HitBox get_hitbox() {
        return new HitBox(pos_x, pos_y, SIZE);
    }

    public Object get_dump() {
        Map<String, Object> dump = new HashMap<>();
        dump.put("id", id);
        dump.put("pos_x", pos_x);
        dump.put("pos_y", pos_y);
        return dump;
    }
}
