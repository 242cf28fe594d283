/*
 * View binding for message_information_dialog_fragment.xml, written by hand: the message dialog's text and
 * button.
 */
package databinding;

import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.all.giftplay.R;

/**
 * button is typed as TextView rather than View, so its label can be set the same way as message's
 * text.
 */
public final class MessageInformationDialogFragmentBinding {

    private final LinearLayout rootView;
    public final TextView message;
    public final TextView button;

    /**
     * Each lookup runs once, and an id absent from the layout leaves that field null.
     */
    private MessageInformationDialogFragmentBinding(LinearLayout rootView) {
        this.rootView = rootView;
        message = rootView.findViewById(R.id.message);
        button = rootView.findViewById(R.id.button);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * The layout is inflated without a parent, so its root layout parameters are dropped. The cast
     * throws ClassCastException if the root is not a LinearLayout.
     */
    public static MessageInformationDialogFragmentBinding inflate(LayoutInflater inflater) {
        return new MessageInformationDialogFragmentBinding(
                (LinearLayout) inflater.inflate(R.layout.message_information_dialog_fragment, null, false));
    }
}
