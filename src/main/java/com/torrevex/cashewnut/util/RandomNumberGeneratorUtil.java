/*
 * Produces six-digit numeric strings from SecureRandom through one eagerly created shared
 * instance.
 */
package com.torrevex.cashewnut.util;

import java.security.SecureRandom;
import java.util.Random;

public class RandomNumberGeneratorUtil {

    private static final RandomNumberGeneratorUtil ourInstance = new RandomNumberGeneratorUtil();

    public static RandomNumberGeneratorUtil getInstance() {
        return ourInstance;
    }

    private RandomNumberGeneratorUtil() {
    }

    public String getRandomNumber() {
        String randomNum;
        // A new SecureRandom is made on each call; nextInt(899999) yields 0 to 899998, so adding
        // 100000 keeps the leading digit nonzero.
        Random rand = new SecureRandom();

        // Generate a six-digit number in the range 100000 to 999998
        int rand_int1 = rand.nextInt(899999) + 100000;
        randomNum = String.valueOf(rand_int1);
        return randomNum;
    }
}
