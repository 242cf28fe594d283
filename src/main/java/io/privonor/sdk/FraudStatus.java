/*
 * Maps an integer status code to NONE or FRAUD and back again.
 */
package io.privonor.sdk;

public enum FraudStatus {
    NONE(0),
    FRAUD(1);

    public final int code;

    FraudStatus(int code) {
        this.code = code;
    }

    /**
     * Any code other than 1, negatives included, hits default and falls through to NONE.
     */
    public static FraudStatus fromCode(int code) {
        switch (code) {
            case 1:
                return FRAUD;
            default:
                //fallthrough
            case 0:
                return NONE;
        }
    }

    public int getCode() {
        return this.code;
    }
}
