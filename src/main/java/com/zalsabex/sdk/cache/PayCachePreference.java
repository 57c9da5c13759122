/*
 * Remembers purchase tokens already committed, in one preferences file together with a creation
 * time, so that hit can check a purchase before it is committed again. The same file also keeps
 * per-account transaction info as JSON. The token set and the creation time are mirrored in fields
 * of a lazily built singleton and reloaded from the file when those fields are empty or zero. Once
 * the cache is older than the configured duration, the next cache or hit call wipes the whole
 * file, transaction info included. Static methods reach the instance through getInstance(context),
 * so only the first context passed is ever used.
 */
package com.zalsabex.sdk.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.zalsabex.sdk.GGPlatform;
import com.zalsabex.sdk.SDKConstants;
import com.zalsabex.sdk.helper.BBLogger;
import com.ixtefen.pay.android.data.UserTransactionInfo;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Preference which caches the committed purchase tokens
 * and the user transaction information.
 */
public class PayCachePreference {

    private final SharedPreferences sharedPreferences;
    private static final String PREF_NAME = "com.ixtefen.android.msdk.PayCachePreference";
    private static final String KEY_TIME_CREATED = "TIME_CREATED";
    private static final String KEY_TRANSACTION_INFO_PREFIX = "TRANSACTION_INFO_";

    private Set<String> cache;
    private static final String KEY_COMMIT_CACHE = "COMMIT_CACHE";

    private long timeCreated;

    private static volatile PayCachePreference INSTANCE;

    private PayCachePreference(Context context){
        sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static PayCachePreference getInstance(){
        return getInstance(GGPlatform.getApplicationContext());
    }

    public static PayCachePreference getInstance(Context context){
        if (INSTANCE ==null) {
            synchronized (PayCachePreference.class){
                if(INSTANCE ==null) {
                    INSTANCE = new PayCachePreference(context);
                }
            }
        }
        return INSTANCE;
    }

    public static void cache(Context context, Purchase purchase){
        if (purchase == null) {
            return;
        }

        ArrayList<String> skus = purchase.getSkus();
        // Only the first sku is compared against the two test ids, and purchases matching either
        // are never cached.
        if ("9999".equals(skus.get(0)) || "android.test.purchased".equals(skus.get(0))) {
            return;
        }

        // On first use the stored time is 0, so for any duration shorter than the current epoch
        // time the cache counts as expired. It is then cleared and the clock restarts at now.
        if(clearCacheIfExpired(context)){
            updateTimeCreated(context);
        }
        String purchaseToken = purchase.getPurchaseToken();
        // getCache returns the same set held in the field, so the token is added to the in-memory
        // set before it is saved.
        Set<String> currentCache = getCache(context);
        if(currentCache.contains(purchaseToken)){
            return;
        }
        currentCache.add(purchaseToken);
        saveCache(context, currentCache);
    }

    public static boolean hit(Context context, Purchase purchase){
        if(purchase == null){
            return false;
        }
        // A cache found expired is wiped and reported as a miss, so an old token counts as not
        // committed.
        if(clearCacheIfExpired(context)){
            return false;
        }
        String purchaseToken = purchase.getPurchaseToken();
        return getCache(context).contains(purchaseToken);
    }

    private static void saveCache(Context context, Set<String> currentCache){
        // The whole set is rewritten as a JSON array with apply, which writes to disk
        // asynchronously. The field is updated at once so in-process reads see the new set.
        SharedPreferences.Editor editor = getInstance(context).sharedPreferences.edit();
        JSONArray jsonArray = new JSONArray();
        for(String item: currentCache){
            jsonArray.put(item);
        }
        editor.putString(KEY_COMMIT_CACHE, jsonArray.toString());
        editor.apply();
        getInstance(context).cache = currentCache;
    }

    private static Set<String> getCache(Context context){
        // An empty in-memory set counts as not loaded, so it is re-read from the file. A corrupt
        // string is logged and yields an empty set.
        if(null != getInstance(context).cache && !getInstance(context).cache.isEmpty()){
            return getInstance(context).cache;
        }
        String cacheString = getInstance(context).sharedPreferences.getString(KEY_COMMIT_CACHE, "[]");
        JSONArray cacheJson = null;
        try{
            cacheJson = new JSONArray(cacheString);
        }catch (JSONException jsonException){
            BBLogger.e(jsonException);
        }
        Set<String> result = new HashSet<>();
        if(null != cacheJson){
            for(int i  = 0 ; i < cacheJson.length() ; i++){
                String purchaseToken = cacheJson.optString(i);
                result.add(purchaseToken);
            }
        }
        getInstance(context).cache = result;
        return result;
    }

    /**
     * clear commit request cache if expired
     */
    private static boolean clearCacheIfExpired(Context context){
        if(!isExpired(context)){
            return false;
        }
        getInstance(context).timeCreated = 0L;
        getInstance(context).cache = null;
        SharedPreferences.Editor editor = getInstance(context).sharedPreferences.edit();
        // clear removes every key in the file, so transaction info saved by saveTransactionInfo is
        // lost on expiry too.
        editor.clear();
        editor.apply();
        return true;
    }

    private static boolean isExpired(Context context){
        return System.currentTimeMillis() - timeCreated(context) > SDKConstants.getCommitRequestCacheDurationMs();
    }

    private static void updateTimeCreated(Context context){
        long currentTime = System.currentTimeMillis();
        SharedPreferences.Editor sharedPreferenceEditor = getInstance(context).sharedPreferences.edit();
        sharedPreferenceEditor.putLong(KEY_TIME_CREATED, currentTime);
        sharedPreferenceEditor.apply();
        getInstance(context).timeCreated = currentTime;
    }

    private static long timeCreated(Context context){
        // A zero field means "not loaded yet", so the stored value (default 0) is read and kept.
        if(getInstance(context).timeCreated > 0L){
            return getInstance(context).timeCreated;
        }
        getInstance(context).timeCreated = getInstance(context).sharedPreferences.getLong(KEY_TIME_CREATED, 0);
        return getInstance(context).timeCreated;
    }


    public void saveTransactionInfo(String accountId, String language, String openId){
        UserTransactionInfo info = new UserTransactionInfo(accountId, language, openId);
        String json = info.toJson();
        SharedPreferences.Editor sharedPreferenceEditor = sharedPreferences.edit();
        // Info is keyed by the prefix plus the account id, so a later save for the same id
        // overwrites the earlier entry.
        sharedPreferenceEditor.putString(KEY_TRANSACTION_INFO_PREFIX + accountId, json);
        sharedPreferenceEditor.apply();
    }

    public UserTransactionInfo getTransactionInfo(String accountId){
        String json = sharedPreferences.getString(KEY_TRANSACTION_INFO_PREFIX + accountId,"{}");
        UserTransactionInfo info = null;
        try{
            Gson gson = new Gson();
            info = gson.fromJson(json, UserTransactionInfo.class);
            // Stored info is returned only when its accountId matches the requested one. Any parse
            // failure or mismatch falls through to a freshly constructed info instead of null.
            if(TextUtils.equals(accountId, info.accountId)){
                return info;
            }
        }catch (Exception exception){
            BBLogger.e(exception);
        }
        return new UserTransactionInfo();
    }
}
