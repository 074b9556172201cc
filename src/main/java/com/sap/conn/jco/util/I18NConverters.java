/*
 * Caches one ConvertXToC per code page string in a static map. The synchronized getter creates a
 * converter on the first request and returns that same instance afterwards, so concurrent callers
 * never build two for one code page. Entries are never removed.
 */
package com.sap.conn.jco.util;

import com.sap.i18n.cp.ConvertXToC;

import java.util.HashMap;
import java.util.Map;

/** Hands out the code page converters, one per code page. */
public final class I18NConverters {

    private static final Map<String, ConvertXToC> toChar = new HashMap<String, ConvertXToC>();

    private I18NConverters() {
    }

    /** The converter from the bytes of the ABAP code page (such as "0100") to chars. */
    public static synchronized ConvertXToC getConvertXToC(String codepage) {
        ConvertXToC converter = toChar.get(codepage);
        if (converter == null) {
            converter = new ConvertXToC(codepage);
            toChar.put(codepage, converter);
        }
        return converter;
    }
}
