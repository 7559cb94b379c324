/*
 * Collects device and app attributes into one map that merges every update. initialize runs first:
 * it reads the app version name and returns false when the name is missing. postInitialization
 * then gathers the static attributes and pushes them through updateUserAttributes, the same path
 * that deeplink attributes take. Each update is forwarded to the listener. The tracking methods
 * compare a hash of the whole map with the hash taken at the last fetch to tell whether it changed
 * since then.
 */
package com.qualetra.sdk.userattributesplugin;

import android.app.Application;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.qualetra.sdk.FlareSDKDeeplinkParser;
import com.qualetra.sdk.FlareSDKPlugin;
import com.qualetra.sdk.FlareSDKUtil;
import com.qualetra.sdk.IFlareSDKUserAttributesProvider;
import com.qualetra.sdk.generated.FlareSDKVersion;
import com.qualetra.sdk.time.CalendarProvider;
import com.qualetra.sdk.util.Logger;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * FlareSDK user attributes plugin, to keep track of user attribute changes (provides values to be tracked)
 */
public class UserAttributesPlugin extends FlareSDKPlugin implements IFlareSDKUserAttributesProvider {

    /** Keys of the user attributes */
    public static class Attributes {
        public static final String CLIENT_VERSION = "client_version";
        public static final String PUSH_NOTIFICATIONS_ENABLED = "push_notifications_enabled";
        public static final String INSTALL_SOURCE = "install_source";
        public static final String DEVICE_MODEL = "device_model";
        public static final String DEVICE_PLATFORM = "device_platform";
        public static final String DEVICE_ARCHITECTURE = "device_architecture";
        public static final String DEVICE_PLATFORM_VERSION = "device_platform_version";
        public static final String FLARESDK_VERSION = "flaresdk_version";
        public static final String UTC_OFFSET = "utc_offset";
        public static final String DEVICE_CPU_CORES = "device_cpu_cores"; // e.g. 12
        public static final String DEVICE_MEMORY_KB = "device_memory_kb"; // e.g.  3693332
    }

    private static final String LOG_TAG = "UserAttributesPlugin";

    /**
     * Accumulated attributes; later updates overwrite earlier values that have the same key.
     */
    private Map<String, Object> userAttributes;
    private UserAttributesListener listener;
    private String appVersion;
    /**
     * Hash of the map at the last getTrackingUserAttributes call, compared by
     * hasNewTrackingUserAttributes.
     */
    private int userAttributesHash;

    public UserAttributesPlugin(Application application) {
        super(application);
        this.userAttributes = new HashMap<>();
    }

    @Override
    public boolean initialize(Map<String, Object> config, boolean isStagingEnvironment) {
        try {
            this.appVersion = getApplication().getPackageManager().getPackageInfo(getApplication().getApplicationContext().getPackageName(), 0).versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            Logger.warn(LOG_TAG, "cannot determine appVersion from application context");
        }
        // A missing package entry leaves appVersion null, so both failure paths end here and
        // return false.
        if (appVersion == null || "".equals(appVersion)) {
            Logger.warn(LOG_TAG, "config param \"appVersion\" could not be determined");
            return false;
        }
        return true;
    }

    public void postInitialization() {
        final Map<String, Object> staticAttributes = new HashMap<>();
        staticAttributes.put(Attributes.CLIENT_VERSION, this.appVersion);
        // The installer package name may be null, for example for sideloaded apps; HashMap stores
        // the null value as is.
        staticAttributes.put(Attributes.INSTALL_SOURCE, getApplication().getPackageManager().getInstallerPackageName(getApplication().getPackageName()));
        staticAttributes.put(Attributes.DEVICE_MODEL, Build.MODEL);
        staticAttributes.put(Attributes.DEVICE_PLATFORM, "Android");
        staticAttributes.put(Attributes.DEVICE_ARCHITECTURE, Build.BOARD);
        staticAttributes.put(Attributes.DEVICE_PLATFORM_VERSION, Build.VERSION.RELEASE);
        staticAttributes.put(Attributes.UTC_OFFSET, getUtcOffsetInMinutes());
        staticAttributes.put(Attributes.FLARESDK_VERSION, FlareSDKVersion.FLARE_SDK_VERSION_NAME);
        enrichHardwareInfo(staticAttributes);
        // update static attributes immediately
        updateUserAttributes(staticAttributes);
    }

    private void enrichHardwareInfo(Map<String, Object> staticAttributes) {
        // Each probe has its own try, so a failure only omits that key and the remaining
        // attributes are still sent.
        try {
            staticAttributes.put(Attributes.DEVICE_CPU_CORES, getDeviceCpuCores());
        } catch (final Exception e) {
            Logger.warn(LOG_TAG, "exception while determining cpu cores", e);
        }
        try {
            staticAttributes.put(Attributes.DEVICE_MEMORY_KB, getDeviceMemory());
        } catch (final Exception e) {
            Logger.warn(LOG_TAG, "exception while determining memory", e);
        }
    }

    @Override
    public void setListener(UserAttributesListener listener) {
        this.listener = listener;
    }

    @Override
    public void updateUserAttributes(Map<String, Object> userAttributes) {
        this.userAttributes.putAll(userAttributes);
        // The listener gets only the map passed in, not the merged map, so it sees just the keys
        // in this update.
        if (listener != null) listener.callback(userAttributes);
    }

    @Override
    public void updateUserAttributesFromDeeplink(Uri deeplink) {
        Map<String, Object> userAttributes = FlareSDKDeeplinkParser.getInstance().extractUserAttributesFromDeeplink(deeplink);
        // Null or empty results are dropped so the listener is never called with nothing.
        if (userAttributes != null && userAttributes.size() > 0) {
            updateUserAttributes(userAttributes);
        }
    }

    public boolean hasNewTrackingUserAttributes() {
        // Compares against the hash stored by the last fetch, so any change that alters the hash
        // reads as new.
        return FlareSDKUtil.getHashFromMap(this.userAttributes) != this.userAttributesHash;
    }

    public Map<String, Object> getTrackingUserAttributes() {
        // Fetching marks the current contents as seen; the live map itself is returned, not a
        // copy.
        this.userAttributesHash = FlareSDKUtil.getHashFromMap(this.userAttributes);
        return this.userAttributes;
    }

    /**
     * Get the UTC offset in minutes
     * @return the UTC offset in minutes
     */
    private long getUtcOffsetInMinutes() {
        final TimeZone timeZone = TimeZone.getDefault();
        // getOffset includes daylight saving at the current time. For example, 7200000 ms becomes
        // 120 and -12600000 ms becomes -210 minutes.
        return TimeUnit.MINUTES.convert(timeZone.getOffset(CalendarProvider.now().getTime()), TimeUnit.MILLISECONDS); // returns offset in minutes
    }

    /**
     * Get the number of available CPU cores
     * @return the number of available CPU cores
     */
    private int getDeviceCpuCores() throws IOException {
        final File cpuDir = new File("/sys/devices/system/cpu/");
        final FileFilter cpuNumberedDirectoryFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                return Pattern.matches("cpu[0-9]+", file.getName()); // matches each cpu directory, e.g. cpu0, cpu1, cpu2, ..., cpu14, ...
            }
        };
        // listFiles returns null if the directory cannot be read; the length access then throws,
        // and enrichHardwareInfo omits the attribute. Entries such as cpufreq or cpuidle do not
        // match, so cpu0 to cpu7 count as 8.
        final File[] cpuCoreFiles = cpuDir.listFiles(cpuNumberedDirectoryFilter);
        return cpuCoreFiles.length;
    }

    /**
     * Get the total device memory in kB
     * @return the total device memory in kB
     * @throws IOException, if /proc/meminfo could not be read
     */
    private int getDeviceMemory () throws IOException {
        String line;
        // Reads the kernel memory summary through a cat process, line by line, until the total is
        // found.
        Process process = Runtime.getRuntime().exec("cat /proc/meminfo");
        DataInputStream inputStream = new DataInputStream(process.getInputStream());
        while((line = inputStream.readLine()) != null) {
            if(line.startsWith("MemTotal:")) {  // /proc/meminfo, line: MemTotal:  <memory> kB
                // For example, "MemTotal:  3693332 kB" loses its label, spaces and unit to leave
                // "3693332", which parses to 3693332. A line in any other form throws
                // NumberFormatException, which enrichHardwareInfo catches.
                return Integer.valueOf(line.replace("MemTotal:", "").replaceAll(" ","").replace("kB", ""));
            }
        }
        // Reached only when no MemTotal line appears; enrichHardwareInfo catches this too.
        throw new UnsupportedOperationException("/proc/meminfo did not contain the necessary information");
    }
}
