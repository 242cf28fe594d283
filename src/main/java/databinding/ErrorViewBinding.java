/*
 * View binding for error_view.xml, written by hand: the error view itself and its retry button.
 */
package databinding;

import android.view.View;

import com.all.giftplay.R;

public final class ErrorViewBinding {

    public final View errorView;
    public final View retryButton;

    ErrorViewBinding(View errorView) {
        this.errorView = errorView;
        retryButton = errorView.findViewById(R.id.retry_button);
    }
}
