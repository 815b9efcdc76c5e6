/*
 * Compares strings by splitting each into alternating runs of digits and non-digits and comparing
 * them run by run, so "file9" sorts before "file10". Digit runs compare by length and then digit
 * by digit, without parsing. Non-digit runs go to a pluggable comparator whose default is plain
 * String ordering.
 */
package comparator;

import java.util.Comparator;

/**
 * Compares strings chunk by chunk, ordering runs of digits numerically.
 */
public class AlphanumComparator implements Comparator<String> {
	/**
	 * Default for non-digit chunks: case-sensitive String.compareTo.
	 */
	private static class NaturalComparator implements Comparator<String> {
		@Override
		public int compare(final String aS1, final String aS2) {
			return aS1.compareTo(aS2);
		}
	}

	private Comparator<String> comparator = new NaturalComparator();

	public AlphanumComparator() {

	}

	/**
	 * Lets a caller supply, e.g., a case-insensitive comparator for the non-digit chunks.
	 */
	public AlphanumComparator(final Comparator<String> aComparator) {
		comparator = new NaturalComparator();
		comparator = aComparator;
	}

	/**
	 * Returns the longest run starting at aMarker that is all digits or all non-digits, as decided
	 * by its first character; e.g. "ab12c" at 2 gives "12". aMarker must be below aLength.
	 */
	private String getChunk(final String aS, final int aLength, final int aMarker) {
		final StringBuilder chunk = new StringBuilder();
		char c = aS.charAt(aMarker);
		chunk.append(c);
		int myMarker = aMarker + 1;
		if (isDigit(c)) {
			while (myMarker < aLength) {
				c = aS.charAt(myMarker);
				if (!isDigit(c)) {
					break;
				}
				chunk.append(c);
				myMarker++;
			}
		} else {
			while (myMarker < aLength) {
				c = aS.charAt(myMarker);
				if (isDigit(c)) {
					break;
				}
				chunk.append(c);
				myMarker++;
			}
		}
		return chunk.toString();
	}

	@Override
	public int compare(final String aS1, final String aS2) {
		int thisMarker = 0;
		int thatMarker = 0;
		final int s1Length = aS1.length();
		final int s2Length = aS2.length();

		while ((thisMarker < s1Length) && (thatMarker < s2Length)) {
			final String thisChunk = getChunk(aS1, s1Length, thisMarker);
			// Advancing by the chunk length leaves each marker at the start of the next run.
			thisMarker += thisChunk.length();

			final String thatChunk = getChunk(aS2, s2Length, thatMarker);
			thatMarker += thatChunk.length();

			// If both chunks contain numeric characters, sort them numerically
			int result = 0;
			if (isDigit(thisChunk.charAt(0)) && isDigit(thatChunk.charAt(0))) {
				// Simple chunk comparison by length.
				final int thisChunkLength = thisChunk.length();
				// A longer digit run counts as larger, so runs of any length compare without
				// overflow; leading zeros add to the length, so "007" ranks above "10".
				result = thisChunkLength - thatChunk.length();
				// If equal, the first different number counts
				if (result == 0) {
					for (int i = 0; i < thisChunkLength; i++) {
						// Returns the difference of the first differing digits; e.g. "15" against
						// "12" gives 3.
						result = thisChunk.charAt(i) - thatChunk.charAt(i);
						if (result != 0) {
							return result;
						}
					}
				}
			} else {
				result = comparator.compare(thisChunk, thatChunk);
			}

			if (result != 0) {
				return result;
			}
		}

		// When one string runs out first, the shorter comes first; e.g. "a1" against "a1b" gives 2
		// - 3 = -1.
		return s1Length - s2Length;
	}

	/**
	 * Accepts only ASCII '0' to '9', so other Unicode digits count as text.
	 */
	private boolean isDigit(final char ch) {
		return (ch >= 48) && (ch <= 57);
	}
}
// End AlphanumComparator
