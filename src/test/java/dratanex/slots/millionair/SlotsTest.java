/*
 * Runs Slots under Robolectric with a billing service bound to the store's billing intent, then
 * checks what the activity reports through the shared preferences file: the load result, the price
 * list, the queued buy results and which purchases stay owned. Each test builds its store first,
 * because launch must register it before the activity is set up and binds in onCreate. The owned
 * map of the store shows which purchases the helper consumed, since consuming removes the token.
 */
package dratanex.slots.millionair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;

import com.android.vending.StoreBillingService;

import java.util.Map;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SlotsTest {

    /**
     * Action the helper binds with; the shadow maps only this action with the store's package to
     * the given service.
     */
    static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";

    /** The store stand-in, with purchases that only these tests make owned (paid). */
    static class PaidStore extends StoreBillingService {
        /**
         * Catalog of three skus with prices; any other sku is unknown to the store.
         */
        PaidStore() { super(RuntimeEnvironment.getApplication(), Map.of("12000", "$0.99", "goldwheel", "$1.99", "dwark", "$2.99")); }
        /**
         * Adds a token-to-sku purchase and returns the store, so calls chain.
         */
        PaidStore own(String token, String sku) { mOwned.put(token, sku); return this; }
        Map<String, String> owned() { return mOwned; }
    }

    final Application app = RuntimeEnvironment.getApplication();

    ActivityController<Slots> launch(StoreBillingService store) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BIND).setPackage("com.android.vending"), new ComponentName("com.android.vending", "InAppBillingService"), store);
        ActivityController<Slots> controller = Robolectric.buildActivity(Slots.class).setup();
        // Idling the main looper delivers the service connection and lets the shop load finish
        // before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    SharedPreferences settings() {
        return app.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
    }

    /**
     * A null value gives an extra with no purchase data, as in the canceled case.
     */
    static Intent purchase(String data) {
        return new Intent().putExtra("INAPP_PURCHASE_DATA", data);
    }

    @Test
    public void startShowsGameAndLoadsShopPrices() throws Exception {
        Slots slots = launch(new PaidStore()).get();

        // The first child of the content view must be the last GL view the stub created.
        assertSame(Cocos2dxGLSurfaceView.getInstance(), ((ViewGroup) slots.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals(1, settings().getInt("ALL_inAppLoad", -1));
        // Pins the written price format: each sku ends with '%', and only "12000" carries
        // "#$0.99".
        assertEquals("12000#$0.99%goldwheel%dwark%", settings().getString("ALL_inAppSettingsPrice", null));
        assertNotNull(app.getPackageManager().getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0));
    }

    @Test
    public void storeErrorGivesLoadFailedAndNoPrices() {
        launch(new PaidStore() {
            @Override public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
                Bundle bundle = new Bundle();
                // Code 6 with no DETAILS_LIST makes the load count as failed.
                bundle.putInt("RESPONSE_CODE", 6);
                return bundle;
            }
        });

        // Default -1 tells an unwritten value apart from the written 0.
        assertEquals(0, settings().getInt("ALL_inAppLoad", -1));
        assertNull(settings().getString("ALL_inAppSettingsPrice", null));
    }

    @Test
    public void buyStartsPurchaseScreenOrGivesErrorForUnsoldSku() {
        Slots slots = launch(new PaidStore()).get();

        slots.mInAppHelper.buyInApp("12000");
        // A sold sku opens the purchase screen with code 1001 and writes no buy result yet.
        assertEquals(1001, shadowOf(slots).getLastIntentSenderRequest().requestCode);
        assertNull(settings().getString("ALL_inAppBuy", null));

        // The store answers code 4 for an unknown sku, which the helper reports as "ERROR%".
        slots.mInAppHelper.buyInApp("nosuchsku");
        assertEquals("ERROR%", settings().getString("ALL_inAppBuy", null));
    }

    @Test
    public void buyWithoutStoreGivesError() {
        // Binding now fails, so the helper has no store and a buy reports an error.
        shadowOf(app).declareActionUnbindable(BIND);
        Slots slots = launch(new PaidStore()).get();

        slots.mInAppHelper.buyInApp("12000");
        assertEquals("ERROR%", settings().getString("ALL_inAppBuy", null));
    }

    @Test
    public void purchaseResultDeliversSkuAndConsumesAllButBoxes() {
        PaidStore store = new PaidStore().own("t1", "12000").own("t2", "dwark");
        Slots slots = launch(store).get();

        slots.onActivityResult(1001, Activity.RESULT_OK, purchase("{\"productId\":\"12000\",\"purchaseToken\":\"t1\"}"));
        slots.onActivityResult(1001, Activity.RESULT_OK, purchase("{\"productId\":\"dwark\",\"purchaseToken\":\"t2\"}"));
        assertEquals("12000%dwark%", settings().getString("ALL_inAppBuy", null));
        // Token t1 was consumed and removed while t2 for "dwark" stays owned.
        assertEquals(Map.of("t2", "dwark"), store.owned());

        // A canceled result and unparsable purchase data each append "ERROR%".
        slots.onActivityResult(1001, Activity.RESULT_CANCELED, purchase(null));
        slots.onActivityResult(1001, Activity.RESULT_OK, purchase("unreadable"));
        assertEquals("12000%dwark%ERROR%ERROR%", settings().getString("ALL_inAppBuy", null));
    }

    @Test
    public void restoreDeliversEachOwnedSkuAndKeepsBoxes() throws Exception {
        PaidStore store = new PaidStore().own("t1", "12000").own("t2", "dwark");
        Slots slots = launch(store).get();

        // With false nothing is delivered; with true each owned sku is delivered and consumed as
        // after a purchase.
        slots.mInAppHelper.restoreInApp(false);
        assertNull(settings().getString("ALL_inAppBuy", null));

        slots.mInAppHelper.restoreInApp(true);
        assertEquals("12000%dwark%", settings().getString("ALL_inAppBuy", null));
        assertEquals(Map.of("t2", "dwark"), store.owned());
    }

    @Test
    public void closeUnbindsStore() {
        ActivityController<Slots> controller = launch(new PaidStore());
        InAppHelper helper = controller.get().mInAppHelper;

        // Destroying runs onDestroy, which must unbind the helper's service connection.
        controller.destroy();
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(helper.mServiceConn));
        assertFalse(shadowOf(app).getBoundServiceConnections().contains(helper.mServiceConn));
    }
}
