/*
 * Computes the SHA-1 digest of a string as 40 lowercase hex characters, and can return only the
 * last len characters of that hex. If any step throws, the exception message is returned in place
 * of a hash.
 */
package net.rensatix.blecollar3.data.strings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class HashMaker {

    public static String PartialSHA1(String input, int len)
    {
        String hash = SHA1(input);
        // Keeps the rightmost len characters; for example, len 8 gives the final 8 hex digits. A
        // len above 40 or below 0 makes substring throw.
        hash = hash.substring(hash.length() - len);
        return hash;
    }

    public static String SHA1(String input)
    {
        try {
            MessageDigest md;
            md = MessageDigest.getInstance("SHA-1");
            byte[] sha1hash;
            // ISO-8859-1 encodes each char as exactly one byte, so input.length() equals the
            // number of bytes produced.
            md.update(input.getBytes(StandardCharsets.ISO_8859_1), 0, input.length());
            sha1hash = md.digest();
            return convertToHex(sha1hash);
        }
        catch (Exception e) {
            return e.getMessage();
        }
    }

    private static String convertToHex(byte[] data)
            /*
             * Input - array of bytes * Output - String of the bytes in the array
	 */
    {
        StringBuffer buf=new StringBuffer();

        for (int ii=0; ii < data.length; ii++) {
            int uppernibble=(data[ii]>>>4) & 0x0f;
            int lowernibble = data[ii] & 0x0f;
            // The first pass writes the high nibble, then copies the low nibble into it for the
            // second pass; for example, byte 0xA3 yields "a3".
            for (int k=0; k<2; k++) {
                if (uppernibble>=0 && uppernibble<=9) {buf.append((char)(uppernibble+'0'));}
                else                                  {buf.append((char)(uppernibble-10+'a'));}
                uppernibble = lowernibble;
            }
        }
        return buf.toString();
    }
}
