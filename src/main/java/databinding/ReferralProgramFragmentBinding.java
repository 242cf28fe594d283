/*
 * View binding for referral_program_fragment.xml, written by hand: the views ReferralProgramFragment reads,
 * looked up once, with the included error view's binding.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.all.giftplay.R;

/**
 * Besides the plain views, this binding holds a nested ErrorViewBinding for the included error
 * view, so the retry button is reached as errorViewInclude.retryButton.
 */
public final class ReferralProgramFragmentBinding {

    private final View rootView;
    public final Toolbar toolbar;
    public final View loadingContainer;
    /**
     * This field is built from the view with id error_view_include. ErrorViewBinding's constructor
     * calls findViewById on that view, so if the id is missing the constructor throws
     * NullPointerException, whereas the plain fields just stay null.
     */
    public final ErrorViewBinding errorViewInclude;
    public final View scrollView;
    public final TextView referralCodeText;
    public final View shareButton;
    public final TextView statsOneText;
    public final TextView statsTwoText;
    public final TextView coinsEarnedText;
    public final View fullStoryButton;
    public final TextView bloggerDescriptionText;
    public final View referralFaqButton;
    public final View affiliateFaqButton;

    /**
     * toolbar is typed as the appcompat Toolbar, and the generic findViewById casts at assignment.
     * A layout with the platform Toolbar under that id would throw ClassCastException here.
     * Lookups run once, in field order.
     */
    private ReferralProgramFragmentBinding(View rootView) {
        this.rootView = rootView;
        toolbar = rootView.findViewById(R.id.toolbar);
        loadingContainer = rootView.findViewById(R.id.loading_container);
        errorViewInclude = new ErrorViewBinding(rootView.findViewById(R.id.error_view_include));
        scrollView = rootView.findViewById(R.id.scroll_view);
        referralCodeText = rootView.findViewById(R.id.referral_code_text);
        shareButton = rootView.findViewById(R.id.share_button);
        statsOneText = rootView.findViewById(R.id.stats_one_text);
        statsTwoText = rootView.findViewById(R.id.stats_two_text);
        coinsEarnedText = rootView.findViewById(R.id.coins_earned_text);
        fullStoryButton = rootView.findViewById(R.id.full_story_button);
        bloggerDescriptionText = rootView.findViewById(R.id.blogger_description_text);
        referralFaqButton = rootView.findViewById(R.id.referral_faq_button);
        affiliateFaqButton = rootView.findViewById(R.id.affiliate_faq_button);
    }

    public View getRoot() {
        return rootView;
    }

    /**
     * As in the other fragment bindings, attachToParent true makes inflate return parent, so
     * getRoot and every lookup would then refer to parent rather than the layout's root.
     */
    public static ReferralProgramFragmentBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new ReferralProgramFragmentBinding(inflater.inflate(R.layout.referral_program_fragment, parent, attachToParent));
    }
}
