package solnotra.zpe.core;

import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The client of the AI chat service used by the editor's AI assistant and the ChatGPT object. The
 * service is reached through ZPE's settings: CHATGPT_API_URL is its base address (the prompt is
 * posted to that address + "/chat/completions"), CHATGPT_API_KEY its key, sent as a bearer token,
 * and CHATGPT_MODEL the model asked for (gpt-4o-mini when not set or empty).
 */
public class ChatGPT {

  static final String URL_SETTING = "CHATGPT_API_URL";
  static final String KEY_SETTING = "CHATGPT_API_KEY";
  static final String MODEL_SETTING = "CHATGPT_MODEL";
  static final String DEFAULT_MODEL = "gpt-4o-mini";

  private final String address;
  private final String key;
  private final String model;

  private ChatGPT(String address, String key, String model) {
    // One trailing slash is dropped so that the appended "/chat/completions" does not give a
    // double slash. Only one is removed, so "x//" keeps one.
    this.address = address.endsWith("/") ? address.substring(0, address.length() - 1) : address;
    this.key = key;
    this.model = model;
  }

  /**
   * Gives a client for the service named in the settings.
   *
   * @throws Exception when no service address is set
   */
  public static ChatGPT getInstance() throws Exception {
    Properties p = ZPEStartup.loadProperties();
    // A missing settings file is treated the same as a missing address.
    String address = p == null ? null : p.getProperty(URL_SETTING);
    if (address == null || address.isBlank()) {
      throw new Exception("The AI service can't be reached: no address is set for it. Set " + URL_SETTING + " in " + ZPEInstance.CONFIGURATION_PATH + ".");
    }
    // A blank model falls back to the default. The key may be empty, and then no Authorization
    // header is sent.
    String model = p.getProperty(MODEL_SETTING, "").trim();
    return new ChatGPT(address.trim(), p.getProperty(KEY_SETTING, "").trim(), model.isEmpty() ? DEFAULT_MODEL : model);
  }

  /**
   * Posts the message as a single user turn and gives the service's raw JSON reply.
   *
   * @throws IOException when the service cannot be reached or answers with an error status
   */
  public String sendMessage(String message) throws IOException {
    Map<String, Object> turn = new HashMap<>();
    turn.put("role", "user");
    turn.put("content", message);
    Map<String, Object> body = new HashMap<>();
    body.put("model", model);
    // A single-turn conversation is sent, with no earlier messages.
    body.put("messages", List.of(turn));

    HttpRequest.Builder request;
    try {
      request = HttpRequest.newBuilder(URI.create(address + "/chat/completions"));
    } catch (IllegalArgumentException e) {
      throw new IOException("The AI service address " + address + " is not valid.", e);
    }
    request.header("Content-Type", "application/json")
        .POST(HttpRequest.BodyPublishers.ofString(new ZenithJSONParser().jsonEncode(body), StandardCharsets.UTF_8));
    if (key != null && !key.isEmpty()) {
      request.header("Authorization", "Bearer " + key);
    }

    HttpResponse<String> response;
    try {
      // A new client is built on each call and fixed to HTTP/1.1. send blocks until the reply
      // arrives or the connection fails.
      response = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    } catch (InterruptedException e) {
      // The interrupt flag is set again so that callers further up still see the interrupt.
      Thread.currentThread().interrupt();
      throw new IOException("The request to the AI service was interrupted.", e);
    } catch (IOException e) {
      throw new IOException("The AI service can't be reached at " + address + " (" + e + ").", e);
    }
    // Any status from 200 to 299 passes. Any other status puts the body into the message.
    if (response.statusCode() / 100 != 2) {
      throw new IOException("The AI service answered with status " + response.statusCode() + ": " + response.body());
    }
    return response.body();
  }

  /**
   * Takes the text of the first choice's message out of a reply of sendMessage.
   *
   * @throws MalformedJSONException when the reply is not JSON or holds no message
   */
  public static String parseResultsToMessage(String results) throws MalformedJSONException {
    // The reply must have the shape {"choices":[{"message":{"content":...}}]}. Anything else,
    // including an empty choices list, ends in the exception below.
    ZPEType reply = new ZenithJSONParser().jsonDecode(results, false);
    if (reply instanceof ZPEMap && ((ZPEMap) reply).get("choices") instanceof ZPEList) {
      ZPEList choices = (ZPEList) ((ZPEMap) reply).get("choices");
      if (!choices.isEmpty() && choices.get(0) instanceof ZPEMap) {
        ZPEType message = ((ZPEMap) choices.get(0)).get("message");
        if (message instanceof ZPEMap && ((ZPEMap) message).get("content") != null) {
          // Content that is not text is turned into text with toString.
          return ((ZPEMap) message).get("content").toString();
        }
      }
    }
    throw new MalformedJSONException("The AI service's reply holds no message.");
  }
}
