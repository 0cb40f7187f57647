/*
 * Integration tests that run FinancialGuaranteeUpdater against a real database reached through the
 * db.* properties, with a registry stub on a free port. The schema script is loaded once for the
 * class, and before each test the guarantee and contractor tables and both update timestamps in
 * configuration are reset. weeklyUpdate walks through the scheduling rules in sequence, each step
 * relying on the state the previous one left. Another test checks that insertFinancialGuarantee
 * writes every field to its column.
 */
package agent.touroperator;

import common.db.Conn;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import registry.RegistryServer;

import static org.junit.Assert.assertEquals;

public class FinancialGuaranteeUpdaterTest {

  @BeforeClass
  public static void startRegistryAndLoadSchema() throws Exception {
    // Unlike in FederalRegisterTest, this server is never stopped; it runs until the JVM exits.
    int port = RegistryServer.start(0, Path.of("stubs/registry/register.json")).getAddress().getPort();
    System.setProperty("registry.server", "http://localhost:" + port);
    // Splitting on ';' requires that the schema has no semicolons inside literals or routine
    // bodies. Blank pieces, such as the text after the final semicolon, are skipped.
    for (String statement : Files.readString(Path.of("sql/schema.sql")).split(";")) {
      if (!statement.isBlank()) {
        sql(statement);
      }
    }
  }

  @Before
  public void clear() throws SQLException {
    // Guarantee rows are deleted first because they point at contractors through their contractor
    // column.
    sql("DELETE FROM touroperator_financial_guarantees");
    sql("DELETE FROM contractors");
    // Clearing both timestamps makes the first run in each test due, with no update marked as in
    // progress.
    sql("UPDATE configuration SET financial_guarantee_last_update = NULL, financial_guarantee_update_started = NULL");
  }

  @Test
  public void weeklyUpdate() throws Exception {
    sql("INSERT INTO contractors (id) VALUES (1)");
    // The stored row has an expired contract. The assertion below expects the run to keep it and
    // add the current guarantee from the stub.
    sql("INSERT INTO touroperator_financial_guarantees (federal_register_number, contract_number, contract_until_date,"
        + " organization_name, amount, contractor) VALUES ('\u0420\u0422\u041e 012345', '433-001', '2020-12-31', 'Old', 500000, 1)");
    new FinancialGuaranteeUpdater().run();
    // Ordering by id shows the original row first, then the row the run inserted.
    assertEquals("433-001 BG-2025/7",
        query("SELECT GROUP_CONCAT(contract_number ORDER BY id SEPARATOR ' ') FROM touroperator_financial_guarantees"));
    // Только не истекшие гарантии
    assertEquals("\u0413\u0430\u0440\u0430\u043d\u0442 50000000",
        query("SELECT CONCAT(financial_guarantee_providers, ' ', financial_guarantee_total) FROM contractors"));
    // Each IS NULL test yields 1 or 0, so "1 1" means the last-update time was set and the start
    // marker was cleared when the run finished.
    assertEquals("1 1", query("SELECT CONCAT(financial_guarantee_last_update IS NOT NULL, ' ',"
        + " financial_guarantee_update_started IS NULL) FROM configuration"));

    // Неделя не прошла
    sql("UPDATE contractors SET financial_guarantee_providers = ''");
    // The providers were just blanked, so if they stay empty, this run skipped the update because
    // the last update is recent.
    new FinancialGuaranteeUpdater().run();
    assertEquals("", query("SELECT financial_guarantee_providers FROM contractors"));
    // Неделя прошла, но обновление началось час назад
    sql("UPDATE configuration SET financial_guarantee_last_update = NOW() - INTERVAL 8 DAY,"
        + " financial_guarantee_update_started = NOW() - INTERVAL 1 HOUR");
    // Eight days is beyond the weekly interval, but a start marker one hour old counts as an
    // update still in progress, so nothing is refreshed.
    new FinancialGuaranteeUpdater().run();
    assertEquals("", query("SELECT financial_guarantee_providers FROM contractors"));
    // Обновление началось больше двух часов назад
    sql("UPDATE configuration SET financial_guarantee_update_started = NOW() - INTERVAL 3 HOUR");
    // A start marker three hours old counts as abandoned, so this run updates again and refills
    // the providers.
    new FinancialGuaranteeUpdater().run();
    assertEquals("\u0413\u0430\u0440\u0430\u043d\u0442", query("SELECT financial_guarantee_providers FROM contractors"));
    // Очередь идёт дольше двух часов: вторая очередь не запускается
    sql("INSERT INTO contractors (id) VALUES (2), (3)");
    // Contractors 2 and 3 get rows with the other two stub numbers, so the update has several
    // operators to process.
    sql("INSERT INTO touroperator_financial_guarantees (federal_register_number, contractor)"
        + " VALUES ('\u0420\u0422\u041e 020202', 2), ('\u0420\u0422\u041e 030303', 3)");
    sql("UPDATE configuration SET financial_guarantee_last_update = NOW() - INTERVAL 8 DAY");
    // Backdating the last update makes this run due again, and it starts a new update over three
    // operators.
    new FinancialGuaranteeUpdater().run();
    // Backdating the start marker makes the unfinished update look older than two hours while its
    // work is still pending.
    sql("UPDATE configuration SET financial_guarantee_update_started = NOW() - INTERVAL 3 HOUR");
    // 65 seconds leaves five seconds of margin over the one-minute step.
    Thread.sleep(65000L); // следующий шаг очереди - через минуту
    // The providers are blanked again so the assertion can detect whether the next run refreshes
    // contractor 1.
    sql("UPDATE contractors SET financial_guarantee_providers = ''");
    new FinancialGuaranteeUpdater().run();
    assertEquals("", query("SELECT financial_guarantee_providers FROM contractors WHERE id = 1"));
  }

  @Test
  public void insertFinancialGuaranteeStoresEachField() throws SQLException {
    // Month 0 is January, so these calendar values match the ISO dates in the expected string
    // below.
    FederalRegisterData.FinGuarantee guarantee = new FederalRegisterData.FinGuarantee("Type", "N-1",
        new GregorianCalendar(2024, 0, 2).getTime(), new GregorianCalendar(2024, 0, 3).getTime(),
        new GregorianCalendar(2025, 0, 4).getTime(), new BigDecimal("1234.50"), "Org", "Address", "Legal");
    Conn conn = Conn.create();
    try {
      // The caller owns this connection and closes it in finally; contractor id 5 appears as the
      // last expected field.
      FederalRegister.insertFinancialGuarantee("\u0420\u0422\u041e 7", guarantee, 5, null, conn);
    } finally {
      Conn.close(conn);
    }
    // CONCAT_WS skips NULL columns, so any field that is not written would shift the string. The
    // expected 1234.50 relies on the amount column keeping two decimals.
    assertEquals("\u0420\u0422\u041e 7|N-1|2024-01-02|2024-01-03|2025-01-04|Org|Address|Legal|1234.50|5",
        query("SELECT CONCAT_WS('|', federal_register_number, contract_number, contract_date, contract_from_date,"
            + " contract_until_date, organization_name, organization_address, organization_legal_address, amount,"
            + " contractor) FROM touroperator_financial_guarantees"));
  }

  /**
   * Each helper opens and closes its own connection, so under JDBC's default auto-commit every
   * statement commits on its own.
   */
  private static void sql(String sql) throws SQLException {
    Conn conn = Conn.create();
    try (Statement statement = conn.getConnection().createStatement()) {
      statement.execute(sql);
    } finally {
      Conn.close(conn);
    }
  }

  private static String query(String sql) throws SQLException {
    Conn conn = Conn.create();
    try (ResultSet result = conn.getConnection().createStatement().executeQuery(sql)) {
      // Only the first column of the first row is read; if there are no rows, getString throws
      // SQLException.
      result.next();
      return result.getString(1);
    } finally {
      Conn.close(conn);
    }
  }
}
