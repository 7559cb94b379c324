/*
 * Values are kept by key as a string, float or boolean, with one setter and getter overload per
 * type. Each getter takes a default, and isPreferenceSet checks a key without reading its value.
 */
package com.selrarix.base;

/**
 * Key-value preferences kept across launches.
 */
public interface IPreferences
{
    boolean isPreferenceSet(String key);
    void setPreference(String key, String value);
    void setPreference(String key, float value);
    void setPreference(String key, boolean value);
    String getPreference(String key, String defaultValue);
    float getPreference(String key, float defaultValue);
    boolean getPreference(String key, boolean defaultValue);
}
