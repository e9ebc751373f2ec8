/*
 * Stand-in for the unserved LocalizationActivity library: the listener an activity registers
 * with LocalizationActivityDelegate to hear about a language change.
 */
package com.akexorcist.localizationactivity.core;

public interface OnLocaleChangedListener {

    /** Called by setLanguage before the new language is stored. */
    void onBeforeLocaleChanged();

    /** Called by setLanguage after the new language is stored. */
    void onAfterLocaleChanged();
}
