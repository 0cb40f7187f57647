/*
 * POSTs a JSON body to the current url and reads the whole response. A 2xx status becomes a right
 * value holding the body, and any other status becomes a left value starting with the code. The
 * latest connection is kept in a field so disconnect can release it, and each post overwrites that
 * field. setUrl retargets the same client between calls.
 */
package common.web;

import common.base.Either;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;

/**
 * HTTP-клиент: запросы POST с JSON.
 */
public class WebClient {

  private String url;
  private final String charset;
  private HttpURLConnection connection;

  public WebClient(String url, String charset) {
    this.url = url;
    this.charset = charset;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  /**
   * Отправляет JSON; справа тело успешного ответа, слева код и тело ответа с ошибкой.
   *
   * @throws IOException - если соединиться не удалось.
   */
  public Either<String, String> postJson(String json) throws IOException {
    connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "application/json; charset=" + charset);
    try (OutputStream out = connection.getOutputStream()) {
      out.write(json.getBytes(charset));
    }
    // Network failures surface here or at getOutputStream as IOException, not as a left value.
    int status = connection.getResponseCode();
    // Example: 201 / 100 = 2, so 201 is success. A 404 gives a left value of "404 " followed by
    // the error body.
    boolean ok = status / 100 == 2;
    try (InputStream in = ok ? connection.getInputStream() : connection.getErrorStream()) {
      // getErrorStream can return null when the server sent no body, so the text falls back to
      // empty.
      String body = in == null ? "" : new String(in.readAllBytes(), charset);
      return ok ? Either.right(body) : Either.left(status + " " + body);
    }
  }

  public void disconnect() {
    if (connection != null) {
      connection.disconnect();
    }
  }
}
