/*
 * Holds one tour operator's record as read from the federal register: identity and contact strings
 * plus a list of FinGuarantee entries, each with contract dates, an amount and the guaranteeing
 * organization. Every field is public and final and is set only by the constructors, so values are
 * read directly without getters.
 */
package agent.touroperator;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * Данные туроператора из Единого федерального реестра туроператоров.
 */
public class FederalRegisterData {

  public final String number;
  public final String shortOrgName;
  public final String longOrgName;
  public final String orgType;
  public final String registrationAddress;
  public final String inn;
  public final String kpp;
  public final String internetAddress;
  /**
   * The constructor keeps the reference it is given, so later changes to that list show through.
   * Nothing here sorts the list or filters out expired entries: FederalRegisterTest expects both
   * an expired and a current guarantee in it.
   */
  public final List<FinGuarantee> guarantees;

  public FederalRegisterData(String number, String shortOrgName, String longOrgName, String orgType,
                             String registrationAddress, String inn, String kpp, String internetAddress,
                             List<FinGuarantee> guarantees) {
    this.number = number;
    this.shortOrgName = shortOrgName;
    this.longOrgName = longOrgName;
    this.orgType = orgType;
    this.registrationAddress = registrationAddress;
    this.inn = inn;
    this.kpp = kpp;
    this.internetAddress = internetAddress;
    this.guarantees = guarantees;
  }

  /**
   * Финансовое гарантийное обеспечение.
   */
  public static class FinGuarantee {

    public final String type;
    public final String contractNumber;
    /**
     * These mutable java.util.Date objects are stored as passed, not copied, so callers must not
     * modify them after construction.
     */
    public final Date contractDate;
    public final Date contractFrom;
    public final Date contractUntil;
    /**
     * Tests compare this value with compareTo, so the scale does not matter to them (500000 equals
     * 500000.00).
     */
    public final BigDecimal amount;
    public final String organizationName;
    public final String organizationAddress;
    public final String organizationLegalAddress;

    public FinGuarantee(String type, String contractNumber, Date contractDate, Date contractFrom, Date contractUntil,
                        BigDecimal amount, String organizationName, String organizationAddress,
                        String organizationLegalAddress) {
      this.type = type;
      this.contractNumber = contractNumber;
      this.contractDate = contractDate;
      this.contractFrom = contractFrom;
      this.contractUntil = contractUntil;
      this.amount = amount;
      this.organizationName = organizationName;
      this.organizationAddress = organizationAddress;
      this.organizationLegalAddress = organizationLegalAddress;
    }
  }
}
