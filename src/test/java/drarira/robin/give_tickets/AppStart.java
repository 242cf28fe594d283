/*
 * The app's start runner (not a test): under Robolectric, the app's host here, it starts the backend
 * stand-in with a user whose bonus is due, launches TabMainActivity, prints what the home screen shows,
 * collects the bonus, prints again and writes a PNG of each screen to target/.
 */
package drarira.robin.give_tickets;

import static drarira.robin.give_tickets.AppTestSupport.HOUR;
import static drarira.robin.give_tickets.AppTestSupport.waitUntil;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.all.giftplay.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import backend.AppBackendServer;
import drarira.robin.give_tickets.ui.main.TabMainActivity;

/**
 * Native graphics mode lets the draw call in print render real pixels into the bitmap, so the PNG
 * files show the screen as laid out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The bonus was last collected 30 hours ago, past the 24 hours after which the home tests
        // expect the collect button, and hasOrderError true also brings up the order-error card.
        AppBackendServer server = AppTestSupport.startBackend(new JSONObject()
                .put("hasOrderError", true).put("dailyBonusTime", System.currentTimeMillis() - 30 * HOUR));
        System.out.println("Backend stand-in at " + server.baseUrl() + " with user " + server.getUser("me"));
        TabMainActivity activity = AppTestSupport.launch();
        // The user loads asynchronously, so this idles the main looper up to 250 times, 20 ms
        // apart (about five seconds), and fails the run if the button never shows.
        waitUntil(() -> activity.findViewById(R.id.collect_button).isShown());
        print(activity, "home");
        // Collecting switches the home screen to the countdown, so the time view appearing marks
        // the collection as done.
        activity.findViewById(R.id.collect_button).performClick();
        waitUntil(() -> activity.findViewById(R.id.time).isShown());
        print(activity, "home-collected");
        // Printing the server's user again shows the dailyBonusTime that collecting wrote back.
        System.out.println("Backend user now " + server.getUser("me"));
        server.stop();
    }

    /**
     * Prints the title and every visible text, then draws the decor view into an ARGB_8888 bitmap
     * of its laid-out size and saves it as target/<name>.png; the target directory must already
     * exist or FileOutputStream throws.
     */
    public static void print(TabMainActivity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + ": " + activity.getTitle());
        describe(root);
        // createBitmap rejects a zero width or height, so print only works once the window has
        // been laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screen written to target/" + name + ".png");
    }

    /**
     * Walks the view tree depth first in child order and prints each shown, non-empty TextView
     * under its simple class name, so a Button prints as Button. A hidden view returns at once,
     * which skips its whole subtree.
     */
    private static void describe(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println("   " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i));
            }
        }
    }
}
