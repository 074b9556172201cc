// Stand-in for the i18n library's byte-to-char converter: decodes the bytes of an ABAP code page through java.nio.charset.
package com.sap.i18n.cp;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

/**
 * ABAP code pages: "0100" EBCDIC (IBM1047), "1100" ISO-8859-1, "4110" UTF-8. Any other name is
 * taken as a Java charset name.
 */
public class ConvertXToC {

  private final Charset charset;

  public ConvertXToC(String codepage) {
    String name = "0100".equals(codepage) ? "IBM1047"
        : "1100".equals(codepage) ? "ISO-8859-1" : "4110".equals(codepage) ? "UTF-8" : codepage;
    charset = Charset.forName(name);
  }

  /** The chars of src[offset..offset+length), or null when the bytes are not valid in the code page. */
  public char[] ConvertArr(byte[] src, int offset, int length) {
    try {
      CharBuffer chars = charset.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(src, offset, length));
      char[] result = new char[chars.remaining()];
      chars.get(result);
      return result;
    } catch (CharacterCodingException ex) {
      return null;
    }
  }
}
