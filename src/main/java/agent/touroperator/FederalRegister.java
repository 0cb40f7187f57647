/*
 * Looks up tour operators in the federal tour-operator registry over HTTP and turns the answers
 * into FederalRegisterSearch results. It also stores guarantee rows and merges guarantee
 * summaries. As a background worker, doInBackground normalizes each given number and sends it as a
 * JSON search request. The id of a matching accepted entry drives a second request, and the first
 * active license in that answer is parsed into organization details and financial guarantees. One
 * WebClient serves every request of a run and is disconnected at the end. The static helpers
 * insertFinancialGuarantee, consolidate and getSearchUrl work without running the worker.
 */
package agent.touroperator;

import changelog.ChangelogSession;

import com.google.common.base.CharMatcher;
import com.google.common.collect.Lists;
import com.google.gson.JsonParseException;

import common.base.Either;
import common.base.date.DateUtils;
import common.base.json.JsonObj;
import common.db.Conn;
import common.swing.util.MySwingWorker;
import common.web.WebClient;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import util.CurrencyUtils;
import util.sql.SqlUpdate;

public class FederalRegister extends MySwingWorker<Collection<FederalRegisterSearch>> {

  /**
   * The registry host comes from the registry.server system property when it is set. Both request
   * URLs below are built from it once, when the class loads, so the property must be set before
   * this class is first used.
   */
  private final static String REGISTRY_SERVER = System.getProperty("registry.server", "https://tor.knd.gov.ru");
  /**
   * Returned only by getSearchUrl; no request in this class is sent to it.
   */
  private final static String MINEC_SERVER = "https://www.economy.gov.ru/material/directions/turizm/reestry_turizm/edinyy_federalnyy_reestr_turoperatorov/poisk_po_efrt/";
  private final static String SEARCH_URL = REGISTRY_SERVER + "/ext/search/Turoperator";
  private final static String TOUROPERATOR_URL = REGISTRY_SERVER + "/ext/search/TuroperatorReestr";
  
  /**
   * Numbers to look up, processed in iteration order; fetchData returns one result per element, so
   * a duplicate number is searched twice.
   */
  private final Collection<String> numbers;

  public FederalRegister(String tourRegNumber) {
    this.numbers = Collections.singleton(tourRegNumber);
  }

  public FederalRegister(Collection<String> tourNumbers) {
    this.numbers = tourNumbers;
  }

  //-------------------- Сохранение финансового гарантийного обеспечения -----------------------

  public static void insertFinancialGuarantee(String federalRegisterNumber, FederalRegisterData.FinGuarantee guarantee,
                                              int touroperatorId, ChangelogSession session, Conn conn)
      throws SQLException {
    // Writes one row per guarantee, linked to the contractor id and to the registry number it was
    // found under. It always inserts, so callers must check for an existing row first, as the
    // updater does by contract number.
    SqlUpdate update = new SqlUpdate("touroperator_financial_guarantees", conn);
    update.setChangelogSession(session);
    update.set("federal_register_number", federalRegisterNumber);
    update.set("contract_number", guarantee.contractNumber);
    update.set("contract_date", guarantee.contractDate);
    update.set("contract_from_date", guarantee.contractFrom);
    update.set("contract_until_date", guarantee.contractUntil);
    update.set("organization_name", guarantee.organizationName);
    update.set("organization_address", guarantee.organizationAddress);
    update.set("organization_legal_address", guarantee.organizationLegalAddress);
    update.set("amount", guarantee.amount);
    update.set("contractor", touroperatorId);
    update.insert();
  }

  //------------------ Поиск в Едином федеральном реестре туроператоров ------------------------

  @Override
  protected Collection<FederalRegisterSearch> doInBackground() throws Exception {
    // Also called directly and synchronously by FinancialGuaranteeUpdater, not only through the
    // worker machinery.
    return fetchData();
  }

  /**
   * Поиск по реестру для каждого из заданных регистрационных номеров.
   */
  private Collection<FederalRegisterSearch> fetchData() {
    // One entry is added per input number whatever the outcome, so the result size equals
    // numbers.size() and the order matches the input.
    Collection<FederalRegisterSearch> result = Lists.newArrayListWithCapacity(numbers.size());
    // A single client serves every request of the run; the finally block disconnects it even when
    // a lookup throws an unchecked exception.
    final WebClient wc = new WebClient("", "UTF-8");
    try {
      for (String number: numbers) {
        String completeTourNumber = normalizeTourRegNumber(number);
        FederalRegisterSearch data = new FederalRegisterSearch();
        try {
          // Поиск по номеру туроператора
          wc.setUrl(SEARCH_URL);
          // Right holds the response body; Left holds an error text, which is copied into the
          // result.
          Either<String, String> response = wc.postJson(getSearchJsonStr(completeTourNumber));
          if (response.isRight()) {
            analyzeSearchResult(response.getRight(), completeTourNumber, data, wc);
          } else {
            data.setResult(FederalRegisterSearch.Result.GetFailure);
            data.setError(response.getLeft());
          }
        } catch (IOException e) {
          // Network errors leave no error text, unlike a Left response, and the loop moves on to
          // the next number.
          data.setResult(FederalRegisterSearch.Result.GetFailure);
        }
        result.add(data);
      }
    } finally {
      wc.disconnect();
    }
    return result;
  }

  /**
   * Если номер состоит только из цифр, добавляет к нему префикс "РТО ".
   */
  private String normalizeTourRegNumber(String tourNumber) {
    // Only a purely numeric value gets the fixed prefix: " 123 " trims to "123" and is prefixed,
    // while a value that contains letters is sent as it is after trimming. An empty string also
    // passes matchesAllOf and gets the prefix.
    String newValue = tourNumber.trim();
    if (CharMatcher.digit().matchesAllOf(newValue)) {
      newValue = "\u0420\u0422\u041e " + newValue;
    }
    return newValue;
  }

  private String getSearchJsonStr(String completeTourNumber) {
    // Backslashes are escaped before quotes, so the backslashes added for quotes are not doubled
    // again; the result is spliced into the JSON literal below.
    String escaped = completeTourNumber.replace("\\", "\\\\").replace("\"", "\\\"");
    // Fixed query: it excludes two unit ids and requires accepted, non-draft entries of the
    // tour-operator registry type with an exact number match. Only the first page of ten hits is
    // requested.
    return "{\"search\":{\"search\":[{\"field\":\"units.id\",\"operator\":\"nin\",\"value\":[\"5fbcbdee1bfbcb0001c2a0d8\",\"5e1f13bd981b02000139851d\"]},{\"field\":\"status\",\"operator\":\"eq\",\"value\":\"accept\"},{\"field\":\"status\",\"operator\":\"neq\",\"value\":\"draft\"},{\"field\":\"registryEntryType.code\",\"operator\":\"eq\",\"value\":\"EFRTuroperator\"},{\"andSubConditions\":[{\"field\":\"number\",\"operator\":\"eq\",\"value\":\"" + escaped + "\"}]}]},\"page\":0,\"size\":10,\"prj\":\"licensesTuroperator\"}";
  }

  public static String getSearchUrl() {
    return MINEC_SERVER;
  }

  private void analyzeSearchResult(String json, String completeTourNumber, FederalRegisterSearch data, WebClient wc)
      throws IOException{
    try {
      JsonObj object = JsonObj.parseJson(json);
      // A zero count goes straight to ActiveNotFound without reading content.
      if (object.getInt("numberOfElements") != 0) {
        String numIdStr = "";
        for (JsonObj inner : object.getObjectList("content")) {
          // An entry is taken only if its number equals the normalized number exactly and its
          // status is accept; the first such entry wins.
          if (inner.getString("number").equals(completeTourNumber) && "accept".equals(inner.getString("status"))) {
            numIdStr = inner.getString("_id");
            break;
          }
        }
        // No qualifying entry leaves the id empty, and that is reported as ActiveNotFound rather
        // than as a failure.
        if (numIdStr.isEmpty()) {
          data.setResult(FederalRegisterSearch.Result.ActiveNotFound);
          return;
        }
        fetchTouroperatorInfo(numIdStr, data, wc);
      } else {
        data.setResult(FederalRegisterSearch.Result.ActiveNotFound);
      }
    } catch (JsonParseException e) {
      // This catch also covers parse errors in the second response, because parseTouroperatorData
      // runs inside this try through fetchTouroperatorInfo.
      data.setResult(FederalRegisterSearch.Result.JsonParsingFailed);
    }
  }

  private void fetchTouroperatorInfo(String numIdStr, FederalRegisterSearch data, WebClient wc) throws IOException {
    wc.setUrl(TOUROPERATOR_URL);
    // A Left response becomes GetFailure without an error text, unlike the first request.
    Either<String, String>  response = wc.postJson(getTouroperatorInfoPayload(numIdStr));
    if (response.isLeft()) {
      data.setResult(FederalRegisterSearch.Result.GetFailure);
    } else {
      parseTouroperatorData(response.getRight(), data);
    }
  }

  private void parseTouroperatorData(String json, FederalRegisterSearch data) {
    JsonObj object = JsonObj.parseJson(json);
    // An empty second answer counts as a failure, unlike an empty search answer, which gives
    // ActiveNotFound. Otherwise the first record with status active is used.
    if (object.getInt("numberOfElements") > 0) {
      Optional<JsonObj> activeLicense = object.getObjectList("content").stream()
          .filter(inner -> "active".equals(inner.getString("status")))
          .findFirst();
      if (activeLicense.isPresent()) {
        extractTouroperatorData(activeLicense.get(), data);
      } else {
        data.setResult(FederalRegisterSearch.Result.ActiveNotFound);
      }
    } else {
      data.setResult(FederalRegisterSearch.Result.GetFailure);
    }
  }

  private void extractTouroperatorData(JsonObj licenseJson, FederalRegisterSearch data) {
    // Every other field defaults to an empty string, so missing JSON sections yield blanks rather
    // than nulls; only the license number is read unconditionally.
    String number                = licenseJson.getString("number");
    String inn                   = "";
    String kpp                   = "";
    String ogrn                  = "";
    String orgType               = "";
    String shortOrgName          = "";
    String longOrgName           = "";
    String registrationAddress   = "";
    String internetAddress       = "";
    List<FederalRegisterData.FinGuarantee> guarantees = Lists.newArrayList();
    if (licenseJson.has("subject")) {
      JsonObj subjectJson = licenseJson.getObject("subject");
      if (subjectJson.has("data") && subjectJson.getObject("data").has("organization")) {
        JsonObj orgJson = subjectJson.getObject("data").getObject("organization");
        inn = orgJson.getString("inn");
        kpp = orgJson.getString("kpp");
        ogrn = orgJson.getString("ogrn");
        // The short name is the full name with shortLtd replacements applied; the long name keeps
        // the text as it was received.
        shortOrgName = shortLtd(orgJson.getString("name"));
        longOrgName = orgJson.getString("name");
        if (orgJson.has("registrationAddress")) {
          registrationAddress = orgJson.getObject("registrationAddress").getString("fullAddress");
        }
      }
      if (subjectJson.has("xsdData")) {
        JsonObj xsdDataJson = subjectJson.getObject("xsdData");
        internetAddress = xsdDataJson.getString("InetAdress");
        if (xsdDataJson.has("FinansObesp")) {
          for (JsonObj finObespJson: xsdDataJson.getObjectList("FinansObesp")) {
            // The amount is parsed for every guarantee entry, before its document details are
            // read.
            BigDecimal amount = CurrencyUtils.parseBigDecimal(finObespJson.getString("AmountOfFinSecurity"));
            String finObespDocType = "";
            String finObespDocNum = "";
            Date finObespDocDate = null;
            Date finObespDocFromDate = null;
            Date finObespDocToDate = null;
            String finObespOrgName = handleOrgName(finObespJson.getString("FinObespName"));
            String organizationAddress = "";
            String organizationLegalAddress = "";
            if (finObespJson.has("FinObespDoc")) {
              JsonObj finObespDocJson = finObespJson.getObject("FinObespDoc");
              if (finObespDocJson.has("FinObespDocType")) {
                finObespDocType = finObespDocJson.getObject("FinObespDocType").getString("name");
              }
              finObespDocNum = finObespDocJson.getString("FinObespDocNum");
              // Each of the three dates goes through parseIsoDate, so an absent or malformed value
              // becomes null.
              finObespDocDate = parseIsoDate(finObespDocJson.getString("FinObespDocDate"));
              finObespDocFromDate = parseIsoDate(finObespDocJson.getString("FinObespDocStart"));
              finObespDocToDate = parseIsoDate(finObespDocJson.getString("FinObespDocEnd"));
            }
            // Entries without a document number are dropped; FinancialGuaranteeUpdater later uses
            // that number to detect a guarantee that is already stored.
            if (!finObespDocNum.isEmpty()) {
              guarantees.add(new FederalRegisterData.FinGuarantee(finObespDocType, finObespDocNum, finObespDocDate, finObespDocFromDate, finObespDocToDate, amount,
                  finObespOrgName, organizationAddress, organizationLegalAddress));
            }
          }
        }
      }
    }
    // Data is attached only when an organization name was found, yet the result is OK either way,
    // so a caller that sees OK may still get no data.
    if (!longOrgName.isEmpty()) {
      data.setData(new FederalRegisterData(number, shortOrgName, longOrgName, orgType, registrationAddress, inn, kpp, internetAddress, guarantees));
    }
    data.setResult(FederalRegisterSearch.Result.OK);
  }

  private String shortLtd(String name) {
    // Applies four literal, case-sensitive replacements in order, two pairs of longer phrases each
    // mapped to a shorter string.
    return name.replace("\u0410\u041a\u0426\u0418\u041e\u041d\u0415\u0420\u041d\u041e\u0415 \u041e\u0411\u0429\u0415\u0421\u0422\u0412\u041e", "\u0410\u041e")
        .replace("\u0410\u043a\u0446\u0438\u043e\u043d\u0435\u0440\u043d\u043e\u0435 \u043e\u0431\u0449\u0435\u0441\u0442\u0432\u043e", "\u0410\u041e")
        .replace("\u041e\u0411\u0429\u0415\u0421\u0422\u0412\u041e \u0421 \u041e\u0413\u0420\u0410\u041d\u0418\u0427\u0415\u041d\u041d\u041e\u0419 \u041e\u0422\u0412\u0415\u0422\u0421\u0422\u0412\u0415\u041d\u041d\u041e\u0421\u0422\u042c\u042e", "\u041e\u041e\u041e")
        .replace("\u041e\u0431\u0449\u0435\u0441\u0442\u0432\u043e \u0441 \u043e\u0433\u0440\u0430\u043d\u0438\u0447\u0435\u043d\u043d\u043e\u0439 \u043e\u0442\u0432\u0435\u0442\u0441\u0442\u0432\u0435\u043d\u043d\u043e\u0441\u0442\u044c\u044e", "\u041e\u041e\u041e");
  }

  private String handleOrgName(String original) {
    // Turns the three HTML entities into a space and plain double quotes, then collapses double
    // spaces twice, so a run of up to four spaces ends as one (four become two, then one). After
    // that it shortens fixed phrases and trims.
    return original.replace("&nbsp;", " ")
        .replace("&laquo;", "\"")
        .replace("&raquo;", "\"")
        .replace("  ", " ")
        .replace("  ", " ")
        .replace("\u041e\u0411\u0429\u0415\u0421\u0422\u0412\u041e \u0421 \u041e\u0413\u0420\u0410\u041d\u0418\u0427\u0415\u041d\u041d\u041e\u0419 \u041e\u0422\u0412\u0415\u0422\u0421\u0422\u0412\u0415\u041d\u041d\u041e\u0421\u0422\u042c\u042e", "\u041e\u041e\u041e")
        .replace("\u041e\u0431\u0449\u0435\u0441\u0442\u0432\u043e \u0441 \u043e\u0433\u0440\u0430\u043d\u0438\u0447\u0435\u043d\u043d\u043e\u0439 \u043e\u0442\u0432\u0435\u0442\u0441\u0442\u0432\u0435\u043d\u043d\u043e\u0441\u0442\u044c\u044e", "\u041e\u041e\u041e")
        .replace("\u0410\u041a\u0426\u0418\u041e\u041d\u0415\u0420\u041d\u041e\u0415 \u041e\u0411\u0429\u0415\u0421\u0422\u0412\u041e", "\u0410\u041e")
        .replace("\u0410\u043a\u0446\u0438\u043e\u043d\u0435\u0440\u043d\u043e\u0435 \u043e\u0431\u0449\u0435\u0441\u0442\u0432\u043e", "\u0410\u041e")
        .replace("\u0421\u0442\u0440\u0430\u0445\u043e\u0432\u043e\u0435 \u043f\u0443\u0431\u043b\u0438\u0447\u043d\u043e\u0435 \u0430\u043a\u0446\u0438\u043e\u043d\u0435\u0440\u043d\u043e\u0435 \u043e\u0431\u0449\u0435\u0441\u0442\u0432\u043e", "\u0421\u041f\u0410\u041e")
        .trim();
  }

  private Date parseIsoDate(String iso) {
    // Needs at least the ten date characters; shorter or null input returns null.
    if (iso != null && iso.length() >= 10) {
      // Only the leading yyyy-MM-dd part is matched, with a year of 20xx; the groups are passed to
      // DateUtils.date as day, month and year.
      Matcher matcher = ISO_DATE_PATTERN.matcher(iso.substring(0, 10));
      if (matcher.find()) {
        Date result = DateUtils.date(Integer.parseInt(matcher.group(3)), Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(1)));
        // Если час больше 00, то следующий день
        if (iso.length() > 12 && iso.charAt(10) == 'T' && !"00".equals(iso.substring(11, 13))) {
          // The length check above guarantees that characters 11 and 12 exist for the hour test: a
          // value with T21 after the date advances by one day, while T00 keeps the date.
          result = DateUtils.nextDay(result);
        }
        return result;
      }
    }
    return null;
  }

  private String getTouroperatorInfoPayload(String numIdStr) {
    // Builds the second request: up to 500 records whose licenseId equals the _id taken from the
    // search result, in the registryTuroperator projection.
    return "{\"search\":{\"search\":[{\"field\":\"licenseId\",\"operator\":\"eq\",\"value\":\"" + numIdStr + "\"}]},\"size\":500,\"prj\":\"registryTuroperator\"}";
  }

  private final static String DATE = "([0-3][0-9])/([0-1][0-9])/(20\\d{2})";
  private final static String ISO_DATE = "(20\\d{2})-([0-1][0-9])-([0-3][0-9])";

  /**
   * Anchored, so the ten-character prefix must be exactly a date and a time part is never matched.
   */
  private final static Pattern ISO_DATE_PATTERN = Pattern.compile("^" + ISO_DATE + "$");
  private final static Pattern DATE_PATTERN = Pattern.compile("^" + DATE + "$");
  private final static Pattern PERIOD_PATTERN = Pattern.compile("\u0441 " + DATE + " \u043f\u043e " + DATE);

  /**
   * Объединенные данные по финансовому гарантийному обеспечению.
   */
  public static class Consolidated {

    /**
     * Названия организаций через запятую.
     */
    public final String organizationNames;

    /**
     * Общая сумма.
     */
    public final int totalAmount;

    public Consolidated(String organizationNames, int totalAmount) {
      this.organizationNames = organizationNames;
      this.totalAmount = totalAmount;
    }
  }

  /**
   * Извлекает название организации из кавычек, если они есть.
   */
  private static String extractOrganizationName(String value) {
    // Cases by the number of quote marks. With none, or a single one as the last character, the
    // value comes back unchanged. With one, the rest is returned, so X "Y gives Y. With two, the
    // first quoted part, so X "Y" gives Y. With exactly three, the text between the second and
    // third, so X "Y "Z" gives Z. With four or more, the first quoted part again, so X "Y" "Z"
    // gives Y.
    int first = value.indexOf("\"");
    if (first != -1 && first < value.length() - 1) {
      int second = value.indexOf("\"", first + 1);
      if (second != - 1) {
        if (second < value.length() - 1) {
          int third = value.indexOf("\"", second + 1);
          if (third != -1 && (third >= value.length() - 1 || value.indexOf("\"", third + 1) == -1)) {
            return value.substring(second + 1, third);
          }
        }
        return value.substring(first + 1, second);
      } else {
        return value.substring(first + 1);
      }
    } else {
      return value;
    }
  }

  /**
   * Объединяет названия организаций через запятую и суммирует суммы.
   *
   * @param values - значения для объединения.
   * @return - итоговое значение.
   */
  public static Consolidated consolidate(List<ConsolidationValues> values) {
    // An empty list gives an empty string and zero. Names are joined with ", " after extracting
    // their quoted part, so A "B" with 100 and C "D" with 50 give B, D and 150.
    StringBuilder organizations = new StringBuilder();
    int total = 0;
    for (ConsolidationValues inner: values) {
      if (organizations.length() > 0) {
        organizations.append(", ");
      }
      organizations.append(extractOrganizationName(inner.organizationName));
      total += inner.amount;
    }
    return new Consolidated(organizations.toString(), total);
  }

  /**
   * Input pair for consolidate: a provider name as stored and its amount, which the updater has
   * already cut to a whole int.
   */
  public static class ConsolidationValues {

    public final String organizationName;
    public final int amount;

    public ConsolidationValues(String organizationName, int amount) {
      this.organizationName = organizationName;
      this.amount = amount;
    }
  }
}
