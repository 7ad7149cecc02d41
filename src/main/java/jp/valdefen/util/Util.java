package jp.valdefen.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Util {
    /**
     * Upper-case hex, two digits a byte, no separators.
     */
    public static String asHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask gives 0..255, so negative bytes still print as two digits. For example, -1
            // gives "FF".
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Block data as hex, like asHex.
     */
    public static String getDump(byte[] bytes) {
        return asHex(bytes);
    }

    public static String getDateTimeFormat(Date date, String pattern) {
        // A new formatter on each call, because SimpleDateFormat is not thread safe. It uses the
        // default locale and time zone.
        return new SimpleDateFormat(pattern).format(date);
    }
}
