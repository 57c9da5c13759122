/*
 * Keeps guest credentials in two places, a preferences file and the user data of a device account
 * whose type is built from the app id and variant, so that either copy can restore the other. Each
 * load reads only the guest uid and password pair from both stores, reconciles them through sync
 * and returns the preference view. save and clear write or wipe both stores, while remove touches
 * only the preferences. Account errors are logged and swallowed so the preference path keeps
 * working. The helper is a lazily built singleton whose constructor and account type both read the
 * platform's application context, so that context must exist before first use.
 */
package com.zalsabex.sdk.cache;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.util.ObjectsCompat;

import com.zalsabex.sdk.GGPlatform;
import com.zalsabex.sdk.helper.BBLogger;
import com.zalsabex.sdk.helper.Helper;

import java.util.HashMap;
import java.util.Map;

/**
 * A storage cache which is backed by {@link AccountManager}, with a shared
 * preference storage as fallback.
 */
public class AccountManagerHelper extends StorageCache {

    private static final String FALLBACK_SHARED_PREF_FILE_NAME = "com.ixtefen.msdk.persist.fallback";

    private static volatile AccountManagerHelper sInstance;

    /**
     * Being static, the type is computed once at class initialisation, and each app id and variant
     * pair gets its own account type.
     */
    private static final String
            ACCOUNT_TYPE = "com.ixtefen.msdk" +
            Helper.getIntegerAppId(GGPlatform.getApplicationContext()) +
            Helper.getMetaDataAppVariant(GGPlatform.getApplicationContext());

    private final AccountManager mAccountManager;
    private final SharedPrefStorage mFallbackStorage;


    private AccountManagerHelper() {
        this.mAccountManager = AccountManager.get(GGPlatform.getApplicationContext());
        this.mFallbackStorage = new SharedPrefStorage(
                GGPlatform.getApplicationContext(),
                FALLBACK_SHARED_PREF_FILE_NAME
        );
    }

    /**
     * Double-checked locking; the volatile field keeps other threads from seeing a partly built
     * instance.
     */
    public static AccountManagerHelper getInstance(){
        if(sInstance == null){
            synchronized (AccountManagerHelper.class){
                if(sInstance == null){
                    sInstance = new AccountManagerHelper();
                }
            }
        }
        return sInstance;
    }

    @Override
    public void save(Map<String, String> keyValues) {
        // The preferences are written before load() so the sync runs against them. The account
        // then receives the loaded guest keys with every incoming key laid over them, and the
        // incoming keys are written to the preferences once more so they hold the new values.
        this.mFallbackStorage.save(keyValues);
        Map<String, String> allKeyValues = load();
        for (String key : keyValues.keySet()) {
            allKeyValues.put(key, keyValues.get(key));
        }
        saveToAccountManager(allKeyValues);
        this.mFallbackStorage.save(keyValues);
    }

    @Override
    public Map<String, String> load() {
        Map<String, String> sharedPreferenceValues = loadFromSharedPreference();
        Map<String, String> accountManagerValues = loadFromAccountManager();
        sync(sharedPreferenceValues, accountManagerValues);
        return sharedPreferenceValues;
    }

    @Override
    public void remove(String key) {
        // Only the preferences lose the key; the account keeps its copy, so a later load can bring
        // the value back through sync's account-only merge.
        this.mFallbackStorage.remove(key);
    }

    @Override
    public void clear() {
        // The account is removed with no callback or handler, so the call is not awaited and clear
        // returns before removal finishes.
        this.mFallbackStorage.clear();
        try {
            Account account = getAccountFromAccountManager();
            if (account != null && ACCOUNT_TYPE.equals(account.type)) {
                mAccountManager.removeAccount(account, null, null);
            }
        } catch (Exception e) {
            BBLogger.e(e);
        }
    }

    /**
     * Sync data between self and shared preference.
     */
    private void sync(Map<String, String> sharedPreferenceValues, Map<String, String> accountValues) {
        // Both uids start at 0, and the branch below treats anything not above 0 as the account
        // holding no usable uid.
        long uidAccountManager = 0;
        long uidSharedPreference = 0;
        String guestUidKey = getGuestUidKey();
        String prevUid = accountValues.get(guestUidKey);
        String currUid = sharedPreferenceValues.get(guestUidKey);
        if (prevUid != null) {
            uidAccountManager = Long.parseLong(prevUid);
        }
        if (currUid != null) {
            uidSharedPreference = Long.parseLong(currUid);
        }
        Map<String, String> needToUpdate = new HashMap<>();
        Map<String, String> prevToCurr = new HashMap<>();
        Map<String, String> currToPrev = new HashMap<>();

        // currToPrev collects keys only the account has; the next loop fills prevToCurr with keys
        // only the preferences have, and fills needToUpdate with keys in both whose values differ,
        // carrying the account's value.
        for (Map.Entry<String, String> entry : accountValues.entrySet()) {
            if (entry != null && entry.getKey() != null && entry.getValue() != null) {
                if (!sharedPreferenceValues.containsKey(entry.getKey())) {
                    currToPrev.put(entry.getKey(), entry.getValue());
                }
            }
        }

        for (Map.Entry<String, String> entry : sharedPreferenceValues.entrySet()) {
            if (entry != null && entry.getKey() != null && entry.getValue() != null) {
                if (!accountValues.containsKey(entry.getKey())) {
                    prevToCurr.put(entry.getKey(), entry.getValue());
                } else {
                    if (!entry.getValue().equals(accountValues.get(entry.getKey()))) {
                        needToUpdate.put(entry.getKey(), accountValues.get(entry.getKey()));
                    }
                }
            }
        }

        // Account-only keys are merged into the returned map in every case, whichever store wins
        // below.
        sharedPreferenceValues.putAll(currToPrev);

        // A positive account uid makes the account win. For example, account uid 42 and preference
        // uid 17 put 42 into needToUpdate, so the returned map and the preferences both end up
        // with 42, and preference-only keys are pushed to the account.
        if (uidAccountManager > 0) {
            if (!needToUpdate.isEmpty() || !currToPrev.isEmpty()) {
                sharedPreferenceValues.putAll(needToUpdate);
                mFallbackStorage.save(sharedPreferenceValues);
            }
            if (!prevToCurr.isEmpty()) {
                saveToAccountManager(sharedPreferenceValues);
            }
        } else {
            // Without a positive account uid the preferences win: differing or preference-only
            // keys are written to the account, and needToUpdate is not applied. For example, a
            // preference uid 17 with no account creates the account from the preference pair.
            if (!needToUpdate.isEmpty() || !prevToCurr.isEmpty()) {
                saveToAccountManager(sharedPreferenceValues);
            }
            if (!currToPrev.isEmpty()) {
                mFallbackStorage.save(sharedPreferenceValues);
            }
        }
    }

    @Override
    public void putGuestInfo(long guestId, String password) {
        try {
            Account account = getAccountFromAccountManager();
            if (account == null || !ACCOUNT_TYPE.equals(account.type)) {
                String keyUid = getGuestUidKey();
                String keyPass = getGuestPasswordKey();
                String username = String.valueOf(guestId);
                String passwd = password;

                // Creating the account on the device with the guest info as user data
                account = new Account(username, ACCOUNT_TYPE);
                Bundle userdata = new Bundle();
                userdata.putString(keyUid, username);
                userdata.putString(keyPass, passwd);
                mAccountManager.addAccountExplicitly(account, passwd, userdata);
            } else {
                mAccountManager.setUserData(account, getGuestUidKey(), String.valueOf(guestId));
                mAccountManager.setUserData(account, getGuestPasswordKey(), password);
            }
        } catch (Exception e) {
            // ignore any exceptions to ensure the normal process works fine
            BBLogger.e(e);
        }
    }

    /**
     * Only the first account of the type is used, and null covers both "none found" and a failed
     * lookup.
     */
    private Account getAccountFromAccountManager(){
        try{
            Account[] accounts = mAccountManager.getAccountsByType(ACCOUNT_TYPE);
            return accounts.length > 0 ? accounts[0] : null;
        }catch (Exception e){
            BBLogger.e(e);
            return null;
        }
    }

    /**
     * The uid and password come back only as a pair: if either is missing or empty the map is
     * empty, and other keys in the file are never loaded here.
     */
    private Map<String, String> loadFromSharedPreference() {
        Map<String, String> map = new HashMap<>();
        Map<String, String> keyValues = this.mFallbackStorage.load();
        if (keyValues != null) {
            String guestUidKey = getGuestUidKey();
            String guestPassKey = getGuestPasswordKey();
            String guestUid = keyValues.get(guestUidKey);
            String guestPass = keyValues.get(guestPassKey);
            if (!TextUtils.isEmpty(guestUid) && !TextUtils.isEmpty(guestPass)) {
                map.put(guestUidKey, guestUid);
                map.put(guestPassKey, guestPass);
            }
        }
        return map;
    }

    /**
     * Same pair rule as the preference loader, applied to the account's user data.
     */
    private Map<String, String> loadFromAccountManager(){
        Map<String, String> map = new HashMap<>();
        try {
            Account account = getAccountFromAccountManager();
            if (account != null && ACCOUNT_TYPE.equals(account.type)) {
                String guest_uid_key = getGuestUidKey();
                String guest_pass_key = getGuestPasswordKey();
                String guest_uid = mAccountManager.getUserData(
                        account,
                        guest_uid_key
                );
                String guest_pass = mAccountManager.getUserData(
                        account,
                        guest_pass_key
                );
                if (!TextUtils.isEmpty(guest_uid) && !TextUtils.isEmpty(guest_pass)) {
                    map.put(guest_uid_key, guest_uid);
                    map.put(guest_pass_key, guest_pass);
                }
            }
        } catch (Exception e) {
            // ignore any exceptions to ensure the normal process works fine
            BBLogger.e(e);
        }
        return map;
    }

    private void saveToAccountManager(Map<String, String> incomingData) {
        if (incomingData == null) {
            return;
        }

        try {
            Account account = getAccountFromAccountManager();
            // A new account is created only when the data carries the uid key. It is named by that
            // uid, uses the password (possibly null), and stores every incoming entry as user
            // data. Without the uid key nothing is written.
            if (account == null || !ACCOUNT_TYPE.equals(account.type)) {
                if (incomingData.containsKey(getGuestUidKey())) {
                    String keyUid = getGuestUidKey();
                    String keyPass = getGuestPasswordKey();
                    String username = incomingData.get(keyUid);
                    String passwd = incomingData.containsKey(keyPass) ? incomingData.get(keyPass) : null;

                    // Creating the account on the device with the incoming data as user data
                    account = new Account(username, ACCOUNT_TYPE);
                    Bundle userdata = new Bundle();
                    for (Map.Entry<String, String> entry : incomingData.entrySet()) {
                        userdata.putString(entry.getKey(), entry.getValue());
                    }
                    mAccountManager.addAccountExplicitly(account, passwd, userdata);
                }
            } else {
                if (incomingData.entrySet() == null) {
                    return;
                }
                // An existing account gets each entry set individually, so keys absent from the
                // map keep their old user data.
                for (Map.Entry<String, String> entry : incomingData.entrySet()) {
                    mAccountManager.setUserData(account, entry.getKey(), entry.getValue());
                }
            }
        } catch (Exception e) {
            // ignore any exceptions to ensure the normal process works fine
            BBLogger.e(e);
        }
    }

    /**
     * The whole preference file is read here rather than the pair-filtered view, so a lone uid or
     * password in it still counts in the check below.
     */
    public String deleteGuestInfoSafely() {
        Map<String, String> sharedPreferenceValues = mFallbackStorage.load();
        Map<String, String> accountManagerValues = loadFromAccountManager();
        if (accountManagerValues == null) {
            return super.deleteGuestInfo();
        } else {
            String guestUidKey = getGuestUidKey();
            String guestPassKey = getGuestPasswordKey();

            String uidAccountManager = accountManagerValues.get(guestUidKey);
            String uidSharedPreference = sharedPreferenceValues.get(guestUidKey);
            String passAccountManager = accountManagerValues.get(guestPassKey);
            String passSharedPreference = sharedPreferenceValues.get(guestPassKey);

            // If the preferences hold a non-empty uid or password that fails the equality check against
            // the account's value, only the preference pair is removed, the account is kept, and
            // the preference uid is returned. Otherwise both stores are cleared and the account
            // uid, possibly null, is returned.
            if ((!TextUtils.isEmpty(uidSharedPreference) && !ObjectsCompat.equals(uidSharedPreference, uidAccountManager)) ||
                    (!TextUtils.isEmpty(passSharedPreference) && !ObjectsCompat.equals(passSharedPreference, passAccountManager))) {
                mFallbackStorage.remove(guestUidKey);
                mFallbackStorage.remove(guestPassKey);
                return uidSharedPreference;
            } else {
                clear();
                return uidAccountManager;
            }
        }
    }
}
