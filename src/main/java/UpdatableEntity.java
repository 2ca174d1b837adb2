/**
 * Shape of a world object that advances each tick and collides by hitbox.
 */
abstract class UpdatableEntity {
    public abstract void update(double delta_t);

    public abstract HitBox get_hitbox();

    public abstract boolean is_overlapping(HitBox hitbox);

    public abstract Object get_dump();
}
