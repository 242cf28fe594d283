/*
 * Shows an inventory item's comment in a dialog, with confirm and close buttons and two help
 * buttons that open FAQ entries. Companion.show stores the callback in a field, puts the model in
 * the arguments and shows the fragment. Once the view is created, onViewCreated wires the
 * listeners, reads the model back and shows or hides the comment rows. onStart then sets the
 * window's width and background. The callback lives only in the field and is null-checked before
 * use.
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

import databinding.InformationDialogFragmentBinding;

import faq.FaqQuestion;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.text.StringsKt;

import drarira.robin.give_tickets.model.network.InventoryModel;
import drarira.robin.give_tickets.ui.faq.details.FaqDetailsActivity;

public final class InventoryDetailsDialogFragment extends BaseBottomSheetDialogFragment {
    public static final Companion Companion = new Companion();
    public InformationDialogFragmentBinding binding;
    public LogoutDialogCallback callback;
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    @Override
    public void clearViewCache() {
        viewCache.clear();
    }

    @Override
    public int getBackgroundColor() {
        // requireContext throws if the fragment is detached; the color comes from the
        // blur_background resource.
        return ContextCompat.getColor(requireContext(), R.color.blur_background);
    }

    public final void setupListeners() {
        binding.closeButton.setOnClickListener(view -> dismiss());
        // Notifies the callback, if one is set, then always dismisses.
        binding.confirmButton.setOnClickListener(view -> {
            LogoutDialogCallback currentCallback = callback;
            if (currentCallback != null) {
                currentCallback.onConfirm();
            }
            dismiss();
        });
        // Opens FaqDetailsActivity for the invalid-trade-link question; null and true are passed
        // through to newIntent unchanged, and the dialog stays open.
        binding.invalidTradeLinkButton.setOnClickListener(view -> startActivity(
                FaqDetailsActivity.Companion.newIntent(getContext(),
                        FaqQuestion.INVALID_TRADE_LINK.getId(), null, true)));
        // Same as above, but for the error-getting-reward question.
        binding.rewardErrorButton.setOnClickListener(view -> startActivity(
                FaqDetailsActivity.Companion.newIntent(getContext(),
                        FaqQuestion.ERROR_GETTING_REWARD.getId(), null, true)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The binding must exist before onViewCreated, because setupListeners reads its buttons.
        binding = InformationDialogFragmentBinding.inflate(getLayoutInflater());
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
        // No null check on getDialog(), so this relies on the fragment being shown as a dialog.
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
        // The key must match the one Companion.show writes; a missing model gives null, which
        // hides both comment rows.
        InventoryModel inventoryModel = requireArguments().getParcelable("arg_inventory_model");
        String commentForTitle = inventoryModel != null ? inventoryModel.getComment() : null;
        // A null, empty or whitespace-only comment hides the heading and the text together, so the
        // heading never appears without a comment.
        boolean hasCommentForTitle = commentForTitle != null && !StringsKt.isBlank(commentForTitle);
        binding.commentTitle.setVisibility(hasCommentForTitle ? View.VISIBLE : View.GONE);
        String comment = inventoryModel != null ? inventoryModel.getComment() : null;
        boolean hasComment = comment != null && !StringsKt.isBlank(comment);
        binding.comment.setVisibility(hasComment ? View.VISIBLE : View.GONE);
        // The text is set even when the view is hidden; with a null model it is set to null.
        binding.comment.setText(inventoryModel != null ? inventoryModel.getComment() : null);
    }

    public static final class Companion {
        public final void show(FragmentManager fragmentManager, InventoryModel inventoryModel,
                LogoutDialogCallback logoutDialogCallback) {
            InventoryDetailsDialogFragment fragment = new InventoryDetailsDialogFragment();
            fragment.callback = logoutDialogCallback;
            fragment.setArguments(BundleKt.bundleOf(TuplesKt.to("arg_inventory_model", inventoryModel)));
            // The show tag differs from the class name; lookups by tag must use this string.
            fragment.show(fragmentManager, "InformationBeforeCreateSupportFragment");
        }
    }
}
