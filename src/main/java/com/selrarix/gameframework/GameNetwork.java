package com.selrarix.gameframework;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;

/**
 * Listens for Wi-Fi network-state broadcasts and caches whether a network is joined.
 */
public class GameNetwork extends BroadcastReceiver
{
    private boolean m_connectedToWifi;
    /**
     * Static so staticGetHostNetworkAddress can reach an activity; each new instance replaces it.
     */
    private static Activity s_activity;


    /**
     * Constructor
     **/
    public GameNetwork(Activity activity)
    {
        s_activity = activity;

        // Listen for connectivity updates
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        s_activity.registerReceiver(this, intentFilter);
    }


    /**
     * Checks to see if the device is connected to Wifi
     **/
    public boolean isConnectedToWifi()
    {
        // Stays false until the first broadcast has been handled.
        return m_connectedToWifi;
    }


    /**
     * Called automatically when wi-fi info is updated
     **/
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Errors are logged and dropped, so a failed check keeps the previous connection state.
        try
        {
            checkWifiConnectivity(context);
        }
        catch (Exception e)
        {
            Log.e("keen", "checkWifiConnectivity failed: " + e.getMessage());
        }
    }


    /**
     * Sees if the device is connected to Wifi
     **/
    private void checkWifiConnectivity(Context context)
    {
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

        if (wifiManager.isWifiEnabled())
        {
            int networkId = wifiManager.getConnectionInfo().getNetworkId();
            // getNetworkId reports -1 when no network is associated, even with the radio on.
            m_connectedToWifi = (networkId != -1);
        }
        else
        {
            m_connectedToWifi = false;
        }
    }


    /**
     * Finds the device's current Wi-Fi address.
     * Returns the address as a string, or null if no Wi-Fi network is connected.
     **/
    public static String staticGetHostNetworkAddress()
    {
        String address = null;
        // A GameNetwork must have been constructed first, or s_activity is null here.
        Context context = s_activity.getApplicationContext();
        ConnectivityManager connManager = (ConnectivityManager)s_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] networks = connManager.getAllNetworks();
        // loop through the networks until we find one that is connected
        for (Network n : networks)
        {
            NetworkInfo info = connManager.getNetworkInfo(n);
            // Only a connected network of Wi-Fi type counts; the first match ends the search.
            if (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI)
            {
                WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                // The address comes from the Wi-Fi connection info as an int and is formatted as a
                // dotted IPv4 string.
                address = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
                break;
            }
        }
        return address;
    }
}
