/*
 * Picks random values from one lazily created Random shared by all callers.
 */
package com.ixvonix.util;

import java.util.Random;
import java.util.Set;

/**
 * Random tool
 */
public class RandomUtils {
	private static Random random;

	public static <E> E randomElement(Set<E> set, E def) {
		if (set == null || set.size() == 0)
			return def;
		int randIdx = nextBounded(set.size());
		// The set is copied to an array on each call, and the chosen element follows the set's
		// iteration order.
		return (E) set.toArray(new Object[0])[randIdx];
	}

	public static int nextBounded(int size) {
		// A size of 0 throws.
		return getRandom().nextInt(size);
	}

	public static Random getRandom() {
		if (random == null) {
			synchronized (RandomUtils.class) {
				if (random == null) {
					random = new Random();
				}
			}
		}
		return random;
	}
}
