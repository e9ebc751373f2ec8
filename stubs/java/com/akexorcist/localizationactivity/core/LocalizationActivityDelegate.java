/*
 * Stand-in for the unserved LocalizationActivity library: keeps the app's chosen language
 * ("tr"/"en") in SharedPreferences and gives each activity a base context in that language.
 * An activity creates one delegate per instance and forwards attachBaseContext, onCreate and
 * onResume to it; setLanguage changes the language and recreates the activity.
 */
package com.akexorcist.localizationactivity.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocalizationActivityDelegate {

    private static final String PREFERENCES = "localization_language";
    private static final String KEY_LANGUAGE = "language";

    /** Language used while none has been stored; setDefaultLanguage changes it app-wide. */
    private static String defaultLanguage = "tr";

    private final Activity activity;
    private final List<OnLocaleChangedListener> listeners = new ArrayList<>();
    /** The language this activity instance was built in (set by attachBaseContext). */
    private String createdLanguage;
    /** True once a recreation was asked for, so that it is not asked for twice. */
    private boolean recreating;

    /** Made while the activity is constructed: the activity has no context yet. */
    public LocalizationActivityDelegate(Activity activity) {
        this.activity = activity;
    }

    public void addOnLocaleChangedListener(OnLocaleChangedListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Runs in the activity's onCreate, before or after super.onCreate. */
    public void onCreate(Bundle savedInstanceState) {
        if (createdLanguage == null) {
            // The activity did not forward attachBaseContext: apply the language to its
            // resources here so that views inflated from now on use it.
            createdLanguage = storedLanguage(activity);
            applyToResources(activity.getResources(), toLocale(createdLanguage));
        }
    }

    /** Recreates the activity when the stored language changed since it was built. */
    public void onResume(Context context) {
        String stored = storedLanguage(context);
        if (createdLanguage != null && !createdLanguage.equals(stored)) {
            recreate();
        }
    }

    /** Sets the language used while none has been chosen yet. */
    public void setDefaultLanguage(String language) {
        if (language != null && !language.isEmpty()) {
            defaultLanguage = language;
        }
    }

    /**
     * Stores the language. When it differs from the stored one the listeners hear about it
     * before and after, and the activity is recreated in the new language.
     */
    public void setLanguage(Context context, String language) {
        if (language == null || language.isEmpty()) {
            return;
        }
        String old = storedLanguage(context);
        if (language.equals(old)) {
            preferences(context).edit().putString(KEY_LANGUAGE, language).apply();
            return;
        }
        for (OnLocaleChangedListener listener : new ArrayList<>(listeners)) {
            listener.onBeforeLocaleChanged();
        }
        preferences(context).edit().putString(KEY_LANGUAGE, language).apply();
        for (OnLocaleChangedListener listener : new ArrayList<>(listeners)) {
            listener.onAfterLocaleChanged();
        }
        recreate();
    }

    /** The stored language as a Locale; its toString() is "tr" or "en". */
    public Locale getLanguage(Context context) {
        return toLocale(storedLanguage(context));
    }

    /**
     * Returns the context the activity should use as its base: newBase with the stored
     * language as its locale. The base's own resources get the locale as well, so code that
     * reads resources through the unwrapped base (or the application) sees the same language.
     */
    public Context attachBaseContext(Context newBase) {
        createdLanguage = storedLanguage(newBase);
        Locale locale = toLocale(createdLanguage);
        applyToResources(newBase.getResources(), locale);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return newBase; // no configuration contexts before API 17: the update above does it
        }
        Configuration override = new Configuration(newBase.getResources().getConfiguration());
        override.setLocale(locale);
        return newBase.createConfigurationContext(override);
    }

    private void recreate() {
        if (!recreating) {
            recreating = true;
            activity.recreate();
        }
    }

    @SuppressWarnings("deprecation")
    private static void applyToResources(Resources resources, Locale locale) {
        Configuration configuration = resources.getConfiguration();
        if (locale.equals(configuration.locale)) {
            return;
        }
        Configuration changed = new Configuration(configuration);
        changed.locale = locale;
        resources.updateConfiguration(changed, resources.getDisplayMetrics());
    }

    private static String storedLanguage(Context context) {
        return preferences(context).getString(KEY_LANGUAGE, defaultLanguage);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static Locale toLocale(String language) {
        return new Locale(language);
    }
}
