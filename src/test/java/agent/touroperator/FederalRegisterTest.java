/*
 * Tests FederalRegister against a local registry stub on a free port, whose address goes into the
 * registry.server property before any test runs. One test checks the parsed fields of an accepted
 * operator and that the other numbers give ActiveNotFound. Another stops the stub to get
 * GetFailure and restarts it on the same port. A third checks consolidate without any server.
 */
package agent.touroperator;

import com.sun.net.httpserver.HttpServer;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.Iterator;

import org.junit.BeforeClass;
import org.junit.Test;

import registry.RegistryServer;

import static org.junit.Assert.assertEquals;

public class FederalRegisterTest {

  /**
   * This is a relative path, so the tests must run from the project root.
   */
  private final static Path DATA = Path.of("stubs/registry/register.json");

  private static HttpServer server;

  @BeforeClass
  public static void startRegistry() throws Exception {
    // Port 0 lets the operating system pick a free port, and the chosen port is read back from the
    // server address.
    server = RegistryServer.start(0, DATA);
    System.setProperty("registry.server", "http://localhost:" + server.getAddress().getPort());
  }

  @Test
  public void searchesEachNumber() throws Exception {
    // Numbers are passed both with and without the prefix. The iterator below assumes one result
    // per number, in input order.
    FederalRegister register = new FederalRegister(Arrays.asList("012345", "\u0420\u0422\u041e 030303",
        "\u0420\u0422\u041e 020202", "\u0420\u0422\u041e 999999"));
    register.execute();
    Iterator<FederalRegisterSearch> searches = register.get().iterator();

    FederalRegisterSearch accepted = searches.next();
    assertEquals(FederalRegisterSearch.Result.OK, accepted.getResult());
    FederalRegisterData data = accepted.getData();
    assertEquals("\u041e\u041e\u041e \"Sunrise\"", data.shortOrgName);
    assertEquals("\u041e\u0411\u0429\u0415\u0421\u0422\u0412\u041e \u0421 \u041e\u0413\u0420\u0410\u041d\u0418\u0427\u0415\u041d\u041d\u041e\u0419 \u041e\u0422\u0412\u0415\u0422\u0421\u0422\u0412\u0415\u041d\u041d\u041e\u0421\u0422\u042c\u042e \"Sunrise\"", data.longOrgName);
    assertEquals("7701234567", data.inn);
    assertEquals("sunrise.example", data.internetAddress);
    assertEquals(2, data.guarantees.size());
    FederalRegisterData.FinGuarantee ended = data.guarantees.get(0);
    assertEquals("433-001", ended.contractNumber);
    // compareTo ignores scale, whereas equals would treat 500000 and 500000.00 as different.
    assertEquals(0, new BigDecimal("500000").compareTo(ended.amount));
    assertEquals("\u0421\u041f\u0410\u041e \"\u0418\u043d\u0433\u043e\u0441\u0441\u0442\u0440\u0430\u0445\"", ended.organizationName);
    // 00:00 - тот же день, 21:00 - следующий
    assertEquals(new GregorianCalendar(2019, 11, 20).getTime(), ended.contractDate);
    // GregorianCalendar months are 0-based (0 is January, 11 is December), and the time is local
    // midnight.
    assertEquals(new GregorianCalendar(2020, 0, 1).getTime(), ended.contractFrom);
    assertEquals(new GregorianCalendar(2020, 11, 31).getTime(), ended.contractUntil);
    FederalRegisterData.FinGuarantee current = data.guarantees.get(1);
    assertEquals("BG-2025/7", current.contractNumber);
    assertEquals(0, new BigDecimal("50000000").compareTo(current.amount));
    assertEquals("\u041e\u041e\u041e \"\u0413\u0430\u0440\u0430\u043d\u0442\"", current.organizationName);
    assertEquals(new GregorianCalendar(2095, 11, 31).getTime(), current.contractUntil);

    assertEquals(FederalRegisterSearch.Result.ActiveNotFound, searches.next().getResult()); // черновик
    assertEquals(FederalRegisterSearch.Result.ActiveNotFound, searches.next().getResult()); // нет действующей записи
    assertEquals(FederalRegisterSearch.Result.ActiveNotFound, searches.next().getResult()); // нет в реестре
  }

  @Test
  public void getFailureWhenRegistryDoesNotAnswer() throws Exception {
    // The port is saved before stopping so the restart can reuse it and keep registry.server valid
    // for the other tests.
    int port = server.getAddress().getPort();
    // stop(0) closes without waiting for exchanges, so the following search cannot connect.
    server.stop(0);
    try {
      FederalRegister register = new FederalRegister("012345");
      register.execute();
      assertEquals(FederalRegisterSearch.Result.GetFailure, register.get().iterator().next().getResult());
    } finally {
      // The restart is in finally so later tests still find the stub even if the assertion above
      // fails.
      server = RegistryServer.start(port, DATA);
    }
  }

  @Test
  public void consolidateTakesNamesOutOfQuotesAndSums() {
    // The expected names show that only the text inside the last quoted part is kept ("AO \"SK
    // \"Gamma\"" gives Gamma), a name without quotes is kept whole, and names are joined with ",
    // ".
    FederalRegister.Consolidated consolidated = FederalRegister.consolidate(Arrays.asList(
        new FederalRegister.ConsolidationValues("Alfa", 100),
        new FederalRegister.ConsolidationValues("OOO \"Beta\"", 20),
        new FederalRegister.ConsolidationValues("AO \"SK \"Gamma\"", 3)));
    assertEquals("Alfa, Beta, Gamma", consolidated.organizationNames);
    // 100 + 20 + 3 = 123.
    assertEquals(123, consolidated.totalAmount);
  }
}
