/*
 * Shows an offer's title, description, requirements and reward in a dialog, taken from a
 * parcelable model in the arguments. Companion.show builds the fragment, stores the confirm
 * callback in a field, puts the model in the bundle and shows it. The framework then calls
 * onCreateView, which creates the binding; onViewCreated, which wires the buttons and fills the
 * text; and onStart, which sizes and styles the window. The callback is kept only in a field, so
 * when it is null, confirm just dismisses.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.core.content.ContextCompat;
import androidx.core.os.BundleKt;
import androidx.fragment.app.FragmentManager;

import base.BaseBottomSheetDialogFragment;

import callbacks.LogoutDialogCallback;

import com.all.giftplay.R;

import databinding.VideoDetailsFragmentBinding;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.text.StringsKt;

import utils.FormatUtils;

import drarira.robin.give_tickets.model.network.AdscendMediaModel;

public final class VideoDetailsDialogFragment extends BaseBottomSheetDialogFragment {
    public static final Companion Companion = new Companion();
    public VideoDetailsFragmentBinding binding;
    public LogoutDialogCallback callback;
    /**
     * Emptied by clearViewCache, which onDestroyView calls after the base class tears down the
     * view.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    @Override
    public void clearViewCache() {
        viewCache.clear();
    }

    @Override
    public int getBackgroundColor() {
        // requireContext throws if the fragment is not attached, so this must only be read while
        // it is attached.
        return ContextCompat.getColor(requireContext(), R.color.blur_background);
    }

    public final void setupListeners() {
        binding.closeButton.setOnClickListener(view -> dismiss());
        // The callback runs before dismiss, so the caller reacts while the dialog is still
        // showing.
        binding.confirmButton.setOnClickListener(view -> {
            // The local copy makes the null check and the call use the same reference.
            LogoutDialogCallback currentCallback = callback;
            if (currentCallback != null) {
                currentCallback.onConfirm();
            }
            dismiss();
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the fragment's own inflater with no container, ignoring the passed arguments; the
        // binding must be set here because setupListeners and onViewCreated read it.
        binding = VideoDetailsFragmentBinding.inflate(getLayoutInflater());
        return binding.getRoot();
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
        // getDialog() is dereferenced without a null check, so this relies on the fragment being
        // shown as a dialog.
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
        // The key must match the one used in Companion.show; requireArguments throws if no bundle
        // was set, and a missing model comes back null, which every line below checks for.
        AdscendMediaModel adscendMediaModel = requireArguments().getParcelable("arg_adscend_media");
        binding.title.setText(adscendMediaModel != null ? adscendMediaModel.getTitle() : null);
        binding.description.setText(adscendMediaModel != null ? adscendMediaModel.getDescription() : null);
        binding.requirements.setText(adscendMediaModel != null ? adscendMediaModel.getRequirements() : null);
        String requirements = adscendMediaModel != null ? adscendMediaModel.getRequirements() : null;
        // The requirements row is hidden when the text is null, empty or whitespace only, e.g. "
        // ".
        boolean hasRequirements = requirements != null && !StringsKt.isBlank(requirements);
        binding.requirements.setVisibility(hasRequirements ? View.VISIBLE : View.GONE);
        // The reward is passed to FormatUtils.formatNumber, and the returned string is
        // shown as is.
        binding.reward.setText(adscendMediaModel != null
                ? FormatUtils.formatNumber(adscendMediaModel.getReward()) : null);
    }

    public static final class Companion {
        public final void show(FragmentManager fragmentManager, AdscendMediaModel adscendMediaModel,
                LogoutDialogCallback logoutDialogCallback) {
            VideoDetailsDialogFragment fragment = new VideoDetailsDialogFragment();
            fragment.callback = logoutDialogCallback;
            fragment.setArguments(BundleKt.bundleOf(TuplesKt.to("arg_adscend_media", adscendMediaModel)));
            // The tag lets FragmentManager find this dialog later.
            fragment.show(fragmentManager, "ShowVideoDetailsFragment");
        }
    }
}
