/*
 * Static helpers that report free disk space and device details: SIM or locale country, language,
 * locale, carrier name and OS API level. The country lookups share getSimCountry and fall back to
 * "ZZ" when nothing is found.
 */
package com.nhn.smartdl;

import android.content.Context;
import android.os.Build;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.math.BigInteger;
import java.util.Locale;

public class SmartDLClient {
  private static final String TAG = "SmartDLClient";

  public static boolean canDownloadToDisk(String dirPath, long downloadBytes) {
    long avail = getAvailableSpace(dirPath);
    Log.i(TAG, String.format("Download bytes / Available bytes : %d / %d", downloadBytes, avail));

    // The check is strictly greater, so free space exactly equal to downloadBytes gives false.
    if (avail > downloadBytes) return true;

    return false;
  }

  public static long getAvailableSpace(String dir) {
    StatFs statsGet = getStats(dir);
    long block;
    long avail;

    // Below API 18 the int-returning getters are used; newer levels use the long versions.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
      avail = statsGet.getAvailableBlocks();
      block = statsGet.getBlockSize();
    } else {
      avail = statsGet.getAvailableBlocksLong();
      block = statsGet.getBlockSizeLong();
    }
    Log.i(TAG, String.format("Available blocks * block size : %d * %d", avail, block));

    // The product is computed as a BigInteger and then narrowed with longValue, which keeps the
    // low 64 bits; for example, 1000 blocks of 4096 bytes yield 4,096,000.
    return BigInteger.valueOf(avail)
            .multiply(BigInteger.valueOf(block))
            .longValue();
  }

  public static String getCountryCode(Context context) {
    // The SIM country comes first, then the locale country, then "ZZ"; for example, an en-US
    // device with no SIM country gives "US".
    String result = getSimCountry(context);
    if (isNullOrEmpty(result)) {
      result = Locale.getDefault().getCountry();
      if (isNullOrEmpty(result)) {
        result = "ZZ";
      }
    }
    return result;
  }

  public static String getLanguage() {
    return Locale.getDefault().getLanguage();
  }

  public static String getLocale() {
    return Locale.getDefault().toString();
  }

  public static String getMobileCarrier(Context context) {
    TelephonyManager telephonyManager = getTelephonyManager(context);
    if (null == telephonyManager) return "";

    return telephonyManager.getNetworkOperatorName();
  }

  public static String getMobileCountry(Context context) {
    // Unlike getCountryCode, this never consults the locale: a missing SIM country gives "ZZ".
    String result = getSimCountry(context);

    if (isNullOrEmpty(result)) {
      result = "ZZ";
    }

    return result;
  }

  public static String getOsVersion() {
    // Returns the API level as a numeric string such as "21", not a release name.
    return Build.VERSION.SDK_INT+"";
  }

  private static String getSimCountry(Context context) {
    String country = null;
    TelephonyManager telephonyManager = getTelephonyManager(context);

    if (null == telephonyManager) return null;

    country = telephonyManager.getSimCountryIso();

    if (null != country) {
      // Upper-cased with the default locale so that, for example, "kr" becomes "KR", the same form
      // as Locale.getCountry values.
      country = country.toUpperCase();
    }

    return country;
  }

  private static StatFs getStats(String path)
  {
    return new StatFs(path);
  }

  private static TelephonyManager getTelephonyManager(Context context) {
    try {
      // Any exception from getSystemService becomes null, which callers treat as having no
      // telephony data.
      return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    } catch (Exception e) {
    }

    return null;
  }

  private static boolean isNullOrEmpty(String input) {
    return input == null || input.equals("");
  }
}
