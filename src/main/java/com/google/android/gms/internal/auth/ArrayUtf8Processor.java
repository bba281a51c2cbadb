/*
 * Validates UTF-8 over a byte-array range for the parent processor type, whose zza override
 * forwards straight to one static scan. Pure ASCII is skipped first, then each multi-byte sequence
 * is checked one at a time.
 */
package com.google.android.gms.internal.auth;

final class ArrayUtf8Processor extends zzhb {
  // Returns 0 when the range is well-formed UTF-8, -1 when it is malformed, or a
  // non-zero state describing an incomplete trailing sequence.
  private static int validateUtf8BytesFast(byte[] bytes, int index, int end) {
    // Non-negative bytes are single-byte ASCII, so they are skipped here, and an all-ASCII range
    // returns 0 at once.
    while (index < end && bytes[index] >= 0) {
      index++;
    }
    if (index >= end) {
      return 0;
    }
    while (index < end) {
      int next1 = index + 1;
      byte currentByte = bytes[index];
      if (currentByte < 0) {
        if (currentByte < -32) {
          if (next1 >= end) {
            // A lead byte with nothing after it is returned as the state for an unfinished
            // sequence.
            return currentByte;
          }
          // Leads below -62 are rejected, and every continuation byte must be at most -65.
          if (currentByte >= -62) {
            index = next1 + 1;
            if (bytes[next1] <= -65) {
              continue;
            }
          }
          return -1;
        } else if (currentByte < -16) {
          if (next1 >= end - 1) {
            return zzhd.access$13100(bytes, next1, end);
          }
          int next2 = next1 + 1;
          byte secondByte = bytes[next1];
          // The extra tests reject second bytes outside the narrower ranges allowed after leads
          // -32 and -19.
          if (secondByte <= -65 && (currentByte != -32 || secondByte >= -96) && (currentByte != -19 || secondByte < -96)) {
            index = next2 + 1;
            if (bytes[next2] <= -65) {
              continue;
            }
          }
          return -1;
        } else if (next1 >= end - 2) {
          return zzhd.access$13100(bytes, next1, end);
        } else {
          int next2 = next1 + 1;
          byte secondByte = bytes[next1];
          if (secondByte <= -65 && (((currentByte << 28) + (secondByte + 112)) >> 30) == 0) {
            int next3 = next2 + 1;
            if (bytes[next2] <= -65) {
              index = next3 + 1;
              if (bytes[next3] <= -65) {
                continue;
              }
            }
          }
          return -1;
        }
      }
      index = next1;
    }
    return 0;
  }

  ArrayUtf8Processor() {
  }

  @Override
  final int zza(int state, byte[] bytes, int index, int limit) {
    // The state argument is not read, so each call rescans from index.
    return validateUtf8BytesFast(bytes, index, limit);
  }
}
