// Stand-in for the i18n library's decimal floating point types: IEEE 754 decimal64 (16 digits) and decimal128 (34 digits), big or little endian.
package com.sap.i18n.decfloat;

public enum DecFloatType {
  DECFLOAT16_BE(8, true), DECFLOAT16_LE(8, false), DECFLOAT34_BE(16, true), DECFLOAT34_LE(16, false);

  final int bytes;
  final boolean bigEndian;

  DecFloatType(int bytes, boolean bigEndian) {
    this.bytes = bytes;
    this.bigEndian = bigEndian;
  }

  /** Coefficient digits: 16 or 34. */
  int digits() {
    return bytes == 8 ? 16 : 34;
  }

  /** Exponent bias: 398 or 6176. */
  int bias() {
    return bytes == 8 ? 398 : 6176;
  }

  /** Largest exponent of the coefficient's last digit: 369 or 6111. */
  int maxExponent() {
    return bytes == 8 ? 369 : 6111;
  }
}
