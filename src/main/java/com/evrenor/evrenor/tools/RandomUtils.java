package com.evrenor.evrenor.tools;

import java.util.Random;

public class RandomUtils
{

    public static int getRandomNum(int maxNum)
    {
        double num = Math.random();
        // The result ranges from 0 to maxNum. For example, maxNum 5 gives 0..5.
        double max = num * (maxNum + 1);
        return (int)max;
    }


    public static int getRandomNum(int min, int max)
    {
        Random random = new Random();
        // max must not be below min or nextInt throws. Example: min 3, max 5 gives nextInt(3) = 0..2,
        // then +3 gives 3..5, each equally likely.
        return random.nextInt(max - min + 1) + min;
    }


}
