package net.telmevio.panel;

import android.icu.text.RuleBasedCollator;

/**
 * Compares two strings with the given collator.
 */
public final class CollatorHelper {
    /**
     * Negative, zero or positive in the collator's order. A null collator throws
     * NullPointerException.
     */
    public static int compare(final RuleBasedCollator collator, final String lhs,
            final String rhs) {
        return collator.compare(lhs, rhs);
    }
}
