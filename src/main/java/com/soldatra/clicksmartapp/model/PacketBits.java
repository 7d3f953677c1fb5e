/*
 * Holds a 32-bit value as four arrays of 0/1 digits, one per byte, each ordered from the most
 * significant bit. Conversions go through binary strings. setLong and setByte split a number into
 * padded 8-character strings and then into digit arrays, while toLong and getByte join the arrays
 * back and parse them in base 2. The other static helpers convert between digit arrays and strings
 * and shift one byte's bits.
 */
package com.soldatra.clicksmartapp.model;

import java.io.Serializable;
import java.util.Arrays;

public class PacketBits implements Serializable{
    public long[] topByte;    //24-31
    public long[] upperByte;  //16-23
    public long[] lowerByte;  //8-15
    public long[] lowestByte; //0-7

    public PacketBits(){
        topByte = new long[8];
        upperByte = new long[8];
        lowerByte = new long[8];
        lowestByte = new long[8];
    }

    public void setLong(long number){
        // Each byte is masked, shifted down and padded on the left to eight digits by replacing
        // the spaces from format with 0. For 0x01020304, topByte becomes 00000001 and lowestByte
        // 00000100. Every array stays eight long only when the number lies in 0..0xFFFFFFFF.
        topByte = toBitArray(String.format("%8s", Long.toBinaryString((number & 0xFF000000)>>24)).replace(' ', '0'));
        upperByte = toBitArray(String.format("%8s", Long.toBinaryString((number & 0x00FF0000)>>16)).replace(' ', '0'));
        lowerByte = toBitArray(String.format("%8s", Long.toBinaryString((number & 0x0000FF00)>>8)).replace(' ', '0'));
        lowestByte = toBitArray(String.format("%8s", Long.toBinaryString((number & 0x000000FF))).replace(' ', '0'));
    }

    public void setByte(long number, int target){
        // Only the low 8 bits are kept. Target 1 is the top byte, 2 the upper, 3 the lower, and
        // any other value the lowest.
        String byteableValue = String.format("%8s", Long.toBinaryString((number & 0x000000FF))).replace(' ', '0');
        switch (target){
            case 1:
                topByte = toBitArray(byteableValue);
                break;
            case 2:
                upperByte = toBitArray(byteableValue);
                break;
            case 3:
                lowerByte = toBitArray(byteableValue);
                break;
            default:
                lowestByte = toBitArray(byteableValue);
        }
    }

    private long[] toBitArray(String value){
        long[] data = new long[value.length()];
        for(int x = 0; x < data.length; x++){
            data[x] = Long.parseLong(String.valueOf(value.charAt(x)));
        }
        return data;
    }

    private static String toBitString(long[] bits){
        String value = "";
        for(int x = 0; x < bits.length; x++){
            value += String.valueOf(bits[x]);
        }
        return value;
    }

    public static long toLong(PacketBits bits){
        // Zero is returned if parsing fails, for instance when an array holds a digit other than 0
        // or 1; the error is only printed.
        long value = 000000;
        try {
            value = Long.parseLong(toBitString(bits.topByte) + toBitString(bits.upperByte) + toBitString(bits.lowerByte) + toBitString(bits.lowestByte), 2);
        }catch(Exception e){
            e.printStackTrace();
        }
        return value;
    }

    public static long getByte(PacketBits data, int target){
        // Unlike toLong, a parse failure here reaches the caller; the target numbering matches
        // setByte.
        long value;
        switch (target){
            case 1:
                value = Long.parseLong(toBitString(data.topByte), 2);
                break;
            case 2:
                value = Long.parseLong(toBitString(data.upperByte), 2);
                break;
            case 3:
                value = Long.parseLong(toBitString(data.lowerByte), 2);
                break;
            default:
                value = Long.parseLong(toBitString(data.lowestByte), 2);
        }
        return value;
    }

    public static long[] parseBits(String data){
        long[] output = new long[data.length()];
        for(int x = 0; x < output.length; x++){
            output[x] = (long)Integer.parseInt(String.valueOf(data.charAt(x)));
        }
        return output;
    }

    public static String bitsToString(long[] bits){
        String ret = "";
        for(int x = 0; x < bits.length; x++){
            ret += String.valueOf(bits[x]);
        }
        return ret;
    }

    /**
     * Shifts the bits on the long array value, padding the freed positions with "0".
     * @param value The long array value
     * @param decrement If true, the first offset bits are cleared; otherwise the bits are shifted right by offset.
     * @param offset The offset or the number of bits to be shifted
     * @return The resulting bits parsed as a binary integer
     */
    public static int shiftBits(long[] value, boolean decrement, int offset){
        long[] output = new long[8];
        String strBits = bitsToString(value);
        Arrays.fill(output, 0);
        String mod = "";
        for(int x = 0; x < offset; x++){
            mod += "0";
        }
        // For bits 10110011 and offset 2, decrement gives 00110011 = 51, and otherwise 00101100 =
        // 44. offset must lie between 0 and the array length, or substring throws.
        return Integer.parseInt(bitsToString(parseBits(decrement ? mod + strBits.substring(offset, strBits.length()) : mod + strBits.substring(0, strBits.length() - offset))), 2);
    }
}
