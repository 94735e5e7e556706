/*
 * Picks a price source for each product, builds the SDK's JSON fields from it, and wraps the JSON
 * in PnProductDetails. Products with no usable price are skipped, so the result can be shorter
 * than the input. formatPrice turns micros into a decimal amount, and formatDisplayPrice turns
 * that amount into a currency string in the device's locale.
 */
package com.pn.sdk.billing;

import com.android.billingclient.api.ProductDetails;
import com.pn.sdk.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

/**
 * Turns the billing library's products into PnProductDetails. In-app products take their one-time
 * offer price, subscriptions the first pricing phase of their first offer.
 */
public class PriceFormatter {

    public static List<PnProductDetails> format(List<ProductDetails> productDetailsList) {
        List<PnProductDetails> result = new ArrayList<>();
        // A null input gives an empty list, not null.
        if (productDetailsList == null) {
            return result;
        }
        for (ProductDetails details : productDetailsList) {
            long micros;
            String currencyCode;
            String formattedPrice;
            // The in-app branch needs both the "inapp" type and a one-time offer; anything else
            // falls through to the subscription check.
            if ("inapp".equals(details.getProductType()) && details.getOneTimePurchaseOfferDetails() != null) {
                ProductDetails.OneTimePurchaseOfferDetails offer = details.getOneTimePurchaseOfferDetails();
                micros = offer.getPriceAmountMicros();
                currencyCode = offer.getPriceCurrencyCode();
                formattedPrice = offer.getFormattedPrice();
            } else if (details.getSubscriptionOfferDetails() != null && !details.getSubscriptionOfferDetails().isEmpty()) {
                // Only the first offer and its first pricing phase are read; later offers and
                // phases are ignored.
                ProductDetails.PricingPhase phase = details.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0);
                micros = phase.getPriceAmountMicros();
                currencyCode = phase.getPriceCurrencyCode();
                formattedPrice = phase.getFormattedPrice();
            } else {
                Logger.warn("PnSDK PriceFormatter", "商品项没有价格信息，跳过：" + details.getProductId());
                continue;
            }
            try {
                JSONObject object = new JSONObject();
                object.put("productId", details.getProductId());
                object.put("type", details.getProductType());
                // "price" holds the decimal amount and "price_amount_micros" the raw micros, so a
                // store price of 4990000 micros gives 4.99 and 4990000.
                object.put("price", formatPrice(micros));
                object.put("price_amount_micros", micros);
                object.put("price_currency_code", currencyCode);
                // "price_symbol" is the store's own formatted string, while "displayPrice" is
                // rebuilt from the device's locale.
                object.put("price_symbol", formattedPrice);
                object.put("displayPrice", formatDisplayPrice(micros, currencyCode));
                result.add(new PnProductDetails(object.toString()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 19990000 micros -> 19.99
     */
    public static double formatPrice(double priceMicros) {
        // The division is done in BigDecimal so dividing by a power of ten stays exact; only the
        // final value becomes a double.
        return BigDecimal.valueOf(priceMicros).divide(BigDecimal.valueOf(1000000)).doubleValue();
    }

    /**
     * 19990000 micros, USD -> $19.99 (the symbol as the device's locale writes it).
     */
    public static String formatDisplayPrice(double priceMicros, String currencyCode) {
        // Uses the device's default locale; an unknown currency code makes Currency.getInstance
        // throw IllegalArgumentException, which this method does not catch.
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(Currency.getInstance(currencyCode));
        return format.format(formatPrice(priceMicros));
    }
}
