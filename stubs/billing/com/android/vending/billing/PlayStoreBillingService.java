// Stand-in: the Play Store app's billing service, which CommerceProvider binds with the action
// com.android.vending.billing.InAppBillingService.BIND. Nothing is paid here: the store lists no
// product of this app, every purchase ends canceled, nothing is owned and nothing can be consumed.
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

public class PlayStoreBillingService extends Service
{
    public static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";

    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    private final IInAppBillingService.Stub m_binder = new IInAppBillingService.Stub()
    {
        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
        {
            // The skusBundle is ignored, so the list stays empty even for product ids the Play
            // Store would describe.
            Bundle result = response(BILLING_RESPONSE_RESULT_OK);
            result.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
        {
            // No BUY_INTENT is returned, unlike the Play Store, which gives a PendingIntent that
            // opens its purchase screen.
            return response(BILLING_RESPONSE_RESULT_USER_CANCELED);
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
        {
            Bundle result = response(BILLING_RESPONSE_RESULT_OK);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return result;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
        {
            return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
        }
    };

    private static Bundle response(int code)
    {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return m_binder;
    }
}
