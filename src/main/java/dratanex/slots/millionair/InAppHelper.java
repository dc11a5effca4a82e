/*
 * Wraps the Google Play In-app Billing v3 service for the cocos2d-x slots game. init stores the
 * context and the Slots host, loadInApp binds the billing service, and the connection callback
 * queries the product catalogue in three batches and hands the combined price string to Slots.
 * buyInApp obtains a buy PendingIntent and passes it to Slots, handleActivityResult finishes a
 * purchase, and restoreInApp pages through owned items. Both completion paths consume any purchase
 * whose SKU is not in the two box lists, which only loadShopPrices fills, so prices must load
 * before purchases are processed. Results reach the game only through Runnables queued on the
 * Cocos2dxGLSurfaceView thread.
 */
package dratanex.slots.millionair;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses Activity, which supplies the RESULT_OK constant compared in handleActivityResult;
 * binding and package lookups go through the Context passed to init, not through this instance.
 */
public class InAppHelper extends Activity {

    /**
     * Set by init; loadInApp, buyInApp and onDestroy all dereference it, so init must run first.
     */
    Context mContext;
    Slots mSlots;

    /**
     * Billing binder, null until onServiceConnected and again after a disconnect; buyInApp checks
     * it, while the other billing calls assume it is set.
     */
    IInAppBillingService mService;
    ServiceConnection 	mServiceConn;

    /**
     * Developer payload sent unchanged with every buy intent request.
     */
    String codeInApp;
    String packageName;

    /**
     * Box SKUs split into two batches; membership in either list marks a purchase as one that is
     * kept rather than consumed.
     */
    ArrayList<String> skuList_box_2;
    ArrayList<String> skuList_box_3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void init(final Context context, final Slots slots)
    {
        mContext = context;
        mSlots = slots;
        codeInApp = "MillionClubExampleCodeInAPP123";
        // Passed as the package argument of every billing call.
        packageName = mContext.getPackageName();
    }

    public void loadInApp() throws RemoteException
    {
        // The price load is started from the connection callback, so prices are requested only
        // once the binder exists.
        mServiceConn = new ServiceConnection()
        {
            // Clearing the field lets buyInApp report ERROR instead of calling a dead binder.
            @Override	public void onServiceDisconnected(ComponentName name) 	{ mService = null; }
            @Override	public void onServiceConnected(ComponentName name, IBinder service)
            {
                mService = IInAppBillingService.Stub.asInterface(service);
                loadShopPrices();
            }
        };

        // Setting the package explicitly restricts the bind to the Play Store's billing service;
        // Android 5.0 and later reject implicit service intents.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    private void loadShopPrices()
    {
        // skuList holds the products that get consumed after purchase; skuList_box holds the box
        // items that stay owned.
        ArrayList<String> skuList = new ArrayList<String>();
        ArrayList<String> skuList_box = new ArrayList<String>();
                                            skuList.add("12000");
                                            skuList.add("90000");
                                            skuList.add("2400000");
                                            skuList.add("252000");
                                            skuList.add("36000");
                                            skuList.add("875000");

                                            skuList.add("goldwheel");
                                            skuList.add("platinumwheel");
                                            skuList.add("silverwheel");

                                            skuList_box.add("cristophercolumbus");									//0
                                            skuList_box.add("devildrink");											//1
                                            skuList_box.add("dolphincay");											//2
                                            skuList_box.add("dwark");												//3
                                            skuList_box.add("ferma");												//4
                                            skuList_box.add("fruitboom");											//5
                                            skuList_box.add("frukti");												//6
                                            skuList_box.add("gamester");											//7
                                            skuList_box.add("geisha");												//8
                                            skuList_box.add("goldofra");											//9
                                            skuList_box.add("amazoniya");											//10
                                            skuList_box.add("bananatrip");											//11
                                            skuList_box.add("bearvsbee");											//12
                                            skuList_box.add("beerhouse");											//13
                                            skuList_box.add("circus");												//14
                                            skuList_box.add("kolobok");												//15
                                            skuList_box.add("ladyluck");											//16
                                            skuList_box.add("luckymonkey");											//17
                                            skuList_box.add("mafia");												//18
                                            skuList_box.add("magicfrom");											//19
                                            skuList_box.add("moneyman");											//20
                                            skuList_box.add("nile");												//21
                                            skuList_box.add("pets");												//22
                                            skuList_box.add("pinup");												//23
                                            skuList_box.add("robinzone");											//24
                                            skuList_box.add("russiangarage");										//25
                                            skuList_box.add("sea_sensation");										//26
                                            skuList_box.add("sovetresident");										//27
                                            skuList_box.add("wildwest");											//28

        // Splitting the 29 box SKUs into indices 0–14 (15 items) and 15–28 (14 items) keeps each
        // getSkuDetails request under the service's per-request item limit.
        skuList_box_2 = new ArrayList<String> ();
        for (int i = 0; i < 15; i++) skuList_box_2.add(skuList_box.get(i));
        skuList_box_3 = new ArrayList<String> ();
        for (int i = 15; i < skuList_box.size(); i++) skuList_box_3.add(skuList_box.get(i));


        String finalPriceShop1 = getInAppDetails(skuList);
        // A failed first batch reports 0 to completeLoadInApp and stops before any box batch is
        // queried.
        if (finalPriceShop1.equals("ERROR"))
        {
            Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable()
            { @Override public void run() { Slots.completeLoadInApp(0); } });
            return;
        }

        String finalPriceShop2 = getInAppDetails(skuList_box_2);
        // The size check means an empty box list can never abort the load.
        if (finalPriceShop2.equals("ERROR") && skuList_box_2.size()!=0)
        {
            Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable()
                    { @Override public void run() { Slots.completeLoadInApp(0); } });
            return;
        }

        String finalPriceShop3 = getInAppDetails(skuList_box_3);
        if (finalPriceShop3.equals("ERROR") && skuList_box_3.size()!=0)
        {
            Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable()
                    { @Override public void run() { Slots.completeLoadInApp(0); } });
            return;
        }

        // Empty batches add nothing to the result even if their query returned ERROR.
        if (skuList_box_2.size() == 0) finalPriceShop2 = "";
        if (skuList_box_3.size() == 0) finalPriceShop3 = "";

        // Example: batch results "12000#$0.99%goldwheel%" and "geisha%" plus an empty third batch
        // give "12000#$0.99%goldwheel%geisha%".
        final String finalPriceShop = finalPriceShop1 + finalPriceShop2 + finalPriceShop3;
        Log.e("SLOTS SHOP", finalPriceShop);

        // On success the game gets 1 and the price string is stored under ALL_inAppSettingsPrice,
        // both on the GL thread.
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable()
        {
            @Override
            public void run()
            {
                Log.e("SLOTS INAPP", "YES COMPLITE");
                Slots.completeLoadInApp(1);
                Slots.setUserSettingString("ALL_inAppSettingsPrice", finalPriceShop);
            }
        });
    }

    /**
     * Queries one batch with getSkuDetails and joins the returned products into one string, each
     * entry ending in "%"; a non-zero RESPONSE_CODE, a RemoteException or a JSON error yields
     * "ERROR" instead.
     */
    private String getInAppDetails(ArrayList<String> skuList)
    {
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

        String result;
        try {
            // API version 3 with item type "inapp", as in every billing call in this class.
            Bundle skuDetails = mService.getSkuDetails(3, packageName, "inapp", querySkus);

            int response = skuDetails.getInt("RESPONSE_CODE");
            if (response == 0)
            {
                result = "";
                ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

                for (String thisResponse : responseList)
                {
                    JSONObject object = new JSONObject(thisResponse);
                    String sku = object.getString("productId");
                    String price = object.getString("price");
                    Log.e("SLOTS INAPP", sku+" "+price);

                    // Only these six SKUs carry "#price" in the output; every other product is
                    // written as the bare SKU.
                    if (sku.equals("12000")||
                            sku.equals("36000")||
                            sku.equals("90000")||
                            sku.equals("875000")||
                            sku.equals("252000")||
                            sku.equals("2400000")
                            )
                        result = result+sku+"#"+price+"%";
                    else
                        result = result+sku+"%";
                }
            } else result = "ERROR";

        } catch (RemoteException |JSONException e) { result = "ERROR"; }
        return result;
    }

    /**
     * With Slots.__TEST_INAPP set, the SKU is reported as bought at once and the billing service
     * is not contacted.
     */
    public void buyInApp(final String sku)
    {
        if (Slots.__TEST_INAPP) {
            Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable()
            { @Override public void run() { Slots.completeBuyInApp(sku); } });
            return;
        }

        Log.e("SLOTS INAPP BUY", sku);

        // Each check up to the PendingIntent reports the string "ERROR" to completeBuyInApp in
        // place of a SKU.
        if (mService == null)
        {
            Log.e("SLOTS INAPP", "mService == null");
            Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable()
            { @Override public void run() { Slots.completeBuyInApp("ERROR"); } });
            return;
        }

        if (mContext == null)
        {
            Log.e("SLOTS INAPP", "mContext == null");
            Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable()
            { @Override public void run() { Slots.completeBuyInApp("ERROR"); } });
            return;
        }

        Bundle buyIntentBundle;
        try {
            // The bundle returned by getBuyIntent carries the launchable purchase flow under
            // BUY_INTENT.
            buyIntentBundle = mService.getBuyIntent(3, packageName, sku, "inapp", codeInApp);
        } catch (RemoteException e1) { e1.printStackTrace(); return; }

        if (buyIntentBundle == null)
        {
            Log.e("SLOTS INAPP", "buyIntentBundle == null");
            Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable()
            { @Override public void run() { Slots.completeBuyInApp("ERROR"); } });
            return;
        }

        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
        if (pendingIntent == null)
        {
            Log.e("SLOTS INAPP", "pendingIntent == null");
            Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable()
            { @Override public void run() { Slots.completeBuyInApp("ERROR"); } });
            return;
        }

        if (pendingIntent.getIntentSender() == null)
        {
            Log.e("SLOTS INAPP", "getIntentSender() == null");
            Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable()
            { @Override public void run() { Slots.completeBuyInApp("ERROR"); } });
            return;
        }

        // Slots.testInApp receives the PendingIntent; handleActivityResult processes only request
        // code 1001, so the flow has to be started with that code.
        mSlots.testInApp(pendingIntent);
    }

    /**
     * Lists owned in-app purchases page by page, reports each SKU to completeBuyInApp and consumes
     * those outside the box lists so they can be bought again; unconsumed box items stay owned and
     * are reported again on every restore. Does nothing when isInet is false.
     */
    public void restoreInApp(boolean isInet) throws RemoteException
    {
        if (isInet)
        {
            Log.e("SLOTS INAPP::", "RESTORE");
            // A null token asks for the first page.
            String continueToken = null;

            do
            {
                Bundle ownedItems = mService.getPurchases(3, packageName, "inapp", continueToken);
                ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // The three lists are parallel: index i in each describes the same purchase.
                for (int i = 0; i < purchaseDataList.size(); ++i)
                {
                    String purchaseData = purchaseDataList.get(i);
                    String signature = signatureList.get(i);
                    final String sku = ownedSkus.get(i);

                    Log.e("SLOTS INAPP::", "RESTORE "+sku);

                    // The grant is queued before consumption is tried, so the item is credited
                    // even if consumePurchase fails.
                    Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable()
                            { @Override public void run() { Slots.completeBuyInApp(sku); } });

                    // Box items are not consumed
                    boolean box = false;
                    // Setting j to the list size ends the scan at the first match.
                    for (int j = 0; j < skuList_box_2.size(); j++)
                    {
                        if (sku.equals(skuList_box_2.get(j))) { box = true; j = skuList_box_2.size(); }
                    }
                    for (int j = 0; j < skuList_box_3.size(); j++)
                    {
                        if (sku.equals(skuList_box_3.get(j))) { box = true; j = skuList_box_3.size(); }
                    }

                    if (!box) {
                        try {
                            JSONObject jo = new JSONObject(purchaseData);
                            // The purchase token is read from "token", falling back to
                            // "purchaseToken"; a response of 0 means the consume succeeded.
                            long res = mService.consumePurchase(3, packageName, jo.optString("token", jo.optString("purchaseToken")));
                            if (res == 0)
                            { Log.e("SLOTS INAPP::", "COMPLETE CONSUME"); }
                            else
                            { Log.e("SLOTS INAPP::", "ERROR CONSUME"); }
                        } catch (JSONException e) { e.printStackTrace(); }
                    }
                }

                // A missing or empty continuation token ends the paging; a non-empty one fetches
                // the next page.
                continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

            } while (!TextUtils.isEmpty(continueToken));
            Log.e("SLOTS INAPP::", "RESTORE END");
        }
    }

    /**
     * Handles the purchase result for request code 1001. On RESULT_OK it reads productId from
     * INAPP_PURCHASE_DATA, reports that SKU, and consumes it unless it is a box item; a null
     * Intent returns with nothing reported.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 1001)
        {
            if (data == null)
            {
                return;
            }

            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);

            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (resultCode == RESULT_OK)
            {
                try
                {
                    JSONObject jo = new JSONObject(purchaseData);
                    final String sku = jo.getString("productId");
                    // As in restoreInApp, the SKU is reported before the consume call, so a
                    // consume failure does not withhold the grant.
                    Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable()
                    { @Override public void run() { Slots.completeBuyInApp(sku);  } });

                    boolean box = false;
                    for (int j = 0; j < skuList_box_2.size(); j++)
                    {
                        if (sku.equals(skuList_box_2.get(j))) { box = true; j = skuList_box_2.size(); }
                    }
                    for (int j = 0; j < skuList_box_3.size(); j++)
                    {
                        if (sku.equals(skuList_box_3.get(j))) { box = true; j = skuList_box_3.size(); }
                    }

                    if (!box) {
                        long res = mService.consumePurchase(3, packageName, jo.optString("token", jo.optString("purchaseToken")));
                        if (res == 0)
                        { Log.e("SLOTS INAPP::", "COMPLETE CONSUME"); }
                        else
                        { Log.e("SLOTS INAPP::", "ERROR CONSUME"); }
                    }
                }
                catch (JSONException e) {
                    // Unparsable purchase data is reported as "ERROR" even though the store result
                    // was OK.
                    Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable()
                    { @Override public void run() { Slots.completeBuyInApp("ERROR"); }} );
                } catch (RemoteException e) { e.printStackTrace(); }
            }
            else {
                // Any result other than RESULT_OK, including a user cancel, is reported as
                // "ERROR".
                Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable()
                { @Override public void run() { Slots.completeBuyInApp("ERROR"); }} );
            }
        }
    }


    @Override
    public void onDestroy() {
        // Unbinds only while a service is connected; mServiceConn is the connection created in
        // loadInApp.
        if (mService != null) { mContext.unbindService(mServiceConn); }
    }
}
