// Stand-in for Firebase Analytics (not the real SDK): logs each event (tag "FirebaseAnalytics")
// instead of sending it.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    /**
     * The context is ignored here, and every call returns the same object.
     */
    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.i("FirebaseAnalytics", "logEvent " + name + " " + params);
    }

    public static class Event {
        public static final String POST_SCORE = "post_score";
        public static final String SELECT_CONTENT = "select_content";
        public static final String SEARCH = "search";
        public static final String SHARE = "share";
        public static final String SELECT_PROMOTION = "select_promotion";
        public static final String VIEW_ITEM = "view_item";
        public static final String SPEND_VIRTUAL_CURRENCY = "spend_virtual_currency";
        public static final String ADD_PAYMENT_INFO = "add_payment_info";
        public static final String ADD_TO_WISHLIST = "add_to_wishlist";
        public static final String ADD_TO_CART = "add_to_cart";
        public static final String VIEW_ITEM_LIST = "view_item_list";
        public static final String LEVEL_UP = "level_up";
    }

    public static class Param {
        public static final String LEVEL = "level";
    }
}
