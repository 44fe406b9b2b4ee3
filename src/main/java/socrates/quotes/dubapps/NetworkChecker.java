package socrates.quotes.dubapps;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network and cache checks for code that has no context at hand.
 */
public final class NetworkChecker {
    private NetworkChecker() {
    }

    private static ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) MainApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isOnline() {
        NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when the cached files can be read, that is when external storage is mounted. The
     * network type plays no part.
     */
    public static boolean canUseCache() {
        return StorageUtils.isExternalStorageAvailable();
    }

    /**
     * True on a connected network that is not metered, such as Wi-Fi.
     */
    public static boolean isDownloadAllowed() {
        return isOnline() && !getConnectivityManager().isActiveNetworkMetered();
    }
}
