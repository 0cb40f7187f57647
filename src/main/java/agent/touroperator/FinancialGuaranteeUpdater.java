/*
 * Brings stored financial-guarantee data up to date from the federal registry, no more often than
 * the timestamps in the configuration row allow. run checks those timestamps, marks a start,
 * collects one registry number per contractor from the guarantee table and hands them to
 * UpdateQueue. The queue handles one contractor at once, then reschedules itself with the rest on
 * a new Timer 60 seconds later, refreshing the start mark at each step. Once the map is empty it
 * records a finish time and clears the mark. Each step's Updater fetches the registry entry,
 * inserts guarantees not yet stored and rewrites the contractor's consolidated provider names and
 * total.
 */
package agent.touroperator;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import common.base.date.Datetime;
import common.date.Date;
import common.db.Conn;
import common.db.SqlSelect;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import util.Log;
import util.datetime.DateUtil;
import util.sql.SqlUpdate;

/**
 * Заполняет/дополняет информацию о финансовом гарантийном обеспечении.
 */
public class FinancialGuaranteeUpdater implements Runnable {

  @Override
  public void run() {
    // Keyed by contractor, so when one contractor has several rows the last one read wins; rows
    // are ordered by id first, so the number from the highest-id row is kept.
    Map<Integer, String> map = Maps.newHashMap();
    Conn conn = Conn.create();
    try {
      if (shouldUpdate(conn)) {
        // The start mark is written before reading, so a second run that calls shouldUpdate within
        // two hours skips.
        markUpdateStarted(conn);
        final SqlSelect select = new SqlSelect("touroperator_financial_guarantees", conn);
        select.select("federal_register_number");
        select.select("contractor");
        select.orderBy("id");
        select.orderBy("contract_from_date");
        while (select.next()) {
          int touroperatorId = select.getInt("contractor");
          String federalRegisterNumber = select.getString("federal_register_number");
          // Rows without a register number or with a non-positive contractor id are skipped.
          if (!federalRegisterNumber.isEmpty() && touroperatorId > 0) {
            map.put(touroperatorId, federalRegisterNumber);
          }
        }
        (new UpdateQueue(map)).run();
      }
    } catch (SQLException e) {
      // Only SQL errors from the check and the read are caught here; Updater catches its own
      // exceptions.
      Log.write(e);
    } finally {
      Conn.close(conn);
    }
  }

  /**
   * Осуществляет проверку и обновление информации по одной организации.
   * Используется только из проверочной очереди {@link UpdateQueue}.
   */
  private static class Updater {

    public final int touroperatorId;
    public final String number;

    /**
     * All the work happens in the constructor: creating an Updater performs the lookup and the
     * writes, and UpdateQueue discards the instance.
     */
    private Updater(int touroperatorId, String number) {
      this.touroperatorId = touroperatorId;
      this.number = number;
      try {
        // The stored number is reduced by Touroperators.extractDigits; if the result is all
        // digits, FederalRegister adds its fixed prefix before searching.
        String preparedNumber = Touroperators.extractDigits(number);
        // The search runs synchronously on the calling thread, and a single number yields a single
        // result.
        Collection<FederalRegisterSearch> searches = (new FederalRegister(preparedNumber)).doInBackground();
        if (searches.iterator().hasNext()) {
          FederalRegisterSearch search = searches.iterator().next();
          // Any result other than OK leaves the database untouched.
          if (search.getResult() == FederalRegisterSearch.Result.OK) {
            FederalRegisterData data = search.getData();
            Conn conn = Conn.create();
            try {
              // Existing guarantees are matched only by contract number and contractor, so a
              // changed amount or date on a contract that is already stored is not written.
              for (FederalRegisterData.FinGuarantee guarantee: data.guarantees) {
                if (!findFinancialGuarantee(guarantee, touroperatorId, conn)) {
                  FederalRegister.insertFinancialGuarantee(number, guarantee, touroperatorId, null, conn);
                }
              }
              // Recomputed after the inserts even when nothing was new, so expired contracts drop
              // out of the totals on every pass.
              updateConsolidatedFields(touroperatorId, conn);
            } catch (SQLException e) {
              Log.write(e);
            } finally {
              Conn.close(conn);
            }
          }
        }
      } catch (Exception e) { // Какие-то очень внезапные ошибки
        // The broad catch keeps one contractor's failure from stopping the queue, because the next
        // step is scheduled only after this constructor returns.
        Log.write(e);
      }
    }

    /**
     * Обновляет consolidated поля в таблице contractors.
     */
    private void updateConsolidatedFields(int touroperatorId, Conn conn) throws SQLException {
      // Only contracts whose end date is later than today count; rows with no end date are left
      // out because the Optional is empty.
      Date today = Date.today();
      ArrayList<FederalRegister.ConsolidationValues> values = Lists.newArrayList();
      SqlSelect select = new SqlSelect("touroperator_financial_guarantees", conn);
      select.select("contract_until_date");
      select.select("organization_name");
      select.select("amount");
      select.condition("contractor", touroperatorId);
      while (select.next()) {
        FederalRegister.ConsolidationValues value = new FederalRegister.ConsolidationValues(
            select.getString("organization_name"), select.getCurrency("amount").intValue());
        select.getDateOpt("contract_until_date")
            .filter(inner -> inner.laterThan(today))
            .ifPresent(inner -> values.add(value));
      }
      FederalRegister.Consolidated consolidated = FederalRegister.consolidate(values);
      // Overwrites both summary columns of the contractors row without a changelog entry; with no
      // active contracts they become an empty string and zero.
      SqlUpdate update = new SqlUpdate("contractors", conn).disableChangelog();
      update.set("financial_guarantee_providers", consolidated.organizationNames);
      update.set("financial_guarantee_total", consolidated.totalAmount);
      update.condition("id", touroperatorId);
      update.update();
    }

    private boolean findFinancialGuarantee(FederalRegisterData.FinGuarantee guarantee, int touroperatorId, Conn conn)
        throws SQLException {
      SqlSelect select = new SqlSelect("touroperator_financial_guarantees", conn);
      select.select("id");
      select.condition("contract_number", guarantee.contractNumber);
      select.condition("contractor", touroperatorId);
      // True when at least one row with this contract number exists for the contractor.
      return select.notEmpty();
    }
  }

  /**
   * One step of a self-rescheduling chain; each step owns its map and passes the remainder to a
   * fresh task.
   */
  private static class UpdateQueue extends TimerTask {

    private final Map<Integer, String> numbers;

    private UpdateQueue(Map<Integer, String> numbers) {
      this.numbers = numbers;
    }

    @Override
    public void run() {
      // The first call runs on the thread that called FinancialGuaranteeUpdater.run, and later
      // steps run on Timer threads. The HashMap's iteration order decides which contractor goes
      // first.
      Iterator<Map.Entry<Integer, String>> iterator = numbers.entrySet().iterator();
      if (iterator.hasNext()) {
        Map.Entry<Integer, String> entry = iterator.next();
        int touroperatorId = entry.getKey();
        String federalRegisterNumber = entry.getValue();
        new Updater(touroperatorId, federalRegisterNumber);
        // The remaining entries are copied, in the same order, into an immutable map for the next
        // step.
        ImmutableMap.Builder<Integer, String> builder = ImmutableMap.builder();
        while (iterator.hasNext()) {
          builder.put(iterator.next());
        }
        Map<Integer, String> tailMap = builder.build();
        if (tailMap.isEmpty()) {
          // The last entry has been processed, so the finish time is written and the start mark is
          // cleared.
          markUpdated();
        } else {
          Conn conn = Conn.create();
          try {
            markUpdateStarted(conn); // Очередь ещё идёт: отметка не должна устареть
          } finally {
            Conn.close(conn);
          }
          Timer timer = new Timer();
          // Each step creates a new Timer whose thread runs the next step 60 seconds later, so n
          // contractors take at least n−1 minutes plus lookup time.
          timer.schedule(new UpdateQueue(tailMap), 60000L);
        }
      } else {
        // An empty map, for example when no guarantees are stored, finishes at once.
        markUpdated();
      }
    }

  }

  /**
   * Фиксирует завершение обновления и когда это случилось.
   */
  private static void markUpdated() {
    // Opens its own connection because it is called from queue steps that have no caller
    // connection; the configuration row with id 1 holds both timestamps.
    Conn conn = Conn.create();
    try {
      SqlUpdate update = new SqlUpdate("configuration", conn).disableChangelog();
      update.set("financial_guarantee_last_update", Datetime.now());
      update.setNull("financial_guarantee_update_started");
      update.condition("id", 1);
      update.update();
    } catch (SQLException e) {
      Log.write(e);
    } finally {
      Conn.close(conn);
    }
  }

  /**
   * Фиксирует начало обновления и обновляет отметку на каждом шаге очереди.
   */
  private static void markUpdateStarted(Conn conn) {
    // SQL errors are only logged, so a failed write leaves the earlier mark in place and the run
    // goes on.
    try {
      SqlUpdate update = new SqlUpdate("configuration", conn).disableChangelog();
      update.set("financial_guarantee_update_started", Datetime.now());
      update.condition("id", 1);
      update.update();
    } catch (SQLException e) {
      Log.write(e);
    }
  }

  /**
   * Both fields are null when the configuration row is missing; shouldUpdate treats null as no
   * restriction.
   */
  private static final class Dates {

    public final Datetime lastUpdate;
    public final Datetime updateStarted;

    private Dates(Datetime lastUpdate, Datetime updateStarted) {
      this.lastUpdate = lastUpdate;
      this.updateStarted = updateStarted;
    }
  }

  /**
   * Проверяет можно ли обновиться. Условия - неделя после последнего обновления.
   */
  private boolean shouldUpdate(Conn conn) throws SQLException {
    Dates dates = getUpdateDates(conn);
    // Requires either no earlier finish time or a DateUtil.delta from it greater than 7.
    boolean limitOk = dates.lastUpdate == null || DateUtil.delta(Datetime.now(), dates.lastUpdate) > 7;
    // A start mark blocks a new run for 7,200,000 ms; because each queue step refreshes it and
    // completion clears it, a chain that stopped midway stops blocking after two hours.
    boolean starterOk = dates.updateStarted == null || Datetime.now().getTime() - dates.updateStarted.getTime() > 2 * 3600 * 1000L;
    // 2 * 3600 * 1000L - up to 2 hours
    return limitOk && starterOk;
  }

  /**
   * Даты из настроек.
   */
  private Dates getUpdateDates(Conn conn) throws SQLException {
    // Reads the single configuration row with id 1.
    SqlSelect select = new SqlSelect("configuration", conn);
    select.select("financial_guarantee_last_update");
    select.select("financial_guarantee_update_started");
    select.condition("id", 1);
    if (select.next()) {
      return new Dates(select.getDatetime("financial_guarantee_last_update"), select.getDatetime("financial_guarantee_update_started"));
    } else {
      return new Dates(null, null);
    }
  }


}
