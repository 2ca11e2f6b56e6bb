/*
 * Stateless static helpers. They ask the package manager which of this app's activities match an
 * intent, build a lowercase hex SHA-1 of a string (createUserHash salts it with the current time),
 * turn org.json trees into nested Map and List values, get the app's launch intent, and check
 * whether the caller is on the main thread. The two JSON converters call each other to handle
 * nesting, and createUserHash relies on getHash.
 */
package com.galratix.android.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Util {
    private Util() {}

    /**
     * Returns true only when some activity that resolves the intent belongs to this app's package
     * and its name equals clazz's fully qualified name. A null argument, a null result list or no
     * match gives false.
     */
    public static boolean isDefinedSpecifiedActivityInManifest(Context context, Intent intent, Class<? extends Activity> clazz) {
        boolean ret = false;
        if(context == null || intent == null || clazz == null) return ret;

        PackageManager manager = context.getPackageManager();
        String packageName = context.getPackageName();
        List<ResolveInfo> infos = manager.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
        if (infos == null) return ret;
        for(ResolveInfo info : infos) {
            if(info == null) continue;

            String filterPackageName = null;
            ActivityInfo activityInfo = info.activityInfo;
            // If activityInfo is null, filterPackageName stays null, so the equals check below
            // fails and the && stops before activityInfo.name is read.
            if(activityInfo != null) filterPackageName = activityInfo.applicationInfo.packageName;

            if(packageName.equals(filterPackageName) && clazz.getName().equals(activityInfo.name)) {
                return true;
            }
        }

        return ret;
    }

    /**
     * Collects the class names of all resolving activities that are declared in this package, in
     * the order the resolver returned them. A null argument or no match gives an empty, non-null
     * list.
     */
    public static List<String> getSpecifiedActivityInManifest(Context context, Intent intent) {
        List<String> ret = new ArrayList<String>();
        if(context == null || intent == null) return ret;

        PackageManager manager = context.getPackageManager();
        String packageName = context.getPackageName();
        List<ResolveInfo> infos = manager.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
        if (infos == null) return ret;
        for(ResolveInfo info : infos) {
            if(info == null) continue;

            String filterPackageName = null;
            ActivityInfo activityInfo = info.activityInfo;
            if(activityInfo != null) filterPackageName = activityInfo.applicationInfo.packageName;

            if(packageName.equals(filterPackageName)) {
                ret.add(activityInfo.name);
            }
        }

        return ret;
    }

    @SuppressLint("SimpleDateFormat")
    public static String createUserHash(String sesId) {
        String userHash = "";
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddkkmmss");
        String tmp = sesId + sdf.format(date);
        try {
            userHash = getHash(tmp);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return userHash;
    }

    /**
     * SHA-1 gives 20 bytes, so the result is 40 lowercase hex characters. The string is encoded
     * with the platform default charset, an unavailable algorithm yields "", and a null source
     * throws.
     */
    public static String getHash(String source) {
        String tmp = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(source.getBytes());

            //	バイト列のハッシュ値を算出
            byte[] hash = digest.digest();

            //	ハッシュ値を文字列に変換
            int length = hash.length;
            for (int idx = 0; idx < length; ++idx) {
                int byteData = hash[idx];
                // Java bytes are signed, so adding 256 maps the range -128..-1 to 128..255; for
                // example -16 becomes 240, which prints as "f0".
                if (byteData < 0) {
                    byteData += 256;
                }

                // Pads single-digit values so every byte takes two characters; for example 10
                // prints as "a" and is stored as "0a".
                if (byteData < 16) {
                    tmp = tmp + "0" + Integer.toString(byteData, 16);
                } else {
                    tmp += Integer.toString(byteData, 16);
                }
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return tmp;
    }

    /**
     * Nested objects become Maps and arrays become Lists, recursively. Any other value, including
     * the JSONObject.NULL sentinel, is stored as get returned it. A null json gives an empty map,
     * and key order is not kept because the result is a HashMap.
     */
    public static Map<String, Object> convertJsonToMap(JSONObject json) throws JSONException {
        Map<String, Object> retMap = new HashMap<String, Object>();
        if(json == null) {
            return retMap;
        }

        Iterator<String> iterator = json.keys();
        while(iterator.hasNext()) {
            String key = iterator.next();
            Object value = json.get(key);
            if (value instanceof JSONObject) {
                value = convertJsonToMap((JSONObject) value);
            } else if(value instanceof JSONArray) {
                value = convertJsonArrayToList((JSONArray)value);
            }
            retMap.put(key, value);
        }
        return retMap;
    }

    /**
     * Mirrors convertJsonToMap for arrays and keeps element order; unlike that method it has no
     * null check, so the caller must pass a non-null array.
     */
    public static List<Object> convertJsonArrayToList(JSONArray jsonArray) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for(int i=0; i < jsonArray.length(); i++) {
            Object value = jsonArray.get(i);
            if (value instanceof JSONObject) {
                value = convertJsonToMap((JSONObject)value);
            }
            else if(value instanceof JSONArray) {
                value = convertJsonArrayToList((JSONArray)value);
            }
            list.add(value);
        }
        return list;
    }

    /**
     * 起動アプリからLauncer Activityを取得する
     */
    public static Intent findLauncherIntent(Context context) {
        if(context == null) {
            return null;
        }

        PackageManager packageManager = context.getPackageManager();
        // Yields null when the package declares no launcher activity.
        return packageManager.getLaunchIntentForPackage(context.getPackageName());
    }

    /**
     * UIスレッド処理か否かを判別する
     * @return UIスレッド処理であればtrue
     */
    public static boolean isUIThread() {
        // True only when the current thread is the very thread object that runs the main looper.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
}
