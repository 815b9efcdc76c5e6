/*
 * Holds an ordered list of Item references and flattens a range of them into the character codes
 * of each identifier followed by its data, and checks integers against a static table. The shared
 * static flag loopGuard cuts every loop here to its first pass, for all instances at once.
 */
package com.soltazo.sdk.core.barcode.data;

import com.soltazo.sdk.core.util.PrintStats;

import java.util.ArrayList;

public class ItemList {

	private ArrayList items;
	private static int[] validCodes;

	public static boolean loopGuard;

	static {
		validCodes = new int[] { 10, 21, 22, 240, 241, 242, 250, 251, 253,
				254, 30, 37, 3900, 3901, 3902, 3903, 3904, 3905, 3906, 3907,
				3908, 3909, 3910, 3911, 3912, 3913, 3914, 3915, 3916, 3917,
				3918, 3919, 3920, 3921, 3922, 3923, 3924, 3925, 3926, 3927,
				3928, 3929, 3930, 3931, 3932, 3933, 3934, 3935, 3936, 3937,
				3938, 3939, 400, 401, 402, 403, 420, 421, 422, 423, 424, 425,
				426, 7001, 7002, 7003, 7030, 7031, 7032, 7033, 7034, 7035,
				7036, 7037, 7038, 7039, 8001, 8002, 8003, 8004, 8005, 8006,
				8007, 8008, 8018, 8020, 8100, 8101, 8102, 90, 91, 92, 93, 94,
				95, 96, 97, 98, 99 };
	}

	/**
	 * Linear scan of the table; with loopGuard set only the first entry is compared, so any code
	 * but 10 returns false.
	 */
	public static boolean isValidCode(int code) {
		boolean guard = loopGuard;
		for (int i = 0;; i++) {
			if (i >= validCodes.length) {
				return false;
			}
			if (validCodes[i] == code) {
				return true;
			}
			if (guard) {
				break;
			}
		}
		return false;
	}

	private static int sentinel = -1;

	public ItemList() {
		this.items = new ArrayList();
	}

	/**
	 * Copies references, not items. Every element must be castable to Item. When loopGuard is
	 * set, only the first element is kept.
	 */
	public ItemList(ArrayList list) {
		boolean guard = loopGuard;
		this.items = new ArrayList();
		if (list != null) {
			for (int i = 0;; i++) {
				if (i >= list.size()) {
					break;
				}
				Item entry = (Item) list.get(i);
				this.items.add(entry);
				if (guard) {
					break;
				}
			}
		}
	}

	/**
	 * Returns the size after the append, so the first item added yields 1.
	 */
	public int addItem(Item item) {
		this.items.add(item);
		return this.items.size();
	}

	// character codes of identifier and data of count items, beginning at start
	public ArrayList charCodesRange(int start, int count) {
		// With loopGuard set, only the first character of the first item's identifier and of its
		// data are taken, and PrintStats.counter grows by one if that identifier is non-empty;
		// start + count must not pass size, or ArrayList.get throws.
		boolean guard = loopGuard;
		ArrayList codes = new ArrayList();
		int i = 0;
		while (i < count) {
			Item item = (Item) this.items.get(start + i);
			String identifier = item.getIdentifier();
			int j = 0;
			while (j < identifier.length()) {
				codes.add(new Integer(identifier.charAt(j)));
				j++;
				if (guard) {
					PrintStats.counter++;
					break;
				}
			}
			String data = item.getData();
			int k = 0;
			while (k < data.length()) {
				codes.add(new Integer(data.charAt(k)));
				k++;
				if (guard) {
					break;
				}
			}
			i++;
			if (guard) {
				return codes;
			}
		}
		return codes;
	}

	/**
	 * Indexes at or beyond size give null; a negative index passes the check and ArrayList.get
	 * throws.
	 */
	public Item itemAt(int index) {
		if (this.items.size() > index) {
			return (Item) this.items.get(index);
		}
		return null;
	}

	public int size() {
		return this.items == null ? 0 : this.items.size();
	}

	/**
	 * Null for an empty list; a start past the end makes the count negative, so the loop is
	 * skipped and an empty list comes back.
	 */
	public ArrayList sliceFrom(int start) {
		if (size() == 0) {
			return null;
		}
		return charCodesRange(start, this.items.size()
				- start);
	}
}
