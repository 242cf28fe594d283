/*
 * Free sub ids a host attaches to init; sent as the Extension group (SubID1..SubID5).
 */
package io.privonor.sdk;

public final class PrivonorExtensions {
    public String subId1;
    public String subId2;
    public String subId3;
    public String subId4;
    public String subId5;
}
