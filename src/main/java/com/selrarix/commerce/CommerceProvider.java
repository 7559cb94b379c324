/*
 * Connects a polling caller to the Google Play in-app billing service through two queues of
 * Command objects. Callers queue work with pushCommand and call poll repeatedly. Poll binds the
 * service first, then runs each queued command of a known type and returns at most one finished
 * command per call. Product lookups run on their own thread, and purchases complete later in
 * onActivityResult, which records purchase data and signature for getPurchaseReceipt. Each result
 * is an Integer error id, a receipt string, or an Object array of ProductInfo.
 */
package com.selrarix.commerce;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.selrarix.base.IActivityResultListener;
import com.selrarix.gameframework.GameActivity;

import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class CommerceProvider implements IActivityResultListener {

    /**
     * Billing response codes are compared against this value, and zero means success.
     */
    private static final int BILLING_RESPONSE_RESULT_OK = 0;

    /**
     * pCommand is carried back unchanged so the caller can match results, type selects the handler
     * in poll, param holds the input, and finishCommand fills in result.
     */
    public class Command {
        Command(long pCommand, int type, Object param) {
            this.pCommand = pCommand;
            this.type = type;
            this.param = param;
        }

        public long pCommand;
        public int type;
        public Object param;
        public Object result;
    }

    /**
     * price is in micro-units of the currency, so 0.99 arrives as 990000, while priceString keeps
     * the store's formatted text.
     */
    public class ProductInfo {
        ProductInfo(String id, long price, String priceString, String currency) {
            this.id = id;
            this.price = price;
            this.priceString = priceString;
            this.currency = currency;
        }
        public String id;
        public long price;
        public String priceString;
        public String currency;
    }

    /**
     * Purchase data JSON and its signature from the billing service, held until getPurchaseReceipt
     * hands them out.
     */
    private class Purchase {
        public Purchase(String purchaseData, String signature) {
            this.purchaseData = purchaseData;
            this.signature = signature;
        }
        public String purchaseData;
        public String signature;
    }

    private final int COMMAND_TYPE_GET_PRODUCT_INFOS = 0;
    private final int COMMAND_TYPE_PURCHASE_PRODUCT = 1;
    private final int COMMAND_TYPE_GET_PURCHASE_RECEIPT = 2;
    private final int COMMAND_TYPE_CONSUME_PRODUCT = 3;

    /**
     * Stored through autoboxing as Integer results of purchase, consume and receipt commands.
     */
    private final int ErrorId_Ok = 0;
    private final int ErrorId_Internal = 1;
    private final int ErrorId_Canceled = 2;

    private static final char RECEIPT_DELIMITER = '#';

    private GameActivity m_activity;
    private IInAppBillingService m_service;
    private ServiceConnection m_serviceConnection;
    /**
     * Set while a bind request is outstanding so that repeated polls do not call bindService
     * again, and cleared when the connection is made or lost.
     */
    private boolean m_isBinding;
    private Vector<Command> m_pendingCommands = new Vector<Command>();
    /**
     * Results waiting for pickup; Vector's synchronized methods let the lookup thread add entries
     * here while poll removes them.
     */
    private Vector<Command> m_finishedCommands = new Vector<Command>();
    /**
     * The purchase whose buy flow is open; only one may be pending, and onActivityResult completes
     * and clears it.
     */
    private Command m_pendingPurchaseCommand = null;
    /**
     * Purchases not yet given out as receipts, filled from buy results or, when empty, from the
     * service's list of owned items.
     */
    private Vector<Purchase> m_purchases = new Vector<Purchase>();

    public CommerceProvider(GameActivity activity) {
        m_activity = activity;
        m_activity.addActivityResultListener(this);

        // Only stores or drops the binder; poll checks m_service to decide whether commands can
        // run.
        m_serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                m_service = null;
                m_isBinding = false;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                m_service = IInAppBillingService.Stub.asInterface(service);
                m_isBinding = false;
            }
        };
    }

    /**
     * Lifecycle callbacks required by the listener interface; the provider reacts only to activity
     * results.
     */
    @Override
    public void onStart() {}

    @Override
    public void onResume() {}

    @Override
    public void onPause() {}

    @Override
    public void onStop() {}

    @Override
    public void onDestroy() {}

    /**
     * Unbinds only when connected, then stops receiving activity results.
     */
    public void destroy() {
        if (m_service != null) {
            m_activity.unbindService(m_serviceConnection);
            m_service = null;
        }
        m_activity.removeActivityResultListener(this);
    }

    public void pushCommand(long pCommand, int type, Object param) {
        m_pendingCommands.add(new Command(pCommand, type, param));
    }

    /**
     * While unbound this requests a bind and returns before the loop, so pushed commands stay
     * queued for a later poll. Once connected, every queued command is handled, the queue is
     * cleared, and the oldest finished command is returned. Commands of unknown type are dropped
     * without a result.
     */
    public Command poll() {
        if (m_service == null) {
            bindService();
            return null;
        }

        for (Command command : m_pendingCommands) {
            switch (command.type) {
                case COMMAND_TYPE_GET_PRODUCT_INFOS:
                    getProductInfos(command);
                    break;
                case COMMAND_TYPE_PURCHASE_PRODUCT:
                    purchaseProduct(command);
                    break;
                case COMMAND_TYPE_GET_PURCHASE_RECEIPT:
                    getPurchaseReceipt(command);
                    break;
                case COMMAND_TYPE_CONSUME_PRODUCT:
                    finishPurchase(command);
                    break;
            }
        }
        m_pendingCommands.clear();

        if (m_finishedCommands.isEmpty()) {
            return null;
        }

        // Product lookups finish on their own thread, so their result can surface on a later poll
        // than the one that started them.
        return m_finishedCommands.remove(0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 42200 matches the request code used in purchaseProduct, and results with other codes or
        // with no purchase pending are ignored.
        if (requestCode == 42200 && m_pendingPurchaseCommand != null) {
            if (resultCode == Activity.RESULT_OK) {
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                m_purchases.add(new Purchase(purchaseData, dataSignature));
                
                // The buy activity's extras become a stored Purchase for a later receipt command;
                // the purchase command itself reports only ErrorId_Ok.
                finishCommand(m_pendingPurchaseCommand, ErrorId_Ok);
            } else {
                finishCommand(m_pendingPurchaseCommand, ErrorId_Canceled);
            }

            m_pendingPurchaseCommand = null;
        }    
    }

    static private void logDebug(String debugText) {
        Log.d("CommerceProvider", debugText);
    }

    /**
     * Runs on a new thread so that the blocking billing calls do not stall poll; param must be a
     * String array of product ids.
     */
    private void getProductInfos(final Command command) {
        final GameActivity activity = m_activity;
        final IInAppBillingService service = m_service;

        new Thread() {
            public void run() {
                String[] productIds = (String[]) command.param;
                Vector<ProductInfo> productInfos = new Vector<ProductInfo>();

                // Query the product details in batches of at most 20 ids
                int firstId = 0;
                while (firstId < productIds.length) {
                    ArrayList<String> tempProductIds = new ArrayList<String>();

                    // With 45 ids the batches are 0 to 19, 20 to 39 and 40 to 44. The inner loop
                    // advances firstId, so the outer loop moves on even when a batch fails.
                    int lastId = Math.min(firstId + 20, productIds.length);
                    for (; firstId < lastId; ++firstId) {
                        tempProductIds.add(productIds[firstId]);
                    }

                    Bundle productInfoQuery = new Bundle();
                    productInfoQuery.putStringArrayList("ITEM_ID_LIST", tempProductIds);

                    try {
                        // The field is read again because the service can disconnect while this
                        // thread runs, in which case the batch is skipped.
                        if (m_service == null) {
                            logDebug("Service not connected");
                            continue;
                        }

                        Bundle productInfoList = m_service.getSkuDetails(3, m_activity.getPackageName(), "inapp", productInfoQuery);
                        int response = productInfoList.getInt("RESPONSE_CODE");

                        if (response == BILLING_RESPONSE_RESULT_OK) {
                            ArrayList<String> responseList = productInfoList.getStringArrayList("DETAILS_LIST");

                            for (int i = 0; i < responseList.size(); ++i) {
                                JSONObject productInfo = new JSONObject(responseList.get(i));

                                String id = productInfo.getString("productId");
                                long price = productInfo.getLong("price_amount_micros");
                                String priceString = productInfo.getString("price");
                                String currency = productInfo.getString("price_currency_code");

                                productInfos.add(new ProductInfo(id, price, priceString, currency));
                            }
                        } else {
                            logDebug("Failed to get sku details. Response code: " + productInfoList.getInt("RESPONSE_CODE"));
                        }
                    } catch (RemoteException e) {
                        // A remote failure loses this batch only, and products from earlier
                        // batches are still returned.
                        logDebug("IAB RemoteException: " + e);
                    } catch (JSONException e) {
                        // A malformed entry ends this batch, but entries parsed before it are
                        // kept.
                        logDebug("JSONException: " + e);
                    }
                }

                // Always an Object array of ProductInfo, which is empty when every batch failed.
                finishCommand(command, productInfos.toArray());
            }
        }.start();
    }

    /**
     * On success the command stays open until onActivityResult; otherwise it finishes at once with
     * an error id.
     */
    private void purchaseProduct(Command command) {
        if (m_pendingPurchaseCommand != null) {
            // We are currently already waiting for a purchase to finish
            finishCommand(command, ErrorId_Internal);
        } else {
            try {
                Bundle buyIntentBundle = m_service.getBuyIntent(3, m_activity.getPackageName(), (String) command.param, "inapp", "");
                int response = buyIntentBundle.getInt("RESPONSE_CODE");
                
                if (response == BILLING_RESPONSE_RESULT_OK) {
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    m_activity.startIntentSenderForResult(
                            pendingIntent.getIntentSender(),
                            42200, 
                            new Intent(), 
                            Integer.valueOf(0), 
                            Integer.valueOf(0),
                            Integer.valueOf(0));

                    // Set only after the intent sender starts, so a SendIntentException leaves no
                    // purchase pending.
                    m_pendingPurchaseCommand = command;
                } else if (response == 1) {
                    // Response code 1 from the service is reported as a cancellation rather than
                    // an internal error.
                    logDebug(String.format("[CommerceProvider] Purchase of '%s' was canceled",  (String) command.param));
                    finishCommand(command, ErrorId_Canceled);
                } else {
                    logDebug(String.format("Purchase of '%s' failed: %d", (String) command.param, response));
                    finishCommand(command, ErrorId_Internal);
                }
            } catch (RemoteException e) {
                logDebug("[purchaseProduct] RemoteException: " + e);
                finishCommand(command, ErrorId_Internal);
            } catch (IntentSender.SendIntentException e) {
                logDebug("[purchaseProduct] SendIntentException: " + e);
                finishCommand(command, ErrorId_Internal);
            }
        }
    }

    /**
     * Gives out one stored purchase per call as data, '#' and signature. When none are stored it
     * first asks the service for owned items, and if there are still none it finishes with
     * ErrorId_Ok instead of a string.
     */
    private void getPurchaseReceipt(Command command) {
        if (m_purchases.isEmpty()) {
            try {
                // Passes a null continuation token and reads only the lists in this one response.
                Bundle productInfoList = m_service.getPurchases(3, m_activity.getPackageName(), "inapp", null);
                ArrayList<String> purchaseDataList = productInfoList.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> dataSignatureList = productInfoList.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    m_purchases.add(new Purchase(purchaseDataList.get(i), dataSignatureList.get(i)));
                }
            } catch (RemoteException e) {
                logDebug("[getPurchaseReceipt] IAB RemoteException: " + e);
            }
        }

        if (m_purchases.isEmpty()) {
            finishCommand(command, ErrorId_Ok);
        } else {
            // Oldest purchase first, and each receipt is given out once.
            Purchase purchase = m_purchases.remove(0);
            String result = String.format("%s%s%s", purchase.purchaseData, RECEIPT_DELIMITER, purchase.signature);

            finishCommand(command, result);
        }
    }

    /**
     * param is the purchase token to consume; a service result of 0 maps to ErrorId_Ok and any
     * other code maps to ErrorId_Internal.
     */
    private void finishPurchase(Command command) {
        try {
            int resultCode = m_service.consumePurchase(3, m_activity.getPackageName(), (String) command.param);

            if (resultCode != 0) {
                logDebug("[finishPurchase] consumePurchase failed with response " + resultCode);
                finishCommand(command, ErrorId_Internal);
            } else {
                finishCommand(command, ErrorId_Ok);
            }
        } catch (RemoteException e) {
            logDebug("[finishPurchase] RemoteException: " + e);
            finishCommand(command, ErrorId_Internal);
        }
    }

    /**
     * Called from both the polling thread and the product lookup thread.
     */
    private void finishCommand(Command command, Object result) {
        command.result = result;
        m_finishedCommands.add(command);
    }

    /**
     * Binds to the Play Store billing service by action and package; onServiceConnected later
     * supplies m_service.
     */
    private void bindService() {
        if (m_isBinding) {
            return;
        }

        m_isBinding = true;

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");

        m_activity.bindService(serviceIntent, m_serviceConnection, Context.BIND_AUTO_CREATE);
    }
}
