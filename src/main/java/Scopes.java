/*
 * Wraps the players' scope list; get_values returns that same list.
 */
import java.util.ArrayList;

class Scopes {
    private final ArrayList<Scope> values;

    Scopes(ArrayList<Scope> values) {
        this.values = values;
    }

    public ArrayList<Scope> get_values() {
        return values;
    }
}
