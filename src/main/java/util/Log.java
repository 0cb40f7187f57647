/*
 * Sends an exception with its stack trace to the java.util.logging logger "agent" at SEVERE.
 */
package util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

  public static void write(Exception e) {
    Logger.getLogger("agent").log(Level.SEVERE, e.getMessage(), e);
  }
}
