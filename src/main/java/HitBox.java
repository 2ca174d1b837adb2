/**
 * Axis-aligned square of half side size around a center; boxes overlap only when they intersect
 * with positive area, so touching edges do not count.
 */
class HitBox {
    public final Point left_up, right_down;

    // The square of half side size around (center_x, center_y).
    HitBox(double center_x, double center_y, double size) {
        left_up = new Point(center_x - size, center_y - size);
        right_down = new Point(center_x + size, center_y + size);
    }

    public boolean is_overlapping(HitBox other) {
        return left_up.x < other.right_down.x && other.left_up.x < right_down.x
                && left_up.y < other.right_down.y && other.left_up.y < right_down.y;
    }
}
