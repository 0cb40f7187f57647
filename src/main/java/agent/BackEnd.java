package agent;

import agent.touroperator.FinancialGuaranteeUpdater;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Запуск бэкенда: обновление финансового гарантийного обеспечения при старте и затем каждый час
 * (раз в неделю обновлять или нет, решает сам FinancialGuaranteeUpdater).
 */
public class BackEnd {

  public static void main(String[] args) {
    // Initial delay 0 runs the update at start; if one run throws, no later runs happen.
    Executors.newSingleThreadScheduledExecutor()
        .scheduleAtFixedRate(new FinancialGuaranteeUpdater(), 0, 1, TimeUnit.HOURS);
  }
}
