/*
 * Declares setters through which a settings screen titles its input-method category and its
 * subtype-enabler entry, each given as a resource id or as direct text or drawable.
 */
package com.bralevia.punjabi.inputmethodcommon;

import android.graphics.drawable.Drawable;

public interface InputMethodSettingsInterface {
    void setInputMethodSettingsCategoryTitle(int resId);
    void setInputMethodSettingsCategoryTitle(CharSequence title);
    void setSubtypeEnablerIcon(int resId);
    void setSubtypeEnablerIcon(Drawable drawable);
    void setSubtypeEnablerTitle(int resId);
    void setSubtypeEnablerTitle(CharSequence title);
}
