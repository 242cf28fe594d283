/*
 * The referral program from the app's start: the home tab's referral button opens ReferralProgramActivity,
 * which loads the player's referral info from the backend stand-in; each part of the screen does its job.
 */
package drarira.robin.give_tickets.ui.referral_program;

import static drarira.robin.give_tickets.AppTestSupport.launch;
import static drarira.robin.give_tickets.AppTestSupport.startBackend;
import static drarira.robin.give_tickets.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.navigation.fragment.NavHostFragment;

import com.all.giftplay.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.AppBackendServer;
import drarira.robin.give_tickets.ui.faq.details.FaqDetailsActivity;
import drarira.robin.give_tickets.ui.help_center.HelpCenterActivity;
import drarira.robin.give_tickets.ui.main.TabMainActivity;
import drarira.robin.give_tickets.utils.CustomTypefaceSpan;
import types.FaqType;

@RunWith(RobolectricTestRunner.class)
public class ReferralProgramTest {

    private AppBackendServer server;

    @After
    public void stopBackend() {
        server.stop();
    }

    /**
     * Gives a referral record with code GIFT42, 1250 transitions and a 30000 balance, which the
     * screen must show as 1,250 and 30,000.
     */
    private static JSONObject player() throws Exception {
        return new JSONObject().put("referral",
                new JSONObject().put("code", "GIFT42").put("transitions", 1250).put("balance", 30000));
    }

    /** Starts the app, taps the home tab's referral button and returns the intent it starts. */
    private Intent tapReferralButton(JSONObject user) throws Exception {
        // Each call starts a new server, so every test gets its own user "me".
        server = startBackend(user);
        TabMainActivity main = launch();
        main.findViewById(R.id.referral_button).performClick();
        // Takes the intent the home tab started; tests build ReferralProgramActivity from it so
        // its extras match a real launch.
        return shadowOf(main).getNextStartedActivity();
    }

    private ReferralProgramActivity open(JSONObject user) throws Exception {
        ReferralProgramActivity activity = Robolectric.buildActivity(ReferralProgramActivity.class,
                tapReferralButton(user)).setup().get();
        // The loading container hides after a failed load too, because the error tests also open
        // through this method before waiting for the retry button.
        waitUntil(() -> !activity.findViewById(R.id.loading_container).isShown());
        return activity;
    }

    private static String text(ReferralProgramActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Gives the slice of text from the span's start to its end.
     */
    private static String covered(Spanned text, Object span) {
        return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
    }

    @Test
    public void theReferralButtonOpensTheReferralProgram() throws Exception {
        assertEquals(ReferralProgramActivity.class.getName(), tapReferralButton(player()).getComponent().getClassName());
    }

    @Test
    public void theActivityHostsTheReferralGraphWithTheIntentExtras() throws Exception {
        // Adds a "source" extra before building, to check that it arrives as an argument of the
        // graph's start fragment.
        Intent intent = tapReferralButton(player()).putExtra("source", "home");
        ReferralProgramActivity activity = Robolectric.buildActivity(ReferralProgramActivity.class, intent).setup().get();
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fcv_referral_program_nav);
        // The primary navigation fragment of the host's child manager is the destination now
        // shown, here the start destination.
        ReferralProgramFragment fragment = (ReferralProgramFragment) host.getChildFragmentManager().getPrimaryNavigationFragment();
        assertEquals("home", fragment.requireArguments().getString("source"));
    }

    @Test
    public void setLoadingShowsAndDismissesOneProgressHud() throws Exception {
        ReferralProgramActivity activity = open(player());
        // setLoading(true) shows a progress dialog, false dismisses it, and a second true must
        // show that same dialog again.
        activity.setLoading(true, "");
        Dialog hud = ShadowDialog.getLatestDialog();
        assertTrue(hud.isShowing());
        activity.setLoading(false, "");
        assertFalse(hud.isShowing());
        activity.setLoading(true, "");
        // assertSame shows that no second dialog was created; the first one is reused.
        assertSame(hud, ShadowDialog.getLatestDialog());
        assertTrue(hud.isShowing());
    }

    @Test
    public void theToolbarsBackLeavesTheScreen() throws Exception {
        ReferralProgramActivity activity = open(player());
        // The toolbar's navigation icon is an ImageButton child with no id, so the loop clicks
        // every ImageButton it finds.
        ViewGroup toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void thePlayersReferralInfoShows() throws Exception {
        ReferralProgramActivity activity = open(player());
        // Also waits for the content scroll view, so the texts are read only once the loaded info
        // is on screen.
        waitUntil(() -> activity.findViewById(R.id.scroll_view).isShown());
        assertEquals("GIFT42", text(activity, R.id.referral_code_text));
        // Counts are shown with thousands separators: 1250 as 1,250 and 30000 as 30,000.
        assertEquals("1,250", text(activity, R.id.stats_one_text));
        assertEquals("30,000", text(activity, R.id.stats_two_text));
        assertFalse(activity.findViewById(R.id.error_view_include).isShown());
    }

    @Test
    public void aRefusedLoadShowsTheErrorView() throws Exception {
        // A user with no referral record makes the load fail, so the error view with its retry
        // button replaces the content.
        ReferralProgramActivity activity = open(new JSONObject());
        waitUntil(() -> activity.findViewById(R.id.retry_button).isShown());
        assertFalse(activity.findViewById(R.id.scroll_view).isShown());
    }

    @Test
    public void retryLoadsAgain() throws Exception {
        ReferralProgramActivity activity = open(new JSONObject());
        waitUntil(() -> activity.findViewById(R.id.retry_button).isShown());
        // Gives the server's user a referral record, so the retried request now succeeds and the
        // content replaces the error view.
        server.getUser("me").put("referral", player().get("referral"));
        activity.findViewById(R.id.retry_button).performClick();
        waitUntil(() -> activity.findViewById(R.id.scroll_view).isShown());
        assertEquals("GIFT42", text(activity, R.id.referral_code_text));
        assertFalse(activity.findViewById(R.id.error_view_include).isShown());
    }

    @Test
    public void theFaqButtonsOpenTheirEntries() throws Exception {
        ReferralProgramActivity activity = open(player());
        // The two arrays run in parallel: button i must open the FAQ entry of types[i].
        int[] buttons = {R.id.referral_faq_button, R.id.affiliate_faq_button, R.id.full_story_button};
        FaqType[] types = {FaqType.REFERRAL_PROGRAM, FaqType.AFFILIATE_PROGRAM, FaqType.FULL_STORY};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            FaqDetailsActivity faq = Robolectric.buildActivity(FaqDetailsActivity.class, intent).setup().get();
            // Each FaqType id names a string array whose item 0 is the title and item 1 the body
            // that FaqDetailsActivity shows.
            String[] entry = activity.getResources().getStringArray(types[i].getId());
            assertEquals(entry[0], faq.getTitle());
            assertEquals(entry[1], ((TextView) ((ViewGroup) faq.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
        }
    }

    @Test
    public void theShareButtonSharesTheCode() throws Exception {
        ReferralProgramActivity activity = open(player());
        activity.findViewById(R.id.share_button).performClick();
        // The share goes through a system chooser; the intent it wraps under EXTRA_INTENT must
        // carry the code in its text.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("GIFT42"));
        // The latest dialog must not be showing once the share has started.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void tappingTheCodeCopiesItAndToasts() throws Exception {
        ReferralProgramActivity activity = open(player());
        // Tapping the code copies it as the first item of the primary clip and shows the clipboard
        // confirmation toast.
        activity.findViewById(R.id.referral_code_text).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("GIFT42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.your_referral_code_saved_to_the_clipboard), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEarningsExampleShowsWithBoldAmountAndName() throws Exception {
        ReferralProgramActivity activity = open(player());
        Spanned text = (Spanned) ((TextView) activity.findViewById(R.id.coins_earned_text)).getText();
        // CustomTypefaceSpan marks the bold runs, and exactly two are expected.
        CustomTypefaceSpan[] bold = text.getSpans(0, text.length(), CustomTypefaceSpan.class);
        assertEquals(2, bold.length);
        // Splitting on " earned " or " coins " cuts a text shaped like "<name> earned <amount>
        // coins …" into the name, the amount and the rest. The first span found must cover the
        // amount and the second the name.
        String[] parts = text.toString().split(" earned | coins ");
        assertEquals(parts[1], covered(text, bold[0]));
        assertEquals(parts[0], covered(text, bold[1]));
    }

    @Test
    public void theBoldCustomerServicePhraseOpensTheHelpCenter() throws Exception {
        ReferralProgramActivity activity = open(player());
        TextView description = activity.findViewById(R.id.blogger_description_text);
        Spanned text = (Spanned) description.getText();
        // The first clickable span and the first bold span must both cover exactly the
        // customer-service phrase, so the phrase is both bold and a link.
        ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        CustomTypefaceSpan bold = text.getSpans(0, text.length(), CustomTypefaceSpan.class)[0];
        assertEquals(activity.getString(R.string.customer_service), covered(text, link));
        assertEquals(activity.getString(R.string.customer_service), covered(text, bold));
        // Calling onClick directly fires the link without needing touch events.
        link.onClick(description);
        assertEquals(HelpCenterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
