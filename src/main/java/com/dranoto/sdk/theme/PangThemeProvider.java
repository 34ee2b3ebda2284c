/*
 * Resolves the style the SDK views are themed with, and loads permission themes from XML.
 * getThemeResId maps the string resource pangSdkTheme to a style named PangTheme.<name> in the
 * app's package, falling back to DranoToTheme, and keeps the result in a static field. getTheme
 * stores each loaded PangTheme in themeCache under its type code, so a theme that loaded once is
 * returned from the cache afterwards.
 */
package com.dranoto.sdk.theme;

import app.billing.onestore.BillingUtils;
import app.permission.PermissionTheme;
import app.sdk.internal.theme.PangTheme;

import android.app.Application;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.dranoto.sdk.PangApplication;
import com.dranoto.sdk.R;

public class PangThemeProvider {
    public SparseArray<PangTheme> themeCache = new SparseArray<>();

    public static class LazyHolder {
        public static final PangThemeProvider INSTANCE = new PangThemeProvider();

        private LazyHolder() {}
    }

    public static PangThemeProvider getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * 0 means not yet resolved; any non-zero value is returned as is by getThemeResId.
     */
    public static int themeResId;

    public static int getThemeResId() {
        // Resolved only once. With no application, the DranoToTheme fallback is cached as well, so
        // an application that appears later is never consulted.
        if (themeResId == 0) {
            Application application = PangApplication.getApplication();
            if (application == null) {
                themeResId = R.style.DranoToTheme;
            } else {
                String themeName = BillingUtils.getStringResource(application, "pangSdkTheme");
                if (TextUtils.isEmpty(themeName)) {
                    themeResId = R.style.DranoToTheme;
                } else {
                    // getIdentifier returns 0 when no such style exists. For example, a
                    // pangSdkTheme of Dark looks up the style PangTheme.Dark in the application's
                    // package.
                    int resId = application.getResources().getIdentifier("PangTheme." + themeName, "style", application.getPackageName());

                    if (resId == 0) {
                        resId = R.style.DranoToTheme;
                    }

                    themeResId = resId;
                }
            }
        }

        return themeResId;
    }

    public PangTheme getTheme(Resources resources, int resType) {
        // SparseArray.get returns null both for a missing key and for a stored null, so a null
        // entry leads to another load attempt.
        PangTheme theme = themeCache.get(resType);

        if (theme == null) {
            switch (resType) {
                // base permission theme
                case 10: {
                    try {
                        // Any exception from opening or parsing the XML is only logged and leaves
                        // theme null.
                        theme = new PermissionTheme(resources.getXml(R.xml.base_permission_theme));
                    } catch (Exception ignored) {
                        Log.d("PangThemeProvider", "# xml load fail.");
                    }
                    break;
                }
                // permission theme
                case 11: {
                    try {
                        theme = new PermissionTheme(resources.getXml(R.xml.permission_theme));
                    } catch (Exception ignored) {
                        Log.d("PangThemeProvider", "# xml load fail.");
                    }
                    break;
                }
            }
            // unknown types and load failures are stored as null too
            themeCache.put(resType, theme);
        }

        return theme;
    }
}
