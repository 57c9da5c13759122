package com.zalsabex.sdk.helper;

import android.content.Context;

import java.util.Locale;

/**
 * The user's locale, as the server spells it.
 */
public final class LocaleHelper {
    private LocaleHelper() {
    }

    public static Locale getDefaultLocale(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    /** language_COUNTRY, e.g. en_US; the language alone when there is no country. */
    public static String getLocaleStringForServer(Locale locale) {
        String country = locale.getCountry();
        return country.isEmpty() ? locale.getLanguage() : locale.getLanguage() + "_" + country;
    }
}
