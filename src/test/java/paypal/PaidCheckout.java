/*
 * Test-only: makes the PayPal stand-in answer paid, for the test of the paid outcome.
 */
package paypal;

public class PaidCheckout extends PaypalCheckout {

    public static void install(boolean paid) {
        current = paid ? new PaidCheckout() : new PaypalCheckout();
    }

    @Override
    public boolean pay(String packageName) {
        return true;
    }
}
