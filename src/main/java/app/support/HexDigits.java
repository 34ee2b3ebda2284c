/*
 * Upper-case hexadecimal digit characters, indexed by digit value 0 to 15.
 */
package app.support;

public class HexDigits {
    public static final char[] DIGITS = "0123456789ABCDEF".toCharArray();
}
