package com.ixvonix.util;

import org.a.a.f;

import java.util.Random;

/**
 * This class is used to generate random dates between the two given dates.
 *
 */
public class RandomDateGenerator {

    private final f start;
    private final f end;
    private final Random random;
    private int minValue;
    private int maxValue;

    /**
     * initialize with two dates
     */
    public RandomDateGenerator(f minValue, f maxValue) {
        this.start = minValue;
        this.end = maxValue;
        random = new Random();
        // Each date is reduced to a long from k() and then cast to int.
        this.minValue = (int) start.k();
        this.maxValue = (int) end.k();
    }

    /**
     * @return a random date of type {@link f}
     */
    public f nextRandom() {
        // The end bound is exclusive; equal dates make nextInt(0) throw IllegalArgumentException.
        return f.a((long) (minValue + random.nextInt(maxValue - minValue)));
    }
}
