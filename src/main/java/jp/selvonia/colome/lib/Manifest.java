/*
 * Repeats that permission name string constant for this package.
 */
package jp.selvonia.colome.lib;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="jp.selvonia.colome.permission.C2D_MESSAGE";
    }
}
