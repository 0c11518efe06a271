/*
 * Three checks share one lookup of the active network's info, taken from the connectivity service
 * of the application that reflection on the platform's ActivityThread returns. A missing piece (no
 * application, no service or no active network) yields null, which each check turns into false
 * rather than an exception.
 */
package com.mivorio.dev455392.app978224;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers what kind of network the device is on now. The callers hold no context, so the running
 * application is used for the system service.
 */
public final class ConnectivityUtils
{
    private ConnectivityUtils()
    {
    }

    public static boolean isAvailable()
    {
        NetworkInfo info = getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }

    public static boolean isWifiConnected()
    {
        NetworkInfo info = getActiveNetworkInfo();
        return (info != null) && info.isConnected() && (info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isMobileConnected()
    {
        NetworkInfo info = getActiveNetworkInfo();
        return (info != null) && info.isConnected() && (info.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    private static NetworkInfo getActiveNetworkInfo()
    {
        Context context = currentApplication();
        if (context == null)
            return null;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (manager != null) ? manager.getActiveNetworkInfo() : null;
    }

    private static Context currentApplication()
    {
        try
        {
            // currentApplication is a static method, so invoke takes a null receiver; a failed
            // lookup or a result that is not a Context lands in the catch and gives null.
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        }
        catch (ReflectiveOperationException | ClassCastException e)
        {
            return null;
        }
    }
}
