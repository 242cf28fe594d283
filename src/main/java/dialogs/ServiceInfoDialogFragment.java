/*
 * Shows service information with a checkbox and an OK button that reports the checkbox state to a
 * callback. Unlike the other dialogs in the package, it extends DialogFragment directly, so
 * clearViewCache here overrides nothing. Companion.show stores the callback in a field and shows
 * the fragment with no arguments. onViewCreated wires the OK button, and onStart styles the window
 * and sets its size.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import callbacks.InformationServiceCallback;

import com.all.giftplay.R;

import databinding.InformationServiceDialogFragmentBinding;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ServiceInfoDialogFragment extends DialogFragment {
    public static final Companion Companion = new Companion();
    public InformationServiceDialogFragmentBinding binding;
    public InformationServiceCallback callback;
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    /**
     * Called from onDestroyView to empty viewCache.
     */
    public void clearViewCache() {
        viewCache.clear();
    }

    public final InformationServiceDialogFragmentBinding getBinding() {
        return binding;
    }

    public final void setBinding(InformationServiceDialogFragmentBinding binding) {
        this.binding = binding;
    }

    public final void setupListeners() {
        // Reads the checkbox at click time, so the callback gets its current state; the dialog is
        // dismissed whether or not a callback is set.
        getBinding().okButton.setOnClickListener(view -> {
            InformationServiceCallback currentCallback = callback;
            if (currentCallback != null) {
                currentCallback.onConfirm(getBinding().checkBox.isChecked());
            }
            dismiss();
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The binding must be set here, before onViewCreated wires the listener through
        // getBinding.
        setBinding(InformationServiceDialogFragmentBinding.inflate(getLayoutInflater()));
        return getBinding().getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog takes 85% of the screen width
        int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85);
        Dialog dialog = getDialog();
        // Both getDialog() and getWindow() are null-checked, so when either is missing, styling
        // and sizing are skipped instead of throwing.
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(R.drawable.dialog_rounded_bg);
            }
        }
        Dialog sameDialog = getDialog();
        if (sameDialog != null) {
            Window window = sameDialog.getWindow();
            if (window != null) {
                // The width is fixed and the height wraps the content.
                window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupListeners();
    }

    public static final class Companion {
        public final void show(FragmentManager fragmentManager, InformationServiceCallback informationServiceCallback) {
            ServiceInfoDialogFragment fragment = new ServiceInfoDialogFragment();
            // The callback is held only in this field and is not put in any bundle.
            fragment.callback = informationServiceCallback;
            fragment.show(fragmentManager, "InformationServiceDialogFragment");
        }
    }
}
