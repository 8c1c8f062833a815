/*
 * Runs a task directly when a pending flag and two null checks allow it.
 */
package com.hw.hwadssdk;

public abstract class UiThreadDispatchUtils {

    /**
     * Returns false and runs nothing if poster is null, pending is true or runnable is null;
     * otherwise runs runnable on the calling thread and returns true.
     */
    public static boolean postIfNeeded(boolean pending, Runnable poster, Runnable runnable) {
        if (poster == null || pending || runnable == null) {
            return false;
        }
        runnable.run();
        return true;
    }
}
