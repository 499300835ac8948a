/*
 * Exposes three static native string methods from the storeSC library, which loads when the class
 * initializes.
 */
package com.meltano.msc.pwdjni;

public class StoreJNI {
    // Loads the 'storeSC' native library.
    static {
        System.loadLibrary("storeSC");
    }

    public static native String stringFromJNI();
    public static native String unimplementedStringFromJNI();

    public static native String stringFromJNI2() ;
}
