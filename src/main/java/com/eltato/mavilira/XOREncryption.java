/*
 * Pairs two static helpers that must be given the same key: encrypt turns text into a hex string,
 * and decrypt turns received byte values back into text. encrypt keeps only the low eight bits of
 * each XOR, so characters above U+00FF don't come back unchanged.
 */
package com.eltato.mavilira;

/**
 * The Bluetooth link's coding: each character of the text XOR the key's character at the same
 * position (the key repeats), written as two upper-case hex digits.
 */
public class XOREncryption {

    public static String encrypt(String text, String key) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            // Example: 'A' (0x41) with key character 'B' (0x42) gives 0x03, written "03"; every
            // character yields exactly two digits, so the output is twice the text's length.
            hex.append(String.format("%02X", (text.charAt(i) ^ key.charAt(i % key.length())) & 0xFF));
        }
        return hex.toString();
    }

    /**
     * Undoes encrypt for the first length bytes; a byte may arrive negative.
     */
    public static String decrypt(int[] bytes, String key, int length) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // The mask turns a negative byte such as -3 into 253 before the XOR.
            text.append((char) ((bytes[i] & 0xFF) ^ key.charAt(i % key.length())));
        }
        return text.toString();
    }
}
