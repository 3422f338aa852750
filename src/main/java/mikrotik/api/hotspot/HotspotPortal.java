/*
 * Builds captive-portal login pages for a RouterOS hotspot and publishes them to the router.
 * Static methods return complete HTML pages whose forms post to the router's login link. PIN
 * variants copy one trimmed value into both username and password, while the credentials variant
 * reads two fields. publishLoginPage first rewrites the given HTML with injectPopupScript and sets
 * up DNS and the hotspot profiles. It then tries to get login.html onto the router, first by
 * having the router fetch a URL such as the one portalUrl(int) builds, otherwise by writing file
 * contents through /file/set, and at the end turns alogin.html into an immediate redirect.
 */
package mikrotik.api.hotspot;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import mikrotik.api.RouterSettings;
import mikrotik.api.network.RouterCommandService;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static page builders need no router, while every instance method sends commands through the
 * single shared router field. Side steps such as DNS or profile changes only log on failure, but
 * publishLoginPage throws when login.html could not be placed.
 */
public class HotspotPortal {
	/**
	 * Receives warnings for router steps that fail without stopping the surrounding flow.
	 */
	private static final Logger logger = LogManager.getLogger(HotspotPortal.class);
	/**
	 * Taken from RouterCommandService.ensureConnected() when the object is built, so creating a
	 * portal needs that call to succeed; every router command below goes through this one
	 * instance.
	 */
	private final RouterCommandService router = RouterCommandService.ensureConnected();

	/**
	 * Portal por PIN: una ficha = usuario y clave iguales.
	 */
	public static String pinPageHtml() {
		// The visible input is prefilled from the $(username) placeholder, and the form posts to
		// $(link-login-only), both left literal for the router to fill in. On submit doSubmit
		// trims the visible PIN and writes it into both hidden fields, so a ticket whose user and
		// password are identical logs in with one value; dst and popup are fixed hidden values.
		return """
				<!DOCTYPE html>
				<html lang='es'>
				<head>
				  <meta charset='UTF-8'>
				  <meta name='viewport' content='width=device-width, initial-scale=1.0'>
				  <title>Acceso WiFi - PIN</title>
				  <style>
				    * { box-sizing: border-box; margin: 0; padding: 0; font-family: 'Segoe UI', Roboto, Helvetica, Arial, sans-serif; }
				    body {
				      background: linear-gradient(135deg, #0f2027, #203a43, #2c5364);
				      min-height: 100vh;
				      display: flex;
				      align-items: center;
				      justify-content: center;
				      padding: 20px;
				      color: #ffffff;
				    }
				    .card {
				      background: rgba(255, 255, 255, 0.12);
				      backdrop-filter: blur(16px);
				      -webkit-backdrop-filter: blur(16px);
				      border: 1px solid rgba(255, 255, 255, 0.22);
				      border-radius: 24px;
				      padding: 35px 25px;
				      width: 100%;
				      max-width: 390px;
				      box-shadow: 0 20px 40px rgba(0, 0, 0, 0.45);
				      text-align: center;
				    }
				    .logo-container { margin-bottom: 12px; }
				    .logo-img { max-width: 140px; height: auto; border-radius: 12px; margin-bottom: 5px; }
				    .title { font-size: 1.8rem; font-weight: 800; color: #00d2ff; letter-spacing: -0.5px; margin-bottom: 4px; }
				    .subtitle { font-size: 0.95rem; color: #d0e6ec; margin-bottom: 25px; }
				    .form-group { margin-bottom: 20px; text-align: left; }
				    label { display: block; font-size: 0.85rem; margin-bottom: 8px; color: #a5cdd8; font-weight: 600; text-transform: uppercase; letter-spacing: 1px; }
				    input[type='text'] {
				      width: 100%;
				      padding: 15px;
				      border-radius: 14px;
				      border: 2px solid rgba(255, 255, 255, 0.3);
				      background: rgba(255, 255, 255, 0.95);
				      font-size: 1.25rem;
				      color: #111827;
				      font-weight: bold;
				      text-align: center;
				      outline: none;
				      letter-spacing: 3px;
				      transition: all 0.25s ease;
				    }
				    input[type='text']:focus {
				      border-color: #00d2ff;
				      background: #ffffff;
				      box-shadow: 0 0 20px rgba(0, 210, 255, 0.6);
				    }
				    .btn-submit {
				      width: 100%;
				      padding: 16px;
				      border: none;
				      border-radius: 14px;
				      background: linear-gradient(90deg, #00d2ff, #3a7bd5);
				      color: #ffffff;
				      font-weight: 800;
				      font-size: 1.1rem;
				      cursor: pointer;
				      box-shadow: 0 8px 20px rgba(0, 210, 255, 0.35);
				      transition: transform 0.15s ease, box-shadow 0.15s ease;
				    }
				    .btn-submit:hover { transform: translateY(-2px); box-shadow: 0 12px 25px rgba(0, 210, 255, 0.5); }
				    .btn-submit:active { transform: translateY(1px); }
				    .footer { margin-top: 25px; font-size: 0.8rem; color: #8faec0; }
				  </style>
				  <script>
				    function doSubmit() {
				      var pin = document.getElementById('userInput').value.trim();
				      document.sendin.username.value = pin;
				      document.sendin.password.value = pin;
				      return true;
				    }
				  </script>
				</head>
				<body>
				  <div class='card'>
				    <div class='logo-container'>
				      <!-- <img class='logo-img' src='data:image/png;base64,...' alt='Logo' /> -->
				    </div>
				    <div class='title'>Zona WiFi</div>
				    <div class='subtitle'>Solo fichas PIN (mismo usuario y clave)</div>
				    <form name='sendin' action='$(link-login-only)' method='post' onsubmit='return doSubmit();'>
				      <input type='hidden' name='dst' value='http://www.google.com'/>
				      <input type='hidden' name='popup' value='false'/>
				      <input type='hidden' name='username'/>
				      <input type='hidden' name='password'/>
				      <div class='form-group'>
				        <label>PIN DE ACCESO:</label>
				        <input type='text' id='userInput' value='$(username)' placeholder='Ej: 84920' required autofocus/>
				      </div>
				      <button type='submit' class='btn-submit'>CONECTAR A INTERNET</button>
				    </form>
				    <div class='footer'>Servicio WiFi de Alta Velocidad</div>
				  </div>
				</body>
				</html>""";
	}

	/** Fichas que usan usuario y contraseña distintos. */
	public static String credentialsPageHtml() {
		// Unlike the PIN pages, doSubmit trims only the user name and copies the password exactly
		// as typed, so leading or trailing spaces in a password are kept. The password box starts
		// empty, while the user box is prefilled from $(username).
		return """
				<!DOCTYPE html>
				<html lang='es'>
				<head>
				  <meta charset='UTF-8'>
				  <meta name='viewport' content='width=device-width, initial-scale=1.0'>
				  <title>Acceso WiFi - Login</title>
				  <style>
				    * { box-sizing: border-box; margin: 0; padding: 0; font-family: 'Segoe UI', Roboto, Helvetica, Arial, sans-serif; }
				    body {
				      background: linear-gradient(135deg, #0f2027, #203a43, #2c5364);
				      min-height: 100vh;
				      display: flex;
				      align-items: center;
				      justify-content: center;
				      padding: 20px;
				      color: #ffffff;
				    }
				    .card {
				      background: rgba(255, 255, 255, 0.12);
				      backdrop-filter: blur(16px);
				      -webkit-backdrop-filter: blur(16px);
				      border: 1px solid rgba(255, 255, 255, 0.22);
				      border-radius: 24px;
				      padding: 35px 25px;
				      width: 100%;
				      max-width: 390px;
				      box-shadow: 0 20px 40px rgba(0, 0, 0, 0.45);
				      text-align: center;
				    }
				    .logo-container { margin-bottom: 12px; }
				    .logo-img { max-width: 140px; height: auto; border-radius: 12px; margin-bottom: 5px; }
				    .title { font-size: 1.8rem; font-weight: 800; color: #00d2ff; letter-spacing: -0.5px; margin-bottom: 4px; }
				    .subtitle { font-size: 0.95rem; color: #d0e6ec; margin-bottom: 25px; }
				    .form-group { margin-bottom: 16px; text-align: left; }
				    label { display: block; font-size: 0.85rem; margin-bottom: 6px; color: #a5cdd8; font-weight: 600; text-transform: uppercase; letter-spacing: 1px; }
				    input[type='text'], input[type='password'] {
				      width: 100%;
				      padding: 14px;
				      border-radius: 12px;
				      border: 2px solid rgba(255, 255, 255, 0.3);
				      background: rgba(255, 255, 255, 0.95);
				      font-size: 1.05rem;
				      color: #111827;
				      outline: none;
				      transition: all 0.25s ease;
				    }
				    input[type='text']:focus, input[type='password']:focus {
				      border-color: #00d2ff;
				      background: #ffffff;
				      box-shadow: 0 0 15px rgba(0, 210, 255, 0.5);
				    }
				    .btn-submit {
				      width: 100%;
				      padding: 16px;
				      border: none;
				      border-radius: 14px;
				      background: linear-gradient(90deg, #00d2ff, #3a7bd5);
				      color: #ffffff;
				      font-weight: 800;
				      font-size: 1.1rem;
				      cursor: pointer;
				      margin-top: 10px;
				      box-shadow: 0 8px 20px rgba(0, 210, 255, 0.35);
				      transition: transform 0.15s ease, box-shadow 0.15s ease;
				    }
				    .btn-submit:hover { transform: translateY(-2px); box-shadow: 0 12px 25px rgba(0, 210, 255, 0.5); }
				    .btn-submit:active { transform: translateY(1px); }
				    .footer { margin-top: 25px; font-size: 0.8rem; color: #8faec0; }
				  </style>
				  <script>
				    function doSubmit() {
				      document.sendin.username.value = document.getElementById('userInput').value.trim();
				      document.sendin.password.value = document.getElementById('passInput').value;
				      return true;
				    }
				  </script>
				</head>
				<body>
				  <div class='card'>
				    <div class='logo-container'>
				      <!-- <img class='logo-img' src='data:image/png;base64,...' alt='Logo' /> -->
				    </div>
				    <div class='title'>Zona WiFi</div>
				    <div class='subtitle'>Usuario y contraseña de tu ficha</div>
				    <form name='sendin' action='$(link-login-only)' method='post' onsubmit='return doSubmit();'>
				      <input type='hidden' name='dst' value='http://www.google.com'/>
				      <input type='hidden' name='popup' value='false'/>
				      <input type='hidden' name='username'/>
				      <input type='hidden' name='password'/>
				      <div class='form-group'>
				        <label>Usuario:</label>
				        <input type='text' id='userInput' value='$(username)' placeholder='Ej: Mtabc12' required autofocus/>
				      </div>
				      <div class='form-group'>
				        <label>Contraseña:</label>
				        <input type='password' id='passInput' placeholder='Clave de la ficha' required/>
				      </div>
				      <button type='submit' class='btn-submit'>CONECTAR A INTERNET</button>
				    </form>
				    <div class='footer'>Servicio WiFi de Alta Velocidad</div>
				  </div>
				</body>
				</html>""";
	}

	/**
	 * Coffee-shop themed PIN page; the form, hidden fields and doSubmit match pinPageHtml, so a
	 * single trimmed PIN fills both username and password and only styling and text differ.
	 */
	public static String cafePageHtml() {
		// Keeps the element id userInput and the form name sendin that the doSubmit added by
		// injectPopupScript looks up; if that id changed, the injected script would find no input
		// and submit an empty user and password.
		return """
				<!DOCTYPE html>
				<html lang='es'>
				<head>
				  <meta charset='UTF-8'>
				  <meta name='viewport' content='width=device-width, initial-scale=1.0'>
				  <title>Café & WiFi - Bienvenido</title>
				  <style>
				    * { box-sizing: border-box; margin: 0; padding: 0; font-family: 'Segoe UI', Roboto, sans-serif; }
				    body {
				      background: linear-gradient(135deg, #1b120c, #3a2618, #5a3d28);
				      min-height: 100vh;
				      display: flex;
				      align-items: center;
				      justify-content: center;
				      padding: 20px;
				      color: #f7ede2;
				    }
				    .card {
				      background: rgba(45, 30, 20, 0.75);
				      backdrop-filter: blur(14px);
				      border: 1px solid rgba(212, 163, 115, 0.35);
				      border-radius: 24px;
				      padding: 35px 25px;
				      width: 100%;
				      max-width: 400px;
				      box-shadow: 0 20px 40px rgba(0, 0, 0, 0.6);
				      text-align: center;
				    }
				    .logo-container { margin-bottom: 15px; }
				    .logo-img { max-width: 130px; height: auto; border-radius: 12px; }
				    .title { font-size: 1.8rem; font-weight: 800; color: #d4a373; margin-bottom: 4px; }
				    .subtitle { font-size: 0.95rem; color: #e7cfba; margin-bottom: 22px; }
				    .badge-promo { background: rgba(212, 163, 115, 0.2); border: 1px dashed #d4a373; border-radius: 12px; padding: 10px; margin-bottom: 20px; font-size: 0.85rem; color: #faedcd; }
				    .form-group { margin-bottom: 18px; text-align: left; }
				    label { display: block; font-size: 0.82rem; margin-bottom: 6px; color: #d4a373; font-weight: bold; }
				    input[type='text'] {
				      width: 100%;
				      padding: 14px;
				      border-radius: 12px;
				      border: 2px solid transparent;
				      background: #fff8f0;
				      font-size: 1.2rem;
				      color: #2b1704;
				      font-weight: bold;
				      text-align: center;
				      outline: none;
				    }
				    input[type='text']:focus { border-color: #d4a373; box-shadow: 0 0 15px rgba(212, 163, 115, 0.5); }
				    .btn-submit {
				      width: 100%;
				      padding: 15px;
				      border: none;
				      border-radius: 12px;
				      background: linear-gradient(90deg, #d4a373, #bc6c25);
				      color: #ffffff;
				      font-weight: bold;
				      font-size: 1.05rem;
				      cursor: pointer;
				      box-shadow: 0 8px 20px rgba(188, 108, 37, 0.4);
				    }
				    .btn-submit:hover { opacity: 0.95; }
				    .footer { margin-top: 22px; font-size: 0.8rem; color: #a98467; }
				  </style>
				  <script>
				    function doSubmit() {
				      var pin = document.getElementById('userInput').value.trim();
				      document.sendin.username.value = pin;
				      document.sendin.password.value = pin;
				      return true;
				    }
				  </script>
				</head>
				<body>
				  <div class='card'>
				    <div class='logo-container'>
				      <!-- <img class='logo-img' src='data:image/png;base64,...' alt='Logo' /> -->
				    </div>
				    <div class='title'>☕ Café & Restaurante</div>
				    <div class='subtitle'>Ingresa el PIN de tu ficha</div>
				    <div class='badge-promo'>🍰 <b>Pide tu PIN</b> con tu consumo o en tu ticket de compra</div>
				    <form name='sendin' action='$(link-login-only)' method='post' onsubmit='return doSubmit();'>
				      <input type='hidden' name='dst' value='http://www.google.com'/>
				      <input type='hidden' name='popup' value='false'/>
				      <input type='hidden' name='username'/>
				      <input type='hidden' name='password'/>
				      <div class='form-group'>
				        <label>CÓDIGO PIN:</label>
				        <input type='text' id='userInput' value='$(username)' placeholder='Ingresa tu PIN' required autofocus/>
				      </div>
				      <button type='submit' class='btn-submit'>CONECTAR AL WIFI</button>
				    </form>
				    <div class='footer'>¡Gracias por tu visita!</div>
				  </div>
				</body>
				</html>""";
	}

	/**
	 * Gaming themed PIN page with the same form, hidden fields and submit logic as the other PIN
	 * pages.
	 */
	public static String gamingPageHtml() {
		// When this page goes through injectPopupScript, the appended doSubmit is declared later
		// and replaces this one as the global function; with no passInput element it sets the
		// password to the trimmed PIN, so the submitted values stay the same.
		return """
				<!DOCTYPE html>
				<html lang='es'>
				<head>
				  <meta charset='UTF-8'>
				  <meta name='viewport' content='width=device-width, initial-scale=1.0'>
				  <title>Ciber Gaming - Acceso Red</title>
				  <style>
				    * { box-sizing: border-box; margin: 0; padding: 0; font-family: 'Segoe UI', Roboto, sans-serif; }
				    body {
				      background: radial-gradient(circle at top, #1a0033, #080112, #000000);
				      min-height: 100vh;
				      display: flex;
				      align-items: center;
				      justify-content: center;
				      padding: 20px;
				      color: #00ffcc;
				    }
				    .card {
				      background: rgba(16, 5, 36, 0.85);
				      border: 2px solid #8a2be2;
				      border-radius: 20px;
				      padding: 35px 25px;
				      width: 100%;
				      max-width: 390px;
				      box-shadow: 0 0 30px rgba(138, 43, 226, 0.4), inset 0 0 15px rgba(0, 255, 204, 0.1);
				      text-align: center;
				    }
				    .logo-container { margin-bottom: 12px; }
				    .logo-img { max-width: 140px; height: auto; border-radius: 12px; }
				    .title { font-size: 1.9rem; font-weight: 900; color: #00ffcc; text-shadow: 0 0 10px rgba(0, 255, 204, 0.7); margin-bottom: 4px; letter-spacing: 1px; }
				    .subtitle { font-size: 0.9rem; color: #c084fc; margin-bottom: 20px; font-weight: 600; }
				    .badge-gaming { display: inline-block; background: rgba(0, 255, 204, 0.12); border: 1px solid #00ffcc; border-radius: 20px; padding: 4px 14px; font-size: 0.78rem; font-weight: bold; color: #00ffcc; margin-bottom: 20px; }
				    .form-group { margin-bottom: 18px; text-align: left; }
				    label { display: block; font-size: 0.8rem; margin-bottom: 6px; color: #c084fc; font-weight: bold; letter-spacing: 1px; }
				    input[type='text'] {
				      width: 100%;
				      padding: 14px;
				      border-radius: 12px;
				      border: 2px solid #8a2be2;
				      background: #0d021f;
				      font-size: 1.25rem;
				      color: #00ffcc;
				      font-weight: bold;
				      text-align: center;
				      outline: none;
				      letter-spacing: 3px;
				    }
				    input[type='text']:focus { border-color: #00ffcc; box-shadow: 0 0 20px rgba(0, 255, 204, 0.6); }
				    .btn-submit {
				      width: 100%;
				      padding: 15px;
				      border: none;
				      border-radius: 12px;
				      background: linear-gradient(90deg, #8a2be2, #00ffcc);
				      color: #000;
				      font-weight: 900;
				      font-size: 1.1rem;
				      cursor: pointer;
				      box-shadow: 0 0 20px rgba(0, 255, 204, 0.4);
				    }
				    .btn-submit:hover { opacity: 0.95; box-shadow: 0 0 25px rgba(0, 255, 204, 0.7); }
				    .footer { margin-top: 22px; font-size: 0.75rem; color: #7e57c2; }
				  </style>
				  <script>
				    function doSubmit() {
				      var pin = document.getElementById('userInput').value.trim();
				      document.sendin.username.value = pin;
				      document.sendin.password.value = pin;
				      return true;
				    }
				  </script>
				</head>
				<body>
				  <div class='card'>
				    <div class='logo-container'>
				      <!-- <img class='logo-img' src='data:image/png;base64,...' alt='Logo' /> -->
				    </div>
				    <div class='title'>⚡ CIBER GAMING</div>
				    <div class='subtitle'>Ingresa el PIN de tu ficha</div>
				    <div class='badge-gaming'>🎮 PIN DE ACCESO</div>
				    <form name='sendin' action='$(link-login-only)' method='post' onsubmit='return doSubmit();'>
				      <input type='hidden' name='dst' value='http://www.google.com'/>
				      <input type='hidden' name='popup' value='false'/>
				      <input type='hidden' name='username'/>
				      <input type='hidden' name='password'/>
				      <div class='form-group'>
				        <label>PIN DE ACCESO:</label>
				        <input type='text' id='userInput' value='$(username)' placeholder='PIN DE FICHA' required autofocus/>
				      </div>
				      <button type='submit' class='btn-submit'>ENTRAR AL JUEGO</button>
				    </form>
				    <div class='footer'>Ciber & Centro de Cómputo</div>
				  </div>
				</body>
				</html>""";
	}

	/**
	 * Hotel themed PIN page; the one visible field is copied, trimmed, into both username and
	 * password on submit.
	 */
	public static String hotelPageHtml() {
		return """
				<!DOCTYPE html>
				<html lang='es'>
				<head>
				  <meta charset='UTF-8'>
				  <meta name='viewport' content='width=device-width, initial-scale=1.0'>
				  <title>Hotel & Cabañas - Acceso Huéspedes</title>
				  <style>
				    * { box-sizing: border-box; margin: 0; padding: 0; font-family: 'Segoe UI', Georgia, serif; }
				    body {
				      background: linear-gradient(135deg, #0b132b, #1c2541, #3a506b);
				      min-height: 100vh;
				      display: flex;
				      align-items: center;
				      justify-content: center;
				      padding: 20px;
				      color: #f4f5f6;
				    }
				    .card {
				      background: rgba(255, 255, 255, 0.1);
				      backdrop-filter: blur(16px);
				      border: 1px solid rgba(255, 215, 0, 0.35);
				      border-radius: 24px;
				      padding: 40px 28px;
				      width: 100%;
				      max-width: 410px;
				      box-shadow: 0 25px 50px rgba(0, 0, 0, 0.5);
				      text-align: center;
				    }
				    .logo-container { margin-bottom: 15px; }
				    .logo-img { max-width: 140px; height: auto; border-radius: 12px; }
				    .title { font-size: 1.9rem; font-weight: 700; color: #ffd700; letter-spacing: 1px; margin-bottom: 4px; }
				    .subtitle { font-size: 0.95rem; color: #cbd5e1; margin-bottom: 24px; font-family: 'Segoe UI', sans-serif; }
				    .form-group { margin-bottom: 16px; text-align: left; }
				    label { display: block; font-size: 0.82rem; margin-bottom: 6px; color: #ffd700; font-family: 'Segoe UI', sans-serif; font-weight: 600; text-transform: uppercase; }
				    input[type='text'] {
				      width: 100%;
				      padding: 13px;
				      border-radius: 10px;
				      border: 1px solid rgba(255, 215, 0, 0.4);
				      background: rgba(255, 255, 255, 0.95);
				      font-size: 1.15rem;
				      color: #0f172a;
				      outline: none;
				      font-family: 'Segoe UI', sans-serif;
				      text-align: center;
				      font-weight: 700;
				      letter-spacing: 2px;
				    }
				    input:focus { border-color: #ffd700; box-shadow: 0 0 15px rgba(255, 215, 0, 0.5); }
				    .btn-submit {
				      width: 100%;
				      padding: 15px;
				      border: none;
				      border-radius: 12px;
				      background: linear-gradient(90deg, #d4af37, #ffd700);
				      color: #0b132b;
				      font-weight: 800;
				      font-size: 1.05rem;
				      cursor: pointer;
				      margin-top: 10px;
				      font-family: 'Segoe UI', sans-serif;
				      box-shadow: 0 8px 20px rgba(255, 215, 0, 0.3);
				    }
				    .btn-submit:hover { opacity: 0.95; }
				    .footer { margin-top: 25px; font-size: 0.8rem; color: #94a3b8; font-family: 'Segoe UI', sans-serif; }
				  </style>
				  <script>
				    function doSubmit() {
				      var pin = document.getElementById('userInput').value.trim();
				      document.sendin.username.value = pin;
				      document.sendin.password.value = pin;
				      return true;
				    }
				  </script>
				</head>
				<body>
				  <div class='card'>
				    <div class='logo-container'>
				      <!-- <img class='logo-img' src='data:image/png;base64,...' alt='Logo' /> -->
				    </div>
				    <div class='title'>🏨 Hotel & Suites</div>
				    <div class='subtitle'>Ingresa el PIN de huésped</div>
				    <form name='sendin' action='$(link-login-only)' method='post' onsubmit='return doSubmit();'>
				      <input type='hidden' name='dst' value='http://www.google.com'/>
				      <input type='hidden' name='popup' value='false'/>
				      <input type='hidden' name='username'/>
				      <input type='hidden' name='password'/>
				      <div class='form-group'>
				        <label>PIN DE ACCESO:</label>
				        <input type='text' id='userInput' value='$(username)' placeholder='PIN de recepción' required autofocus/>
				      </div>
				      <button type='submit' class='btn-submit'>CONECTAR A INTERNET</button>
				    </form>
				    <div class='footer'>Consulte en Recepción ante cualquier duda</div>
				  </div>
				</body>
				</html>""";
	}

	/**
	 * Shop themed PIN page with the same posting logic as pinPageHtml, differing only in colours,
	 * texts and placeholder.
	 */
	public static String tiendaPageHtml() {
		return """
				<!DOCTYPE html>
				<html lang='es'>
				<head>
				  <meta charset='UTF-8'>
				  <meta name='viewport' content='width=device-width, initial-scale=1.0'>
				  <title>WiFi Tiendita - Conéctate</title>
				  <style>
				    * { box-sizing: border-box; margin: 0; padding: 0; font-family: 'Segoe UI', Roboto, sans-serif; }
				    body {
				      background: linear-gradient(135deg, #0284c7, #0369a1, #075985);
				      min-height: 100vh;
				      display: flex;
				      align-items: center;
				      justify-content: center;
				      padding: 20px;
				      color: #ffffff;
				    }
				    .card {
				      background: #ffffff;
				      border-radius: 24px;
				      padding: 35px 25px;
				      width: 100%;
				      max-width: 380px;
				      box-shadow: 0 20px 40px rgba(0, 0, 0, 0.3);
				      text-align: center;
				      color: #1e293b;
				    }
				    .logo-container { margin-bottom: 12px; }
				    .logo-img { max-width: 130px; height: auto; border-radius: 12px; }
				    .title { font-size: 1.8rem; font-weight: 800; color: #0284c7; margin-bottom: 4px; }
				    .subtitle { font-size: 0.95rem; color: #64748b; margin-bottom: 20px; }
				    .badge-info { background: #f0fdf4; border: 1px solid #86efac; border-radius: 12px; padding: 10px; margin-bottom: 20px; font-size: 0.85rem; color: #166534; font-weight: 600; }
				    .form-group { margin-bottom: 20px; text-align: left; }
				    label { display: block; font-size: 0.85rem; margin-bottom: 8px; color: #334155; font-weight: 700; }
				    input[type='text'] {
				      width: 100%;
				      padding: 15px;
				      border-radius: 12px;
				      border: 2px solid #cbd5e1;
				      background: #f8fafc;
				      font-size: 1.3rem;
				      color: #0f172a;
				      font-weight: 800;
				      text-align: center;
				      letter-spacing: 4px;
				      outline: none;
				    }
				    input[type='text']:focus { border-color: #0284c7; background: #ffffff; box-shadow: 0 0 15px rgba(2, 132, 199, 0.35); }
				    .btn-submit {
				      width: 100%;
				      padding: 16px;
				      border: none;
				      border-radius: 12px;
				      background: #0284c7;
				      color: #ffffff;
				      font-weight: 800;
				      font-size: 1.1rem;
				      cursor: pointer;
				      box-shadow: 0 8px 20px rgba(2, 132, 199, 0.4);
				    }
				    .btn-submit:hover { background: #0369a1; }
				    .footer { margin-top: 22px; font-size: 0.8rem; color: #94a3b8; }
				  </style>
				  <script>
				    function doSubmit() {
				      var pin = document.getElementById('userInput').value.trim();
				      document.sendin.username.value = pin;
				      document.sendin.password.value = pin;
				      return true;
				    }
				  </script>
				</head>
				<body>
				  <div class='card'>
				    <div class='logo-container'>
				      <!-- <img class='logo-img' src='data:image/png;base64,...' alt='Logo' /> -->
				    </div>
				    <div class='title'>🏪 WiFi Tiendita</div>
				    <div class='subtitle'>Ingresa el PIN de tu ficha</div>
				    <div class='badge-info'>📶 Ingresa el PIN impreso en tu ficha</div>
				    <form name='sendin' action='$(link-login-only)' method='post' onsubmit='return doSubmit();'>
				      <input type='hidden' name='dst' value='http://www.google.com'/>
				      <input type='hidden' name='popup' value='false'/>
				      <input type='hidden' name='username'/>
				      <input type='hidden' name='password'/>
				      <div class='form-group'>
				        <label>CÓDIGO PIN:</label>
				        <input type='text' id='userInput' value='$(username)' placeholder='EJ: 58291' required autofocus/>
				      </div>
				      <button type='submit' class='btn-submit'>CONECTAR AHORA</button>
				    </form>
				    <div class='footer'>Disfruta tu navegación</div>
				  </div>
				</body>
				</html>""";
	}

	/**
	 * Turns an image file into a data URI, in the form that the commented-out logo img tags in the
	 * templates expect as src. A null or missing file is rejected with IllegalArgumentException
	 * before anything is read.
	 */
	public static String imageDataUri(File imageFile) throws IOException {
		if (imageFile == null || !imageFile.exists()) {
			throw new IllegalArgumentException("El archivo de imagen no existe.");
		}
		// Extension checks run on a lowercased name, so Logo.JPG becomes logo.jpg and maps to
		// image/jpeg; any extension not listed below, or none at all, keeps the image/png default.
		String name = imageFile.getName().toLowerCase();
		String mime = "image/png";
		if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
			mime = "image/jpeg";
		} else if (name.endsWith(".svg")) {
			mime = "image/svg+xml";
		} else if (name.endsWith(".webp")) {
			mime = "image/webp";
		} else if (name.endsWith(".gif")) {
			mime = "image/gif";
		}
		// The buffer is sized from File.length() cast to int and filled by a single read call.
		byte[] data = new byte[(int) imageFile.length()];
		try (FileInputStream fis = new FileInputStream(imageFile)) {
			int read = fis.read(data);
			// When read returns fewer bytes than the buffer holds, the array is cut to that count
			// so Base64 does not encode unfilled trailing zeros; a zero-length file gives a
			// zero-length buffer, read returns 0, and the result is the prefix with no payload.
			if (read < data.length && read != -1) {
				byte[] trimmed = new byte[read];
				System.arraycopy(data, 0, trimmed, 0, read);
				data = trimmed;
			}
		}
		return "data:" + mime + ";base64," + Base64.getEncoder().encodeToString(data);
	}

	/** Fuerza popup=false y añade doSubmit antes de </body>. */
	public static String injectPopupScript(String html) {
		// String.replace is literal, so each rewrite appears twice, once for single-quoted and
		// once for double-quoted attributes; only the exact spelling name then value with one
		// space matches, and other attribute order or spacing is left untouched.
		String out = html;
		out = out.replace("name='popup' value='true'", "name='popup' value='false'");
		out = out.replace("name=\"popup\" value=\"true\"", "name=\"popup\" value=\"false\"");
		// $(link-orig) se sustituye por un destino fijo.
		out = out.replace("value='$(link-orig)'", "value='http://www.google.com'");
		out = out.replace("value=\"$(link-orig)\"", "value=\"http://www.google.com\"");
		// The added doSubmit tolerates missing elements: without userInput the user is empty, and
		// without passInput the password equals the trimmed user, so PIN pages and two-field pages
		// both submit correctly; it also forces popup to false at submit time, whatever the page
		// set.
		String script = "\n<script>\n"
				+ "function doSubmit(){\n"
				+ "  var uEl=document.getElementById('userInput');\n"
				+ "  var pEl=document.getElementById('passInput');\n"
				+ "  var u=uEl?uEl.value.trim():'';\n"
				+ "  var p=pEl?pEl.value:u;\n"
				+ "  if(document.sendin){\n"
				+ "    if(document.sendin.username) document.sendin.username.value=u;\n"
				+ "    if(document.sendin.password) document.sendin.password.value=p;\n"
				+ "    if(document.sendin.popup) document.sendin.popup.value='false';\n"
				+ "  }\n"
				+ "  return true;\n"
				+ "}\n"
				+ "</script>\n";
		// The search runs on a lowercased copy so tags written as </BODY> are found too, and
		// lastIndexOf picks the final closing tag; the script is inserted just before it, so it
		// loads after any doSubmit the page already defines and replaces that one.
		int idx = out.toLowerCase().lastIndexOf("</body>");
		if (idx >= 0) {
			out = out.substring(0, idx) + script + out.substring(idx);
		} else {
			// Input without a closing body tag still gets the script, appended at the very end.
			out = out + script;
		}
		return out;
	}

	/**
	 * Publica login.html en el router: por /tool/fetch si hay URL y, si no se logra,
	 * escribiendo el contenido por la API de archivos. Después deja alogin.html como redirección.
	 */
	public final void publishLoginPage(String html, String portalUrl) {
		// Null, empty or whitespace-only HTML is rejected before any router command is sent.
		if (html == null || html.trim().isEmpty()) {
			throw new IllegalArgumentException("El HTML del portal está vacío.");
		}
		// The rewritten HTML is used only by the API write path below; the fetch path stores
		// whatever portalUrl serves, not this string.
		String safeHtml = injectPopupScript(html);
		// Runs before the upload so DNS, login-by and html-directory are already set; it runs
		// again after the upload because the chosen directory depends on where login.html then
		// exists.
		configureHotspotProfile();

		// uploaded tracks success across both paths, and apiError keeps the most recent exception
		// so the final error message can show it.
		boolean uploaded = false;
		Exception apiError = null;

		// 1) El router descarga la página por HTTP desde portalUrl.
		if (portalUrl != null && !portalUrl.isBlank()) {
			// Tries every directory, even after one succeeds, so each configured html-directory
			// and both defaults receive their own login.html.
			for (String directory : htmlDirectories()) {
				try {
					String path = directory + "/login.html";
					// The URL is placed inside double quotes in the command, while the target path
					// is not quoted; mode=http asks the router itself to download the page.
					router.execute("/tool/fetch url=\"" + portalUrl + "\" dst-path=" + path + " mode=http");
					// Waits 400 ms after each fetch command before going on.
					Thread.sleep(400);
					// A fetch counts as uploaded as soon as execute returns without throwing, and
					// any success skips the whole API path below.
					uploaded = true;
				} catch (Exception e) {
					apiError = e;
					logger.warn("Fetch a {} falló: {}", directory, e.getMessage());
				}
			}
		}

		// 2) Por API: escribe contents en los login.html existentes o prepara uno.
		if (!uploaded) {
			try {
				// Collects the ids of all files named exactly hotspot/login.html or
				// flash/hotspot/login.html, so both copies receive the same content when both
				// exist.
				List<String> ids = new ArrayList<>();
				List<Map<String, String>> files = router.execute("/file/print");
				if (files != null) {
					for (Map<String, String> file : files) {
						if (isLoginHtmlName(file.get("name")) && file.get(".id") != null) {
							ids.add(file.get(".id"));
						}
					}
				}
				for (String id : ids) {
					uploadContents(id, safeHtml);
					uploaded = true;
				}
				// Nothing matched, so an existing file is looked up again and, failing that, a new
				// one is produced.
				if (!uploaded) {
					String targetId = null;
					// findLoginFile applies the same name test as the loop above, preferring a
					// flash/ copy when there is one.
					Map<String, String> existing = findLoginFile();
					if (existing != null && existing.get(".id") != null) {
						targetId = existing.get(".id");
					} else {
						// Asks print to write its output to a file named hotspot/login; the loop
						// below then looks for the resulting login.txt and renames it, giving a
						// file id whose contents can be set.
						router.execute("/file/print file=hotspot/login");
						// Waits 200 ms before listing files again, so the new file can show up in
						// the listing.
						Thread.sleep(200);
						files = router.execute("/file/print");
						boolean found = false;
						if (files != null) {
							for (Map<String, String> f : files) {
								String n = f.getOrDefault("name", "").toLowerCase();
								String id = f.get(".id");
								if (id == null) {
									continue;
								}
								// This match is looser than isLoginHtmlName: any file named
								// login.html is taken, in any directory. It is checked before the
								// .txt rename so an existing HTML file wins.
								if (n.equals("login.html") || n.endsWith("/login.html")) {
									targetId = id;
									found = true;
									break;
								}
								// A login.txt is renamed to hotspot/login.html; its id is then
								// looked up again under the new name, falling back to the old id
								// if that lookup returns nothing.
								if (n.endsWith("hotspot/login.txt") || n.equals("login.txt") || n.endsWith("/login.txt")) {
									router.execute("/file/set .id=" + id + " name=hotspot/login.html");
									Map<String, String> renamed = findLoginFile();
									targetId = renamed != null ? renamed.get(".id") : id;
									found = true;
									break;
								}
							}
						}
						// With neither an HTML nor a text file found, the thrown exception is
						// caught below and becomes apiError, so it ends in the final failure
						// message.
						if (!found) {
							throw new IllegalStateException(
									"No se pudo crear el archivo. El usuario API necesita permisos write (y ftp si aplica).");
						}
					}
					// targetId comes from an existing login file, a matching login.html anywhere,
					// or the renamed text file.
					uploadContents(targetId, safeHtml);
					uploaded = true;
				}
			} catch (Exception e) {
				apiError = e;
				logger.warn("Escritura API de login.html falló: {}", e.getMessage());
			}
		}

		// The message joins fixed text with the last recorded exception message, or sin detalle
		// when there was none or it had no message.
		if (!uploaded) {
			String detail = apiError != null && apiError.getMessage() != null
					? apiError.getMessage()
					: "sin detalle";
			throw new IllegalStateException(
					"No se pudo crear hotspot/login.html en el Groove. "
							+ "Tras el reset ese archivo no existe y RouterOS 6 no deja pegar HTML largo por API. "
							+ detail);
		}
		// Repeated because findHotspotDirectory returns flash/hotspot only once a recognised
		// login.html under flash/ exists, which the upload may just have created; this points
		// every profile at that directory.
		configureHotspotProfile();
		// alogin.html pasa a ser una redirección a Google.
		String alogin = "<html><head><meta charset='UTF-8'>"
				+ "<meta http-equiv='refresh' content='0;url=http://www.google.com'>"
				+ "<title>Conectado</title></head>"
				+ "<body style='font-family:sans-serif;text-align:center;padding:40px'>Conectado. Abriendo Google…</body></html>";
		// Only alogin.html files already present in hotspot/ or flash/hotspot/ are overwritten,
		// and none is created. Failures are logged only, so once login.html is in place the method
		// returns normally.
		try {
			List<Map<String, String>> files = router.execute("/file/print");
			if (files != null) {
				for (Map<String, String> file : files) {
					String name = file.getOrDefault("name", "").toLowerCase();
					String id = file.get(".id");
					if (id == null) {
						continue;
					}
					if (name.equals("hotspot/alogin.html") || name.equals("flash/hotspot/alogin.html")) {
						uploadContents(id, alogin);
					}
				}
			}
		} catch (Exception e) {
			logger.warn("No se pudo actualizar alogin.html: {}", e.getMessage());
		}
	}

	/** dns-name y registro DNS estático portal.example → 10.5.50.1. */
	public final void configureDns() {
		// Sets this name as dns-name on every hotspot profile, then makes sure one static DNS
		// entry maps it to a fixed address; the two steps sit in separate try blocks, so a failure
		// in the first does not skip the second.
		String portalDns = "portal.example";
		try {
			List<Map<String, String>> profiles = router.execute("/ip/hotspot/profile/print");
			if (profiles != null) {
				for (Map<String, String> profile : profiles) {
					String id = profile.get(".id");
					if (id != null) {
						// executeQuietly is used for each set, so one profile failing does not
						// stop the loop over the others.
						router.executeQuietly("/ip/hotspot/profile/set .id=" + id + " dns-name=" + portalDns);
					}
				}
			}
		} catch (Exception e) {
			logger.warn("No se pudo poner dns-name={}: {}", portalDns, e.getMessage());
		}
		try {
			boolean hasPortal = false;
			List<Map<String, String>> dns = router.execute("/ip/dns/static/print");
			if (dns != null) {
				for (Map<String, String> entry : dns) {
					String name = entry.getOrDefault("name", "").toLowerCase();
					String id = entry.get(".id");
					if (id == null) {
						continue;
					}
					// Entries whose name contains tiendita, or equals one other fixed name, are
					// removed and skipped, so they are never counted as the portal entry.
					if (name.contains("tiendita") || name.equals("portal-anterior.example")) {
						router.executeQuietly("/ip/dns/static/remove .id=" + id);
						continue;
					}
					// Every entry with the portal name is pointed at the fixed address, so
					// duplicate entries all end up with the same address.
					if (name.equals(portalDns)) {
						hasPortal = true;
						router.executeQuietly("/ip/dns/static/set .id=" + id + " address=10.5.50.1");
					}
				}
			}
			// An entry is added, tagged with a comment, only when no existing entry already had
			// the portal name.
			if (!hasPortal) {
				router.executeQuietly(
						"/ip/dns/static/add name=" + portalDns + " address=10.5.50.1 comment=portal-wifi");
			}
		} catch (Exception e) {
			logger.warn("No se pudo crear DNS estático {}: {}", portalDns, e.getMessage());
		}
	}

	/**
	 * Each call also runs configureDns, so DNS entries are rewritten every time the profiles are
	 * adjusted. The directory is picked once before the loop, so every profile receives the same
	 * html-directory together with login-by http-pap,cookie; a null profile list returns without
	 * changes.
	 */
	private void configureHotspotProfile() {
		configureDns();
		String directory = findHotspotDirectory();
		try {
			List<Map<String, String>> profiles = router.execute("/ip/hotspot/profile/print");
			if (profiles == null) {
				return;
			}
			for (Map<String, String> profile : profiles) {
				String id = profile.get(".id");
				if (id != null) {
					router.executeQuietly(
							"/ip/hotspot/profile/set .id=" + id
									+ " login-by=http-pap,cookie html-directory=" + directory);
				}
			}
		} catch (Exception e) {
			logger.warn("No se pudo ajustar login-by HTTP-PAP: {}", e.getMessage());
		}
	}

	/** Todos los html-directory del router más flash/hotspot y hotspot. */
	private List<String> htmlDirectories() {
		// LinkedHashSet keeps first-seen order and drops repeats, and trailing slashes are
		// stripped first. For example, profiles with hotspot/ and flash/hotspot give hotspot then
		// flash/hotspot, and the two defaults added later are already present.
		LinkedHashSet<String> dirs = new LinkedHashSet<>();
		try {
			List<Map<String, String>> profiles = router.execute("/ip/hotspot/profile/print");
			if (profiles != null) {
				for (Map<String, String> profile : profiles) {
					String directory = profile.get("html-directory");
					if (directory != null && !directory.isBlank()) {
						dirs.add(directory.replaceAll("/+$", ""));
					}
				}
			}
		} catch (Exception ignored) {
			// Sigue con los directorios por defecto.
		}
		dirs.add("flash/hotspot");
		dirs.add("hotspot");
		return new ArrayList<>(dirs);
	}

	/**
	 * Returns flash/hotspot only when a recognised login.html name starts with flash/; a null file
	 * list, no such file, or any exception all give hotspot.
	 */
	private String findHotspotDirectory() {
		try {
			List<Map<String, String>> files = router.execute("/file/print");
			if (files == null) {
				return "hotspot";
			}
			for (Map<String, String> file : files) {
				if (isLoginHtmlName(file.get("name"))) {
					String name = file.getOrDefault("name", "").toLowerCase();
					if (name.startsWith("flash/")) {
						return "flash/hotspot";
					}
				}
			}
			return "hotspot";
		} catch (Exception e) {
			return "hotspot";
		}
	}

	/** Indica si el nombre es hotspot/login.html o flash/hotspot/login.html (admite barras invertidas). */
	private static boolean isLoginHtmlName(String rawName) {
		if (rawName == null) {
			return false;
		}
		// Lowercases and turns backslashes into forward slashes before an exact comparison, so
		// Flash\Hotspot\Login.HTML matches, while hotspot/login.html.bak or a login.html in any
		// other directory does not.
		String name = rawName.toLowerCase().replace('\\', '/');
		return name.equals("hotspot/login.html") || name.equals("flash/hotspot/login.html");
	}

	/**
	 * Returns the first flash/ copy at once; otherwise it returns the last non-flash match, or
	 * null when the list is null or nothing matches. Exceptions from execute are not caught here
	 * and reach the caller.
	 */
	private Map<String, String> findLoginFile() {
		List<Map<String, String>> files = router.execute("/file/print");
		if (files == null) {
			return null;
		}
		Map<String, String> fallback = null;
		for (Map<String, String> file : files) {
			if (isLoginHtmlName(file.get("name"))) {
				if (file.getOrDefault("name", "").toLowerCase().startsWith("flash/")) {
					return file;
				}
				fallback = file;
			}
		}
		return fallback;
	}

	/**
	 * Flattens the HTML to a single line, escapes it and writes it as the file's contents in one
	 * set command.
	 */
	private void uploadContents(String fileId, String html) {
		// Every run of whitespace, newlines included, becomes one space; the script added by
		// injectPopupScript still runs on one line because each of its statements ends with a
		// semicolon or brace.
		String oneLine = html.replaceAll("\\s+", " ").trim();
		// Backslashes are doubled before quotes are escaped; in the other order the backslash
		// added before each quote would be doubled too. Example: a"b\c becomes a\"b\\c.
		String encoded = oneLine.replace("\\", "\\\\").replace("\"", "\\\"");
		router.execute("/file/set .id=" + fileId + " contents=\"" + encoded + "\"");
	}

	/** URL del portal en este equipo, con la IP local con la que se llega al router. */
	public static String portalUrl(int port) {
		// A zero or negative port means no portal URL, and publishLoginPage then skips the fetch
		// path.
		if (port <= 0) {
			return null;
		}
		// The router host comes from the static RouterSettings.host field.
		String routerHost = RouterSettings.host;
		String localIp = null;
		try {
			InetAddress target = InetAddress.getByName(routerHost);
			// Connecting a UDP socket sends no datagram; it only makes the operating system choose
			// the route and local address used to reach the router, and the port number just
			// completes the connect call.
			try (DatagramSocket socket = new DatagramSocket()) {
				socket.connect(target, 9);
				InetAddress local = socket.getLocalAddress();
				// Only a non-loopback IPv4 address is kept; an IPv6 or loopback local address
				// leaves localIp null, and null is then returned.
				if (local instanceof Inet4Address && !local.isLoopbackAddress()) {
					localIp = local.getHostAddress();
				}
			}
		} catch (Exception ignored) {
			return null;
		}
		if (localIp == null || localIp.isBlank()) {
			return null;
		}
		// The result is the local IPv4 address, the port and a fixed path; for example, port 8080
		// gives that address with :8080 and the path appended, and the router downloads the page
		// from there.
		return "http://" + localIp + ":" + port + "/api/internet/portal/archivo";
	}
}
