// Stand-in for Google Play Billing (com.android.billingclient.api): what the stand-in Play Store was given,
// the products it lists and the purchases the signed-in Play account owns. Nothing here adds a purchase:
// the list starts empty, and only a test may put one in.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class StandInStore {
    private static final Map<String, ProductDetails> products = new LinkedHashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();

    private StandInStore() {
    }

    /** Lists a product (built from its JSON) in the store. */
    public static synchronized void addProduct(ProductDetails details) {
        products.put(details.getProductId(), details);
    }

    static synchronized ProductDetails product(String id) {
        return products.get(id);
    }

    /** Purchases the Play account owns. */
    public static synchronized List<Purchase> owned() {
        return owned;
    }

    static synchronized Purchase ownedByToken(String token) {
        for (Purchase p : owned) if (p.getPurchaseToken().equals(token)) return p;
        return null;
    }

    static String countryCode() {
        return Locale.getDefault().getCountry();
    }

    public static synchronized void clear() {
        products.clear();
        owned.clear();
    }
}
