/*
 * Hosts the game on top of GameActivity and exposes public methods that the game's native code
 * calls for tracking, rewarded ads, Google sign-in, sharing, notifications, safe-area insets and
 * text input. onCreate sets up notch layout and then calls loadGame, which builds the helpers in a
 * fixed order: SDK reference, alarm creator and notification channels, the game, safe-area
 * reporting, ad controller, HTTP client and sign-in client. loadGame then starts the asynchronous
 * FCM token and advertising ID lookups. Results reach native code in two ways: getters that return
 * empty or null until their asynchronous work finishes, or static native methods run through
 * getNativeCallbacks().queueCallback. Dialogs, clipboard and text-widget changes requested from
 * native code are moved onto the UI thread with runOnUiThread.
 */
package com.jaldevan.monsterio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.qualetra.monsterio.R;
import com.qualetra.sdk.FlareSDKApplication;
import com.qualetra.sdk.FlareSDKDeeplinkProxy;
import com.qualetra.sdk.IAppInvitePlugin;
import com.qualetra.sdk.IFlareSDK;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.jaldevan.httpclient.HttpClient;
import com.jaldevan.ironsource.IronSourceController;
import com.jaldevan.ironsource.IronSourceNative;
import com.selrarix.gameframework.GameActivity;
import com.selrarix.gameframework.GameActivityParameters;
import com.selrarix.gameframework.GraphicsApi;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class MonsterioActivity extends GameActivity implements IAppInvitePlugin.IAppInviteLinkListener, FlareSDKDeeplinkProxy
{
	// Constants
	private final String TAG = "MonsterioActivity";
	/**
	 * Request code that ties the interactive sign-in started in handleSignInResult to its result
	 * in onActivityResult.
	 */
	private final int RC_SIGN_IN = 83654635;

	/**
	 * Taken from FlareSDKApplication.sdk in loadGame, so every method that uses it is only valid
	 * after onCreate has run.
	 */
	private IFlareSDK m_flareSDK;

	/**
	 * Built in loadGame; onResume and onPause also use it, which works because onCreate always
	 * runs before them.
	 */
	private IronSourceController m_ironSource;

	private AlarmCreator m_alarmCreator;

	private HttpClient m_httpClient;

	public HttpClient getHttpClient()
	{
		return m_httpClient;
	}

	// Alarm manager
	public AlarmCreator getLocalAlarmCreator()
	{
		return m_alarmCreator;
	}

	// FlareSdk
	public void setFlareSDKCredentials(String platformUserId, String platformUserToken)
	{
		// The invite data listener is registered only after the platform user is set, so invite
		// data is not handled before credentials exist.
		m_flareSDK.setPlatformUser(platformUserId, platformUserToken);
		setAppInviteListener();
	}

	/**
	 * Returns null when the SDK reports nothing new, so callers can poll without getting the same
	 * attributes twice.
	 */
	public String fetchUpdatedFlareSDKUserAttributes()
	{
		if (m_flareSDK.hasNewTrackingUserAttributes())
		{
			return m_flareSDK.getTrackingUserAttributes();
		}
		else
		{
			return null;
		}
	}

	public void trackFlareSDKPlayerLevel(int level)
	{
		m_flareSDK.trackPlayerLevel(level);
	}

	public void trackFlareSDKTutorialCompleted()
	{
		m_flareSDK.trackTutorialCompleted();
	}

	public void trackFlareSDKPurchase(float cost, String productTitle, String productId, int quantity)
	{
		m_flareSDK.trackPurchase(cost, productTitle, productId, quantity);
	}

	public void requestAppInviteLink()
	{
		m_flareSDK.getPlugins().getAppInvitePlugin().requestAppInviteLink(this);
	}

	/**
	 * The string is sent under the "userData" key, and setAppInviteListener reads that same key
	 * back when invite data arrives.
	 */
	public void requestAppInviteLinkWithUserData(String userData)
	{
		HashMap<String, String> params = new HashMap<>();
		params.put("userData", userData);
		m_flareSDK.getPlugins().getAppInvitePlugin().requestAppInviteLink(this, params);
	}

	/**
	 * The URL may be null; it is handed to native code through the callback queue rather than by
	 * calling appInviteLinkGenerated directly.
	 */
	@Override
	public void onLinkAvailable(final @Nullable String url)
	{
		getNativeCallbacks().queueCallback(new Runnable()
		{
			@Override
			public void run()
			{
				appInviteLinkGenerated(url);
			}
		});
	}

	private static native void appInviteLinkGenerated(String url);

	// Use the setAppInviteDataListener method
	// to set a reference to the IAppInviteDataListener instance:

	private void setAppInviteListener()
	{
		m_flareSDK.getPlugins().getAppInvitePlugin().setAppInviteDataListener(new IAppInvitePlugin.IAppInviteDataListener() {
			@Override
			public void onDataAvailable(@NonNull final Map<String, String> map) {
				getNativeCallbacks().queueCallback(new Runnable() {
					@Override
					public void run() {
						// A missing "userData" entry becomes an empty string, so the native side
						// never receives null.
						final String userData = map.get("userData");
						appInvite(userData != null ? userData : "");
					}
				});
			}
		});
	}

	private static native void appInvite(String userData);

	// InApp login
	private GoogleSignInClient m_signInClient;

	/**
	 * An empty string means no token is held; onResume clears it, and handleSignInResult fills it
	 * after a successful sign-in.
	 */
	private String m_authToken = "";
	/**
	 * Stays true from authenticate until a sign-in succeeds, which stops getGoogleAuthToken from
	 * starting overlapping attempts.
	 */
	private boolean m_authenticating = false;

	/**
	 * Title and text for the retry dialog that handleSignInResult shows on a network error; both
	 * stay empty unless setLoginNetworkErrorMessage is called first.
	 */
	private String m_loginNetworkErrorMessageTitle = "";
	private String m_loginNetworkErrorMessageText = "";

	private static native void setScreenSafeArea(int left, int top, int right, int bottom);

	public void setLoginNetworkErrorMessage(String loginNetworkErrorMessageTitle,String loginNetworkErrorMessageText)
	{
		m_loginNetworkErrorMessageTitle = loginNetworkErrorMessageTitle;
		m_loginNetworkErrorMessageText = loginNetworkErrorMessageText;
	}

	// IronSource
	public void initializeIronSource(String appKey, String userId)
	{
		m_ironSource.initialize(this, appKey, userId);
	}

	public void showRewardedVideo(String placementName)
	{
		m_ironSource.showRewardedVideo(placementName);
	}

	public boolean fetchIsAdAvailableForPlacement(String placementId)
	{
		return m_ironSource.isAdAvailableForPlacement(placementId);
	}

	public String getApplicationDocumentDirectory()
	{
		// Path of the app-specific directory on external storage, as returned by
		// getExternalFilesDir with no type.
		return getExternalFilesDir(null).getAbsolutePath();
	}

	public String getDeviceName()
	{
		String manufacturer = Build.MANUFACTURER;
		// The user-visible device name is read from secure settings and preferred over the model
		// name.
		String name = Settings.Secure.getString(getContentResolver(), "bluetooth_name");
		// Without a readable bluetooth name, the model name stands in for it.
		if (name == null)
		{
			name = Build.MODEL;
		}
		// The comparison ignores case, so a name that already begins with the manufacturer is not
		// doubled: manufacturer "samsung" with name "Samsung Galaxy" returns "Samsung Galaxy",
		// while name "Pixel 3" with manufacturer "google" returns "Google Pixel 3".
		if (name.toLowerCase().startsWith(manufacturer.toLowerCase()))
		{
			return name;
		}
		else
		{
			// Only the first letter of the manufacturer is capitalised; the rest keeps its
			// original case.
			manufacturer = manufacturer.substring(0, 1).toUpperCase()
				+ manufacturer.substring(1);
			return manufacturer + " " + name;
		}
	}

	public void shareUrl(String url, String title, String mime)
	{
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		sendIntent.putExtra(Intent.EXTRA_TEXT, url);
		// A chooser is always shown, with the title used both as the chooser heading and as the
		// subject extra.
		startActivity(Intent.createChooser(sendIntent, title));
	}

	public void copyToClipboard(final String name, final String value)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText(name, value);
				clipboard.setPrimaryClip(clip);
			}
		});
	}

	public void showRatingRequest(final String title, final String question, final String ratingButtonText, final String laterButtonText)
	{
		final Activity context = this;
		// The dialog is built on the UI thread because this method can be called from the game's
		// thread.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				AlertDialog.Builder alertDialog = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
					? new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Dialog_Alert)
					: new AlertDialog.Builder(context);

				// Not cancelable, so the dialog closes only through the rate or later button.
				alertDialog.setTitle(title).setMessage(question).setIcon(R.drawable.icon_small).setCancelable(false)
					.setPositiveButton(ratingButtonText, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							try
							{
								//Redirect to google PlayStore
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.qualetra.monsterio")));
							}
							catch (android.content.ActivityNotFoundException anfe)
							{
								//if Google PlayStore is not installed, open url in browser
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.qualetra.monsterio")));
							}
							dialog.dismiss();
						}
					}).setNeutralButton(laterButtonText, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.dismiss();
						}
					}).show();
			}
		});
	}

	public void loadGame(GameActivityParameters parameters)
	{
		// Clears the keep-screen-on flag before the game starts, so the screen can time out
		// normally.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Optional "gamebuild" intent extra overrides the OBB file name
		String patch = getIntent().getStringExtra("gamebuild");
		// Only a bare file name is accepted. "patch2.obb" replaces the OBB name, while "../x.obb"
		// or "a/b.obb" is logged and ignored, and the default name is kept.
		if (isPlainFileName(patch))
		{
			parameters.obbFileName = patch;
		}
		else if (patch != null)
		{
			Log.w(TAG, "Ignoring gamebuild extra that is not a plain file name");
		}

		m_flareSDK = FlareSDKApplication.sdk;

		// The alarm creator must exist before createNotificationChannels, which does nothing while
		// it is null.
		m_alarmCreator = new AlarmCreator(this, BootActivity.class.getName(), R.drawable.icon_small);
		createNotificationChannels();

		// The insets listener below is attached to getGameView() after startGame has run.
		startGame(parameters);

		// Get Safe area handling on game view
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) 
		{
			getGameView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() 
			{
				@Override
				public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) 
				{
					DisplayCutout cutout = insets.getDisplayCutout();
					if (cutout != null) 
					{
						// Safe insets are passed to native code each time the window insets are
						// applied, so a change in rotation or cutout is reported again.
						setScreenSafeArea(cutout.getSafeInsetLeft(), 
										  cutout.getSafeInsetTop(), 
										  cutout.getSafeInsetRight(), 
										  cutout.getSafeInsetBottom());
					}
					// Passing the insets on to the view keeps its default inset handling.
					return v.onApplyWindowInsets(insets);
				}
			});
		} 
		else 
		{
			// Huawei Notch size API
			try 
			{
				// Before API 28, the notch is looked up through a vendor utility class by
				// reflection; on devices without that class, the lookup fails, is logged and is
				// otherwise ignored.
				ClassLoader cl = getClassLoader();
				Class notchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
				Method hasNotch = notchSizeUtil.getMethod("hasNotchInScreen");
				// The methods are static, so the class object passed as receiver is ignored by
				// invoke.
				Boolean notchInScreen = (Boolean) hasNotch.invoke(notchSizeUtil);

				if (notchInScreen) 
				{
					Method getNotchSize = notchSizeUtil.getMethod("getNotchSize");
					int[] sizes = (int[]) getNotchSize.invoke(notchSizeUtil);
					if (sizes.length >= 2) 
					{
						int width = sizes[0];
						int height = sizes[1];
						Log.i(TAG, "HwNotchSizeUtil notchSize: " + width + " x " + height);

						// Only the notch height is reported, as a top inset, with the other three
						// sides set to zero.
						setScreenSafeArea(0, height, 0, 0);
					}
				}
			} 
			catch (ClassNotFoundException e) 
			{
				Log.e(TAG, "HwNotchSizeUtil ClassNotFoundException");
			} 
			catch (NoSuchMethodException e) 
			{
				Log.e(TAG, "HwNotchSizeUtil NoSuchMethodException");
			} 
			catch (Exception e) 
			{
				Log.e(TAG, "HwNotchSizeUtil Exception");
			}
		}

		// The ad and HTTP helpers share the activity's native callback queue to deliver their
		// results.
		IronSourceNative ironSourceNative = new IronSourceNative(getNativeCallbacks());
		m_ironSource = new IronSourceController(ironSourceNative);

		m_httpClient = new HttpClient(getNativeCallbacks());

		// InApp login
		GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder()
			.requestIdToken(getString(R.string.oauth2_web_client_id)).build();
		// Requesting an ID token with the web client id is what lets handleSignInResult read
		// getIdToken from the signed-in account.
		m_signInClient = GoogleSignIn.getClient(this, signInOptions);

		// Both lookups are asynchronous; their getters return empty or null until they finish.
		requestFcmToken();

		requestAdvertisingId();
	}

	/**
	 * Rejects null, empty, "." and "..", and any name containing a slash, a backslash or a NUL.
	 * The File check then makes sure the name is its own last path segment.
	 */
	private static boolean isPlainFileName(String name)
	{
		if (name == null || name.isEmpty() || name.equals(".") || name.equals(".."))
		{
			return false;
		}
		return name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0
			&& new File(name).getName().equals(name);
	}

	@Override 
	public void onCreate(Bundle savedInstanceState) 
	{
		// Enable across notch layout on supported display
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) 
		{
			// Lets content extend into the short-edge cutout; the window attribute is set before
			// super.onCreate and loadGame run.
			getWindow().getAttributes().layoutInDisplayCutoutMode =
				WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
		} 
		else 
		{
			// Huawei notch layout api
			try 
			{
				WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
				// The vendor layout class is reached by reflection and given the window's own
				// layout params, so any flag it adds applies to this window.
				Class layoutParamsExCls = Class.forName("com.huawei.android.view.LayoutParamsEx");
				Constructor con = layoutParamsExCls.getConstructor(WindowManager.LayoutParams.class);
				Object layoutParamsExObj = con.newInstance(layoutParams);
				Method method = layoutParamsExCls.getMethod("addHwFlags", int.class);
				method.invoke(layoutParamsExObj, 0x10000);
			} 
			catch (ClassNotFoundException e) 
			{
				Log.e(TAG, "HUAWEI Api Exception!");
			} 
			catch (NoSuchMethodException e) 
			{
				Log.e(TAG, "HUAWEI Api Exception!");
			} 
			catch (IllegalAccessException e) 
			{
				Log.e(TAG, "HUAWEI Api Exception!");
			} 
			catch (InstantiationException e) 
			{
				Log.e(TAG, "HUAWEI Api Exception!");
			}
			catch (InvocationTargetException e) 
			{
				Log.e(TAG, "HUAWEI Api Exception!");
			}
			catch (Exception e)
			{
				// Other failures are ignored
			} 
		}

		// Every activity created here uses GraphicsApi.DontCare; all other setup happens inside
		// loadGame.
		super.onCreate(savedInstanceState);
		GameActivityParameters gameActivityParameters = new GameActivityParameters(this);
		gameActivityParameters.graphicsApi = GraphicsApi.DontCare;
		loadGame(gameActivityParameters);
	}

	@Override
	protected void onStart()
	{
		super.onStart();     
	}

	@Override
	protected void onStop()
	{
		super.onStop();  
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Ends the whole process when the activity is destroyed, so no native game state outlives
		// it.
		System.exit(0);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Clearing the token on every resume makes the next getGoogleAuthToken call sign in again
		// for a fresh ID token.
		m_authToken = "";
		m_ironSource.onResume(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		m_ironSource.onPause(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == RC_SIGN_IN)
		{
			// Interactive sign-in results go to the same handler as silent sign-in, so both paths
			// store the token the same way.
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			handleSignInResult(task);
		}
	}

	public String getGoogleAuthToken()
	{
		// Returns at once with whatever token is held, often the empty string, and only starts
		// authenticate when none is held and no attempt is running. Callers poll until a non-empty
		// token appears.
		if (m_authToken == "" && !m_authenticating)
		{
			authenticate();
		}
		return m_authToken;
	}

	private void authenticate()
	{
		m_authToken = "";
		m_authenticating = true;

		// Silent sign-in completes later; the listener is bound to this activity, so the callback
		// follows the activity's lifecycle.
		m_signInClient.silentSignIn().addOnCompleteListener(this, new OnCompleteListener<GoogleSignInAccount>()
		{
			@Override
			public void onComplete(@NonNull Task<GoogleSignInAccount> task)
			{
				handleSignInResult(task);
			}
		});
	}

	void handleSignInResult(@NonNull Task<GoogleSignInAccount> completedTask)
	{
		try
		{
			// getResult throws ApiException on failure, and the status code then selects one of
			// three recovery paths.
			GoogleSignInAccount account = completedTask.getResult(ApiException.class);
			// Signed in successfully, store the ID token
			m_authToken = account.getIdToken();
			m_authenticating = false;
		}
		catch (ApiException e)
		{
			if (e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_REQUIRED)
			{
				Intent signInIntent = m_signInClient.getSignInIntent();
				// Launches the interactive sign-in screen; its outcome comes back through
				// onActivityResult with RC_SIGN_IN.
				startActivityForResult(signInIntent, RC_SIGN_IN);
			}
			else if (e.getStatusCode() == CommonStatusCodes.NETWORK_ERROR)
			{
				// Prompt the user to retry
				AlertDialog.Builder alertDialog = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
					? new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
					: new AlertDialog.Builder(this);

				// The retry button restarts authenticate, while cancelling the dialog finishes the
				// activity.
				alertDialog.setTitle(m_loginNetworkErrorMessageTitle).setMessage(m_loginNetworkErrorMessageText).setCancelable(true)
					.setNeutralButton(android.R.string.yes, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							authenticate();
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							finish();
						}
					}).show();
			}
			else
			{
				// Any other sign-in failure closes the activity
				Log.w(TAG, "handleSignInResult:error", e);
				// In every failure path m_authenticating stays true, so getGoogleAuthToken will
				// not start a new attempt by itself.
				finish();
			}
		}
	}

	private void createNotificationChannels()
	{
		if (m_alarmCreator != null)
		{
			// Three channels are created: "nagging" and "unlocking" at low importance, and
			// "jabbering" at default importance, with names and descriptions taken from string
			// resources.
			m_alarmCreator.createNotificationChannel(
				"nagging",
				getString(R.string.channel_nagging_name),
				getString(R.string.channel_nagging_desc),
				NotificationManager.IMPORTANCE_LOW
			);

			m_alarmCreator.createNotificationChannel(
				"unlocking",
				getString(R.string.channel_unlocking_name),
				getString(R.string.channel_unlocking_desc),
				NotificationManager.IMPORTANCE_LOW
			);

			m_alarmCreator.createNotificationChannel(
				"jabbering",
				getString(R.string.channel_jabbering_name),
				getString(R.string.channel_jabbering_desc),
				NotificationManager.IMPORTANCE_DEFAULT
			);
		}
	}

	// Fcm 
	private String m_fcmToken = "";

	private void requestFcmToken()
	{
		FirebaseInstanceId.getInstance().getInstanceId()
			.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>()
			{
				@Override
				public void onComplete(@NonNull Task<InstanceIdResult> task)
				{
					// On failure the token stays the empty string, so getFcmToken keeps returning
					// "".
					if (!task.isSuccessful())
					{
						Log.w(TAG, "Firebase getInstanceId failed", task.getException());
						return;
					}

					// Get new Instance ID token
					m_fcmToken = task.getResult().getToken();

					// Log without exposing the token
					Log.i(TAG, "FcmToken received");
				}
			});
	}

	public String getFcmToken()
	{
		return m_fcmToken;
	}

	// Advertising ID
	private static final int REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR = 10001;
	/**
	 * Stays null until the background lookup finishes, and stays null for good if the lookup
	 * fails.
	 */
	private String m_advertisingId = null;

	private void requestAdvertisingId()
	{
		final Activity activity = this;

		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>()
		{
			@Override protected String doInBackground(Void... params)
			{
				try
				{
					return AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
				}
				catch (GooglePlayServicesRepairableException e)
				{
					Log.e(TAG, "[AdvertisingId] PlayServices not available " + e.getMessage(), e);
					final int connectionStatusCode = e.getConnectionStatusCode();
					// A repairable Play Services error shows the platform's error dialog, which
					// must be done on the UI thread and not in doInBackground.
					activity.runOnUiThread(new Runnable()
					{
						@Override public void run()
						{
							GoogleApiAvailability
								.getInstance()
								.getErrorDialog(activity, connectionStatusCode, REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR, null)
								.show();
						}
					});
				}
				catch (GooglePlayServicesNotAvailableException e)
				{
					Log.e(TAG, "[AdvertisingId] PlayServices not available " + e.getMessage(), e);
				}
				catch (IOException e)
				{
					Log.e(TAG, "[AdvertisingId] IO exception: " + e.getMessage(), e);
				}
				// Each caught failure falls through to null, which onPostExecute stores as the id.
				return null;
			}

			@Override protected void onPostExecute(String id)
			{
				Log.d(TAG, "[AdvertisingId] Got id: " + id);
				// Runs on the UI thread after doInBackground, so the field is written only once
				// the lookup is done.
				m_advertisingId = id;
			}
		};
		task.execute(null, null, null);
	}

	public String getAdvertisingId()
	{
		return m_advertisingId;
	}

	public int getVisibleViewHeight()
	{
		Rect r = new Rect();
		View decorView = getWindow().getDecorView();
		decorView.getWindowVisibleDisplayFrame(r);
		// Returns how much of the window's bottom is hidden, for example by the soft keyboard.
		// With a decor height of 2000 and a visible bottom of 1200 it returns 800; with nothing
		// hidden, the bottom is 2000 and it returns 0.
		return decorView.getHeight() - r.bottom;
	}

	public void setTextInputFrame(final int horizontalOffsetFromRight, final int verticalOffsetFromTop, final int width, final int height)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// The widget gets fixed pixel dimensions and a gravity value from the third
				// argument, and its margins are set from the two offset parameters.
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					width, height, 11);

				layoutParams.leftMargin = horizontalOffsetFromRight;
				layoutParams.topMargin = verticalOffsetFromTop;
				getTextInputWidget().setLayoutParams(layoutParams);

				// prevent font padding in text input (not centered vertically)
				getTextInputWidget().setIncludeFontPadding(false);
				getTextInputWidget().setPadding(0, 0, 0, 0);
			}
		});
	}

	public void setTextInputAppearance(final boolean showCursor, final float alpha, final int textColor, final int backgroundColor)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// All four appearance settings are applied together on the UI thread.
				getTextInputWidget().setCursorVisible(showCursor);
				getTextInputWidget().setAlpha(alpha);
				getTextInputWidget().setTextColor(textColor);
				getTextInputWidget().setBackgroundColor(backgroundColor);
			}
		});
	}

	@Override protected void setupSplashscreen(RelativeLayout layout)
	{
		// The splash image is scaled to fit inside the layout without cropping and is centred over
		// the full area.
		ImageView splash = new ImageView(getApplicationContext());
		splash.setImageResource(R.drawable.splash);
		splash.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		splash.setLayoutParams(lp);
		layout.addView(splash);
	}
}
