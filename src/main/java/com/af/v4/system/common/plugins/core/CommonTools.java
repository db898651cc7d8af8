package com.af.v4.system.common.plugins.core;

import java.util.concurrent.ThreadLocalRandom;

public class CommonTools {

    /**
     * 取 [min, max] 之间的随机整数，两端都包含
     */
    public static int getRandomNumber(int min, int max) {
        // max + 1 makes max inclusive. min > max, or max = Integer.MAX_VALUE, throws
        // IllegalArgumentException.
        return ThreadLocalRandom.current().nextInt(min, max + 1);
    }

    /**
     * 以第一个分隔符为界截取字符串
     *
     * @param after          true 取分隔符之后的部分，false 取之前的部分
     * @param keepIfAbsent   没有分隔符时，true 返回原串，false 返回空串
     */
    public static String substringAroundFirst(String str, String separator, boolean after, boolean keepIfAbsent) {
        int index = str.indexOf(separator);
        if (index < 0) {
            return keepIfAbsent ? str : "";
        }
        // Example: ("a=b=c", "=") gives "b=c" when after is true and "a" when it is false.
        return after ? str.substring(index + separator.length()) : str.substring(0, index);
    }
}
