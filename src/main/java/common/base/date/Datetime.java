package common.base.date;

/**
 * Момент времени (дата и время).
 */
public final class Datetime {

  private final long time;

  /**
   * Any long is accepted, including negative values.
   */
  public Datetime(long time) {
    this.time = time;
  }

  public static Datetime now() {
    return new Datetime(System.currentTimeMillis());
  }

  /**
   * Миллисекунды с 1970-01-01 UTC.
   */
  public long getTime() {
    return time;
  }
}
