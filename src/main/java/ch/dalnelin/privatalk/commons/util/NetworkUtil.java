/*
 * Reports network state by asking one shared SekurConnectivity with the application context.
 * isOnline and isNetworkAvailable both negate isOffline, so all three answer the same query.
 */
package ch.dalnelin.privatalk.commons.util;

import ch.dalnelin.privatalk.commons.SekurConnectivity;

import com.dalrovia.commons.application.BaseApplication;
import com.dalrovia.commons.net.connectivity.Connectivity;

public class NetworkUtil {

    private static final Connectivity connectivity = new SekurConnectivity();

    public static boolean isNetworkAvailable() {

        return isOnline();
    }

    public static boolean isOffline() {

        BaseApplication context = BaseApplication.Companion.takeContext();

        return connectivity.isNetworkUnavailable(context);
    }

    public static boolean isOnline() {

        return !isOffline();
    }
}
