package com.qualetra.sdk;

import android.app.Application;
import android.util.Log;

import com.qualetra.sdk.useragreement.UserAgreement;

/**
 * An {@link Application} that takes care of SDK initialization.
 *
 * <p>
 *   The FlareSDK is supposed to be used with an underlying {@link Application} class. The code
 *   takes care of creation and initialization of {@link FlareSDK}, after checking the user
 *   agreement.
 * </p>
 *
 * <p>
 *   Applications that want to provide functionality in their respective {@link Application}
 *   implementation can inherit from this class; the baseline functionality is invoked using
 *   {@code super.onCreate()}.
 * </p>
 *
 * <p>
 *   Applications that want to create the {@link IFlareSDK} instance, the use of this class is not
 *   required and can simply call {@link FlareSDKApplication#initializeFlareSdk(Application)} (or
 *   build {@link FlareSDK}) in the {@link Application} they are already using.
 * </p>
 */
public class FlareSDKApplication extends Application {

    public static IFlareSDK sdk;
    private static final String LOG_TAG = "FlareSDKApplication";

    /**
     * Initializes the static {@code sdk} variable with an instance of IFlareSDK, unless it is already
     * set. The SDK configuration is loaded based on the passed application instance.
     *
     * @param application the application to load the configuration
     */
    public static void initializeFlareSdk(Application application) {
        // The first successful call wins. Later calls keep the existing instance, even with a
        // different Application.
        if (sdk != null) {
            return;
        }

        // Without a configuration the builder returns an uninitialized SDK.
        String config = FlareSDKConfigReader.readConfig(application);

        // A null config is only logged. The builder then returns FlareUninitializedSDK, so sdk is
        // non-null afterwards and later calls do not retry.
        if (config == null) {
            Log.e(LOG_TAG, "Couldn't load configuration, FlareSDK cannot be initialized.");
        }

        buildSDK(application, config);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The user agreement check runs before the SDK is created.
        UserAgreement.checkUserAgreement(this);
        initializeFlareSdk(this);
    }

    private static void buildSDK(Application application, String config) {
        sdk = new FlareSDKBuilder(application, config).build();
    }
}
