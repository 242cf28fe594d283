/*
 * How a PayPal purchase ended, as ChoosePackagePaypalActivity returns it under "arg_redirect_result".
 */
package qn

enum class PaypalRedirectResult {
    SUCCESS,
    DECLINE
}
