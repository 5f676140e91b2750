/*
 * Builds a 16-character string of uppercase hex digits, each picked with Math.random.
 */
package com.lanmetix.helpers;

/**
 * Random hex generator
 */
public final class RandomHex {
    /**
     * Generate random hex
     */
    public static String generate() {
        StringBuilder sb = new StringBuilder();
        String hex = "0123456789ABCDEF";
        for (int i = 0; i < 16; i++) {
            // Math.random is below 1, so the index stays in 0..15.
            int index =  (int) Math.floor(Math.random() * hex.length());
            sb.append(hex, index,index+1);
        }
        return sb.toString();
    }
}
