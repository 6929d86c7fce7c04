/*
 * Declares one permission name as a string constant inside a nested class.
 */
package com.aldelia.plugin.review;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="jp.selvonia.colome.permission.C2D_MESSAGE";
    }
}
