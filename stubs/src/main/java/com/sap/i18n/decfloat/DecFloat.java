// Stand-in for the i18n library's decimal floating point codec: numbers to and from IEEE 754 decimal64/decimal128 in the binary integer decimal (BID) encoding.
package com.sap.i18n.decfloat;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * BID encoding: sign bit, then either a biased exponent (10 or 14 bits) and a binary coefficient
 * (53 or 113 bits), or, for a decimal64 coefficient of 2^53 and more, the bits "11", the exponent
 * and the coefficient's low 51 bits. Values are rounded half-even to 16 or 34 digits; a value too
 * large gives infinity, one too small rounds towards zero exponent range.
 */
public class DecFloat {

  private DecFloat() {
  }

  /** Encodes value (a decimal number as BigDecimal reads it) into buffer[offset..offset+length). */
  public static void fromString(DecFloatType type, String value, byte[] buffer, int offset, int length) {
    if (length < type.bytes) {
      throw new IllegalArgumentException("need " + type.bytes + " bytes, have " + length);
    }
    BigDecimal number = new BigDecimal(value.trim());
    int bits = type.bytes * 8;
    int coefficientBits = type.bytes == 8 ? 53 : 113;
    BigInteger sign = number.signum() < 0 ? BigInteger.ONE.shiftLeft(bits - 1) : BigInteger.ZERO;
    number = number.abs().round(new MathContext(type.digits(), RoundingMode.HALF_EVEN));
    int minExponent = -type.bias();
    if (-number.scale() < minExponent) {
      number = number.setScale(-minExponent, RoundingMode.HALF_EVEN);
    }
    BigInteger coefficient = number.unscaledValue();
    long exponent = -(long) number.scale();
    // too large an exponent: move zeros into the coefficient while it has room
    while (exponent > type.maxExponent() && coefficient.toString().length() < type.digits()) {
      coefficient = coefficient.multiply(BigInteger.TEN);
      exponent--;
    }
    BigInteger encoded;
    if (exponent > type.maxExponent() && coefficient.signum() != 0) {
      encoded = sign.or(BigInteger.valueOf(0x78).shiftLeft(bits - 8)); // infinity
    } else {
      if (exponent > type.maxExponent()) {
        exponent = type.maxExponent();
      }
      BigInteger biased = BigInteger.valueOf(exponent + type.bias());
      if (coefficient.bitLength() <= coefficientBits) {
        encoded = sign.or(biased.shiftLeft(coefficientBits)).or(coefficient);
      } else {
        BigInteger low = coefficient.subtract(BigInteger.ONE.shiftLeft(coefficientBits));
        encoded = sign.or(BigInteger.valueOf(3).shiftLeft(bits - 3)).or(biased.shiftLeft(coefficientBits - 2)).or(low);
      }
    }
    byte[] big = encoded.toByteArray();
    for (int i = 0; i < type.bytes; i++) {
      int from = big.length - type.bytes + i;
      byte b = from >= 0 ? big[from] : 0;
      buffer[offset + (type.bigEndian ? i : type.bytes - 1 - i)] = b;
    }
  }

  /**
   * Decodes the value in buffer[offset..offset+length) as a plain decimal string. Infinity and NaN
   * give a NumberFormatException; a coefficient beyond the type's digits (non-canonical) reads
   * as zero.
   */
  public static String toString(DecFloatType type, byte[] buffer, int offset, int length) {
    if (length < type.bytes) {
      throw new IllegalArgumentException("need " + type.bytes + " bytes, have " + length);
    }
    byte[] big = new byte[type.bytes + 1];
    for (int i = 0; i < type.bytes; i++) {
      big[1 + i] = buffer[offset + (type.bigEndian ? i : type.bytes - 1 - i)];
    }
    BigInteger encoded = new BigInteger(big);
    int bits = type.bytes * 8;
    int coefficientBits = type.bytes == 8 ? 53 : 113;
    int exponentBits = bits - 1 - coefficientBits;
    BigInteger coefficient;
    int biased;
    if (encoded.testBit(bits - 2) && encoded.testBit(bits - 3)) {
      if (encoded.testBit(bits - 4) && encoded.testBit(bits - 5)) {
        throw new NumberFormatException(encoded.testBit(bits - 6) ? "NaN" : "Infinity");
      }
      biased = encoded.shiftRight(coefficientBits - 2).intValue() & ((1 << exponentBits) - 1);
      coefficient = low(encoded, coefficientBits - 2).setBit(coefficientBits);
    } else {
      biased = encoded.shiftRight(coefficientBits).intValue() & ((1 << exponentBits) - 1);
      coefficient = low(encoded, coefficientBits);
    }
    if (coefficient.toString().length() > type.digits()) {
      coefficient = BigInteger.ZERO;
    }
    BigDecimal value = new BigDecimal(coefficient, type.bias() - biased);
    return (encoded.testBit(bits - 1) ? value.negate() : value).toPlainString();
  }

  private static BigInteger low(BigInteger value, int bits) {
    return value.and(BigInteger.ONE.shiftLeft(bits).subtract(BigInteger.ONE));
  }
}
