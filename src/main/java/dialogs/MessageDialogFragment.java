/*
 * Shows a message with a single button whose label comes from the caller, and notifies a callback
 * when it is pressed. Companion.show puts both strings in the arguments, applies the cancelable
 * flag, stores the callback in a field and shows the fragment. onViewCreated first wires the
 * button, then copies the strings into the views. onStart sets the window's width and background.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.core.os.BundleKt;
import androidx.fragment.app.FragmentManager;

import base.BaseBottomSheetDialogFragment;

import callbacks.LogoutDialogCallback;

import com.all.giftplay.R;

import databinding.MessageInformationDialogFragmentBinding;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.TuplesKt;

public final class MessageDialogFragment extends BaseBottomSheetDialogFragment {
    public static final Companion Companion = new Companion();
    public MessageInformationDialogFragmentBinding binding;
    public LogoutDialogCallback callback;
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    @Override
    public void clearViewCache() {
        viewCache.clear();
    }

    /**
     * Both accessors go straight to the public field; onCreateView sets it through setBinding.
     */
    public final MessageInformationDialogFragmentBinding getBinding() {
        return binding;
    }

    public final void setBinding(MessageInformationDialogFragmentBinding binding) {
        this.binding = binding;
    }

    public final void setupListeners() {
        // The same button confirms and dismisses; the callback is skipped if null.
        getBinding().button.setOnClickListener(view -> {
            LogoutDialogCallback currentCallback = callback;
            if (currentCallback != null) {
                currentCallback.onConfirm();
            }
            dismiss();
        });
    }

    public final void bindArguments() {
        // Unlike the sibling dialogs, a missing bundle is tolerated here and simply leaves the
        // default layout text in place.
        Bundle arguments = getArguments();
        if (arguments != null) {
            // A missing key gives null from getString, which clears the text.
            getBinding().message.setText(arguments.getString("arg_message"));
            getBinding().button.setText(arguments.getString("arg_button_name"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setBinding(MessageInformationDialogFragmentBinding.inflate(getLayoutInflater()));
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
        // getDialog() is dereferenced without a null check.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(R.drawable.dialog_rounded_bg);
        }
        Dialog sameDialog = getDialog();
        Window sameWindow = sameDialog.getWindow();
        if (sameWindow != null) {
            sameWindow.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupListeners();
        bindArguments();
    }

    public static final class Companion {
        public final void show(FragmentManager fragmentManager, String message, String buttonName,
                boolean isCancelable, LogoutDialogCallback logoutDialogCallback) {
            MessageDialogFragment fragment = new MessageDialogFragment();
            fragment.setArguments(BundleKt.bundleOf(TuplesKt.to("arg_message", message),
                    TuplesKt.to("arg_button_name", buttonName)));
            // With false, back presses and outside taps do not close the dialog, so the button is
            // the only way to dismiss it.
            fragment.setCancelable(isCancelable);
            fragment.callback = logoutDialogCallback;
            fragment.show(fragmentManager, "InformationDialogFragment");
        }
    }
}
