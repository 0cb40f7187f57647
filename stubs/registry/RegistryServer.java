package registry;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

/**
 * Заглушка сервера Единого федерального реестра туроператоров (tor.knd.gov.ru), недоступного с этих машин.
 * Отвечает на POST /ext/search/{коллекция} записями коллекции из stubs/registry/register.json,
 * отобранными по условиям запроса (eq, neq, nin, andSubConditions), с учетом page и size.
 * Запуск: RegistryServer [порт [файл данных]].
 */
public class RegistryServer {

  private final static String PREFIX = "/ext/search/";

  public static HttpServer start(int port, Path dataFile) throws IOException {
    JsonObject data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext(PREFIX, exchange -> answer(exchange, data));
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    start(args.length > 0 ? Integer.parseInt(args[0]) : 8089,
        Path.of(args.length > 1 ? args[1] : "stubs/registry/register.json"));
  }

  private static void answer(HttpExchange exchange, JsonObject data) throws IOException {
    JsonArray records = data.getAsJsonArray(exchange.getRequestURI().getPath().substring(PREFIX.length()));
    if (records == null || !"POST".equals(exchange.getRequestMethod())) {
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
      return;
    }
    JsonObject request = JsonParser.parseReader(
        new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
    JsonArray conditions = request.getAsJsonObject("search").getAsJsonArray("search");
    int size = request.has("size") ? request.get("size").getAsInt() : 10;
    int page = request.has("page") ? request.get("page").getAsInt() : 0;
    JsonArray content = new JsonArray();
    records.asList().stream().filter(record -> meetsAll(record.getAsJsonObject(), conditions))
        .skip((long) page * size).limit(size).forEach(content::add);
    JsonObject response = new JsonObject();
    response.add("content", content);
    response.addProperty("numberOfElements", content.size());
    byte[] body = response.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private static boolean meetsAll(JsonObject record, JsonArray conditions) {
    for (JsonElement element : conditions) {
      JsonObject condition = element.getAsJsonObject();
      if (condition.has("andSubConditions")) {
        if (!meetsAll(record, condition.getAsJsonArray("andSubConditions"))) {
          return false;
        }
        continue;
      }
      JsonElement actual = field(record, condition.get("field").getAsString());
      JsonElement value = condition.get("value");
      boolean met = switch (condition.get("operator").getAsString()) {
        case "eq" -> Objects.equals(actual, value);
        case "neq" -> !Objects.equals(actual, value);
        case "nin" -> !value.getAsJsonArray().contains(actual);
        default -> throw new IllegalArgumentException(condition.toString());
      };
      if (!met) {
        return false;
      }
    }
    return true;
  }

  /**
   * Значение по пути через точку ("registryEntryType.code"); null, если его нет.
   */
  private static JsonElement field(JsonObject record, String path) {
    JsonElement current = record;
    for (String name : path.split("\\.")) {
      if (current == null || !current.isJsonObject()) {
        return null;
      }
      current = current.getAsJsonObject().get(name);
    }
    return current;
  }
}
