/*
 * Gives DAO subclasses a static shortcut to DatabaseHelper.getHelper().
 */
package com.meltano.hnu.uitls.ormLite;

public class DBArray {
    public static DatabaseHelper getHelper() {
        return DatabaseHelper.getHelper();
    }
}
