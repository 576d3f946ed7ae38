/*
 * Stand-in for the RuneLite client's WorldPoint, which no package registry serves. It holds only
 * what this project calls: a tile's world X, Y and plane.
 */
package net.runelite.api.coords;

/**
 * Compares by identity, unlike RuneLite's WorldPoint, which compares coordinates.
 */
public final class WorldPoint {
    private final int x;
    private final int y;
    private final int plane;

    public WorldPoint(int x, int y, int plane) {
        this.x = x;
        this.y = y;
        this.plane = plane;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getPlane() {
        return plane;
    }

    @Override
    public String toString() {
        return "WorldPoint(x=" + x + ", y=" + y + ", plane=" + plane + ")";
    }
}
