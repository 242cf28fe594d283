/*
 * View binding for fragment_home.xml, written by hand: the views HomeFragment reads, looked up once.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.all.giftplay.R;

/**
 * Every field is final and set once in the constructor, so it points at the views of one inflated
 * layout. A fragment that inflates again must use the new binding's views, not those of an old
 * binding.
 */
public final class FragmentHomeBinding {

    private final View rootView;
    public final View orderErrorCardView;
    public final TextView orderErrorTitle;
    public final View cardView;
    public final View backgroundCard;
    public final TextView time;
    public final View collectButton;
    public final View referralButton;
    public final View privacyButton;

    /**
     * The constructor is private, so instances come only from inflate. Each lookup runs once here,
     * and an id the layout lacks leaves its field null instead of failing.
     */
    private FragmentHomeBinding(View rootView) {
        this.rootView = rootView;
        orderErrorCardView = rootView.findViewById(R.id.order_error_card_view);
        orderErrorTitle = rootView.findViewById(R.id.order_error_title);
        cardView = rootView.findViewById(R.id.card_view);
        backgroundCard = rootView.findViewById(R.id.background_card);
        time = rootView.findViewById(R.id.time);
        collectButton = rootView.findViewById(R.id.collect_button);
        referralButton = rootView.findViewById(R.id.referral_button);
        privacyButton = rootView.findViewById(R.id.privacy_button);
    }

    public View getRoot() {
        return rootView;
    }

    /**
     * parent and attachToParent go straight to LayoutInflater.inflate. With attachToParent true,
     * inflate returns parent rather than the layout's root, so getRoot and every lookup above
     * would then work on parent.
     */
    public static FragmentHomeBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new FragmentHomeBinding(inflater.inflate(R.layout.fragment_home, parent, attachToParent));
    }
}
