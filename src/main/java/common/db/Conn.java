/*
 * Each create opens a fresh connection with no pooling, so every create must be matched by close,
 * as the tests do in finally blocks.
 */
package common.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import util.Log;

/**
 * Соединение с базой данных MariaDB. Настройки - системные свойства db.url, db.user, db.password.
 */
public class Conn {

  private final Connection connection;

  private Conn(Connection connection) {
    this.connection = connection;
  }

  public static Conn create() {
    try {
      return new Conn(DriverManager.getConnection(System.getProperty("db.url", "jdbc:mariadb://localhost:3306/test"),
          System.getProperty("db.user", "root"), System.getProperty("db.password", "")));
    } catch (SQLException e) {
      // The checked exception becomes an unchecked one, so create needs no throws clause.
      throw new IllegalStateException(e);
    }
  }

  public static void close(Conn conn) {
    try {
      // Close errors are logged instead of thrown, so close can run in a finally block without
      // masking an earlier exception.
      conn.connection.close();
    } catch (SQLException e) {
      Log.write(e);
    }
  }

  public Connection getConnection() {
    return connection;
  }
}
