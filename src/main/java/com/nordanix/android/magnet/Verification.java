/*
 * Declares an empty public class with no fields or methods.
 */
package com.nordanix.android.magnet;

public class Verification
{
}
