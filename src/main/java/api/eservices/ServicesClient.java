/*
 * Calls the E-ServiciosAPI HTTP service to query the balance and to buy recharges and pins. A
 * purchase takes two POSTs: reserve sends the caller's JSON, then the request id from the
 * reservation is encrypted into a new "secret" and sent to process. If process fails on I/O, the
 * transaction is looked up by that id with a GET. POSTs use HttpURLConnection and GETs use Apache
 * HttpClient, and both share one lazily created SSLContext. Failures end as email reports, user
 * messages or {"error": true, "message": ...} objects.
 */
package api.eservices;

import api.AesCipher;
import api.AppStrings;
import api.AppUtils;
import api.licences_ml.LicenceService;

import app.core.EmailService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class ServicesClient {
	
	private static final Logger log = LogManager.getLogger(ServicesClient.class);

	/**
	 * SSLContext compartido basado en los almacenes de confianza de la
	 * plataforma. Se usa junto con el verificador de dominio por defecto
	 * para los requests al servidor de E-ServiciosAPI.
	 */
	private static SSLContext sslContext;
	
	/** SSLSocketFactory asociado a sslContext, listo para HttpsURLConnection. */
	private static SSLSocketFactory sslSocketFactory;
	
	/**
	 * Lazily creates one TLS context, initialised with the platform's default key and trust
	 * managers, as the null arguments select. The method is synchronized so that concurrent first
	 * calls build it once. If getInstance throws, the field stays null and callers take their
	 * fallback.
	 */
	private synchronized static SSLContext getTrustAllContext() {
		if (sslContext == null) {
			try {
				sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, null, new SecureRandom());
			} catch (Exception e) {
				log.warn("No se pudo inicializar SSLContext confiable: {}", e.getMessage());
			}
		}
		return sslContext;
	}
	
	/**
	 * Builds a new client on each call with the shared context, the default hostname verifier, a
	 * 10 s connect timeout and a 15 s socket timeout. When there is no context or building throws,
	 * it returns a default client without these custom timeouts.
	 */
	private static HttpClient createHttpClient() {
		try {
			SSLContext ctx = getTrustAllContext();
			if (ctx != null) {
				SSLConnectionSocketFactory factory = new SSLConnectionSocketFactory(ctx, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
				RequestConfig config = RequestConfig.custom()
					.setConnectTimeout(10_000)
					.setSocketTimeout(15_000)
					.build();
				return HttpClients.custom()
					.setSSLSocketFactory(factory)
					.setDefaultRequestConfig(config)
					.build();
			}
		} catch (Exception e) {
			log.warn("No se pudo crear HttpClient con SSL tolerante: {}", e.getMessage());
		}
		return HttpClients.createDefault();
	}
	
	/**
	 * Only HTTPS connections are changed; plain HTTP ones return untouched. The socket factory is
	 * taken from the shared context on first use and cached. If the context is null, nothing is
	 * set and the connection keeps its defaults. This must run before the request is sent, as the
	 * callers do right after openConnection.
	 */
	private static void applyTolerantSsl(HttpURLConnection http) {
		if (!(http instanceof HttpsURLConnection)) {
			return;
		}
		HttpsURLConnection https = (HttpsURLConnection) http;
		try {
			if (sslSocketFactory == null) {
				SSLContext ctx = getTrustAllContext();
				if (ctx != null) {
					sslSocketFactory = ctx.getSocketFactory();
				}
			}
			if (sslSocketFactory != null) {
				https.setSSLSocketFactory(sslSocketFactory);
				https.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
			}
		} catch (Exception e) {
			log.warn("No se pudo aplicar SSL tolerante a HttpsURLConnection: {}", e.getMessage());
		}
	}
	
	/**
	 * Error shape returned by getBalance and queryTransaction. Its error flag is always true, so
	 * callers that check "error" treat it as a failure.
	 */
	private static JSONObject errorResponse(String message) {
		JSONObject err = new JSONObject();
		err.put("error", true);
		err.put("message", message);
		return err;
	}

	/** Ajuste URL_E_SERVICIOS de es.properties: el servidor cuando la variable no llega. */
	private static String defaultUrl() {
		// Calls loadServicesConfig on each use. The literal is returned only when the property is
		// absent.
		return AppUtils.loadServicesConfig().getProperty("URL_E_SERVICIOS", "https://www.gateway.example");
	}

	/**
	 * URL base del servicio E-ServiciosAPI (obtenida dinámicamente vía variable
	 * "api_eservices_url" con valor por defecto). Se usa para construir todas las
	 * llamadas HTTP.
	 */
	private static String getBaseUrl() {
		String url = LicenceService.getVariableValue("api_eservices_url", defaultUrl());
		// A null or blank variable falls back to the configured default.
		if (url == null || url.trim().isEmpty()) {
			return defaultUrl();
		}
		url = url.trim();
		if (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		return url;
	}
	
	/**
	 * Reserves, then processes, a recharge. data must hold a "secret" field, which the reserve
	 * step decrypts for its error reports. A successful reservation must look like {"error":
	 * false, "data": {"data": {"requestid": ...}}}, and a missing key there throws JSONException
	 * out of this method. Each failure shows an error message and returns null. Only a process
	 * result whose error flag is false is returned.
	 */
	public static JSONObject purchaseRecharge(String apiKey, String authToken, JSONObject data) {
		JSONObject recharge;
		if ((recharge = reserveRecharge(apiKey, authToken, data)) != null) {
			if (recharge.getBoolean("error") == false) {
				String requestId = recharge.getJSONObject("data").getJSONObject("data").getString("requestid");
				JSONObject value = new JSONObject();
				// The request id is encrypted with the secondary key because the process step,
				// like reserve, decrypts "secret" from its input.
				value.put("secret", AesCipher.encryptWithSecondaryKey(requestId));
				JSONObject result;
				if ((result = processRecharge(apiKey, authToken, value)) != null) {
					if (result.getBoolean("error") == false) {
						return result;
					} else {
						AppUtils.showMessage(AppStrings.ERROR_LABEL, result.getString("message"));
					}
				} else {
					AppUtils.showMessage(AppStrings.ERROR_LABEL, AppStrings.VERIFY_MESSAGE + " " + AppStrings.RECHARGE_ERROR_MESSAGE);
				}
			} else {
				AppUtils.showMessage(AppStrings.ERROR_LABEL, recharge.getString("message"));
			}
		}
		else {
			AppUtils.showMessage(AppStrings.ERROR_LABEL, AppStrings.VERIFY_MESSAGE + " " + AppStrings.RECHARGE_ERROR_MESSAGE);
		}
		return null;
	}
	
	/**
	 * Runs the same two steps as purchaseRecharge but shows no messages. A reservation flagged as
	 * error is handed back to the caller, and a missing flag counts as false. A missing key in the
	 * reply gives null. The process reply is returned whatever its error flag.
	 */
	public static JSONObject purchasePin(String apiKey, String authToken, JSONObject data) {
		JSONObject pin;
		if ((pin = reservePin(apiKey, authToken, data)) == null) {
			return null;
		}
		if (pin.optBoolean("error", false)) {
			return pin;
		}
		try {
			String requestId = pin.getJSONObject("data").getJSONObject("data").getString("requestid");
			JSONObject value = new JSONObject();
			value.put("secret", AesCipher.encryptWithSecondaryKey(requestId));
			JSONObject result;
			if ((result = processPin(apiKey, authToken, value)) != null) {
				return result;
			}
		} catch (JSONException e) {
			return null;
		}
		return null;
	}
	
	/**
	 * Posts value as UTF-8 JSON with the API key and bearer token, with a 10 s connect timeout and
	 * a 5 s read timeout. value must carry "secret", which is decrypted first so the reports below
	 * can include it. A status of 400 or above reads the error body, which is still parsed and
	 * returned, so callers see the server's own error flag. With no error body, an IOException is
	 * raised instead.
	 */
	private static JSONObject reserveRecharge(String apiKey, String authToken, JSONObject value) {
		String req = AesCipher.decryptWithSecondaryKey(value.getString("secret"));
		int rsp = 0;
		try {
			String urlStr = getBaseUrl() + "/productos/recargas_reservar";
			URL url = new URL(urlStr);
			HttpURLConnection con;
			applyTolerantSsl(con = (HttpURLConnection) url.openConnection());
			con.setRequestMethod("POST");
			con.setRequestProperty(AppStrings.CONTENT_TYPE_HEADER, AppStrings.JSON_CONTENT_TYPE);
			con.setRequestProperty("Key", apiKey);
			con.setRequestProperty(AppStrings.AUTHORIZATION_HEADER, AppStrings.BEARER_PREFIX + " " + authToken);
			con.setDoOutput(true);
			con.setConnectTimeout(10000);
			con.setReadTimeout(5000);
			// Writing to the output stream opens the connection, so every header and timeout must
			// be set before this line.
			con.getOutputStream().write(value.toString().getBytes(StandardCharsets.UTF_8));
			rsp = con.getResponseCode();
			InputStream stream;
			if (rsp >= 400) {
				stream = con.getErrorStream();
				if (stream == null) {
					throw new IOException("HTTP " + rsp);
				}
			}
			else {
				stream = con.getInputStream();
			}
			StringBuilder sb = new StringBuilder();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(stream))) {
				String line;
				while ((line = in.readLine()) != null) {
					sb.append(line);
				}
			}
			// Lines are joined without separators. A body that is not JSON throws JSONException,
			// which is reported by the catch below.
			return new JSONObject(sb.toString());
		} catch (final MalformedURLException e) {
			// MalformedURLException and ProtocolException extend IOException, so their handlers
			// must stay ahead of the IOException one.
			EmailService.sendEmail(AppStrings.getErrorReportAddress(), 
				AppStrings.RECHARGE_ERROR_MESSAGE + " : " + "URL mal formada : " + e.toString(),
				"" + AppUtils.formatDate(new Date()) + "\n" + value.toString() + "\n" + req,
				"");
		} catch (final ProtocolException e) {
			EmailService.sendEmail(AppStrings.getErrorReportAddress(), 
				AppStrings.RECHARGE_ERROR_MESSAGE + " : " + "Protocolo HTTP incorrecto : " + e.toString(),
				"" + AppUtils.formatDate(new Date()) + "\n" + value.toString() + "\n" + req,
				"");
		} catch (final IOException e) {
			EmailService.sendEmail(AppStrings.getErrorReportAddress(), 
				AppStrings.RECHARGE_ERROR_MESSAGE + " (RESERVAR): " + "Error en la comunicación con el servidor :" + e.toString(),
				"" + AppUtils.formatDate(new Date()) + "\n" + value.toString() + "\n" + req,
				"");
		} catch (final JSONException e) {
			EmailService.sendEmail(AppStrings.getErrorReportAddress(), 
				AppStrings.RECHARGE_ERROR_MESSAGE + " (RESERVAR): " + "Respuesta no válida del servidor :" + e.toString(),
				"" + AppUtils.formatDate(new Date()) + "\n" + value.toString() + "\n" + req,
				"");
		}
		// Reached only after one of the handlers above, so each failure sends its specific report
		// and then this one before returning null.
		EmailService.sendEmail(AppStrings.getErrorReportAddress(), 
			AppStrings.RECHARGE_ERROR_MESSAGE + " " ,
			"" + AppUtils.formatDate(new Date()) + "\n" + value.toString() + "\n" + req,
			"");
		return null;
	}
	
	/**
	 * Uses the same request, timeouts and error handling as reserveRecharge, against the pin
	 * reservation path and with the same recharge report texts.
	 */
	private static JSONObject reservePin(String apiKey, String authToken, JSONObject value) {
		String req = AesCipher.decryptWithSecondaryKey(value.getString("secret"));
		int rsp = 0;
		try {
			String urlStr = getBaseUrl() + "/productos/pines_reservar";
			URL url = new URL(urlStr);
			HttpURLConnection con;
			applyTolerantSsl(con = (HttpURLConnection) url.openConnection());
			con.setRequestMethod("POST");
			con.setRequestProperty(AppStrings.CONTENT_TYPE_HEADER, AppStrings.JSON_CONTENT_TYPE);
			con.setRequestProperty("Key", apiKey);
			con.setRequestProperty(AppStrings.AUTHORIZATION_HEADER, AppStrings.BEARER_PREFIX + " " + authToken);
			con.setDoOutput(true);
			con.setConnectTimeout(10000);
			con.setReadTimeout(5000);
			con.getOutputStream().write(value.toString().getBytes(StandardCharsets.UTF_8));
			rsp = con.getResponseCode();
			InputStream stream;
			if (rsp >= 400) {
				stream = con.getErrorStream();
				if (stream == null) {
					throw new IOException("HTTP " + rsp);
				}
			}
			else {
				stream = con.getInputStream();
			}
			StringBuilder sb = new StringBuilder();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(stream))) {
				String line;
				while ((line = in.readLine()) != null) {
					sb.append(line);
				}
			}
			return new JSONObject(sb.toString());
		} catch (final MalformedURLException e) {
			EmailService.sendEmail(AppStrings.getErrorReportAddress(), 
				AppStrings.RECHARGE_ERROR_MESSAGE + " : " + "URL mal formada : " + e.toString(),
				"" + AppUtils.formatDate(new Date()) + "\n" + value.toString() + "\n" + req,
				"");
		} catch (final ProtocolException e) {
			EmailService.sendEmail(AppStrings.getErrorReportAddress(), 
				AppStrings.RECHARGE_ERROR_MESSAGE + " : " + "Protocolo HTTP incorrecto : " + e.toString(),
				"" + AppUtils.formatDate(new Date()) + "\n" + value.toString() + "\n" + req,
				"");
		} catch (final IOException e) {
			EmailService.sendEmail(AppStrings.getErrorReportAddress(), 
				AppStrings.RECHARGE_ERROR_MESSAGE + " (RESERVAR): " + "Error en la comunicación con el servidor :" + e.toString(),
				"" + AppUtils.formatDate(new Date()) + "\n" + value.toString() + "\n" + req,
				"");
		} catch (final JSONException e) {
			EmailService.sendEmail(AppStrings.getErrorReportAddress(), 
				AppStrings.RECHARGE_ERROR_MESSAGE + " (RESERVAR): " + "Respuesta no válida del servidor :" + e.toString(),
				"" + AppUtils.formatDate(new Date()) + "\n" + value.toString() + "\n" + req,
				"");
		}
		EmailService.sendEmail(AppStrings.getErrorReportAddress(), 
			AppStrings.RECHARGE_ERROR_MESSAGE + " " ,
			"" + AppUtils.formatDate(new Date()) + "\n" + value.toString() + "\n" + req,
			"");
		return null;
	}
	
	/**
	 * Has the same request shape as the reserve calls, but with 120 s to connect and 70 s to read.
	 * On an I/O failure, the transaction is looked up by the decrypted request id before anything
	 * is reported.
	 */
	private static JSONObject processRecharge(String apiKey, String authToken, JSONObject value) {
		String req = AesCipher.decryptWithSecondaryKey(value.getString("secret"));
		int rsp = 0;
		try {
			String urlStr = getBaseUrl() + "/productos/recargas_procesar";
			URL url = new URL(urlStr);
			HttpURLConnection con;
			applyTolerantSsl(con = (HttpURLConnection) url.openConnection());
			con.setRequestMethod("POST");
			con.setRequestProperty(AppStrings.CONTENT_TYPE_HEADER, AppStrings.JSON_CONTENT_TYPE);
			con.setRequestProperty("Key", apiKey);
			con.setRequestProperty(AppStrings.AUTHORIZATION_HEADER, AppStrings.BEARER_PREFIX + " " + authToken);
			con.setDoOutput(true);
			con.setConnectTimeout(120000);
			con.setReadTimeout(70000);
			con.getOutputStream().write(value.toString().getBytes(StandardCharsets.UTF_8));
			rsp = con.getResponseCode();
			InputStream stream;
			if (rsp >= 400) {
				stream = con.getErrorStream();
				if (stream == null) {
					throw new IOException("HTTP " + rsp);
				}
			}
			else {
				stream = con.getInputStream();
			}
			StringBuilder sb = new StringBuilder();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(stream))) {
				String line;
				while ((line = in.readLine()) != null) {
					sb.append(line);
				}
			}
			return new JSONObject(sb.toString());
		} catch (final MalformedURLException e) {
			EmailService.sendEmail(AppStrings.getErrorReportAddress(), 
				AppStrings.RECHARGE_ERROR_MESSAGE + " : " + "URL mal formada : " + e.toString(),
				"" + AppUtils.formatDate(new Date()) + "\n" + value.toString() + "\n" + req,
				"");
		} catch (final ProtocolException e) {
			EmailService.sendEmail(AppStrings.getErrorReportAddress(), 
				AppStrings.RECHARGE_ERROR_MESSAGE + " : " + "Protocolo HTTP incorrecto : " + e.toString(),
				"" + AppUtils.formatDate(new Date()) + "\n" + value.toString() + "\n" + req,
				"");
		} catch (final IOException e) {
			// Ante un fallo de comunicación se consulta el estado de la transacción
			JSONObject transaction = queryTransaction(apiKey, authToken, req) ;
			// queryTransaction turns its own failures into error objects, so an unreachable host
			// there shows that message to the user and returns null.
			if (transaction != null) {
				if (transaction.getBoolean("error") == false) {
					return transaction;
				} else {
					AppUtils.showMessage(AppStrings.ERROR_LABEL, transaction.getString("message"));
				}
			} else {
				EmailService.sendEmail(AppStrings.getErrorReportAddress(), 
					AppStrings.RECHARGE_ERROR_MESSAGE + " (PROCESAR) : " + "Error en la comunicación con el servidor :" + e.toString(),
					"" + AppUtils.formatDate(new Date()) + "\n" + value.toString() + "\n" + req,
					"");
			}
			// Returning here keeps the generic report below from being sent for I/O failures.
			return null;
		} catch (final JSONException e) {
			EmailService.sendEmail(AppStrings.getErrorReportAddress(), 
				AppStrings.RECHARGE_ERROR_MESSAGE + " (PROCESAR): " + "Respuesta no válida del servidor :" + e.toString(),
				"" + AppUtils.formatDate(new Date()) + "\n" + value.toString() + "\n" + req,
				"");
		}
		EmailService.sendEmail(AppStrings.getErrorReportAddress(), 
			AppStrings.RECHARGE_ERROR_MESSAGE + " ",
			"" + AppUtils.formatDate(new Date()) + "\n" + value.toString() + "\n" + req,
			"");
		return null;
	}
	
	/**
	 * Pin counterpart of processRecharge, with the same timeouts and the same transaction lookup
	 * on I/O failure; only the path differs.
	 */
	private static JSONObject processPin(String apiKey, String authToken, JSONObject value) {
		String req = AesCipher.decryptWithSecondaryKey(value.getString("secret"));
		int rsp = 0;
		try {
			String urlStr = getBaseUrl() + "/productos/pines_procesar";
			URL url = new URL(urlStr);
			HttpURLConnection con;
			applyTolerantSsl(con = (HttpURLConnection) url.openConnection());
			con.setRequestMethod("POST");
			con.setRequestProperty(AppStrings.CONTENT_TYPE_HEADER, AppStrings.JSON_CONTENT_TYPE);
			con.setRequestProperty("Key", apiKey);
			con.setRequestProperty(AppStrings.AUTHORIZATION_HEADER, AppStrings.BEARER_PREFIX + " " + authToken);
			con.setDoOutput(true);
			con.setConnectTimeout(120000);
			con.setReadTimeout(70000);
			con.getOutputStream().write(value.toString().getBytes(StandardCharsets.UTF_8));
			rsp = con.getResponseCode();
			InputStream stream;
			if (rsp >= 400) {
				stream = con.getErrorStream();
				if (stream == null) {
					throw new IOException("HTTP " + rsp);
				}
			}
			else {
				stream = con.getInputStream();
			}
			StringBuilder sb = new StringBuilder();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(stream))) {
				String line;
				while ((line = in.readLine()) != null) {
					sb.append(line);
				}
			}
			return new JSONObject(sb.toString());
		} catch (final MalformedURLException e) {
			EmailService.sendEmail(AppStrings.getErrorReportAddress(), 
				AppStrings.RECHARGE_ERROR_MESSAGE + " : " + "URL mal formada : " + e.toString(),
				"" + AppUtils.formatDate(new Date()) + "\n" + value.toString() + "\n" + req,
				"");
		} catch (final ProtocolException e) {
			EmailService.sendEmail(AppStrings.getErrorReportAddress(), 
				AppStrings.RECHARGE_ERROR_MESSAGE + " : " + "Protocolo HTTP incorrecto : " + e.toString(),
				"" + AppUtils.formatDate(new Date()) + "\n" + value.toString() + "\n" + req,
				"");
		} catch (final IOException e) {
			// Ante un fallo de comunicación se consulta el estado de la transacción
			JSONObject transaction = queryTransaction(apiKey, authToken, req) ;
			if (transaction != null) {
				if (transaction.getBoolean("error") == false) {
					return transaction;
				} else {
					AppUtils.showMessage(AppStrings.ERROR_LABEL, transaction.getString("message"));
				}
			} else {
				EmailService.sendEmail(AppStrings.getErrorReportAddress(), 
					AppStrings.RECHARGE_ERROR_MESSAGE + " (PROCESAR) : " + "Error en la comunicación con el servidor :" + e.toString(),
					"" + AppUtils.formatDate(new Date()) + "\n" + value.toString() + "\n" + req,
					"");
			}
			return null;
		} catch (final JSONException e) {
			EmailService.sendEmail(AppStrings.getErrorReportAddress(), 
				AppStrings.RECHARGE_ERROR_MESSAGE + " (PROCESAR): " + "Respuesta no válida del servidor :" + e.toString(),
				"" + AppUtils.formatDate(new Date()) + "\n" + value.toString() + "\n" + req,
				"");
		}
		EmailService.sendEmail(AppStrings.getErrorReportAddress(), 
			AppStrings.RECHARGE_ERROR_MESSAGE + " ",
			"" + AppUtils.formatDate(new Date()) + "\n" + value.toString() + "\n" + req,
			"");
		return null;
	}
	
	/**
	 * The argument order here is token first, then key, unlike the purchase methods. Sends a GET
	 * with the bearer token, the key header and a JSON content type, and parses the body whatever
	 * the status. A null entity gives the "Respuesta vacía" error object. A body that is not JSON
	 * is caught by the generic handler and turned into an error object.
	 */
	public static JSONObject getBalance(String authToken, String apiKey) {
		Map<String, String> headerMap = new HashMap<>();
		headerMap.put(AppStrings.AUTHORIZATION_HEADER, AppStrings.BEARER_PREFIX + " " + authToken);
		headerMap.put(AppStrings.API_KEY_PARAM, apiKey);
		String response;
		String url = getBaseUrl() + "/saldo/";
		try {	
			HttpClient httpClient = createHttpClient();
			HttpGet httpGet = new HttpGet(url);
			for (Map.Entry<String, String> entry : headerMap.entrySet()) {
				httpGet.addHeader(entry.getKey(), entry.getValue());
			}
			httpGet.setHeader(AppStrings.CONTENT_TYPE_HEADER, AppStrings.JSON_CONTENT_TYPE);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			HttpEntity entity = httpResponse.getEntity();
			if(entity != null) {
				try (BufferedReader in = new BufferedReader(new InputStreamReader(entity.getContent()))) {
				    StringBuilder sb = new StringBuilder();
				    String line;
				    while ((line = in.readLine()) != null) {
				    	sb.append(line);
				    }
				    response = sb.toString();
				    return new JSONObject(response);
				}
			}
		} catch (HttpHostConnectException e) {
			// When the host cannot be reached, the api_eservices_url variable is refreshed with
			// the configured default before the error object is returned.
			LicenceService.refreshVariable("api_eservices_url", defaultUrl());
			log.error("Error en petición E_ServiciosAPI: {}", e.getMessage(), e);
			// A null exception message is replaced by fixed text so the error message never reads
			// "null".
			String detail = (e.getMessage() != null) ? e.getMessage() : "Host inalcanzable";
			return errorResponse("No se pudo conectar con el servidor de servicios (" + detail + ")");
		} catch (Exception e) {
			log.error("Error en petición E_ServiciosAPI: {}", e.getMessage(), e);
			String detail = (e.getMessage() != null) ? e.getMessage() : e.getClass().getSimpleName();
			return errorResponse("Error al consultar saldo de servicios: " + detail);
		}
		return errorResponse("Respuesta vacía del servidor de servicios");
	}
	
	/**
	 * id goes into the path as given, e.g. "/productos/consultar/123/". Each path returns a
	 * JSONObject: either the parsed body, or an error object for an empty entity, an unreachable
	 * host or any other failure, including a body that is not JSON.
	 */
	private static JSONObject queryTransaction(String apiKey, String authToken, String id) {
		Map<String, String> headerMap = new HashMap<>();
		headerMap.put(AppStrings.AUTHORIZATION_HEADER, AppStrings.BEARER_PREFIX + " " + authToken);
		headerMap.put(AppStrings.API_KEY_PARAM, apiKey);	
		String response;
		String url = getBaseUrl() + "/productos/consultar/" + id + "/";
		try {
			HttpClient httpClient = createHttpClient();
			HttpGet httpGet = new HttpGet(url);
			for (Map.Entry<String, String> entry : headerMap.entrySet()) {
				httpGet.addHeader(entry.getKey(), entry.getValue());
			}
			httpGet.setHeader(AppStrings.CONTENT_TYPE_HEADER, AppStrings.JSON_CONTENT_TYPE);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			HttpEntity entity = httpResponse.getEntity();
			if(entity != null) {
				try (BufferedReader in = new BufferedReader(new InputStreamReader(entity.getContent()))) {
					StringBuilder sb = new StringBuilder();
					String line;
					while ((line = in.readLine()) != null) {
						sb.append(line);
					}
					response = sb.toString();
					return new JSONObject(response);
				}
			}
		} catch (HttpHostConnectException e) {
			log.error("Error en petición E_ServiciosAPI: {}", e.getMessage(), e);
			return errorResponse("Host inalcanzable al consultar transacción");
		} catch (Exception e) {
			log.error("Error en petición E_ServiciosAPI: {}", e.getMessage(), e);
			// Uses the exception's class name when it has no message, so the text still says what
			// failed.
			String detail = (e.getMessage() != null) ? e.getMessage() : e.getClass().getSimpleName();
			return errorResponse("Error al consultar transacción: " + detail);
		}
		return errorResponse("Respuesta vacía del servidor al consultar transacción");
	}
}
