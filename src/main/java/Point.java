/**
 * Mutable x, y coordinates; Scope moves its center by assigning them.
 */
class Point {
    public double x, y;

    Point(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
