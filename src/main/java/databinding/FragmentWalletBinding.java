/*
 * View binding for fragment_wallet.xml, written by hand: the views WalletFragment reads, looked up once.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.all.giftplay.R;

/**
 * The order-error ids match those of the home binding. Each binding searches only under its own
 * root, so a home binding and a wallet binding can exist at once without picking up each other's
 * views.
 */
public final class FragmentWalletBinding {

    private final View rootView;
    public final View orderErrorCardView;
    public final TextView orderErrorTitle;
    public final TextView orderErrorAmount;
    public final TextView orderErrorDate;
    public final TextView currentBalanceText;
    public final View faqButton;
    public final View paypalButton;
    public final View serviceSelectButton;

    /**
     * The constructor is private and runs only through inflate. findViewById searches this root's
     * subtree once per field, and an id absent from the layout leaves that field null.
     */
    private FragmentWalletBinding(View rootView) {
        this.rootView = rootView;
        orderErrorCardView = rootView.findViewById(R.id.order_error_card_view);
        orderErrorTitle = rootView.findViewById(R.id.order_error_title);
        orderErrorAmount = rootView.findViewById(R.id.order_error_amount);
        orderErrorDate = rootView.findViewById(R.id.order_error_date);
        currentBalanceText = rootView.findViewById(R.id.current_balance_text);
        faqButton = rootView.findViewById(R.id.faq_button);
        paypalButton = rootView.findViewById(R.id.paypal_button);
        serviceSelectButton = rootView.findViewById(R.id.service_select_button);
    }

    public View getRoot() {
        return rootView;
    }

    /**
     * With attachToParent true, LayoutInflater.inflate returns parent itself, so getRoot is parent
     * and the lookups search all of parent. From onCreateView, pass false and let the fragment
     * framework attach the returned view.
     */
    public static FragmentWalletBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new FragmentWalletBinding(inflater.inflate(R.layout.fragment_wallet, parent, attachToParent));
    }
}
