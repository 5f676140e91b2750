/*
 * Checks the text read from a bet order receipt and decodes a ticket number string from it. The
 * input must be 153 characters long and start with "X" followed by "1". Each of the remaining 151
 * characters is replaced by its five-character bit string from decodeMap, and a fixed 128-bit
 * slice of that result is cut into 32-bit groups. The first two groups are reversed, read as
 * binary numbers and printed as eight-digit, zero-padded numbers to form the result. Invalid input
 * returns DATA_INVALID, and any failure returns an empty string.
 */
package de.dravafen.lottoapp.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BetOrderReceiptDecoder {
    private static final String TAG = BetOrderReceiptDecoder.class.getSimpleName();
    /**
     * Filled once in the static block; its keys are the single characters "0" to "9" and "A" to
     * "V", each mapped to a five-character bit string.
     */
    private static final Map<String, String> decodeMap;


    // Bet Order Receipt Data must match the following specifications
    private static final String REQUIRED_DATATYPE_FLAG = "X";
    private static final int REQUIRED_LENGTH = 153;
    private static final String REQUIRED_ENCODING_FLAG = "1";

    public static final String DATA_INVALID = "dataInvalid";

    static {
        decodeMap = new HashMap<String, String>();
        decodeMap.put("0", "00000");
        decodeMap.put("1", "10000");
        decodeMap.put("2", "01000");
        decodeMap.put("3", "11000");
        decodeMap.put("4", "00100");
        decodeMap.put("5", "10100");
        decodeMap.put("6", "01100");
        decodeMap.put("7", "11100");
        decodeMap.put("8", "00010");
        decodeMap.put("9", "10010");
        decodeMap.put("A", "01010");
        decodeMap.put("B", "11010");
        decodeMap.put("C", "00110");
        decodeMap.put("D", "10110");
        decodeMap.put("E", "01110");
        decodeMap.put("F", "11110");
        decodeMap.put("G", "00001");
        decodeMap.put("H", "10001");
        decodeMap.put("I", "01001");
        decodeMap.put("J", "11001");
        decodeMap.put("K", "00101");
        decodeMap.put("L", "10101");
        decodeMap.put("M", "01101");
        decodeMap.put("N", "11101");
        decodeMap.put("O", "00011");
        decodeMap.put("P", "10011");
        decodeMap.put("Q", "01011");
        decodeMap.put("R", "11011");
        decodeMap.put("S", "00111");
        decodeMap.put("T", "10111");
        decodeMap.put("U", "01111");
        decodeMap.put("V", "11111");
    }



    public static boolean isDataValid(String aTicketData) {

        int iDataLength = aTicketData.length();
        // Input shorter than two characters throws here; decodeTicketNumber catches the exception
        // and returns "".
        String iDataTypeFlag = aTicketData.substring(0,1);
        String iEncodingFlag = aTicketData.substring(1,2);

        if(iDataLength == REQUIRED_LENGTH
                && iDataTypeFlag.equals(REQUIRED_DATATYPE_FLAG)
                && iEncodingFlag.equals(REQUIRED_ENCODING_FLAG))  {
            return true;
        }

        return false;

    }


    public static String decodeTicketNumber(String aTicketData) {
        try {
            if(!isDataValid(aTicketData))  {
                return DATA_INVALID;
            }

            // Dropping both flag characters leaves 151 characters, which expand to 151 × 5 = 755
            // bits.
            final char ticket[] = aTicketData.substring(2, REQUIRED_LENGTH).toCharArray();
            String decoded = "";
            for (int i = 0; i < ticket.length; i++) {
                char character = ticket[i];
                String bitString = decodeMap.get(String.valueOf(character));
                decoded = decoded + bitString;
            }

            // taking only bitstring from the 104 - 232 position
            final char decodedTicketNumber[] = decoded.substring(104, 232).toCharArray();

            // split into tokens of 32 bits
            int indexer = 0;
            // The 128 bits at indices 104 to 231 form four 32-character groups, and only the first
            // two are used below.
            List<String> tokens = new ArrayList<String>();
            String aToken = "";
            while (indexer < decodedTicketNumber.length) {
                int indexerPlusOne = indexer + 1;
                aToken = aToken + decodedTicketNumber[indexer];
                // A group is closed after every 32nd character, when indexer + 1 is a multiple of
                // 32, and a new empty group is started.
                if (indexerPlusOne % 32 == 0) {
                    tokens.add(aToken);
                    aToken = "";
                }
                indexer = indexerPlusOne;
            }

            // reverse the first two tokens and then calculate long
            String right = new StringBuilder(tokens.get(0)).reverse().toString();
            // The second group, reversed in the same way as the first, supplies the last eight
            // digits.
            String left = new StringBuilder(tokens.get(1)).reverse().toString();

            // A group of at most 32 bits always fits in a long; a group starting "101" followed by
            // 29 zeros reverses to a number whose value is 5.
            long rightValue = Long.parseLong(right, 2);
            long leftValue = Long.parseLong(left, 2);

            // %08d pads to eight digits, so 5 becomes "00000005"; values above 99999999 print with
            // more digits, up to ten.
            String thirdPosition = String.format("%08d", rightValue);
            String fourthPosition = String.format("%08d", leftValue);

            return thirdPosition + fourthPosition;

        } catch (Exception e) {
            // Any failure, such as input that is too short, is logged, and the method returns the
            // empty string below.
            Log.e(TAG, "decodeTicketNumber: " + e.getMessage());
        }
        return "";
    }

}
