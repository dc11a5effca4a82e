/*
 * Shows the cocos2d-x GL view and hands in-app billing to an InAppHelper made in onCreate,
 * forwarding activity results and destruction to it. Billing outcomes reach the game as entries in
 * the "Cocos2dxPrefsFile" preferences, written by the static methods, which need onCreate to have
 * stored the context first.
 */
package dratanex.slots.millionair;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class Slots extends Activity {

    // Grants purchases without the store: stays off.
    public static final boolean __TEST_INAPP = false;

    /**
     * Application context for the static settings methods; it stays null until onCreate, so any of
     * them called earlier throws a NullPointerException.
     */
    private static Context sContext;

    InAppHelper mInAppHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set before the helper exists, so settings written while the shop loads below have a
        // context.
        sContext = getApplicationContext();
        setContentView(new Cocos2dxGLSurfaceView(this));

        mInAppHelper = new InAppHelper();
        mInAppHelper.init(this, this);
        try { mInAppHelper.loadInApp(); }
        catch (RemoteException e) { Log.e("SLOTS INAPP", "loadInApp", e); }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        mInAppHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        mInAppHelper.onDestroy();
    }

    public void testInApp(PendingIntent pendingIntent)
    {
        // Request code 1001 brings the result back through onActivityResult to the helper; if the
        // intent cannot be sent, "ERROR" is recorded as a buy.
        try { startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0); }
        catch (IntentSender.SendIntentException e) { completeBuyInApp("ERROR"); }
    }

    private static SharedPreferences userSettings()
    {
        return sContext.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
    }

    public static void setUserSettingString(String key, String value)
    {
        userSettings().edit().putString(key, value).apply();
    }

    public static void completeLoadInApp(int result)
    {
        userSettings().edit().putInt("ALL_inAppLoad", result).apply();
    }

    public static void completeBuyInApp(String sku)
    {
        // Appends rather than replaces, so results queue up with a '%' after each: no value
        // becomes "12000%", then "12000%dwark%".
        setUserSettingString("ALL_inAppBuy", userSettings().getString("ALL_inAppBuy", "") + sku + "%");
    }
}
