/*
 * Builds a parameterized SELECT from the columns, equality conditions and orderings collected so
 * far. The query runs on the first next call, and the getters then read the current row. The SQL
 * is built only once, so all configuration must happen before the first next. Table and column
 * names are concatenated into the text, while condition values are bound through placeholders.
 */
package common.db;

import common.base.date.Datetime;
import common.date.Date;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Запрос SELECT к одной таблице.
 */
public class SqlSelect {

  private final String table;
  private final Conn conn;
  private final List<String> columns = new ArrayList<>();
  private final List<String> conditions = new ArrayList<>();
  /**
   * Kept parallel to conditions: the i-th value binds the i-th question mark.
   */
  private final List<Object> values = new ArrayList<>();
  private final List<String> orders = new ArrayList<>();
  private ResultSet resultSet;

  public SqlSelect(String table, Conn conn) {
    this.table = table;
    this.conn = conn;
  }

  public void select(String column) {
    columns.add(column);
  }

  /**
   * Условие column = value; условия объединяются через AND.
   */
  public void condition(String column, Object value) {
    conditions.add(column + " = ?");
    values.add(value);
  }

  public void orderBy(String column) {
    orders.add(column);
  }

  /**
   * Переходит к следующей строке; при первом вызове выполняет запрос.
   */
  public boolean next() throws SQLException {
    // A null resultSet means the query has not run yet.
    if (resultSet == null) {
      // Example: on table t, select("id"), condition("a", 1), condition("b", 2) and orderBy("id")
      // give SELECT id FROM t WHERE a = ? AND b = ? ORDER BY id, with 1 and 2 bound. At least one
      // select call is needed, because the column list goes in as is.
      String sql = "SELECT " + String.join(", ", columns) + " FROM " + table
          + (conditions.isEmpty() ? "" : " WHERE " + String.join(" AND ", conditions))
          + (orders.isEmpty() ? "" : " ORDER BY " + String.join(", ", orders));
      PreparedStatement statement = conn.getConnection().prepareStatement(sql);
      for (int i = 0; i < values.size(); i++) {
        // JDBC parameter indexes start at 1.
        statement.setObject(i + 1, values.get(i));
      }
      resultSet = statement.executeQuery();
    }
    return resultSet.next();
  }

  /**
   * This advances exactly like next. After a true result the first row is already current, so
   * calling next again moves past it.
   */
  public boolean notEmpty() throws SQLException {
    return next();
  }

  public int getInt(String column) throws SQLException {
    // Valid only after next returned true; JDBC returns 0 for SQL NULL.
    return resultSet.getInt(column);
  }

  public String getString(String column) throws SQLException {
    String value = resultSet.getString(column);
    // SQL NULL becomes an empty string, the same default JsonObj.getString uses.
    return value == null ? "" : value;
  }

  public BigDecimal getCurrency(String column) throws SQLException {
    // Unlike getString, SQL NULL stays null here.
    return resultSet.getBigDecimal(column);
  }

  public Optional<Date> getDateOpt(String column) throws SQLException {
    return Optional.ofNullable(resultSet.getDate(column)).map(date -> new Date(date.toLocalDate()));
  }

  public Datetime getDatetime(String column) throws SQLException {
    Timestamp value = resultSet.getTimestamp(column);
    return value == null ? null : new Datetime(value.getTime());
  }
}
