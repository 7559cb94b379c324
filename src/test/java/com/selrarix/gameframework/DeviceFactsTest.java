/*
 * Checks the device facts that GameActivity, Native and GameNetwork report: system info by index,
 * preferred language, memory, network type, Wi-Fi state and host address. Each test shapes the
 * environment through Robolectric shadows or the JVM default locale and time zone, then calls a
 * static or instance getter. The default locale and time zone are captured when the test instance
 * is built and restored after each test. Locale.setDefault and TimeZone.setDefault change
 * process-wide state that later tests would otherwise inherit.
 */
package com.selrarix.gameframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DeviceFactsTest
{
    /**
     * Captured as the test instance is built, before any test changes the defaults.
     */
    private final Locale m_locale = Locale.getDefault();
    private final TimeZone m_timeZone = TimeZone.getDefault();

    @After
    public void restore()
    {
        Locale.setDefault(m_locale);
        TimeZone.setDefault(m_timeZone);
    }

    @Test
    public void systemInfoLanguageAndDirectories()
    {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).create().get();
        Locale.setDefault(new Locale("pt", "PT"));
        TimeZone.setDefault(TimeZone.getTimeZone("America/St_Johns"));
        // Index 0 is language and country joined by an underscore.
        assertEquals("pt_PT", GameActivity.getSystemInfo(0));
        assertEquals(Build.VERSION.RELEASE, GameActivity.getSystemInfo(1));
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, GameActivity.getSystemInfo(2));
        // Index 3 is the country code alone.
        assertEquals("PT", GameActivity.getSystemInfo(3));
        assertEquals(System.getProperty("os.arch"), GameActivity.getSystemInfo(4));
        assertEquals("1.1.1", GameActivity.getSystemInfo(5));
        // -3:30 truncates toward zero.
        assertEquals("-3", GameActivity.getSystemInfo(6));
        // Any index past 6 gives this fallback text.
        assertEquals("unknown system info", GameActivity.getSystemInfo(7));
        // getLanguage uses the same form as index 0.
        assertEquals("pt_PT", activity.getLanguage());
        // Saves go to the app's internal files directory.
        assertEquals(activity.getFilesDir().getAbsolutePath(), GameActivity.getAbsoluteSaveFileDirectory());

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4000;
        memory.availMem = 1500;
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        // The values come straight from MemoryInfo.totalMem and availMem.
        assertEquals(4000, GameActivity.getTotalMemoryInBytes());
        assertEquals(1500, GameActivity.getAvailableMemoryInBytes());
    }

    @Test
    public void preferredLanguageNamesTheVariantsTheGameHas()
    {
        // Each row is language, country and expected result: a regional tag only for the variants
        // listed (en-GB, pt-PT, and es-MX for es-US); other regions fall back to the bare
        // language.
        String[][] cases = { { "en", "GB", "en-GB" }, { "pt", "PT", "pt-PT" }, { "pt", "BR", "pt" }, { "es", "US", "es-MX" },
                { "es", "ES", "es" }, { "fr", "CA", "fr" } };
        for (String[] c : cases)
        {
            Locale.setDefault(new Locale(c[0], c[1]));
            assertEquals(c[2], Native.getPreferredLanguage());
        }
    }

    private static void setNetwork(ConnectivityManager cm, int transport, int bandwidth, String interfaceName)
    {
        // Clearing first leaves exactly one network, so each case sees only its own.
        shadowOf(cm).clearAllNetworks();
        Network network = ShadowNetwork.newInstance(1);
        // NetworkInfo says mobile in every case; only the capability transport changes, so the
        // classification follows the capabilities.
        shadowOf(cm).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(capabilities).setLinkDownstreamBandwidthKbps(bandwidth);
        shadowOf(cm).setNetworkCapabilities(network, capabilities);
        LinkProperties link = new LinkProperties();
        link.setInterfaceName(interfaceName);
        shadowOf(cm).setLinkProperties(network, link);
    }

    @Test
    public void networkTypeClassifiesTheFirstNamedNetwork()
    {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).create().get();
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // Each row is transport, downstream kbps and expected type: cellular at 200, 5000 and
        // 100000 kbps gives 1, 2 and 3, Wi-Fi 4, Ethernet 5 and USB 0.
        int[][] cases = { { NetworkCapabilities.TRANSPORT_CELLULAR, 200, 1 }, { NetworkCapabilities.TRANSPORT_CELLULAR, 5000, 2 },
                { NetworkCapabilities.TRANSPORT_CELLULAR, 100000, 3 }, { NetworkCapabilities.TRANSPORT_WIFI, 0, 4 },
                { NetworkCapabilities.TRANSPORT_ETHERNET, 0, 5 }, { NetworkCapabilities.TRANSPORT_USB, 0, 0 } };
        for (int[] c : cases)
        {
            setNetwork(cm, c[0], c[1], "if0");
            assertEquals(c[2], activity.getNetworkType());
        }
        // A network without an interface name is passed over.
        setNetwork(cm, NetworkCapabilities.TRANSPORT_WIFI, 0, null);
        assertEquals(0, activity.getNetworkType());
    }

    @Test
    public void wifiConnectionAndHostAddress() throws Exception
    {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).create().get();
        WifiManager wifi = activity.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(3);
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.23"));
        shadowOf(wifi).setConnectionInfo(info);
        // Connection info alone does not count; the activity updates its Wi-Fi flag when the
        // network state broadcast arrives.
        assertFalse(activity.isConnectedToWifi());
        activity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isConnectedToWifi());

        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        shadowOf(cm).clearAllNetworks();
        // With no networks there is no host address.
        assertNull(GameNetwork.staticGetHostNetworkAddress());
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(2), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Once a Wi-Fi network exists, the address comes from the Wi-Fi connection info.
        assertEquals("192.168.1.23", GameNetwork.staticGetHostNetworkAddress());

        // Network id -1 is WifiInfo's value for no network, so the next broadcast reports Wi-Fi as
        // disconnected.
        shadowOf(info).setNetworkId(-1);
        activity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isConnectedToWifi());
    }
}
