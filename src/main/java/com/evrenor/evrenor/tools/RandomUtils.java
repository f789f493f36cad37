package com.evrenor.evrenor.tools;

import java.util.Random;

public class RandomUtils
{

    public static int getRandomNum(int maxNum)
    {
        double num = Math.random();
        // The result ranges from 0 to 10*maxNum - 1, not up to maxNum. For example, maxNum 5 gives
        // 0..49.
        double max = num * 10 * maxNum;
        return (int)max;
    }


    public static int getRandomNum(int min, int max)
    {
        Random random = new Random();
        // max must be positive or nextInt throws. Example: min 3, max 5 gives nextInt(5) = 0..4,
        // then %3 gives 0..2, then +3 gives 3..5.
        int i = random.nextInt(max) % (max - min + 1) + min;
        return i;
    }


}
