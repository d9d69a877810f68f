package com.ai.ipu.basic.string;

/**
 * 替身（stand-in）：代替 ipu-basic 中的字符串工具类，只含本项目调用的成员。
 */
public class StringUtil {

    /**
     * 字符串为 null 或 "" 时返回 true
     */
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
