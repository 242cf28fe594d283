/*
 * View binding for video_details_fragment.xml, written by hand: the video offer dialog's texts and buttons.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.all.giftplay.R;

/**
 * title, description, requirements and reward are TextViews. The close and confirm buttons are
 * only Views, so without a cast only clicks and visibility can be set on them.
 */
public final class VideoDetailsFragmentBinding {

    private final LinearLayout rootView;
    public final TextView title;
    public final TextView description;
    public final TextView requirements;
    public final TextView reward;
    public final View closeButton;
    public final View confirmButton;

    /**
     * Each lookup runs once, and an absent id leaves its field null.
     */
    private VideoDetailsFragmentBinding(LinearLayout rootView) {
        this.rootView = rootView;
        title = rootView.findViewById(R.id.title);
        description = rootView.findViewById(R.id.description);
        requirements = rootView.findViewById(R.id.requirements);
        reward = rootView.findViewById(R.id.reward);
        closeButton = rootView.findViewById(R.id.close_button);
        confirmButton = rootView.findViewById(R.id.confirm_button);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * The layout is inflated with a null parent, so the root's XML layout parameters are dropped.
     * The root is then cast to LinearLayout, which throws ClassCastException for any other root
     * type.
     */
    public static VideoDetailsFragmentBinding inflate(LayoutInflater inflater) {
        return new VideoDetailsFragmentBinding(
                (LinearLayout) inflater.inflate(R.layout.video_details_fragment, null, false));
    }
}
