/*
 * Wraps a Gson JsonObject so fields can be read with defaults. parseJson accepts only a top-level
 * object, and has treats a JSON null as absent. The scalar getters return 0 or an empty string for
 * a missing or null key. Nested objects and arrays are wrapped in turn, but those two getters have
 * no defaults.
 */
package common.base.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

/**
 * JSON-объект поверх Gson.
 */
public class JsonObj {

  private final JsonObject object;

  private JsonObj(JsonObject object) {
    this.object = object;
  }

  /**
   * @throws JsonParseException - если текст не JSON-объект.
   */
  public static JsonObj parseJson(String json) {
    JsonElement element = JsonParser.parseString(json);
    if (!element.isJsonObject()) {
      throw new JsonParseException("Not a JSON object");
    }
    return new JsonObj(element.getAsJsonObject());
  }

  public boolean has(String key) {
    return object.has(key) && !object.get(key).isJsonNull();
  }

  public int getInt(String key) {
    return has(key) ? object.get(key).getAsInt() : 0;
  }

  /**
   * Значение строкой; если ключа нет или он null - пустая строка.
   */
  public String getString(String key) {
    return has(key) ? object.get(key).getAsString() : "";
  }

  public JsonObj getObject(String key) {
    // The key must be present and hold an object; unlike getString, there is no fallback here.
    return new JsonObj(object.getAsJsonObject(key));
  }

  public List<JsonObj> getObjectList(String key) {
    // The array must be present and every element must be an object, or the conversion throws.
    return StreamSupport.stream(object.getAsJsonArray(key).spliterator(), false)
        .map(inner -> new JsonObj(inner.getAsJsonObject()))
        .collect(Collectors.toList());
  }
}
