/*
 * Parses a pricing JSON object into private nested models: app point info, promos, per-channel
 * subscription state, channels with their SKUs, rebates and app items. toPaymentChannelList then
 * flattens those models into PaymentChannel objects, one per channel, each holding one
 * Denomination per purchasable SKU. While flattening it adds up promo bonuses, attaches
 * subscription state, renames items that have a valid rebate, and drops items whose rebate cannot
 * be bought. The String entry point returns null for empty or malformed input. Pricing objects are
 * only built by parse, and toPaymentChannelList reads their fields directly.
 */
package com.zalsabex.sdk.networking.model;

import android.text.TextUtils;

import androidx.collection.LongSparseArray;

import com.zalsabex.sdk.helper.BBLogger;
import com.ixtefen.pay.android.data.GGPayment.Denomination;
import com.ixtefen.pay.android.data.GGPayment.PaymentChannel;
import com.ixtefen.pay.android.data.GGPaymentAppItem;
import com.ixtefen.pay.android.ndk.RebateOptionItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pricing implements Serializable {

    /**
     * All fields stay null when parse receives null. Otherwise app, promoList and channels are
     * never null, because their parsers fall back to empty values, while subscription is null when
     * "subscriptions" is absent.
     */
    private App app;
    private List<Promo> promoList;
    private Subscription subscription;
    private List<Channel> channels;
    private List<RebateOptionItem> rebates;
    private List<GGPaymentAppItem> appItems;

    /**
     * Each section is parsed independently, so a missing key affects only its own field.
     */
    public static Pricing parse(JSONObject json) {
        Pricing entity = new Pricing();

        if (json == null) return entity;

        App app = App.parse(json.optJSONObject("app"));
        List<Promo> promoList = Promo.parseList(json.optJSONArray("promos"));
        Subscription subscription = Subscription.parse(json.optJSONObject("subscriptions"));
        List<Channel> channels = Channel.parseList(json.optJSONArray("channels"));
        List<RebateOptionItem> rebates = RebateOptionItem.parseList(json.optJSONArray("rebates"));
        List<GGPaymentAppItem> items = GGPaymentAppItem.parseList(json.optJSONArray("app_items"));

        entity.app = app;
        entity.promoList = promoList;
        entity.subscription = subscription;
        entity.channels = channels;
        entity.rebates = rebates;
        entity.appItems = items;

        return entity;
    }

    /**
     * Returns null both for empty text and for text that is not a JSON object; the parse error is
     * logged.
     */
    static List<PaymentChannel> toPaymentChannelList(final String json) {
        if (TextUtils.isEmpty(json)) return null;

        try {
            JSONObject object = new JSONObject(json);
            return toPaymentChannelList(object);
        } catch (JSONException e) {
            BBLogger.e(e);
            return null;
        }
    }

    /**
     * Parses everything once, indexes rebates by id, and then walks channels and their SKUs in
     * array order to build the output.
     */
    private static List<PaymentChannel> toPaymentChannelList(final JSONObject json) {
        if (json == null) return null;

        final Pricing pricing = parse(json);

        final App app = pricing.app;
        final List<Promo> promoList = pricing.promoList;
        final Subscription subscriptions = pricing.subscription;
        final List<Channel> channels = pricing.channels;

        // Rebates are keyed by rebateId; if two rebates share an id, the later one replaces the
        // earlier.
        LongSparseArray<RebateOptionItem> rebateOptionItemSet = new LongSparseArray<>();
        if (pricing.rebates != null) {
            for (RebateOptionItem item : pricing.rebates) {
                rebateOptionItemSet.put(item.rebateId, item);
            }
        }

        List<PaymentChannel> channelList = new ArrayList<>();

        for (Channel channel : channels) {
            PaymentChannel channelEntity = new PaymentChannel();
            channelEntity.setChannelId(channel.id);
            channelEntity.setName(channel.info.name);
            channelEntity.setIconUrl(channel.info.icon);
            channelEntity.setDescription(channel.info.description);
            channelEntity.setFlag(channel.info.flag);

            List<Denomination> denominations = new ArrayList<>();
            for (Channel.Sku item : channel.items) {
                String name = item.name;
                // Every denomination gets the same point icon from the app section.
                String iconUrl = app.pointIcon;
                String id = item.id;
                Integer pointValue = item.appPointAmount;
                String topupAmount = item.price;
                long rebateId = item.rebateCardId;
                long appItemId = item.appItemId;

                // Both totals restart for each SKU and add up the bonus of every promo that
                // applies to it.
                int totalBonus = 0;
                int oneTimeBonus = 0;

                for (Promo promo : promoList) {
                    // A promo applies when its targets list this item id under this channel id, or
                    // when it covers all items; it counts once even when both are true.
                    if (promo.hasItem(channel.id, item.id) || promo.isOnAllItems) {
                        // Promo bonus is a percentage of the base point amount, rounded up
                        int bonus = (int) Math.ceil(item.appPointAmount * promo.appPointBonus / 100);
                        // Example: 250 base points with a 12.5 bonus gives 3125.0 / 100 = 31.25,
                        // which rounds up to 32. A missing bonus is NaN, and casting NaN to int
                        // gives 0, so it adds nothing.
                        totalBonus += bonus;
                        // One-time bonuses are a subset of the total; they are counted in both
                        // sums.
                        if (promo.isOneTimePromo) {
                            oneTimeBonus += bonus;
                        }
                    }
                }

                boolean hasBonus = totalBonus > 0;

                Denomination denomination = new Denomination(name, id, pointValue, iconUrl, topupAmount, hasBonus, totalBonus, oneTimeBonus);
                denomination.setRebateId(rebateId);
                denomination.setAppItemId(appItemId);
                denomination.setPointName(app.pointName);

                // Only SKUs that carry their own subscription block get one. Without server-side
                // state for this channel and item, status is -1 and the times are 0, the same
                // defaults that Info.parse uses.
                if (item.subscription != null) {
                    Subscription.Item.Info subItemInfo = null;
                    int status = -1;
                    long lastPaymentTime = 0;
                    long gracePeriodExpire = 0;
                    long onHoldSince = 0;

                    if (subscriptions != null) {
                        subItemInfo =  subscriptions.get(channel.id, item.id);
                    }

                    if (subItemInfo != null) {
                        status = subItemInfo.status;
                        lastPaymentTime = subItemInfo.lastPaymentTime;
                        gracePeriodExpire = subItemInfo.gracePeriodExpire;
                        onHoldSince = subItemInfo.onHoldSince;
                    }

                    denomination.setSubscription(
                            new Denomination.Subscription(
                                    item.subscription.period,
                                    status,
                                    lastPaymentTime,
                                    gracePeriodExpire,
                                    item.subscription.introPrice,
                                    item.subscription.introCycle,
                                    item.subscription.introCurrencyAmount,
                                    onHoldSince)
                    );
                }

                // Returns null when no rebate has this id, and then the denomination is kept
                // unchanged.
                RebateOptionItem rebate = rebateOptionItemSet.get(rebateId);

                if (rebate != null) {
                    if (rebate.validToPurchase) {
                        denomination.setName(rebate.name);
                    } else {
                        // A SKU whose rebate is not valid to purchase is dropped from the channel.
                        // Any subscription already attached to it is discarded with it.
                        continue;
                    }
                }

                denominations.add(denomination);
            }
            // A channel is still added even if every one of its SKUs was dropped, leaving it with
            // an empty item list.
            channelEntity.setItems(denominations);
            channelList.add(channelEntity);
        }
        return channelList;
    }

    /**
     * Point icon and name shared by all denominations; with no "app" object both stay null, and a
     * missing key gives an empty string.
     */
    private static class App implements Serializable {

        private String pointIcon;
        private String pointName;

        private static App parse(JSONObject json) {
            App entity = new App();

            if (json == null) return entity;

            entity.pointIcon = json.optString("point_icon", "");
            entity.pointName = json.optString("point_name", "");

            return entity;
        }
    }

    private static class Promo implements Serializable {

        private long id;
        /**
         * A percentage of the SKU's base point amount; it is NaN when the key is missing.
         */
        private float appPointBonus;
        private boolean isOnAllItems;
        private boolean isOneTimePromo;
        /**
         * Maps a channel id to the set of item ids this promo targets in that channel.
         */
        private Map<String, Set<String>> targetItems;

        private Promo() {
            targetItems = new HashMap<>();
        }

        /**
         * Both the missing-key case and a null set are treated as no match.
         */
        private boolean hasItem(String channelId, String itemId) {
            if (!targetItems.containsKey(channelId)) return false;
            Set<String> ids = targetItems.get(channelId);
            if (ids == null) return false;
            return ids.contains(itemId);
        }

        /**
         * Returns null for a null object, so parseList can skip array slots that are not objects.
         */
        private static Promo parse(JSONObject json) {
            if (json == null) return null;

            Promo entity = new Promo();

            entity.id = json.optLong("id");
            entity.appPointBonus = (float) json.optDouble("app_point_bonus");
            entity.isOnAllItems = json.optBoolean("is_on_all_items");
            entity.isOneTimePromo = json.optBoolean("is_one_time_promo");

            JSONObject targetItemsObject = json.optJSONObject("target_items");
            // Without "target_items" the map stays empty, and only isOnAllItems can make this
            // promo apply.
            if (targetItemsObject == null) return entity;

            Iterator<String> targetItemsKey = targetItemsObject.keys();
            while (targetItemsKey.hasNext()) {
                String channelId = targetItemsKey.next();
                Object rawObj = targetItemsObject.opt(channelId);
                // A channel whose value is not an array is ignored. Each array element is read as
                // a string, so numeric item ids match their text form.
                if (rawObj instanceof JSONArray) {
                    Set<String> set = new HashSet<>();
                    entity.targetItems.put(channelId, set);
                    JSONArray array = (JSONArray) rawObj;
                    for (int i=0; i<array.length(); i++) {
                        set.add(array.optString(i));
                    }
                }
            }

            return entity;
        }

        private static List<Promo> parseList(JSONArray json) {
            List<Promo> list = new ArrayList<>();

            if (json == null) return list;

            for (int i=0; i<json.length(); i++) {
                Promo promo = parse(json.optJSONObject(i));
                if (promo != null) {
                    list.add(promo);
                }
            }
            return list;
        }
    }

    /**
     * A three-level lookup: channel id to Item, then item id to Info, which holds the server-side
     * subscription state.
     */
    private static class Subscription implements Serializable {

        private Map<String, Item> channels;

        /**
         * Returns null when the object is absent; entries whose value is not an object are
         * skipped.
         */
        private static Subscription parse(JSONObject json) {
            if (json == null) return null;

            Subscription subItem = new Subscription();

            subItem.channels = new HashMap<>();

            Iterator<String> channelIdIterator = json.keys();
            while (channelIdIterator.hasNext()) {
                String channelId = channelIdIterator.next();
                Object rawChannelSubInfo = json.opt(channelId);
                if (rawChannelSubInfo instanceof JSONObject) {
                    Item item = Item.parse((JSONObject) rawChannelSubInfo);
                    if (item != null) {
                        subItem.channels.put(channelId, item);
                    }
                }
            }

            return subItem;
        }

        /**
         * A missing level at any step (map, channel, item info or item id) returns null instead of
         * throwing.
         */
        private Item.Info get(final String channelId, final String itemId) {
            if (channels == null) return null;
            if (!channels.containsKey(channelId)) {
                return null;
            }

            Item item = channels.get(channelId);
            if (item == null) {
                return null;
            }

            if (item.info == null) {
                return null;
            }

            if (!item.info.containsKey(itemId)) {
                return null;
            }

            return item.info.get(itemId);
        }

        private static class Item implements Serializable {
            private Map<String, Info> info;

            /**
             * Entries whose value is not an object are skipped, so info holds only parsed Info
             * records.
             */
            private static Item parse(JSONObject json) {
                if (json == null) return null;

                Item subChannelItem = new Item();

                subChannelItem.info = new HashMap<>();

                Iterator<String> itemIdIterator = json.keys();
                while (itemIdIterator.hasNext()) {
                    String itemId = itemIdIterator.next();
                    Object rawObj = json.opt(itemId);
                    if (rawObj instanceof JSONObject) {
                        Info subItemInfo = Info.parse((JSONObject) rawObj);
                        if (subItemInfo != null) {
                            subChannelItem.info.put(itemId, subItemInfo);
                        }
                    }
                }

                return subChannelItem;
            }

            private static class Info implements Serializable {
                private int status;
                private long lastPaymentTime;
                private long gracePeriodExpire;
                private long onHoldSince;

                /**
                 * Missing keys give status -1 and times of 0.
                 */
                private static Info parse(JSONObject json) {
                    if (json == null) return null;

                    Info subItemInfo = new Info();

                    subItemInfo.status = json.optInt("status", -1);
                    subItemInfo.lastPaymentTime = json.optLong("last_payment_time", 0);
                    subItemInfo.gracePeriodExpire = json.optLong("grace_period_expire", 0);
                    subItemInfo.onHoldSince = json.optLong("on_hold_since", 0);

                    return subItemInfo;
                }
            }
        }
    }

    private static class Channel implements Serializable {

        private String id;
        private Info info;
        private List<Sku> items;

        /**
         * A null object yields a Channel whose id, info and items are all null.
         */
        private static Channel parse(JSONObject json) {
            Channel entity = new Channel();

            if (json == null) return entity;

            entity.id = json.optString("id");
            entity.info = Info.parse(json.optJSONObject("info"));
            entity.items = Sku.parseList(json.optJSONArray("items"));

            return entity;
        }

        private static List<Channel> parseList(JSONArray json) {
            List<Channel> list = new ArrayList<>();

            if (json == null) return list;

            for (int i=0; i<json.length(); i++) {
                list.add(parse(json.optJSONObject(i)));
            }

            return list;
        }

        private static class Info implements Serializable {

            private long channelId;
            private String name;
            private String description;
            private int priority;
            private String icon;
            private int flag;

            /**
             * Missing keys give empty strings for the text fields and 0 for the numbers.
             */
            private static Info parse(JSONObject json) {
                Info entity = new Info();

                if (json == null) return entity;

                entity.channelId = json.optLong("channel_id", 0);
                entity.name = json.optString("name");
                entity.description = json.optString("description");
                entity.priority = json.optInt("priority");
                entity.icon = json.optString("icon");
                entity.flag = json.optInt("flag");

                return entity;
            }
        }

        private static class Sku implements Serializable {

            private String id;
            private String name;
            private int appPointAmount;
            private String price;
            /**
             * It is NaN when "currency_amount" is missing, because optDouble without a fallback
             * returns NaN.
             */
            private float currencyAmount;
            private String currency;
            private long rebateCardId;
            private long appItemId;
            /**
             * Stays null unless the SKU JSON has a "subscription" object; toPaymentChannelList
             * uses this null to decide whether a denomination gets a subscription.
             */
            private Sub subscription;

            private static class Sub implements Serializable {
                private int period;
                private String introPrice;
                private double introCurrencyAmount;
                private int introCycle;

                /**
                 * Missing keys give period 0, an empty intro price, and an intro amount and cycle
                 * of 0.
                 */
                private static Sub parse(JSONObject json) {
                    if (json == null) return null;

                    Sub subItem = new Sub();

                    subItem.period = json.optInt("period", 0);
                    subItem.introPrice = json.optString("intro_price", "");
                    subItem.introCurrencyAmount = json.optDouble("intro_currency_amount", 0);
                    subItem.introCycle = json.optInt("intro_cycle", 0);

                    return subItem;
                }
            }

            /**
             * Both the rebate card id and the app item id default to 0 when missing.
             */
            private static Sku parse(JSONObject json) {
                if (json == null) return null;

                Sku entity = new Sku();

                entity.id = json.optString("id");
                entity.name = json.optString("name");
                entity.appPointAmount = json.optInt("app_point_amount");
                entity.price = json.optString("price");
                entity.currencyAmount = (float) json.optDouble("currency_amount");
                entity.currency = json.optString("currency");
                entity.rebateCardId = json.optLong("rebate_card_id", 0);
                entity.appItemId = json.optLong("app_item_id", 0);
                entity.subscription = Sub.parse(json.optJSONObject("subscription"));

                return entity;
            }

            /**
             * Slots that are not objects parse to null and are skipped, so the list holds only
             * real SKUs.
             */
            private static List<Sku> parseList(JSONArray json) {
                List<Sku> list = new ArrayList<>();

                if (json == null) return list;

                for (int i=0; i<json.length(); i++) {
                    Sku sku = parse(json.optJSONObject(i));
                    if (sku != null) {
                        list.add(sku);
                    }
                }

                return list;
            }
        }
    }

}
