/*
 * View binding for information_service_dialog_fragment.xml, written by hand: the service information
 * dialog's checkbox and OK button.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.all.giftplay.R;

/**
 * checkBox is typed as CheckBox, so its checked state can be read without a cast. okButton is only
 * a View, which is enough for clicks and visibility.
 */
public final class InformationServiceDialogFragmentBinding {

    private final LinearLayout rootView;
    public final CheckBox checkBox;
    public final View okButton;

    /**
     * Both lookups run once, and an id missing from the layout leaves its field null.
     */
    private InformationServiceDialogFragmentBinding(LinearLayout rootView) {
        this.rootView = rootView;
        checkBox = rootView.findViewById(R.id.check_box);
        okButton = rootView.findViewById(R.id.ok_button);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * No parent is passed, so the root's XML layout parameters are ignored. The cast fails with
     * ClassCastException unless the layout's root is a LinearLayout.
     */
    public static InformationServiceDialogFragmentBinding inflate(LayoutInflater inflater) {
        return new InformationServiceDialogFragmentBinding(
                (LinearLayout) inflater.inflate(R.layout.information_service_dialog_fragment, null, false));
    }
}
