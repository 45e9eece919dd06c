// Stand-in for the packet library: a block position.
package ac.grim.grimac.shaded.com.github.retrooper.packetevents.util;

public final class Vector3i {
    private final int x, y, z;

    public Vector3i(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
}
