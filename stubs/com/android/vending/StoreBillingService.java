// Stand-in for the store's in-app billing service (v3): the store is not rebuilt here. It sells the
// catalog that the run gives it and answers unpaid: nobody owns anything until a test adds a purchase.
package com.android.vending;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreBillingService extends IInAppBillingService.Stub {

    private final Context mContext;
    private final Map<String, String> mCatalog;
    /** purchase token to sku of what is owned */
    protected final Map<String, String> mOwned = new LinkedHashMap<>();

    public StoreBillingService(Context context, Map<String, String> catalog) {
        mContext = context;
        mCatalog = catalog;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            // Each detail carries only productId and price, unlike the store, which also gives
            // fields such as type, title and description.
            if (mCatalog.containsKey(sku)) details.add(json("productId", sku, "price", mCatalog.get(sku)));
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!mCatalog.containsKey(sku)) return response(4);
        Intent intent = new Intent("com.android.vending.billing.PURCHASE").putExtra("productId", sku);
        Bundle bundle = response(0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        for (Map.Entry<String, String> purchase : mOwned.entrySet()) {
            skus.add(purchase.getValue());
            data.add(json("productId", purchase.getValue(), "purchaseToken", purchase.getKey()));
            // An empty signature for every purchase, unlike the store, which signs each purchase
            // data string.
            signatures.add("");
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return mOwned.remove(purchaseToken) != null ? 0 : 8;
    }

    /**
     * Always 0 for any version and type here, while the store answers with an error code when
     * billing is not supported.
     */
    @Override public int isBillingSupported(int apiVersion, String packageName, String type) { return 0; }
    @Override public int stub(int apiVersion, String packageName, String type) { return 0; }
    @Override public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) { return null; }
    @Override public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) { return null; }
    @Override public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) { return null; }
    @Override public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) { return 0; }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private static String json(String key1, String value1, String key2, String value2) {
        try {
            return new JSONObject().put(key1, value1).put(key2, value2).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
