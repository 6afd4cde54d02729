/*
 * Holds a custom permission name as a string constant that code can reference.
 */
package com.valridex.odriver;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.valridex.odriver.permission.C2D_MESSAGE";
    }
}
