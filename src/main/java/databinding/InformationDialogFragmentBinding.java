/*
 * View binding for information_dialog_fragment.xml, written by hand: the inventory details dialog's views.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.all.giftplay.R;

/**
 * The dialog's root must be a LinearLayout, because getRoot returns that type and inflate casts to
 * it.
 */
public final class InformationDialogFragmentBinding {

    private final LinearLayout rootView;
    public final View closeButton;
    public final View confirmButton;
    public final View invalidTradeLinkButton;
    public final View rewardErrorButton;
    public final View commentTitle;
    public final TextView comment;

    /**
     * Each of the six views is looked up once under the root. An id the layout lacks leaves that
     * field null.
     */
    private InformationDialogFragmentBinding(LinearLayout rootView) {
        this.rootView = rootView;
        closeButton = rootView.findViewById(R.id.close_button);
        confirmButton = rootView.findViewById(R.id.confirm_button);
        invalidTradeLinkButton = rootView.findViewById(R.id.invalid_trade_link_button);
        rewardErrorButton = rootView.findViewById(R.id.reward_error_button);
        commentTitle = rootView.findViewById(R.id.comment_title);
        comment = rootView.findViewById(R.id.comment);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * No parent is passed, so the root's XML layout parameters are dropped and the caller decides
     * them when it sets the view. A layout whose root is not a LinearLayout fails here with
     * ClassCastException.
     */
    public static InformationDialogFragmentBinding inflate(LayoutInflater inflater) {
        return new InformationDialogFragmentBinding(
                (LinearLayout) inflater.inflate(R.layout.information_dialog_fragment, null, false));
    }
}
