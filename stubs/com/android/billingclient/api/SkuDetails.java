// Stand-in for Google Play Billing (see BillingClient): the store's entry for a SKU, named by
// the SKU itself and with no promotion in its description.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    /** The description. */
    public String a() {
        return "";
    }

    /** The title. */
    public String b() {
        return sku;
    }

    /** The SKU. */
    public String c() {
        return sku;
    }
}
