/*
 * Reduces a register number to its digit characters using Guava's CharMatcher; text without digits
 * becomes an empty string.
 */
package agent.touroperator;

import com.google.common.base.CharMatcher;

public class Touroperators {

  /**
   * Только цифры регистрационного номера ("РТО 012345" -> "012345").
   */
  public static String extractDigits(String number) {
    return CharMatcher.digit().retainFrom(number);
  }
}
