/*
 * The dialogs' example runner (not a test): under Robolectric it starts the backend stand-in, launches
 * TabMainActivity, shows each of the five dialogs through its Companion.show with sample input, prints what
 * each shows, writes a PNG of each to the build directory (target/ by default) and presses its button.
 */
package dialogs;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.all.giftplay.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import backend.AppBackendServer;
import drarira.robin.give_tickets.AppTestSupport;
import drarira.robin.give_tickets.model.network.AdscendMediaModel;
import drarira.robin.give_tickets.model.network.InventoryModel;

/**
 * NATIVE graphics mode makes Robolectric actually draw views, so root.draw in print produces a
 * real image of each dialog.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DialogsExample {

    /**
     * This is set at the start of showEachDialog, before print looks dialogs up in it by tag.
     */
    private FragmentManager fragments;

    @Test
    public void showEachDialog() throws Exception {
        AppBackendServer server = AppTestSupport.startBackend(new JSONObject());
        fragments = AppTestSupport.launch().getSupportFragmentManager();

        // Each callback prints a line, so the output shows whether pressing the button reached the
        // callback.
        InventoryDetailsDialogFragment.Companion.show(fragments, new InventoryModel("Sent to the wrong account"),
                () -> System.out.println("   callback: inventory confirmed"));
        // print must run before press: it idles the looper so the dialog exists, then returns it
        // for press to click.
        press(print("InformationBeforeCreateSupportFragment", "dialog-inventory-details"), R.id.confirm_button);

        LotteryInfoDialogFragment.Companion.show(fragments);
        press(print("InformationLotteryDialogFragment", "dialog-lottery-info"), R.id.close_button);

        MessageDialogFragment.Companion.show(fragments, "Your order is on its way", "Got it", false,
                () -> System.out.println("   callback: message confirmed"));
        press(print("InformationDialogFragment", "dialog-message"), R.id.button);

        ServiceInfoDialogFragment.Companion.show(fragments,
                checked -> System.out.println("   callback: service info confirmed, checkbox " + checked));
        // The dialog is kept so it can be pressed twice: the checkbox first, then OK. In
        // DialogsTest, the same two clicks make the callback receive true.
        Dialog service = print("InformationServiceDialogFragment", "dialog-service-info");
        press(service, R.id.check_box);
        press(service, R.id.ok_button);

        // The 12500 reward is what DialogsTest expects to see displayed as 12,500.
        VideoDetailsDialogFragment.Companion.show(fragments, new AdscendMediaModel("Watch a trailer",
                "A 30 second movie trailer", "Watch to the end", 12500),
                () -> System.out.println("   callback: video confirmed"));
        press(print("ShowVideoDetailsFragment", "dialog-video-details"), R.id.confirm_button);
        server.stop();
    }

    /** Prints the texts the shown dialog shows and writes its window as PNG to the build directory. */
    private Dialog print(String tag, String name) throws Exception {
        // DialogFragment.show commits asynchronously. Idling the main looper runs the commit and
        // onCreateDialog, so findFragmentByTag finds the fragment and getDialog is not null.
        ShadowLooper.idleMainLooper();
        // Each tag is the one the dialog's Companion.show uses, such as
        // InformationBeforeCreateSupportFragment for the inventory dialog, not the class name.
        Dialog dialog = ((DialogFragment) fragments.findFragmentByTag(tag)).getDialog();
        View root = dialog.getWindow().getDecorView();
        System.out.println("== " + name + " (tag " + tag + ")");
        describe(root);
        // The size comes from the laid-out decor view. A zero width or height would make
        // createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // <build dir>/test-classes/dialogs, on the class path, gives the build directory.
        File file = new File(new File(ClassLoader.getSystemResource("dialogs").toURI()).getParentFile().getParentFile(),
                name + ".png");
        // try-with-resources closes the file even if compress fails. PNG is lossless, so the
        // quality value 100 is ignored.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   window written to " + file);
        // The dialog is returned so the caller can press more than one view in it.
        return dialog;
    }

    private static void press(Dialog dialog, int id) {
        // Buttons and checkboxes are TextView subclasses, so one cast covers every id pressed here
        // and getText gives the label.
        TextView button = dialog.findViewById(id);
        button.performClick();
        // Idling after the click processes any dismissal the click posted, so isShowing reflects
        // it.
        ShadowLooper.idleMainLooper();
        System.out.println("   pressed \"" + button.getText() + "\"; dialog showing: " + dialog.isShowing());
    }

    private static void describe(View view) {
        // isShown is false when this view or any ancestor is not visible. Returning here skips the
        // whole hidden subtree, such as the inventory dialog's GONE comment fields.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are skipped, so only visible, non-empty labels are printed.
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println("   " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // The walk is depth-first, with children in layout order, so texts print roughly top
            // to bottom.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
