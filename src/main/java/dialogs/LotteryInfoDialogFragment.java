/*
 * Shows a fixed lottery information layout whose only action is a close button. It takes no
 * arguments and no callback, so Companion.show simply creates an instance and shows it. After the
 * framework calls onCreateView to set the binding, onViewCreated wires the close button and
 * onStart sets the window to 85% of the screen width with a rounded background.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.FragmentManager;

import base.BaseBottomSheetDialogFragment;

import com.all.giftplay.R;

import databinding.InformationLotteryDialogFragmentBinding;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LotteryInfoDialogFragment extends BaseBottomSheetDialogFragment {
    public static final Companion Companion = new Companion();
    public InformationLotteryDialogFragmentBinding binding;
    /**
     * Emptied by clearViewCache whenever the view is destroyed.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    @Override
    public void clearViewCache() {
        viewCache.clear();
    }

    public final InformationLotteryDialogFragmentBinding getBinding() {
        return binding;
    }

    public final void setBinding(InformationLotteryDialogFragmentBinding binding) {
        this.binding = binding;
    }

    public final void setupListeners() {
        // Closing only dismisses; nothing is reported back to the caller.
        getBinding().closeButton.setOnClickListener(view -> dismiss());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before onViewCreated, because setupListeners reads the binding through
        // getBinding.
        setBinding(InformationLotteryDialogFragmentBinding.inflate(getLayoutInflater()));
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
        // getDialog() is used without a null check, so this relies on a dialog being present in
        // onStart.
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
    }

    public static final class Companion {
        public final void show(FragmentManager fragmentManager) {
            // A new instance is created on every call, and nothing here stops two from showing at
            // once.
            new LotteryInfoDialogFragment().show(fragmentManager, "InformationLotteryDialogFragment");
        }
    }
}
