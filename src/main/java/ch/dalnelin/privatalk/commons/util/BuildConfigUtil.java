/*
 * Supplies timing values in milliseconds chosen by build type and logs them; because isDebugBuild
 * returns false, each getter that branches on it returns its second value, e.g. background refresh
 * 300000 ms.
 */
package ch.dalnelin.privatalk.commons.util;

import annotations.FieldKeep;

import com.dalrovia.commons.logging.Console;

public final class BuildConfigUtil {

    @FieldKeep
    public static final BuildConfigUtil INSTANCE = new BuildConfigUtil();

    private BuildConfigUtil() {
    }

    public static boolean isDebugBuild() {
        return false;
    }

    public static long getBackgroundRefreshInterval() {
        return isDebugBuild() ? 60_000L : 300_000L;
    }

    public static long getDozeRefreshInterval() {
        return isDebugBuild() ? 180_000L : 900_000L;
    }

    public static long getMinRefreshInterval() {
        return isDebugBuild() ? 10_000L : 30_000L;
    }

    public static long getDebounceWindow() {
        return isDebugBuild() ? 500L : 2000L;
    }

    public static long getPersistenceCheckInterval() {
        return isDebugBuild() ? 15_000L : 30_000L;
    }

    public static long getWorkManagerInterval() {
        // Unlike the other getters this value ignores the build type and is not logged by
        // logBuildConfig, and no unit is shown here.
        return 15L;
    }

    /**
     * Divides millisecond values by 1000 for display, so with release values background refresh
     * logs as 300s and the debounce window as 2000ms.
     */
    public static void logBuildConfig() {
        Console.log("BuildConfig :: Running in " + (isDebugBuild() ? "DEBUG" : "RELEASE") + " mode");
        Console.log("BuildConfig :: Background refresh: " + (getBackgroundRefreshInterval() / 1000) + "s");
        Console.log("BuildConfig :: Doze refresh: " + (getDozeRefreshInterval() / 1000) + "s");
        Console.log("BuildConfig :: Min refresh interval: " + (getMinRefreshInterval() / 1000) + "s");
        Console.log("BuildConfig :: Debounce window: " + getDebounceWindow() + "ms");
        Console.log("BuildConfig :: Persistence check: " + (getPersistenceCheckInterval() / 1000) + "s");
    }
}
