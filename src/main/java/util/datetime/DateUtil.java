package util.datetime;

import common.base.date.Datetime;

public class DateUtil {

  /**
   * Число полных суток от b до a.
   */
  public static long delta(Datetime a, Datetime b) {
    // Integer division truncates toward zero: 36 hours gives 1, minus 36 hours gives -1.
    return (a.getTime() - b.getTime()) / (24 * 3600 * 1000L);
  }
}
