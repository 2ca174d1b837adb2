/*
 * Keeps the game's pallets in a grid of PalletContainerSub cells laid over the game area, so adds,
 * overlap queries and dumps only touch the cells that a position or box covers. A pallet's cell
 * comes from dividing its position by the cell size, which depends on the game's current width and
 * height. The grid is one by one here, so every pallet lands in the single cell and each query
 * visits at most that cell. A running count of pallets is kept beside the cells for the dumps.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javafx.util.Pair;

class PalletContainer extends Container {
    private final Game game;
    /**
     * Grid dimensions. Cell size is the game's width or height divided by these, and the array is
     * indexed [row][column].
     */
    private final int width_divisions = 1, height_divisions = 1;
    private final PalletContainerSub[][] container;
    private int n_pallets;

    PalletContainer(Game game) {
        this.n_pallets = 0;
        this.game = game;
        this.container = new PalletContainerSub[height_divisions][width_divisions];
        for (int i = 0; i < height_divisions; i++) {
            for (int j = 0; j < width_divisions; j++) {
                // Each sub-container is given its column first, then its row.
                container[i][j] = new PalletContainerSub(j, i);
            }
        }
    }

    public Pallet get_pallet(Pair<Integer, Integer> sub_pos, String pallet_id) {
        int pos_x = sub_pos.getKey(), pos_y = sub_pos.getValue();
        // The pair holds x then y, while the array is indexed by y first.
        return container[pos_y][pos_x].get_pallet(pallet_id);
    }

    @Override
    public Object get_item(Object[] identifier) {
        // Always returns null; lookups go through get_pallet with a cell position and an id.
        return null;
    }

    @Override
    public void add_item(Object item) {
        Pallet pallet = (Pallet) item;
        double w, h, grid_size_w, grid_size_h;
        double pos_x, pos_y;

        w = game.get_width();
        h = game.get_height();
        grid_size_w = w / width_divisions;
        grid_size_h = h / height_divisions;

        pos_x = pallet.get_pos_x();
        pos_y = pallet.get_pos_y();

        // A position must lie in [0, width) and [0, height) to map inside the array. With width
        // 1000 and one division, x = 250 gives 250 / 1000 floored, which is index 0.
        int index_x = (int) Math.floor(pos_x / grid_size_w);
        int index_y = (int) Math.floor(pos_y / grid_size_h);

        container[index_y][index_x].add_item(pallet);
        n_pallets++;
    }

    @Override
    public void remove_item(Object item) {
        // The item must be a pair of an {x, y} cell index array and the pallet id. The count drops
        // once the sub-container call returns.
        @SuppressWarnings("unchecked") Pair<Integer[], String> pair = (Pair<Integer[], String>) item;

        Integer[] subset_pos = pair.getKey();
        int index_x = subset_pos[0];
        int index_y = subset_pos[1];
        String pallet_id = pair.getValue();

        container[index_y][index_x].remove_item(pallet_id);
        n_pallets--;
    }

    @Override
    public ArrayList<Object> get_overlapping(HitBox hitbox) {
        double w, h, grid_size_w, grid_size_h;

        w = game.get_width();
        h = game.get_height();
        grid_size_w = w / width_divisions;
        grid_size_h = h / height_divisions;

        // The low index is floored and clamped at 0, and the high index is ceiled and clamped at
        // the division count, which makes it an exclusive bound. With width 1000, one division and
        // a box from x 100 to 300, low is 0 and high is ceil(0.3) = 1, so column 0 is scanned.
        int index_x_low = (int) Math.max(0, Math.floor(hitbox.left_up.x / grid_size_w));
        int index_x_high = (int) Math.min(width_divisions, Math.ceil(hitbox.right_down.x / grid_size_w));
        int index_y_low = (int) Math.max(0, Math.floor(hitbox.left_up.y / grid_size_h));
        int index_y_high = (int) Math.min(height_divisions, Math.ceil(hitbox.right_down.y / grid_size_h));

        ArrayList<Object> ret = new ArrayList<>();

        for (int i = index_y_low; i < index_y_high; i++) {
            for (int j = index_x_low; j < index_x_high; j++) {
                ret.addAll(container[i][j].get_overlapping(hitbox));
            }
        }

        return ret;
    }

    @Override
    public Object get_dump() {
        Map<String, Object> dump = new HashMap<>();
        // The count is this container's own tally of adds minus removes.
        dump.put("n_remaining_pallets", n_pallets);

        ArrayList<Object> pallets_dump = new ArrayList<>();
        dump.put("pallets", pallets_dump);

        for (int i = 0; i < height_divisions; i++)
            for (int j = 0; j < width_divisions; j++) {
                pallets_dump.add(container[i][j].get_dump());
            }
        return dump;
    }

    @Override
    public Object get_dump(Scopes scopes) {
        double w, h, grid_size_w, grid_size_h;

        w = game.get_width();
        h = game.get_height();
        grid_size_w = w / width_divisions;
        grid_size_h = h / height_divisions;

        Map<String, Object> dump = new HashMap<>();
        dump.put("n_remaining_pallets", n_pallets);

        ArrayList<Object> pallets_dump = new ArrayList<>();
        dump.put("pallets", pallets_dump);

        boolean[][] used;
        // Marks cells already dumped so that overlapping scopes do not add the same cell's pallets
        // twice.
        used = new boolean[height_divisions][width_divisions];

        for (Scope scope : scopes.get_values()) {
            double[] bounding_box = scope.get_bounding_box();

            // The box array is read as left-up x, left-up y, right-down x, right-down y.
            double left_up_x = bounding_box[0];
            double left_up_y = bounding_box[1];
            double right_down_x = bounding_box[2];
            double right_down_y = bounding_box[3];

            int index_x_low = (int) Math.max(0, Math.floor(left_up_x / grid_size_w));
            int index_x_high = (int) Math.min(width_divisions, Math.ceil(right_down_x / grid_size_w));
            int index_y_low = (int) Math.max(0, Math.floor(left_up_y / grid_size_h));
            int index_y_high = (int) Math.min(height_divisions, Math.ceil(right_down_y / grid_size_h));

            for (int i = index_y_low; i < index_y_high; i++) {
                for (int j = index_x_low; j < index_x_high; j++) {
                    if (!used[i][j]) {
                        pallets_dump.add(container[i][j].get_dump());
                        used[i][j] = true;
                    }
                }
            }
        }

        return dump;
    }

    /**
     * Pallets do not change over time here, so there is nothing to update.
     */
    @Override
    public void update(double delta_t) {

    }
}
