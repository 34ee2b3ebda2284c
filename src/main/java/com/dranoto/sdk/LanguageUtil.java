/*
 * Maps the device locale to one of six short language codes and maps those codes back to Locale
 * objects, defaulting to English. It also checks a code against the SDK's language, or against the
 * device code when the SDK has none.
 */
package com.dranoto.sdk;

import java.util.Locale;

public class LanguageUtil {

    public static final String KO = "ko";
    public static final String EN = "en";
    public static final String JA = "ja";
    public static final String ZH_TW = "zh_TW";
    public static final String ZH_CN = "zh_CN";
    public static final String TH = "th";

    /**
     * Only language and country are read: ko-KR gives "ko", zh-TW gives "zh_TW", zh-HK or zh-CN
     * gives "zh_CN", and fr-FR falls through to "en".
     */
    public static String getLanguageFormDevice() {
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();
        String newLang;
        if (KO.equalsIgnoreCase(lang)) {
            newLang = KO;
        } else if (JA.equalsIgnoreCase(lang)) {
            newLang = JA;
        } else if (Locale.CHINESE.getLanguage().equalsIgnoreCase(lang)) {
            if (Locale.TRADITIONAL_CHINESE.getCountry().equals(locale.getCountry())) {
                newLang = ZH_TW;
            } else {
                newLang = ZH_CN;
            }
        } else if (TH.equals(lang)) {
            newLang = TH;
        } else {
            newLang = EN;
        }
        return newLang;
    }

    /**
     * Reverses the constants; null or any other string returns the device default locale rather
     * than English, and Thai is built from its language code alone.
     */
    public static Locale getLocale(String lang) {
        if (KO.equals(lang)) {
            return Locale.KOREAN;
        } else if (EN.equals(lang)) {
            return Locale.ENGLISH;
        } else if (JA.equals(lang)) {
            return Locale.JAPANESE;
        } else if (ZH_CN.equals(lang)) {
            return Locale.SIMPLIFIED_CHINESE;
        } else if (ZH_TW.equals(lang)) {
            return Locale.TRADITIONAL_CHINESE;
        } else if (TH.equals(lang)) {
            return new Locale(TH);
        } else {
            return Locale.getDefault();
        }
    }

    public static boolean isCurrentLanguage(String language) {
        String sdkLanguage = PangSdk.getInstance().getLanguage();
        // A null SDK language means none was chosen, so the device-derived code is compared
        // instead.
        if (sdkLanguage == null) {
            sdkLanguage = getLanguageFormDevice();
        }
        return sdkLanguage.equals(language);
    }

    public static boolean isSupportedLanguage(String language) {
        // The argument must be non-null, since switching on a null string throws
        // NullPointerException; matching is case-sensitive.
        switch (language) {
            case LanguageUtil.EN:
            case LanguageUtil.JA:
            case LanguageUtil.KO:
            case LanguageUtil.TH:
            case LanguageUtil.ZH_CN:
            case LanguageUtil.ZH_TW:
                return true;
            default:
                return false;
        }
    }
}
