/*
 * View binding for referral_program_activity.xml, written by hand: only its root, the referral graph's host.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;

import com.all.giftplay.R;

public final class ReferralProgramActivityBinding {

    private final View rootView;

    private ReferralProgramActivityBinding(View rootView) {
        this.rootView = rootView;
    }

    public View getRoot() {
        return rootView;
    }

    public static ReferralProgramActivityBinding inflate(LayoutInflater inflater) {
        return new ReferralProgramActivityBinding(inflater.inflate(R.layout.referral_program_activity, null, false));
    }
}
