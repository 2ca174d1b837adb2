/*
 * Keeps one grid square's pallets by id in insertion order, so dumps list them in the order they
 * were added and a repeated id replaces the earlier pallet.
 */
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.util.Pair;

// The pallets of one grid square of a PalletContainer.
class PalletContainerSub {
    private final int index_x, index_y;
    private final Map<String, Pallet> pallets;

    PalletContainerSub(int index_x, int index_y) {
        this.index_x = index_x;
        this.index_y = index_y;
        pallets = new LinkedHashMap<>();
    }

    public Pallet get_pallet(String pallet_id) {
        return pallets.get(pallet_id);
    }

    public void add_item(Pallet pallet) {
        pallets.put(pallet.get_id(), pallet);
    }

    public void remove_item(String pallet_id) {
        pallets.remove(pallet_id);
    }

    public ArrayList<Pair<Integer[], String>> get_overlapping(HitBox hitbox) {
        ArrayList<Pair<Integer[], String>> ret = new ArrayList<>();
        for (Pallet pallet : pallets.values())
            if (pallet.get_hitbox().is_overlapping(hitbox))
                ret.add(new Pair<>(new Integer[]{index_x, index_y}, pallet.get_id()));
        return ret;
    }

    public Object get_dump() {
        ArrayList<Object> dump = new ArrayList<>();
        for (Pallet pallet : pallets.values())
            dump.add(pallet.get_dump());
        return dump;
    }
}
