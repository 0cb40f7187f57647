/*
 * Converts between day/month/year values and java.util.Date in the JVM default time zone, so
 * results shift if that zone changes.
 */
package common.base.date;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class DateUtils {

  /**
   * Дата на 00:00 указанного дня.
   */
  public static Date date(int day, int month, int year) {
    // The month is 1-based here, unlike GregorianCalendar, and the arguments come in day, month,
    // year order.
    return Date.from(LocalDate.of(year, month, day).atStartOfDay(ZoneId.systemDefault()).toInstant());
  }

  public static Date nextDay(Date date) {
    return Date.from(date.toInstant().atZone(ZoneId.systemDefault()).plusDays(1).toInstant());
  }
}
