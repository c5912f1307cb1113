/*
 * Answers whether the app is in the foreground in two ways: by asking ActivityManager about
 * running processes, or by checking a static set of component classes that callers add and remove
 * themselves.
 */
package ch.dalnelin.privatalk.commons.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ApplicationUtil {

    /**
     * Shared by all callers; a class counts as foreground only between its registerForeground and
     * unregisterForeground calls, and duplicates collapse since it is a set.
     */
    private static Set<Class> activeComponents = new HashSet<>();

    public static boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }
        final List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
        if (runningAppProcesses == null) {
            return false;
        }
        final String packageName = "ch.dalnelin.privatalk";
        for (final ActivityManager.RunningAppProcessInfo appProcess : runningAppProcesses) {
            // A process whose name adds a suffix to the package name does not match.
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isInForeground(Class componentClass) {
        return activeComponents.contains(componentClass);
    }

    public static void registerForeground(Class componentClass) {
        activeComponents.add(componentClass);
    }

    public static void unregisterForeground(Class componentClass) {
        activeComponents.remove(componentClass);
    }
}
