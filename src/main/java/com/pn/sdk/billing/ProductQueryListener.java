/*
 * Callback for a product query; an empty list and null mean different things.
 */
package com.pn.sdk.billing;

import java.util.List;

/**
 * Gets the queried products, or null when the query failed.
 */
public interface ProductQueryListener {
    public void onProductsQueried(List<PnProductDetails> productDetailsList);
}
