/*
 * Abstract item store: lookup by identifier, add and remove, hitbox overlap queries, per-tick
 * updates, and dumps, whole or by scopes.
 */
import java.util.ArrayList;

abstract class Container {
    public abstract Object get_item(Object[] identifier);

    public abstract void add_item(Object item);

    public abstract void remove_item(Object item);

    public abstract ArrayList<Object> get_overlapping(HitBox hitbox);

    public abstract Object get_dump();

    public abstract Object get_dump(Scopes scopes);

    public abstract void update(double delta_t);
}
