/*
 * Turns amount text into BigDecimal after removing whitespace and no-break spaces and turning a
 * comma into a point. "1.000,00" becomes "1.000.00", which throws NumberFormatException.
 */
package util;

import java.math.BigDecimal;

public class CurrencyUtils {

  /**
   * Сумма из текста вида "50000000" или "50 000 000,00".
   */
  public static BigDecimal parseBigDecimal(String value) {
    return new BigDecimal(value.replaceAll("[\\s\u00a0]", "").replace(',', '.'));
  }
}
