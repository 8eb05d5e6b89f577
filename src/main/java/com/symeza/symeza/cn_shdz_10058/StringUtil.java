/*
 * Treats both null and a zero-length text as empty; a text of only spaces is not empty.
 */
package com.symeza.symeza.cn_shdz_10058;

public class StringUtil {

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
