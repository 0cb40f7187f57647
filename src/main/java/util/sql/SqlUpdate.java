/*
 * Collects column values and equality conditions, then issues a parameterized INSERT or UPDATE on
 * one table. Both maps keep insertion order, so the placeholders line up with the bound
 * parameters. set converts Datetime to Timestamp and java.util.Date to java.sql.Date, so JDBC
 * receives either a moment or a day.
 */
package util.sql;

import changelog.ChangelogSession;

import common.base.date.Datetime;
import common.db.Conn;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Запрос INSERT или UPDATE к одной таблице.
 */
public class SqlUpdate {

  private final String table;
  private final Conn conn;
  /**
   * Because this is a LinkedHashMap, setting a column twice keeps its first position but takes the
   * last value.
   */
  private final Map<String, Object> values = new LinkedHashMap<>();
  private final Map<String, Object> conditions = new LinkedHashMap<>();
  private ChangelogSession session;

  public SqlUpdate(String table, Conn conn) {
    this.table = table;
    this.conn = conn;
  }

  public void setChangelogSession(ChangelogSession session) {
    this.session = session;
  }

  /**
   * Изменения не пишутся в журнал.
   */
  public SqlUpdate disableChangelog() {
    session = null;
    return this;
  }

  /**
   * Значение столбца: строка, число, java.util.Date (день) или Datetime (момент).
   */
  public void set(String column, Object value) {
    // Datetime is tested first. A java.sql.Timestamp is also a java.util.Date, so it lands in the
    // second branch and becomes a java.sql.Date; pass a Datetime to store a moment.
    values.put(column, value instanceof Datetime datetime ? new Timestamp(datetime.getTime())
        : value instanceof java.util.Date date ? new java.sql.Date(date.getTime()) : value);
  }

  public void setNull(String column) {
    values.put(column, null);
  }

  public void condition(String column, Object value) {
    conditions.put(column, value);
  }

  public void insert() throws SQLException {
    // Example: set("a", 1) and set("b", 2) on table t give INSERT INTO t (a, b) VALUES (?, ?) with
    // 1 and 2 bound.
    execute("INSERT INTO " + table + " (" + String.join(", ", values.keySet()) + ") VALUES ("
        + String.join(", ", Collections.nCopies(values.size(), "?")) + ")", new ArrayList<>(values.values()));
  }

  public void update() throws SQLException {
    List<Object> parameters = new ArrayList<>(values.values());
    // Condition parameters come after the values because their placeholders follow the SET list.
    parameters.addAll(conditions.values());
    // Example: values a, b and condition id give UPDATE t SET a = ?, b = ? WHERE id = ?. At least
    // one set call is needed, and with no condition every row of the table is updated.
    execute("UPDATE " + table + " SET " + String.join(" = ?, ", values.keySet()) + " = ?"
        + (conditions.isEmpty() ? "" : " WHERE " + String.join(" = ? AND ", conditions.keySet()) + " = ?"), parameters);
  }

  private void execute(String sql, List<Object> parameters) throws SQLException {
    try (PreparedStatement statement = conn.getConnection().prepareStatement(sql)) {
      for (int i = 0; i < parameters.size(); i++) {
        statement.setObject(i + 1, parameters.get(i));
      }
      statement.executeUpdate();
    }
  }
}
