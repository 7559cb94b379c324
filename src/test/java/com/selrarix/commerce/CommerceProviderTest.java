/*
 * Drives CommerceProvider against a billing service bound through Robolectric: commands are queued
 * with pushCommand and read back with poll, as the engine does each frame. installStore makes a
 * bind to the store's billing action resolve to a given binder. One test binds a set-up
 * PlayStoreBillingService; the other binds PaidStore, which answers with success and records how
 * many product ids each request carried. The four int constants are the command codes the tests
 * pass.
 */
package com.selrarix.commerce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.PlayStoreBillingService;
import com.selrarix.gameframework.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommerceProviderTest
{
    private static final int GET_PRODUCT_INFOS = 0;
    private static final int PURCHASE_PRODUCT = 1;
    private static final int GET_PURCHASE_RECEIPT = 2;
    private static final int CONSUME_PRODUCT = 3;

    private GameActivity m_activity;

    @Before
    public void setUp()
    {
        // Created but not started or resumed; each test builds its CommerceProvider on this
        // activity.
        m_activity = Robolectric.buildActivity(GameActivity.class).create().get();
    }

    /** Installs a store whose billing service CommerceProvider binds. */
    private static void installStore(IBinder binder)
    {
        // The bind intent names the store package explicitly, as bindService on current Android
        // requires.
        Intent bind = new Intent(PlayStoreBillingService.ACTION_BIND).setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", PlayStoreBillingService.class.getName()), binder);
    }

    /** Polls as the engine does each frame until a command comes back. */
    private static CommerceProvider.Command poll(CommerceProvider provider)
    {
        // Waits up to ten seconds of wall time; idling the main looper between polls lets binding
        // and posted callbacks run, and the short sleep leaves time for background work.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; )
        {
            CommerceProvider.Command command = provider.poll();
            if (command != null)
                return command;
            shadowOf(Looper.getMainLooper()).idle();
            try
            {
                Thread.sleep(5);
            }
            catch (InterruptedException e)
            {
                // An interrupt ends the wait early and falls through to the failure.
                break;
            }
        }
        throw new AssertionError("no command finished");
    }

    @Test
    public void thePlayStoreStandInAnswersUnpaid()
    {
        // onBind(null) gives the binder of a set-up PlayStoreBillingService, which the provider
        // then binds.
        installStore(Robolectric.setupService(PlayStoreBillingService.class).onBind(null));
        CommerceProvider provider = new CommerceProvider(m_activity);
        provider.pushCommand(1, PURCHASE_PRODUCT, "gems_100");
        provider.pushCommand(2, GET_PURCHASE_RECEIPT, null);
        provider.pushCommand(3, CONSUME_PRODUCT, "token");
        provider.pushCommand(4, GET_PRODUCT_INFOS, new String[] { "gems_100" });

        // Each poll returns one finished command; here they arrive in push order, and product
        // infos come back as an empty array.
        assertEquals(2, poll(provider).result);  // canceled
        assertEquals(0, poll(provider).result);  // no receipt
        assertEquals(1, poll(provider).result);  // nothing to consume
        assertArrayEquals(new Object[0], (Object[]) poll(provider).result);
        // Each test releases its provider at the end.
        provider.destroy();
    }

    /** A store that has been paid, which only a test may set up. */
    private static class PaidStore extends IInAppBillingService.Stub
    {
        final List<Integer> m_batches = new ArrayList<>();

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
        {
            // Records each request's size; 45 ids arrive as 20, 20 and 5.
            ArrayList<String> ids = skusBundle.getStringArrayList("ITEM_ID_LIST");
            m_batches.add(ids.size());
            ArrayList<String> details = new ArrayList<>();
            for (String id : ids)
                details.add("{\"productId\":\"" + id + "\",\"price_amount_micros\":1990000,\"price\":\"1,99 €\",\"price_currency_code\":\"EUR\"}");
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 0);
            bundle.putStringArrayList("DETAILS_LIST", details);
            return bundle;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
        {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 0);
            // FLAG_IMMUTABLE is given because newer Android levels reject a PendingIntent without
            // a mutability flag.
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            return bundle;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
        {
            // Failing here shows GET_PURCHASE_RECEIPT is answered from the purchase result kept
            // earlier, without asking the store.
            throw new AssertionError("the receipt is kept from the purchase");
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
        {
            // 0 is the billing OK response, so every consume succeeds.
            return 0;
        }
    }

    @Test
    public void productsAreAskedInBatchesOfTwentyAndOnePurchaseRunsAtATime()
    {
        PaidStore store = new PaidStore();
        installStore(store);
        CommerceProvider provider = new CommerceProvider(m_activity);
        String[] ids = new String[45];
        for (int i = 0; i < ids.length; i++)
            ids[i] = "item" + i;
        // 45 ids make three getSkuDetails calls of at most twenty each.
        provider.pushCommand(1, GET_PRODUCT_INFOS, ids);
        Object[] infos = (Object[]) poll(provider).result;
        assertEquals(List.of(20, 20, 5), store.m_batches);
        assertEquals(45, infos.length);
        CommerceProvider.ProductInfo last = (CommerceProvider.ProductInfo) infos[44];
        assertEquals("item44", last.id);
        assertEquals(1990000, last.price);

        provider.pushCommand(2, PURCHASE_PRODUCT, "gems_100");
        provider.pushCommand(3, PURCHASE_PRODUCT, "gems_500");
        // The second purchase is refused at once while the first waits for its activity result, so
        // it is the first command poll returns.
        CommerceProvider.Command second = poll(provider);
        assertEquals(3, second.pCommand);
        assertEquals(1, second.result);  // a purchase is already waiting
        // Nothing else has finished: the first purchase is still pending.
        assertNull(provider.poll());

        Intent data = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"gems_100\"}").putExtra("INAPP_DATA_SIGNATURE", "sig");
        // Delivers the purchase result through GameActivity with request code 42200 and RESULT_OK,
        // after which the waiting purchase finishes with 0.
        m_activity.onActivityResult(42200, Activity.RESULT_OK, data);
        CommerceProvider.Command first = poll(provider);
        assertEquals(2, first.pCommand);
        assertEquals(0, first.result);

        provider.pushCommand(4, GET_PURCHASE_RECEIPT, null);
        // The receipt joins the kept purchase data and signature with #.
        assertEquals("{\"productId\":\"gems_100\"}#sig", poll(provider).result);
        provider.destroy();
    }
}
