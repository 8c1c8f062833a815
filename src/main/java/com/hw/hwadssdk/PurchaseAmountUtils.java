/*
 * Validates and formats purchase amounts and currency codes, returning null for any input it
 * rejects.
 */
package com.hw.hwadssdk;

import java.math.BigDecimal;
import java.util.Locale;

public abstract class PurchaseAmountUtils {

    /**
     * Treats the long as millionths (scale 6) and strips trailing zeros: 4990000 gives "4.99",
     * 10000000 gives "10" rather than "1E+1", and a negative amount gives null.
     */
    public static String formatPriceAmountMicros(long priceAmountMicros) {
        if (priceAmountMicros < 0L) {
            return null;
        }
        return BigDecimal.valueOf(priceAmountMicros, 6).stripTrailingZeros().toPlainString();
    }

    /**
     * Trims and uppercases with Locale.US, so locale rules cannot change letters, then accepts
     * exactly three A–Z letters: " usd " gives "USD" and "US1" gives null.
     */
    public static String normalizeCurrencyCode(String priceCurrencyCode) {
        if (priceCurrencyCode == null) {
            return null;
        }

        String currencyCode = priceCurrencyCode.trim().toUpperCase(Locale.US);
        if (currencyCode.length() != 3) {
            return null;
        }

        for (int i = 0; i < currencyCode.length(); i++) {
            char c = currencyCode.charAt(i);
            if (c < 'A' || c > 'Z') {
                return null;
            }
        }

        return currencyCode;
    }
}
