/*
 * Reverses the substitution: each cipher character is looked up by index in the shuffled alphabet
 * and replaced by the standard Base64 character at that index, and the rebuilt text is then
 * Base64-decoded as UTF-8.
 */
package com.af.v4.system.common.plugins.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * 替换密码：明文的 UTF-8 字节先做 Base64，再把 Base64 字母表中的每个字符替换为打乱字母表中同一位置的字符（'=' 不变）
 */
public class SubstitutionCipherUtil {

    private static final String BASE64_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    private static final String SHUFFLED_ALPHABET = "aPe3u9cmWLQNrBwHxEM6hvUtyzZCD0JVRkqjbg7l8Y1OdXIFA2n/ofpsK45GST+i";

    /**
     * @throws IllegalArgumentException 不是合法的密文
     */
    public static String decrypt(String cipherText) {
        StringBuilder base64 = new StringBuilder(cipherText.length());
        for (char c : cipherText.toCharArray()) {
            int index = SHUFFLED_ALPHABET.indexOf(c);
            // Padding '=' passes through unchanged; any other character outside the shuffled
            // alphabet is rejected before decoding.
            if (index < 0 && c != '=') {
                throw new IllegalArgumentException("非法的密文字符：" + c);
            }
            base64.append(index < 0 ? c : BASE64_ALPHABET.charAt(index));
        }
        // A wrong length or misplaced padding makes the decoder throw IllegalArgumentException,
        // the same type the method declares.
        return new String(Base64.getDecoder().decode(base64.toString()), StandardCharsets.UTF_8);
    }
}
