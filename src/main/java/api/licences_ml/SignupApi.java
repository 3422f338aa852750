/*
 * Fetches signup data with a single GET to the shared licence base URL plus
 * "/signup_e_servicios/", sending the caller's JWT as a Bearer header and a fixed API-key header.
 * The response body is parsed as a JSON object whatever the status code. Null is returned on
 * unknown host, I/O failure or a body that is not a JSON object.
 */
package api.licences_ml;

import api.AppStrings;
import api.AppUtils;

import java.io.IOException;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class SignupApi {
   /**
    * Computed once when the class loads and sent unchanged with every request.
    */
   private static final String apiKey;

   static {
      AppUtils.deobfuscate("\u00bfll)/#)tU6l4Z1b5");
      apiKey = AppUtils.deobfuscate("ml@tlklk32llm\u00f12@e777fsq\u00f1jfkcxlk23");
      AppUtils.deobfuscate("@q@@e@0652flevsxpe\u00f1xre\u00f1xleilk23@kevf8950");
   }

   public static JSONObject fetchSignupData(String jwt) {
      try {
         HttpClient cliente = HttpClients.createDefault();
         HttpGet peticion = new HttpGet(ApiV3Client.baseUrl() + "/signup_e_servicios/");
         peticion.setHeader(AppStrings.AUTHORIZATION_HEADER, AppStrings.BEARER_PREFIX + " " + jwt);
         peticion.setHeader(AppStrings.API_KEY_HEADER, apiKey);
         HttpResponse respuesta = cliente.execute(peticion);
         String bodyString = EntityUtils.toString(respuesta.getEntity());
         return new JSONObject(bodyString);
      } catch (UnknownHostException e) {
      } catch (IOException | JSONException e) {
      }

      return null;
   }
}
