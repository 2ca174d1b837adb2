/**
 * Square view of half extent scope around a mutable center; the bounding box is min x, min y, max
 * x, max y, and update moves it in place.
 */
class Scope {
    private final Point center;
    private double scope;

    Scope(Point center, double scope) {
        this.center = center;
        this.scope = scope;
    }

    public double[] get_bounding_box() {
        return new double[]{center.x - scope, center.y - scope, center.x + scope, center.y + scope};
    }

    public void update(double scope, double x, double y) {
        this.scope = scope;
        center.x = x;
        center.y = y;
    }
}
