/*
 * Manages a Google Play Games sign-in connection through a GoogleApiClient tied to the activity's
 * lifecycle, and owns the PlayGames, Payment and VideoRecording services built on it. Lifecycle
 * calls are forwarded to Payment. onStop disconnects, and the next onStart reconnects. Connection
 * results are stored in preferences and queued to native code through GooglePlayNative. Failed
 * connections may start a resolution screen whose result comes back through onActivityResult. The
 * advertising ID is fetched on a background task on each onStart and reported through an optional
 * INotifyID.
 */
package com.selrarix.googleplay;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.selrarix.base.IActivityResultListener;
import com.selrarix.base.INativeCallback;
import com.selrarix.base.INotifyID;
import com.selrarix.base.IPreferences;

import java.io.IOException;

public class GooglePlay implements IActivityResultListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    /**
     * Preference keys: whether sign-in is enabled, and whether a resolution screen is in progress.
     */
    private static final String PREF_ENABLED = "GooglePlayEnabled";
    private static final String PREF_RESOLVING_ERROR = "resolvingGooglePlayError";

    /**
     * Request code matched in onActivityResult to identify the result of the resolution screen.
     */
    private static final int REQUEST_RESOLVE_ERROR = 42000;

    private GoogleApiClient m_client;
    private IGooglePlayActivityInterface m_activityInterface;
    private Activity m_activity;
    private Handler m_handler;
    private IPreferences m_preferences;
    private INativeCallback m_nativeCallback;

    private GooglePlayNative m_native;
    private PlayGames m_servicePlayGames;
    private Payment m_servicePayment;
    private VideoRecording m_serviceVideoRecording;
    private String m_accountName;

    private boolean m_isResolvingError;
    private boolean m_prohibitConnects;
    private boolean m_wasSuspended;

    private INotifyID m_notifyId;

    public GooglePlay(long nativeInstance, IGooglePlayActivityInterface activityInterface)
    {
        m_activityInterface = activityInterface;
        m_activity = activityInterface.getActivity();
        m_handler = activityInterface.getHandler();
        m_preferences = activityInterface.getPreferences();
        m_nativeCallback = activityInterface.getNativeCallbacks();

        // Registration makes onActivityResult reach this object. destroy removes it again.
        m_activityInterface.addActivityResultListener(this);

        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(m_activity, this, this);
        builder.addApi(Games.API).addScope(Games.SCOPE_GAMES);
        m_client = builder.build();

        m_native = new GooglePlayNative(nativeInstance, m_nativeCallback);
        m_servicePlayGames = new PlayGames(m_activity, m_client, this);
        m_servicePayment = new Payment(m_activity, m_handler, m_nativeCallback);
        m_serviceVideoRecording = new VideoRecording(m_activity, m_client);

        // PlayGames also receives connection callbacks, alongside this object, which the builder
        // registered.
        m_client.registerConnectionCallbacks(m_servicePlayGames);

        // The resolving flag is read back from preferences, so a resolution still in progress is
        // honoured by a new instance.
        m_isResolvingError = (m_preferences != null) && m_preferences.getPreference(PREF_RESOLVING_ERROR, false);
        m_prohibitConnects = false;
        m_wasSuspended = false;

        Log.d("keen", "[GooglePlay] GooglePlay");

        // m_wasSuspended is still false here, so this call starts Payment and the advertising ID
        // fetch but does not connect.
        onStart();
    }

    public void destroy()
    {
        m_activityInterface.removeActivityResultListener(this);
    }

    public void setNotifyId(INotifyID notifyId)
    {
        m_notifyId = notifyId;
    }

    public String getAccountName()
    {
        return m_accountName;
    }

//#region Call forwardings
    public PlayGames getPlayGames()
    {
        return m_servicePlayGames;
    }

    public Payment getPayment()
    {
        return m_servicePayment;
    }

    public VideoRecording getVideoRecording()
    {
        return m_serviceVideoRecording;
    }
//#endregion

    @Override
    public void onStart()
    {
        Log.d("keen", "[GooglePlay] onStart");

        // Reconnects only after an onStop has disconnected, and only through tryConnect's
        // preference check.
        if (m_wasSuspended)
        {
            tryConnect();
            m_wasSuspended = false;
        }

        m_servicePayment.onStart();
        getAdvertisingId();
    }

    @Override
    public void onResume()
    {
        Log.d("keen", "[GooglePlay] onResume");
    }

    @Override
    public void onPause()
    {
        Log.d("keen", "[GooglePlay] onPause");
    }

    @Override
    public void onStop()
    {
        Log.d("keen", "[GooglePlay] onStop");

        disconnect();
        // Set after disconnecting so the next onStart knows to reconnect.
        m_wasSuspended = true;
        m_servicePayment.onStop();
    }

    @Override
    public void onDestroy()
    {
        Log.d("keen", "[GooglePlay] onDestroy");

        m_servicePayment.onDestroy();
        m_servicePlayGames.onDestroy();


        m_client.unregisterConnectionCallbacks(m_servicePlayGames);
        m_client.unregisterConnectionCallbacks(this);
    }

    public void tryConnect()
    {
        // Connects when the enabled preference was never written or is true. signOut and any
        // failed connection write false, which stops automatic reconnects until connect is called
        // directly.
        if (m_preferences.isPreferenceSet(PREF_ENABLED) == false || m_preferences.getPreference(PREF_ENABLED, false))
        {
            connect();
        }
    }

    public void connect()
    {
        Log.d("keen", "[GooglePlay] connect");

        // Set by signOut for a delay, during which connect does nothing.
        if (m_prohibitConnects)
            return;

        // Skipping when already connecting or connected avoids overlapping connect calls.
        if (!m_client.isConnecting() && !m_client.isConnected())
        {
            Log.i("keen", "[GooglePlay] Connecting...");
            m_client.connect();
        }
    }

    public void disconnect()
    {
        Log.d("keen", "[GooglePlay] disconnect");

        if (m_client.isConnected())
        {
            Log.i("keen", "[GooglePlay] Disconnecting...");
            m_client.disconnect();
            // Native code hears about a disconnect only when a connection actually existed.
            m_native.onConnectionChanged(false);
        }
    }

    public void signOut(final int delayMs)
    {
        Log.i("keen", "[GooglePlay] Signing out...");
        m_servicePlayGames.signOut();
        disconnect();
        m_preferences.setPreference(PREF_ENABLED, false);
        // A delay of zero or less blocks nothing. A positive delay blocks connects until the
        // posted runnable clears the flag, which happens only when a handler exists.
        m_prohibitConnects = delayMs > 0;

        if (m_prohibitConnects && m_handler != null)
        {
            m_handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                m_prohibitConnects = false;
                }
            }, delayMs);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d("keen", "[GooglePlay] onActivityResult: " + requestCode + " -> " + resultCode);

    	if (requestCode == REQUEST_RESOLVE_ERROR)
        {
            // Clears the flag persisted in onConnectionFailed, whether the user finished or
            // cancelled.
            setIsResolvingError(false);

            //response: -1 == RESULT_OK, 0 == RESULT_CANCELED
            if (resultCode == Activity.RESULT_OK)
            {
                // Make sure the app is not already connected or attempting to connect
                connect();
            }
            else
            {
                setConnectionState(false);
            }
        }

        // Every result is also passed to Payment and PlayGames, including ones this class handled.
        m_servicePayment.onActivityResult(requestCode, resultCode, data);
        m_servicePlayGames.onActivityResult(requestCode, resultCode, data);
    }

//#region ConnectionCallbacks and OnConnectionFailedListener implementations

    @Override
    public void onConnected(Bundle bundle)
    {
        Log.i("keen", "[GooglePlay] Connected");
        try
        {
            // On SecurityException the previous account name is kept and the connection is still
            // reported as up.
            m_accountName = Games.getCurrentAccountName(m_client);
        }
        catch (SecurityException e)
        {
            Log.e("keen", "[GooglePlay] getCurrentAccountName failed");
        }
        setConnectionState(true);

        if (m_notifyId != null)
        {
            // Sent after the connection state is reported, once the client is connected.
            m_notifyId.onNotifyID("GOOGLE_PLAY_PLAYER_ID", Games.Players.getCurrentPlayerId(m_client));
        }
    }

    @Override
    public void onConnectionSuspended(int cause)
    {
        Log.i("keen", "[GooglePlay] Connection suspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result)
    {
        // Already attempting to resolve an error
        if (m_isResolvingError)
        {
            Log.e("keen", "[GooglePlay] Already resolving an error");
            setConnectionState(false);
        }
        else if (m_prohibitConnects)
        {
            Log.i("keen", "[GooglePlay] Did not reconnect, the earlier sign out was intentional!");
            setConnectionState(false);
        }
        else if (result.hasResolution())
        {
            try
            {
                // Set before starting the resolution screen so a second failure arriving meanwhile
                // takes the first branch instead of opening another screen.
                setIsResolvingError(true);
                result.startResolutionForResult(m_activity, REQUEST_RESOLVE_ERROR);
            } catch (IntentSender.SendIntentException e)
            {
                Log.e("keen", "[GooglePlay] " + e.toString());
                // No resolution screen opened, so none is in progress.
                setIsResolvingError(false);
                setConnectionState(false);
                // Retries the connection after reporting it down, without going through connect's
                // checks.
                m_client.connect();
            }
        }
        else
        {
            Log.e("keen", "[GooglePlay] Connection failed: " + result);
            setConnectionState(false);
        }
    }
//#endregion

    private void setIsResolvingError(final boolean isResolvingError)
    {
        m_isResolvingError = isResolvingError;
        // Also persisted so it is still set if this object is recreated while the resolution
        // screen is open.
        m_preferences.setPreference(PREF_RESOLVING_ERROR, isResolvingError);
    }

    private void setConnectionState(final boolean connected)
    {
        Log.i("keen", "[GooglePlay] Connection state: " + connected);
        // A connected state also becomes the enabled preference, so a failure turns off later
        // automatic connects through tryConnect.
        m_preferences.setPreference(PREF_ENABLED, connected);
        m_native.onConnectionChanged(connected);
    }

    private String m_advertisingId;

    private void getAdvertisingId() {
        // The ID lookup runs in doInBackground, and onPostExecute delivers the result back on the
        // UI thread.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String adId = null;
                try {
                    AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(m_activity);
                    adId = idInfo.getId();
                } catch (GooglePlayServicesRepairableException e) {
                    Log.e("keen", "[AdvertisingId] PlayServices not available " + e.getMessage(), e);
                    Util.showPlayServiceErrorDialog(m_activity, e.getConnectionStatusCode());

                } catch (GooglePlayServicesNotAvailableException e) {
                    Log.e("keen", "[AdvertisingId] PlayServices not available " + e.getMessage(), e);

                } catch (IOException e) {
                    Log.e("keen", "[AdvertisingId] IO exception: " + e.getMessage(), e);
                }
                return adId;
            }

            @Override
            protected void onPostExecute(String advertisingId) {
                Log.d("keen", "[AdvertisingId] Got id: " + advertisingId);
                // A null ID, from any caught exception, is stored but not reported.
                if (advertisingId != null && m_notifyId != null) {
                    m_notifyId.onNotifyID("ANDROID_ADVERTISING_ID", advertisingId);
                }
                m_advertisingId = advertisingId;
            }
        }.execute(null, null, null);
    }
}
