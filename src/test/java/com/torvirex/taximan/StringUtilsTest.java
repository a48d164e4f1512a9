/*
 * Checks which digit runs StringUtils turns into tel: anchors; the number is kept verbatim, spaces
 * included, in both the href and the link text.
 */
package com.torvirex.taximan;

import com.torvirex.util.StringUtils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StringUtilsTest {

    private static String links(String s) {
        // INSTANCE is how Java reaches a Kotlin object's singleton.
        return StringUtils.INSTANCE.transformPhoneNumbersForHtml(s);
    }

    @Test
    public void phoneNumbersBecomeTelLinks() {
        assertEquals("Клиент: <a href=\"tel:0888123456\">0888123456</a>", links("Клиент: 0888123456"));
        // Both international prefixes, + followed by a space and 00 with no space, are linked
        // within one string.
        assertEquals("<a href=\"tel:+359 878123456\">+359 878123456</a> или <a href=\"tel:0035932123456\">0035932123456</a>",
                links("+359 878123456 или 0035932123456"));
        assertEquals("<a href=\"tel:032 123456\">032 123456</a>", links("032 123456"));
        // no number, a mobile code other than 87-89, a code starting with 1 or 8
        assertEquals("бул. Витоша 12", links("бул. Витоша 12"));
        assertEquals("0861234567", links("0861234567"));
        assertEquals("012 123456", links("012 123456"));
    }
}
