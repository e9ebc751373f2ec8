/*
 * Stand-in for the app store's in-app billing (a store app and its payment servers, which cannot
 * be had here): purchase() asks the store to sell a product and tells the listener, on the main
 * thread, whether it was paid. No store stands behind this one, so nothing is ever paid: it
 * always answers unpaid. Only tests install another AppStore (setInstance) that answers paid.
 */
package com.bm.falmabedi.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class AppStore {

    /** Told the outcome of one purchase. */
    public interface PurchaseListener {
        void onPurchaseFinished(String productId, boolean paid);
    }

    private static AppStore instance = new AppStore();

    public static AppStore getInstance() {
        return instance;
    }

    /** Replaces the store the app talks to. */
    public static void setInstance(AppStore store) {
        instance = store;
    }

    /** Starts buying the product; the answer comes later on the main thread, like a store's. */
    public void purchase(Activity activity, final String productId, final PurchaseListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(productId, false);
            }
        });
    }
}
