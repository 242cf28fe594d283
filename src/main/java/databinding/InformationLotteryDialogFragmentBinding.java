/*
 * View binding for information_lottery_dialog_fragment.xml, written by hand: the lottery information
 * dialog's close button.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.all.giftplay.R;

/**
 * Only the close button is bound. Any other view of this dialog is reached through getRoot.
 */
public final class InformationLotteryDialogFragmentBinding {

    private final LinearLayout rootView;
    public final View closeButton;

    private InformationLotteryDialogFragmentBinding(LinearLayout rootView) {
        this.rootView = rootView;
        closeButton = rootView.findViewById(R.id.close_button);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * The layout is inflated with no parent, so the root's XML layout parameters are not applied.
     * The root is cast to LinearLayout, which throws ClassCastException if the layout's root is
     * another type.
     */
    public static InformationLotteryDialogFragmentBinding inflate(LayoutInflater inflater) {
        return new InformationLotteryDialogFragmentBinding(
                (LinearLayout) inflater.inflate(R.layout.information_lottery_dialog_fragment, null, false));
    }
}
