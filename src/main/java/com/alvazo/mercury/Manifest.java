/*
 * Declares one custom permission name as a constant, nested under Manifest.permission in the same
 * layout Android uses.
 */
package com.alvazo.mercury;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.alvazo.mercury.permission.C2D_MESSAGE";
    }
}
