package com.qualetra.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Map;

/**
 * A plugin that is associated with the Game SDK.
 * <p>
 * Declared as abstract class with full implementation of Application.ActivityLifecycleCallbacks so that
 * subclasses only need to override the callbacks they use.
 */
public abstract class FlareSDKPlugin implements Application.ActivityLifecycleCallbacks {

	/**
	 * Reference to a {@link FlareSDKCacheStorage} that can be used to store data for a plugin
	 */
	protected FlareSDKCacheStorage storage;

	protected Application application;

	private long resumed;

	private long paused;

	/**
	 * @param application a session param for platform specific implementations to capture their platform specific contexts
	 */
	protected FlareSDKPlugin(Application application) {
		this.application = application;
		// Storage is named by getPluginName(), the simple class name, so renaming a subclass
		// points it at different stored data. This call runs inside the base constructor, before
		// any subclass field is set.
		storage = new FlareSDKCacheStorage(application.getBaseContext(), getPluginName());
	}

	/**
	 * @return The unique friendly name of the plugin
	 */
	String getPluginName() {
		return this.getClass().getSimpleName();
	}

	/**
	 * Returns the underlying Application
	 *
	 * @return Application.
	 */
	protected Application getApplication() {
		return application;
	}


	// Activity lifecycle state counters

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
		resumed++;
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
		paused++;
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}

	protected boolean isApplicationInForeground() {
		// Counts cover every activity, e.g. 3 resumes and 2 pauses mean one is still resumed. Both
		// start at 0, so this is false until a resume arrives after registration.
		return resumed > paused;
	}

	/**
	 * @param config optional configuration
	 */
	public abstract boolean initialize(Map<String, Object> config, boolean isStagingEnvironment);

	public void setPlatformUser(String platformUserId, String password) {
	}

	public void setPlatformUserConsumer(IFlareSDKPlatformUserConsumer consumer) {
	}

	public void setUserAttributesProvider(IFlareSDKUserAttributesProvider provider) {
	}

}
