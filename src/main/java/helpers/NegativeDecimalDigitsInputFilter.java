/*
 * Checks each edit the same way the other decimal filter does in signed mode. The edited text must
 * match an optional minus, an integer part of up to digitsBeforeZero digits, and an optional dot
 * or comma fraction of up to digitsAfterZero digits.
 */
package helpers;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

public class NegativeDecimalDigitsInputFilter implements InputFilter {

    private final Pattern mPattern;

    public NegativeDecimalDigitsInputFilter(int digitsBeforeZero, int digitsAfterZero) {
        this.mPattern = Pattern.compile("-?(([0-9]{1})([0-9]{0," + (digitsBeforeZero - 1) + "})?)?([.,][0-9]{0," + digitsAfterZero + "})?");
    }

    @Override
    public CharSequence filter(
            CharSequence source,
            int sourceStart,
            int sourceEnd,
            Spanned dest,
            int destStart,
            int destEnd) {

        if (source.equals("")) {
            return null;
        }

        StringBuilder res = new StringBuilder(dest);

        res.replace(destStart, destEnd, source.subSequence(sourceStart, sourceEnd).toString());

        // A lone "-" matches because every other part of the pattern is optional, so the sign can
        // be typed first.
        if (!mPattern.matcher(res).matches()) {
            return "";
        }

        return null;
    }
}
