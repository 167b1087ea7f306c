/*
 * Stores a pair of strings per key and returns the left-to-right or the right-to-left one,
 * according to the default locale's layout direction at the moment get is called.
 */
package com.altedor.tools;

import android.view.View;

import androidx.core.text.TextUtilsCompat;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocaleStrings {

    public static boolean isLeftToRightSystem() {
        return TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault())
                == View.LAYOUT_DIRECTION_LTR;
    }

    private Map<String, KeyVal<String, String>> stringsMap = new ConcurrentHashMap<>();

    public void put(String key, String leftToRightString, String rightToLeftString) {
        stringsMap.put(key, new KeyVal<>(leftToRightString, rightToLeftString));
    }

    public String get(String key) {
        KeyVal<String, String> p = stringsMap.get(key);
        // The key must have been put first; otherwise p is null and this line throws.
        return isLeftToRightSystem() ? p.key:p.value;
    }
}
