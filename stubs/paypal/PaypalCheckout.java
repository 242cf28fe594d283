/*
 * Stand-in for PayPal, the billing service the app pays packages through, which can't be had here. It answers
 * every payment as not paid.
 */
package paypal;

public class PaypalCheckout {

    static PaypalCheckout current = new PaypalCheckout();

    public static PaypalCheckout get() {
        return current;
    }

    /** Returns whether the package was paid for. */
    public boolean pay(String packageName) {
        return false;
    }
}
