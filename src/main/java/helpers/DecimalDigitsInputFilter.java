/*
 * Rejects text edits that would leave the field holding something other than a decimal number with
 * bounded digit counts. The regex is compiled once in the constructor. filter() applies each
 * pending edit to a copy of the current text and tests the whole result, vetoing the edit on a
 * mismatch.
 */
package helpers;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

public class DecimalDigitsInputFilter implements InputFilter {

    private Pattern mPattern;

    /**
     * Defaults to accepting positive numbers only.
     */
    public DecimalDigitsInputFilter(int digitsBeforeZero, int digitsAfterZero) {
        setPattern(digitsBeforeZero, digitsAfterZero, true);
    }

    public DecimalDigitsInputFilter(int digitsBeforeZero, int digitsAfterZero, boolean isOnlyPositive) {
        setPattern(digitsBeforeZero, digitsAfterZero, isOnlyPositive);
    }

    /**
     * The integer part is one digit plus up to digitsBeforeZero - 1 more, so digitsBeforeZero has
     * to be at least 1. With 3 and 2 the positive pattern accepts "123,45" and ".5" but rejects
     * "1234".
     */
    private void setPattern(int digitsBeforeZero, int digitsAfterZero, boolean isOnlyPositive) {
        if (isOnlyPositive) {
            this.mPattern = Pattern.compile("(([0-9]{1})([0-9]{0," + (digitsBeforeZero - 1) + "})?)?([.,][0-9]{0," + digitsAfterZero + "})?");
        } else {
            this.mPattern = Pattern.compile("-?(([0-9]{1})([0-9]{0," + (digitsBeforeZero - 1) + "})?)?([.,][0-9]{0," + digitsAfterZero + "})?");
        }
    }

    @Override
    public CharSequence filter(
            CharSequence source,
            int sourceStart,
            int sourceEnd,
            Spanned dest,
            int destStart,
            int destEnd) {

        // An empty replacement, as from a deletion, is let through without a check, so text left
        // after a deletion is not tested against the pattern.
        if (source.equals("")) {
            return null;
        }

        StringBuilder res = new StringBuilder(dest);

        // Builds the text as it would read after the edit: dest, with the range destStart to
        // destEnd replaced by the inserted part of source.
        res.replace(destStart, destEnd, source.subSequence(sourceStart, sourceEnd).toString());

        // Returning "" drops the inserted text, while null keeps the edit as typed. Partial input
        // such as "12." still matches, since every part of the pattern is optional.
        if (!this.mPattern.matcher(res).matches()) {
            return "";
        }

        return null;
    }
}
