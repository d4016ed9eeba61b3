/*
 * Picks random values from one lazily created Random shared by all callers.
 */
package com.ixvonix.utils;

import java.util.Random;
import java.util.Set;

public class RandomUtils {

    private static Random random;

    /**
     * Returns defaultValue for a null or empty set; otherwise it copies the set to an array and
     * picks an index below its size.
     */
    public static <E> E getRandomElement(Set<E> set, E defaultValue) {
        if (set != null && set.size() != 0) {
            int rn = getRandomInt(set.size());
            E[] toArray = (E[]) set.toArray(new Object[0]);
            defaultValue = toArray[rn];
        }
        return defaultValue;
    }

    public static int getRandomInt(int max) {
        // A max of 0 throws IllegalArgumentException.
        return getRandom().nextInt(max);
    }


    public static Random getRandom() {
        // Created on first use; the second null check inside the lock stops two threads from each
        // creating one.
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
