/*
 * Wraps LocalDate as a calendar day. today reads the system clock and zone, and laterThan is
 * strict, so equal days give false.
 */
package common.date;

import java.time.LocalDate;

/**
 * Календарный день.
 */
public final class Date {

  private final LocalDate day;

  public Date(LocalDate day) {
    this.day = day;
  }

  public static Date today() {
    return new Date(LocalDate.now());
  }

  public boolean laterThan(Date other) {
    return day.isAfter(other.day);
  }
}
