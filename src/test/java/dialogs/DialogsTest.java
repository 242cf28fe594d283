/*
 * The five dialogs, each shown by its Companion.show over TabMainActivity against the backend stand-in:
 * what each shows, and what its buttons call back, open and dismiss.
 */
package dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.all.giftplay.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import backend.AppBackendServer;
import drarira.robin.give_tickets.AppTestSupport;
import drarira.robin.give_tickets.model.network.AdscendMediaModel;
import drarira.robin.give_tickets.model.network.InventoryModel;
import drarira.robin.give_tickets.ui.faq.details.FaqDetailsActivity;
import drarira.robin.give_tickets.ui.main.TabMainActivity;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    private AppBackendServer server;
    private TabMainActivity activity;
    private FragmentManager fragments;
    /**
     * This collects what the callbacks receive, in order. JUnit creates a new instance for each
     * test, so every test starts with an empty list.
     */
    private final List<Object> calls = new ArrayList<>();

    @Before
    public void openApp() throws Exception {
        server = AppTestSupport.startBackend(new JSONObject());
        activity = AppTestSupport.launch();
        fragments = activity.getSupportFragmentManager();
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    private Dialog shown(String tag) {
        // Idling first lets the show transaction commit. The assert then fails the test if the
        // dialog was created but not shown.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ((DialogFragment) fragments.findFragmentByTag(tag)).getDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void click(Dialog dialog, int id) {
        // No cast is needed, since only performClick is used. Idling afterwards lets any posted
        // dismissal or activity start take effect.
        dialog.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void assertFaqOpened(String question) {
        // getNextStartedActivity removes the next recorded intent, so each call checks one start.
        // The intent is used to build FaqDetailsActivity, and its title is compared with the
        // expected question.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(question, Robolectric.buildActivity(FaqDetailsActivity.class, intent).setup().get().getTitle());
    }

    @Test
    public void inventoryDetailsShowTheCommentOpenTheFaqAndConfirm() {
        // A comment of only a space counts as empty, so both comment views are GONE. The callback
        // may be null because this dialog is only closed.
        InventoryDetailsDialogFragment.Companion.show(fragments, new InventoryModel(" "), null);
        Dialog dialog = shown("InformationBeforeCreateSupportFragment");
        assertEquals(View.GONE, dialog.findViewById(R.id.comment_title).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.comment).getVisibility());
        // close_button dismisses this dialog before the same tag is shown again with a real
        // comment.
        click(dialog, R.id.close_button);

        InventoryDetailsDialogFragment.Companion.show(fragments, new InventoryModel("Sent to the wrong account"),
                () -> calls.add("confirm"));
        dialog = shown("InformationBeforeCreateSupportFragment");
        assertTrue(dialog.findViewById(R.id.comment_title).isShown());
        assertEquals("Sent to the wrong account", text(dialog, R.id.comment));
        // Each FAQ button starts FaqDetailsActivity for its own question, and the dialog stays
        // showing, as checked after the second button.
        click(dialog, R.id.invalid_trade_link_button);
        assertFaqOpened("My trade link is invalid");
        click(dialog, R.id.reward_error_button);
        assertFaqOpened("I did not get my reward");
        assertTrue(dialog.isShowing());
        click(dialog, R.id.confirm_button);
        // Confirm invokes the callback exactly once and then dismisses the dialog.
        assertEquals(List.of("confirm"), calls);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void lotteryInfoShowsItsTextAndCloses() {
        LotteryInfoDialogFragment.Companion.show(fragments);
        Dialog dialog = shown("InformationLotteryDialogFragment");
        ArrayList<View> found = new ArrayList<>();
        // The lottery text is located by its string value, not by view id. found.get(0) throws if
        // no view shows that text.
        dialog.getWindow().getDecorView().findViewsWithText(found, activity.getString(R.string.lottery_info),
                View.FIND_VIEWS_WITH_TEXT);
        assertTrue(found.get(0).isShown());
        click(dialog, R.id.close_button);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aNonCancelableMessageIgnoresBackAndItsButtonConfirms() {
        // With false as the fourth argument, the back key pair below must leave the dialog
        // showing, and only the button closes it.
        MessageDialogFragment.Companion.show(fragments, "Your order is on its way", "Got it", false,
                () -> calls.add("confirm"));
        Dialog dialog = shown("InformationDialogFragment");
        assertEquals("Your order is on its way", text(dialog, R.id.message));
        assertEquals("Got it", text(dialog, R.id.button));
        // Both ACTION_DOWN and ACTION_UP are sent, because a dialog handles back on key up after a
        // matching key down.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        assertTrue(dialog.isShowing());
        click(dialog, R.id.button);
        assertEquals(List.of("confirm"), calls);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void serviceInfoReportsTheCheckbox() {
        ServiceInfoDialogFragment.Companion.show(fragments, checked -> calls.add(checked));
        Dialog dialog = shown("InformationServiceDialogFragment");
        // One click on the unchecked checkbox checks it, so OK reports true.
        click(dialog, R.id.check_box);
        click(dialog, R.id.ok_button);
        assertEquals(List.of(true), calls);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void videoDetailsShowTheOfferAndConfirm() {
        // An empty requirements string makes the requirements view GONE, and the reward 12500 is
        // shown with grouping as 12,500.
        VideoDetailsDialogFragment.Companion.show(fragments,
                new AdscendMediaModel("Watch a trailer", "A 30 second movie trailer", "", 12500),
                () -> calls.add("confirm"));
        Dialog dialog = shown("ShowVideoDetailsFragment");
        assertEquals("Watch a trailer", text(dialog, R.id.title));
        assertEquals("A 30 second movie trailer", text(dialog, R.id.description));
        assertEquals(View.GONE, dialog.findViewById(R.id.requirements).getVisibility());
        assertEquals("12,500", text(dialog, R.id.reward));
        click(dialog, R.id.confirm_button);
        assertEquals(List.of("confirm"), calls);
        assertFalse(dialog.isShowing());
    }
}
