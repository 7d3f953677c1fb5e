/*
 * Static helpers that order dotted version strings numerically, read a whole text stream into one
 * string, hash text with SHA-1, render bytes as hex, and read four hex digits of a number as a
 * signed 16-bit value, which builds on toHex.
 */
package com.soldatra.clicksmartapp.common;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.DecimalFormat;

public class DataUtils {

    public static DecimalFormat decimalFormat = new DecimalFormat("##.##");

    /**
     * Returns -1, 0 or 1. A null version ranks above any non-null one, and non-digits are stripped
     * from each segment, so "1.2b" compares as "1.2".
     */
    public static Integer compareVersions(String ver1, String ver2) {
        Integer sign, res;

        if (ver1 == null && ver2 == null)
            return 0;
        else if (ver1 == null)
            return 1;
        else if (ver2 == null)
            return -1;

        String[] v1 = ver1.split("\\.");
        String[] v2 = ver2.split("\\.");

        int i = 0;
        for (String val :
                v1) {
            if (!org.apache.commons.lang3.StringUtils.isNumeric(val))
                v1[i] = val.replaceAll("[^0-9]", "");
            i++;
        }

        i = 0;
        for (String val :
                v2) {
            if (!org.apache.commons.lang3.StringUtils.isNumeric(val))
                v2[i] = val.replaceAll("[^0-9]", "");
            i++;
        }

        // Skips equal leading segments. For example, "1.2.3" vs "1.10" stops at index 1, and 2 <
        // 10 gives -1.
        for (i = 0; i < v1.length && i < v2.length && v1[i].equals(v2[i]); i++) {

        }

        if (i < v1.length && i < v2.length) {
            res = Integer.valueOf(v1[i]).compareTo(Integer.valueOf(v2[i]));
            sign = Integer.signum(res);
        } else {
            // Here one version is a prefix of the other, so the longer one is higher: "1.2" vs
            // "1.2.0" gives -1.
            sign = Integer.signum(v1.length - v2.length);
        }
        return sign;
    }

    public static String readStream(InputStream is, boolean fixBrackets) {
        StringBuilder buffer = new StringBuilder();
        BufferedReader reader;
        String responseString = "";

        if (is != null) {
            try {
                reader = new BufferedReader(new InputStreamReader(is));

                while ((responseString = reader.readLine()) != null) {
                    buffer.append(responseString);
                }
                reader.close();
            } catch (Exception ex) {
                // ignored: whatever was read so far is returned
            }
            finally {
                // Runs after a read error too. Line breaks are already gone, and when fixBrackets
                // is set, text ending in one "}" but not "}}" gets another brace.
                responseString = buffer.toString();
                if (!responseString.endsWith("}}") && responseString.endsWith("}") && fixBrackets)
                    responseString += "}";
            }

        }
        return responseString;
    }

    public static byte[] sha1(String i_data) {
        byte[] digest = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(i_data.getBytes("ISO-8859-1"));
            digest = md.digest();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return digest;
    }

    public static String toHex(byte[] data) {
        String output = "";
        for (int i = 0; i < data.length; i++)
            output += String.format("%02x", data[i]);
        return output;
    }

    public static long toSigned16Bit(long value, boolean onlyFirst) {
        // toByteArray adds a leading 00 when the top bit is set, so 65535 gives "00ffff".
        String hex = toHex(BigInteger.valueOf(value).toByteArray());

        Log.e("fromTwosComplement", "GIVEN: " + value + ", HEX: " + hex + ", INT VALUE: " +
                Long.valueOf((hex.length() > 4 ? hex.substring(hex.length() - 4):hex),16));

        // take four hex digits (first or last) and read them as a signed 16-bit two's complement value
        long out = Long.valueOf((onlyFirst && hex.length() > 4 ? hex.substring(0, 4) : (hex.length() > 4 ? hex.substring(hex.length() - 4):hex)), 16);
        // Values from 32768 up are shifted down by 65536, so "ffff" becomes -1, whereas onlyFirst
        // reads "00ff" and gives 255.
        if (out>=32768)
            out = out-65535-1;
        Log.e("toTwosComplement", "OUT: " + out);

        return out;
    }
}
