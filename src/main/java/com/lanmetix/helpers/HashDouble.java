/*
 * Turns a site code, an experiment id and extra values into a repeatable number from 0 to 1: their
 * concatenation is hashed with SHA-256, and the 256-bit digest, read as an unsigned integer, is
 * divided by 2^256. hashDouble appends user-agent numbers, and hashDoubleWithSuffix appends a
 * variation id instead.
 */
package com.lanmetix.helpers;

import android.util.Log;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Class used to create hashDouble: persistent values derived from a SHA-256 hash
 */
public final class HashDouble {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    /**
     * 2^256 is a power of two, so both the double and this BigDecimal hold it exactly.
     */
    private static final BigDecimal TWO_POW_256 = new BigDecimal(Math.pow(2, 256));

    public static double hashDouble(String siteCode, int experimentId, Long[] userAgentData) {
        return computeHashDouble(siteCode, experimentId, userAgentData, null);
    }

    private static double computeHashDouble(String siteCode, int experimentId, Long[] userAgentData, String suffix) {
        // No separators are used, so id 12 with suffix "3" builds the same text as id 1 with
        // suffix "23".
        StringBuilder sb = new StringBuilder();
        sb.append(siteCode);
        sb.append(experimentId);
        if (suffix != null) {
            sb.append(suffix);
        }
        if (userAgentData != null) {
            for (Long anUserAgentData : userAgentData) {
                sb.append((long) anUserAgentData);
            }
        }
        byte[] digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-256").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Lanmetix SDK", "HashDouble.obtain failed with unexpected error");
        }
        String hexString = toHexString(digest);
        // The hex string has no sign, so the value is never negative.
        BigDecimal numerator = new BigDecimal(new BigInteger(hexString, 16));
        // Rounds to sixteen decimal places, half-even; a digest of 0x80 followed by all zero bytes
        // gives exactly 0.5.
        return numerator.divide(TWO_POW_256, 16, RoundingMode.HALF_EVEN).doubleValue();
    }

    public static double hashDoubleWithSuffix(String siteCode, Integer experimentId, Integer variationId) {
        String suffix = "";
        if (variationId != null) {
            suffix = variationId.toString();
        }
        int id = 0;
        // A null experiment id hashes as id 0.
        if (experimentId != null) {
            id = experimentId.intValue();
        }
        return computeHashDouble(siteCode, id, null, suffix);
    }

    private static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte aByte : bytes) {
            // Masking with 0xf drops the sign bits that the shift spreads from a negative byte, so
            // 0xA5 gives "A" then "5".
            sb.append(HEX_DIGITS[(aByte >> 4) & 0xf]);
            sb.append(HEX_DIGITS[aByte & 0xf]);
        }
        return sb.toString();
    }
}
