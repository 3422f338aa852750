/*
 * Device-side support chat over the licence server: posting a message, pulling the message history
 * as a raw string, and keeping one background server-sent-events stream whose data payloads are
 * fanned out to registered listeners. The static listener list, the grant the stream was opened
 * with and the thread reference are shared across callers. subscribe is synchronized and restarts
 * the stream when it is dead or the grant changes. isIncomingMessage lets listeners decide whether
 * a payload came from support rather than from this device.
 */
package api.licences_ml;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class DeviceChatClient {
   private static final HttpClient httpClient = HttpClient.newBuilder()
      .connectTimeout(Duration.ofSeconds(10L))
      .build();
   /**
    * Copy-on-write lets the stream thread iterate while subscribe or unsubscribe modify the list
    * from other threads, without ConcurrentModificationException.
    */
   private static final List<Consumer<String>> listeners = new CopyOnWriteArrayList<>();
   /**
    * The grant the running stream thread was started with; subscribe compares against it to decide
    * whether to restart.
    */
   private static volatile String currentToken = null;
   private static volatile Thread listenerThread = null;

   /**
    * Blank grant or message returns false without a request; only 200 or 201 count as sent, and
    * any exception gives false.
    */
   public static boolean sendMessage(String permanentGrant, String message, String giro) {
      if (permanentGrant == null || permanentGrant.trim().isEmpty() || message == null || message.trim().isEmpty()) {
         return false;
      } else {
         try {
            JSONObject json = new JSONObject();
            json.put("message", message.trim());
            if (giro != null && !giro.trim().isEmpty()) {
               json.put("giro", giro.trim());
            }

            HttpRequest request = HttpRequest.newBuilder()
               .uri(URI.create(ApiV3Client.baseUrl() + "/api/v3/device/messages"))
               .header("Authorization", "Bearer " + permanentGrant)
               .header("Content-Type", "application/json")
               .timeout(Duration.ofSeconds(15L))
               .POST(HttpRequest.BodyPublishers.ofString(json.toString()))
               .build();
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            return response.statusCode() == 200 || response.statusCode() == 201;
         } catch (Exception e) {
            return false;
         }
      }
   }

   /**
    * The body is returned whatever the status code, so an error reply comes back as its raw text.
    * A blank grant or an exception yields "[]".
    */
   public static String fetchMessages(String permanentGrant) {
      if (permanentGrant != null && !permanentGrant.trim().isEmpty()) {
         try {
            HttpRequest request = HttpRequest.newBuilder()
               .uri(URI.create(ApiV3Client.baseUrl() + "/api/v3/device/messages"))
               .header("Authorization", "Bearer " + permanentGrant)
               .timeout(Duration.ofSeconds(15L))
               .GET()
               .build();
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            return (String)response.body();
         } catch (Exception e) {
            return "[]";
         }
      } else {
         return "[]";
      }
   }

   public static synchronized void subscribe(String permanentGrant, Consumer<String> listener) {
      if (permanentGrant != null && !permanentGrant.trim().isEmpty() && listener != null) {
         // contains uses equals, so registering the same listener twice keeps a single entry.
         if (!listeners.contains(listener)) {
            listeners.add(listener);
         }

         boolean tokenChanged = !permanentGrant.equals(currentToken);
         // Registering with grant "A" and then "B" interrupts the A thread and starts a B thread;
         // listeners added under A stay registered and receive B's events.
         if (listenerThread == null || !listenerThread.isAlive() || tokenChanged) {
            if (listenerThread != null && listenerThread.isAlive()) {
               // The interrupt only signals; the old thread stops at its loop check or while
               // sleeping.
               listenerThread.interrupt();
            }

            currentToken = permanentGrant;
            // Each listener's exception is swallowed so one failing listener neither skips the
            // others nor kills the stream.
            Consumer<String> dispatcher = msg -> {
               for (Consumer<String> l : listeners) {
                  try {
                     l.accept(msg);
                  } catch (Exception e) {
                  }
               }
            };
            String tokenCopy = permanentGrant;
            Thread t = null;
            if (permanentGrant != null && !tokenCopy.trim().isEmpty()) {

               // server-sent events loop; reconnects after 3 s on failure
               t = new Thread(() -> {
                  // Each pass opens a fresh stream with no request timeout, so a healthy
                  // connection can stay open indefinitely. A non-200 reply waits 3 s, while a
                  // stream that simply ends reconnects at once.
                  while (!Thread.currentThread().isInterrupted()) {
                     try {
                        HttpRequest request = HttpRequest.newBuilder()
                           .uri(URI.create(ApiV3Client.baseUrl() + "/api/v3/device/events"))
                           .header("Authorization", "Bearer " + tokenCopy)
                           .header("Accept", "text/event-stream")
                           .header("Cache-Control", "no-cache")
                           .GET()
                           .build();
                        HttpResponse<InputStream> streamResponse = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
                        if (streamResponse.statusCode() != 200) {
                           Thread.sleep(3000L);
                        } else {
                           try (BufferedReader reader = new BufferedReader(
                              new InputStreamReader(streamResponse.body(), StandardCharsets.UTF_8)
                           )) {
                              String line;
                              while ((line = reader.readLine()) != null) {
                                 String trimmed = line.trim();
                                 // Only "data:" lines are dispatched, and each is dispatched
                                 // separately; "event:", "id:" and comment lines are ignored. For
                                 // example, "data: {\"message\":\"hi\"}" dispatches
                                 // {"message":"hi"}.
                                 if (trimmed.startsWith("data:")) {
                                    String payload = trimmed.substring(5).trim();
                                    // Heartbeat words are filtered here case-sensitively, unlike
                                    // isIncomingMessage.
                                    if (!payload.equals("keep-alive") && !payload.equals("ping") && !payload.isEmpty()) {
                                       dispatcher.accept(payload);
                                    }
                                 }
                              }
                           }
                        }
                     } catch (Exception e) {
                        // An interrupt during send or sleep ends the thread; other errors retry
                        // after 3 s.
                        if (e instanceof InterruptedException) {
                           break;
                        }
                        try {
                           Thread.sleep(3000L);
                        } catch (InterruptedException interrupted) {
                           break;
                        }
                     }
                  }
               }, "V3ChatSSEThread");
               // Daemon so an open stream does not keep the JVM running at exit.
               t.setDaemon(true);
               t.start();
            }

            listenerThread = t;
         }
      }
   }

   /**
    * Removing the last listener does not stop the stream thread; payloads are then dispatched to
    * nobody.
    */
   public static void unsubscribe(Consumer<String> listener) {
      if (listener != null) {
         listeners.remove(listener);
      }
   }

   /**
    * Returns false for null, blank, "keep-alive" or "ping" text, and true for any non-JSON text.
    * For JSON, a ping or keep-alive in type or event gives false, and the message is read from a
    * nested "data" object or the top level. Support markers win, explicit device or user markers
    * give false, and an unmarked sender counts as incoming.
    */
   public static boolean isIncomingMessage(String jsonStr) {
      if (jsonStr == null) {
         return false;
      } else {
         String trimmed = jsonStr.trim();
         if (!trimmed.isEmpty() && !"keep-alive".equalsIgnoreCase(trimmed) && !"ping".equalsIgnoreCase(trimmed)) {
            // Anything not starting with "{", including a JSON array, is treated as an incoming
            // message.
            if (!trimmed.startsWith("{")) {
               return true;
            } else {
               try {
                  JSONObject json = new JSONObject(trimmed);
                  String type = json.optString("type", json.optString("event", ""));
                  if ("keep-alive".equalsIgnoreCase(type) || "ping".equalsIgnoreCase(type)) {
                     return false;
                  }

                  JSONObject data = json.has("data") && json.opt("data") instanceof JSONObject
                     ? json.getJSONObject("data")
                     : json;
                  // optString returns a present-but-empty value instead of the fallback, so
                  // {"message":"","text":"x"} yields "" and the method returns false.
                  String msg = data.optString("message", data.optString("text", data.optString("content", data.optString("body", ""))));
                  if (msg.isEmpty()) {
                     return false;
                  }

                  String sender = data.optString("sender", data.optString("author", data.optString("from", "")));
                  String role = data.optString("role", "");
                  boolean isFromSupport = data.optBoolean("is_from_support", false)
                     || data.optBoolean("from_admin", false)
                     || "support".equalsIgnoreCase(sender)
                     || "admin".equalsIgnoreCase(sender)
                     || "soporte".equalsIgnoreCase(sender)
                     || "support".equalsIgnoreCase(role)
                     || "admin".equalsIgnoreCase(role);
                  boolean isFromUser = !isFromSupport
                     && ("device".equalsIgnoreCase(sender)
                        || "user".equalsIgnoreCase(sender)
                        || "me".equalsIgnoreCase(sender)
                        || "client".equalsIgnoreCase(role)
                        || data.optBoolean("is_me", false));
                  // Examples: {"data":{"text":"hola","sender":"device"}} returns false,
                  // {"message":"x"} with no sender returns true, and
                  // {"message":"x","sender":"me","role":"admin"} returns true because the support
                  // flag overrides.
                  return isFromSupport || !isFromUser;
               } catch (Exception e) {
                  // Text starting with "{" that fails to parse is not treated as a message.
                  return false;
               }
            }
         } else {
            return false;
         }
      }
   }
}
