// Stand-in for the Bukkit API: a mutable 3D vector.
package org.bukkit.util;

/**
 * Equality here is identity, unlike Bukkit's, which compares coordinates.
 */
public class Vector {
    private double x, y, z;

    public Vector(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public double length() { return Math.sqrt(x * x + y * y + z * z); }
    public double dot(Vector other) { return x * other.x + y * other.y + z * other.z; }

    public Vector subtract(Vector other) { x -= other.x; y -= other.y; z -= other.z; return this; }

    public Vector normalize() {
        double length = length();
        x /= length; y /= length; z /= length;
        return this;
    }
}
