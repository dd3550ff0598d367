/*
 * Binds the Play Store in-app billing service for the activity's lifetime and uses it to check and
 * buy the one pro upgrade product. The connection callback fills mService asynchronously. Until
 * the bind completes, requestVerifyPurchased returns false and requestProUpgrade does nothing. A
 * purchase runs from requestProUpgrade through handleProUpgradeResponseCode, which opens the Play
 * purchase screen under RQ_UPGRADE, and onActivityResult reads the outcome. Ownership is stored
 * through XPlayerApplication.updateHPA; a successful buy also shows a dialog, tells any open
 * UpgradeDialog and logs an analytics event.
 */
package com.jallevia.app.x.base;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.jallevia.app.x.R;
import com.jallevia.app.x.base.player.BasePlayerActivity;
import com.jallevia.app.x.dialog.InfoDialog;
import com.jallevia.app.x.dialog.UpgradeDialog;
import com.jallevia.app.x.util.Util;
import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * This class uses the InAppBilling Service
 */
public class BaseBillingActivity extends BasePlayerActivity {
    /**
     * Request code that links the purchase screen launched in handleProUpgradeResponseCode to the
     * RQ_UPGRADE branch of onActivityResult.
     */
    private static final int RQ_UPGRADE = 1001;
    /**
     * Both compared against the owned-items list in requestVerifyPurchased and sent as the product
     * to buy in requestProUpgrade.
     */
    public static final String IAB_PRO_UPGRADE_ID  = "pro_version";     //id for in-app product - Version UPGRADE
    /**
     * Billing service proxy; null before onServiceConnected and after a disconnect, and every
     * method that uses it checks for that first.
     */
    private IInAppBillingService mService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding only starts here and completes later on the callback, so mService is still null
        // when onCreate returns.
        bindBillingService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindBillingService();
    }

    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            // Wraps the raw binder in the AIDL proxy so the billing calls below can be made on it.
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    private void bindBillingService() {
        // setPackage makes this an explicit intent; bindService throws for implicit service
        // intents on Android 5.0 and later.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    private void unbindBillingService() {
        // unbindService runs only while a connection is live, meaning onServiceConnected has run
        // and no disconnect has cleared mService since.
        if (mService != null) {
            unbindService(mServiceConn);
        }
    }

    /**
     * Queries owned in-app items with billing API version 3 and writes the answer into the app's
     * pro flag. Returns true only when the owned list holds IAB_PRO_UPGRADE_ID. An unbound service
     * returns false without touching the flag; a non-zero response, an empty list or a
     * RemoteException all write false.
     */
    public boolean requestVerifyPurchased() {
        if (mService == null) {
            return false;
        }

        try {
            // A null continuation token asks for the first page of results only.
            Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);

            int response = ownedItems.getInt("RESPONSE_CODE");
            // 0 is the billing API's OK response; any other code skips the list and falls through
            // to storing false.
            if (response == 0) {
                ArrayList<String> purchaseDataList =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                if (Util.isListValid(purchaseDataList)) {
                    for (String id : purchaseDataList) {
                        if (IAB_PRO_UPGRADE_ID.equals(id)) {
                            ((XPlayerApplication) getApplication()).updateHPA(true);
                            return true;
                        }
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        ((XPlayerApplication) getApplication()).updateHPA(false);
        return false;
    }

    /**
     * Asks the bound service for a buy intent for the pro product and passes the bundle on;
     * exceptions from the remote call or from launching the purchase screen are only printed.
     */
    public void requestProUpgrade() {
        Bundle buyIntentBundle;
        if (mService != null) {
            try {
                // "6969" is sent as the developer payload string.
                buyIntentBundle = mService.getBuyIntent(3, getPackageName(), IAB_PRO_UPGRADE_ID, "inapp", "6969");
                int response = buyIntentBundle.getInt("RESPONSE_CODE");
                handleProUpgradeResponseCode(buyIntentBundle, response);
            } catch (RemoteException | IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Launches the purchase screen only for response 0 with a non-null BUY_INTENT; any other code
     * is just logged and nothing is shown to the user.
     */
    private void handleProUpgradeResponseCode(final Bundle buyIntentBundle,
                                              final int responseCode) throws IntentSender.SendIntentException {

        switch (responseCode) {
            case 0:
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                if (pendingIntent != null) {
                    // The result returns to onActivityResult under RQ_UPGRADE; the three zeros
                    // leave the fill-in intent's flags unchanged.
                    startIntentSenderForResult(pendingIntent.getIntentSender(),
                            RQ_UPGRADE, new Intent(), 0, 0, 0);
                }
                break;
            default:
                Log.e("Xxx", "Billing activity response code: " + responseCode);
                break;
        }
    }

    /**
     * Acts only on RQ_UPGRADE results that carry data and have RESULT_OK; a cancelled purchase
     * leaves the stored pro flag unchanged.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null) {
            switch (requestCode) {
                case RQ_UPGRADE:
                    int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                    String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                    if (resultCode == RESULT_OK) {
                        try {
                            // If the purchase JSON parses, the buy counts as success even though
                            // only productId is read; a JSONException writes false and shows the
                            // failure dialog instead.
                            JSONObject jo = new JSONObject(purchaseData);
                            String sku = jo.getString("productId");
                            ((XPlayerApplication) getApplication()).updateHPA(true);
                            Log.e("xxx", "You have bought the " + sku);
                            showPurchasedResultDialog(true);
                            notifyPurchaseSuccess();
                            logPurchaseEvent(true);
                        } catch (JSONException e) {
                            Log.e("xxx", "Failed to parse purchase data.");
                            ((XPlayerApplication) getApplication()).updateHPA(false);
                            e.printStackTrace();
                            showPurchasedResultDialog(false);
                            logPurchaseEvent(false);
                        }
                    }
                    break;

            }
        }
    }

    private void showPurchasedResultDialog(boolean success) {
        InfoDialog dialog = new InfoDialog();
        if (success) {
            dialog.setMessage(getString(R.string.msg_purchased_success));
        } else {
            dialog.setMessage(getString(R.string.msg_purchased_failed));
        }

        dialog.show(getSupportFragmentManager(), "InfoDialog");
    }

    /**
     * Only fragments attached directly to the activity's fragment manager are searched, so an
     * UpgradeDialog nested as a child fragment is not notified.
     */
    private void notifyPurchaseSuccess() {
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        if (Util.isListValid(fragmentList)) {
            for (Fragment fragment : fragmentList) {
                if (fragment instanceof UpgradeDialog) {
                    ((UpgradeDialog) fragment).onPurchaseSuccess();
                }
            }
        }
    }

    /**
     * Sends a "purchase" event with object set to the pro product id and value "success" or
     * "failed", through the logEvent this activity inherits.
     */
    public void logPurchaseEvent(boolean success) {
        Bundle bundle = new Bundle();
        bundle.putString("object", IAB_PRO_UPGRADE_ID);

        if (success) {
            bundle.putString("value", "success");
        } else {
            bundle.putString("value", "failed");
        }

        logEvent("purchase", bundle);
    }
}
