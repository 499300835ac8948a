/*
 * Logging helpers with empty bodies, so calls to them do nothing.
 */
package com.meltano.hnu.ui.activity.task;

final class Logr {
    public static void d(String message, Object... objs) { }

    public static void d(String message) { }
}
