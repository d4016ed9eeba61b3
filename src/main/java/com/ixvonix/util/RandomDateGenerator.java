package com.ixvonix.util;

import org.threeten.bp.LocalDate;

import java.util.Random;

/**
 * This class is used to generate random dates between the two given dates.
 *
 */
public class RandomDateGenerator {

    private final LocalDate start;
    private final LocalDate end;
    private final Random random;
    private int minValue;
    private int maxValue;

    /**
     * initialize with two dates
     */
    public RandomDateGenerator(LocalDate minValue, LocalDate maxValue) {
        this.start = minValue;
        this.end = maxValue;
        random = new Random();
        // Each date is reduced to a long from toEpochDay() and then cast to int.
        this.minValue = (int) start.toEpochDay();
        this.maxValue = (int) end.toEpochDay();
    }

    /**
     * @return a random date of type {@link LocalDate}
     */
    public LocalDate nextRandom() {
        // The end bound is exclusive; equal dates make nextInt(0) throw IllegalArgumentException.
        return LocalDate.ofEpochDay(minValue + random.nextInt(maxValue - minValue));
    }
}
