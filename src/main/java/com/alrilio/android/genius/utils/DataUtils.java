/*
 * Static helpers that read a whole stream into a string and parse numbers leniently, returning
 * zero instead of throwing on malformed text.
 */
package com.alrilio.android.genius.utils;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.util.ByteArrayBuffer;

public class DataUtils {
    
    /** Convert InputStream to a String. */
    public static String toString(InputStream httpsStream) throws IOException  {
            
        // Reads 4 KB chunks into a growing buffer until read returns 0 or -1; the finally block
        // closes the stream even when reading throws. The bytes are decoded with the platform
        // default charset.
        int bytesRead = 0;
        int neededToRead = 4 * 1024;
        byte buffer[] = new byte[neededToRead];
        ByteArrayBuffer uncompBuffer = new ByteArrayBuffer(neededToRead);
        try {
            while((bytesRead = httpsStream.read(buffer, 0, neededToRead)) > 0) {
                uncompBuffer.append(buffer, 0, bytesRead);
            }
        } finally {
            httpsStream.close();
        }
        return new String(uncompBuffer.toByteArray());
        
    }
    
    public static float safeFloat(String s) {
        float f = 0.0f;
        try {
            f = Float.parseFloat(s);
        } catch (NumberFormatException e) {}
        return f;
    }
    
    public static int safeInt(String s) {
        int i = 0;
        try {
            i = Integer.parseInt(s);
        } catch (NumberFormatException e) {}
        return i;
    }
    
    public static long safeLong(String s) {
        long l = 0;
        try {
            l = Long.parseLong(s);
        } catch (NumberFormatException e) {}
        return l;
    }
    
    /**
     * Each piece goes through safeInt, so "1,x,3" split on "," gives {1, 0, 3}; null or empty
     * input yields an empty array, and split drops trailing empty pieces, so "1,2," gives {1, 2}.
     */
    public static int[] safeIntSplit(String sInt, String regex) {
        int[] ints = null;
        if (!TextUtils.isEmpty(sInt)) {
            String[] arrString = sInt.split(regex);
            ints = new int[arrString.length];
            for (int i = 0; i < arrString.length; i++) {
                ints[i] = safeInt(arrString[i]);
            }
        } else {
            ints = new int[0];
        }
        
        return ints;
    }

}
