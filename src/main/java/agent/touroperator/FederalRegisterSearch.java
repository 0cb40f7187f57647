package agent.touroperator;

/**
 * Результат поиска одного номера в Едином федеральном реестре туроператоров.
 */
public class FederalRegisterSearch {

  /**
   * The test expects ActiveNotFound for a draft, for a number without an active record and for an
   * unknown number.
   */
  public enum Result { OK, GetFailure, ActiveNotFound, JsonParsingFailed }

  /**
   * Null until setResult is called; error starts empty, data null.
   */
  private Result result;
  private String error = "";
  private FederalRegisterData data;

  public Result getResult() {
    return result;
  }

  public void setResult(Result result) {
    this.result = result;
  }

  /**
   * Ошибка, которую вернул сервер реестра.
   */
  public String getError() {
    return error;
  }

  public void setError(String error) {
    this.error = error;
  }

  public FederalRegisterData getData() {
    return data;
  }

  public void setData(FederalRegisterData data) {
    this.data = data;
  }
}
