/*
 * The wallet tab through TabMainActivity against the backend stand-in: the order-error card and each
 * button's job, PayPal declined by its stand-in and paid when a test says so.
 */
package drarira.robin.give_tickets.ui.wallet;

import static drarira.robin.give_tickets.AppTestSupport.launch;
import static drarira.robin.give_tickets.AppTestSupport.startBackend;
import static drarira.robin.give_tickets.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.navigation.fragment.NavHostFragment;

import com.all.giftplay.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import backend.AppBackendServer;
import drarira.robin.give_tickets.ui.choose_package_paypal.ChoosePackagePaypalActivity;
import drarira.robin.give_tickets.ui.faq.FaqActivity;
import drarira.robin.give_tickets.ui.main.TabMainActivity;
import paypal.PaidCheckout;

@RunWith(RobolectricTestRunner.class)
public class WalletFragmentTest {

    private AppBackendServer server;

    @After
    public void stopBackend() {
        server.stop();
        // Turns the paid checkout off again after every test, so a test that switched it on leaves
        // later tests with PayPal declining.
        PaidCheckout.install(false);
    }

    /**
     * Selects the wallet item and waits until the balance text is non-empty, which marks the
     * wallet as loaded for this user.
     */
    private TabMainActivity openWallet(JSONObject user) throws Exception {
        if (server != null) {
            server.stop();
        }
        server = startBackend(user);
        TabMainActivity activity = launch();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_wallet);
        waitUntil(() -> ((TextView) activity.findViewById(R.id.current_balance_text)).length() > 0);
        return activity;
    }

    private static String text(TabMainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theWalletShowsTheOrderErrorOnlyForAUserWithOne() throws Exception {
        // Sets an amount of 12.5 and a millisecond timestamp under "balance"; the card's date is
        // expected to come from that field.
        TabMainActivity activity = openWallet(new JSONObject().put("hasOrderError", true).put("amount", 12.5)
                .put("balance", 1_700_000_000_000L));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.order_error_card_view).getVisibility());
        // Amounts show with a dollar sign and two decimals: 12.5 becomes $12.50.
        assertEquals("$12.50", text(activity, R.id.order_error_amount));
        // The expected date comes from the same formatter and pattern, so the check holds in any
        // time zone.
        assertEquals(fn.DateFormatter.INSTANCE.format(1_700_000_000_000L, "dd.MM.yyyy HH:mm"), text(activity, R.id.order_error_date));
        assertTrue(text(activity, R.id.current_balance_text).startsWith("Balance as of "));

        // A second openWallet stops the first server and opens a new activity for a user with no
        // order error.
        activity = openWallet(new JSONObject().put("hasOrderError", false));
        assertEquals(View.GONE, activity.findViewById(R.id.order_error_card_view).getVisibility());
    }

    @Test
    public void theFaqButtonOpensTheFaq() throws Exception {
        TabMainActivity activity = openWallet(new JSONObject());
        activity.findViewById(R.id.faq_button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FaqActivity.class.getName(), intent.getComponent().getClassName());
        FaqActivity faq = Robolectric.buildActivity(FaqActivity.class, intent).setup().get();
        // In the FAQ layout the list is the first child of the content frame's first child, and
        // its first row must show the first item of faq_questions.
        android.view.ViewGroup list = (android.view.ViewGroup) ((android.view.ViewGroup) ((android.view.ViewGroup) faq.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals(faq.getResources().getStringArray(R.array.faq_questions)[0], ((TextView) list.getChildAt(0)).getText().toString());
    }

    /**
     * Taps PayPal, which must start ChoosePackagePaypalActivity for a result. The helper builds
     * that activity, picks package 0, expects it to finish, then hands its result code and intent
     * back to the wallet as the system would and idles the looper so the result is handled.
     */
    private void buyWithPaypal(TabMainActivity activity) {
        activity.findViewById(R.id.paypal_button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ChoosePackagePaypalActivity.class.getName(), request.intent.getComponent().getClassName());
        ChoosePackagePaypalActivity paypal = Robolectric.buildActivity(ChoosePackagePaypalActivity.class, request.intent).setup().get();
        ListView packages = (ListView) ((android.view.ViewGroup) paypal.findViewById(android.R.id.content)).getChildAt(0);
        // A null view with position 0 and id 0 is enough to select the first package.
        packages.performItemClick(null, 0, 0);
        assertTrue(paypal.isFinishing());
        shadowOf(activity).receiveResult(request.intent, shadowOf(paypal).getResultCode(), shadowOf(paypal).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aDeclinedPaypalPurchaseShowsNoDialog() throws Exception {
        TabMainActivity activity = openWallet(new JSONObject());
        buyWithPaypal(activity);
        // A declined purchase must create no dialog at all during the test.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aPaidPaypalPurchaseShowsTheResultDialog() throws Exception {
        // Turned on before opening the wallet, so the paid checkout is already in place when the
        // purchase runs.
        PaidCheckout.install(true);
        TabMainActivity activity = openWallet(new JSONObject());
        buyWithPaypal(activity);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The result dialog's message view must hold the paypal_success string.
        assertEquals(activity.getString(R.string.paypal_success), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void theServiceButtonOpensServiceSelection() throws Exception {
        TabMainActivity activity = openWallet(new JSONObject());
        activity.findViewById(R.id.service_select_button).performClick();
        ShadowLooper.idleMainLooper();
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // The service button must move the main nav host to the service-selection destination, and
        // the home menu item (the up arrow) must bring it back to the wallet.
        assertEquals(R.id.navigation_select_service_screen, host.getNavController().getCurrentDestination().getId());
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertEquals(R.id.navigation_wallet, host.getNavController().getCurrentDestination().getId());
    }

    @Test
    public void theOrderErrorCardShowsTheHomeTab() throws Exception {
        TabMainActivity activity = openWallet(new JSONObject().put("hasOrderError", true));
        // On the wallet tab the order-error card switches to the home tab, where the home tests
        // see it open the help center instead.
        activity.findViewById(R.id.order_error_card_view).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(R.id.navigation_home, ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).getSelectedItemId());
        assertTrue(activity.findViewById(R.id.collect_button) != null);
    }
}
