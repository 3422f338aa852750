package mikrotik.api;

import java.util.List;
import java.util.Map;

import javax.net.SocketFactory;

import me.legrange.mikrotik.ApiConnection;
import me.legrange.mikrotik.MikrotikApiException;

import mikrotik.api.network.CommandRunner;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Conexión persistente y reutilizable al API nativo o REST según {@link RouterSettings}.
 */
public abstract class MikrotikSession {

  private static final Logger LOG = LogManager.getLogger(MikrotikSession.class);

  /**
   * One shared connection, guarded by the object's monitor. It is null until first use and again
   * after disconnect.
   */
  private ApiConnection connection;

  /** Opens and logs in the API connection unless it is still connected or REST mode is used. */
  private synchronized void ensureConnected() throws MikrotikApiException {
    if (!RouterSettings.isConfigured()) {
      throw new IllegalStateException("MikroTik no está configurado (HOST vacío en Configuración).");
    }
    if (RouterSettings.isRest()) {
      return;
    }
    if (connection != null && connection.isConnected()) {
      return;
    }
    // A stale connection is closed before reopening. Errors on close are ignored because the
    // connection is being replaced.
    try {
      if (connection != null) connection.close();
    } catch (Exception ignored) {
    }
    int port = RouterSettings.getPort();
    String host = RouterSettings.resolveHost();
    // resolveHost returns an empty string when the configured address is a MAC that could not be
    // mapped to an IP.
    if (host.isEmpty()) {
      throw new IllegalStateException(
          "No se pudo resolver la IP para la dirección MAC: " + RouterSettings.host + ". "
              + "Verifica que el dispositivo esté encendido y conectado en la misma red local.");
    }
    // The connect timeout is 4000 ms.
    // Kept only once logged in, so a refused login is not reused as an open session.
    ApiConnection fresh = ApiConnection.connect(SocketFactory.getDefault(), host, port, 4000);
    try {
      fresh.login(RouterSettings.user, RouterSettings.password);
    } catch (MikrotikApiException | RuntimeException ex) {
      try {
        fresh.close();
      } catch (Exception ignored) {
      }
      throw ex;
    }
    connection = fresh;
  }

  /** Abre la sesión ahora (en REST no hay nada que abrir). */
  public final synchronized void connect() throws MikrotikApiException {
    ensureConnected();
  }

  /** Closes the persistent connection so the next call opens a fresh one. */
  public final synchronized void disconnect() {
    if (connection != null) {
      try {
        connection.close();
      } catch (Exception ignored) {
      }
      connection = null;
    }
  }

  /**
   * Ejecuta un comando RouterOS.
   * Reutiliza la misma sesión entre llamadas; reconecta una vez si el socket se cayó.
   */
  public final synchronized List<Map<String, String>> execute(String command) {
    try {
      // Settings reload on every call, so a switch between REST and the native API applies to the
      // next command.
      RouterSettings.loadConfig();
      if (RouterSettings.isRest()) {
        return CommandRunner.execute(command);
      }
      try {
        ensureConnected();
        return connection.execute(command);
      } catch (Exception ex) {
        // Router-side errors mean the socket still works, so they are rethrown without
        // reconnecting. Any other error is treated as a dropped connection and retried exactly
        // once; a second failure propagates.
        if (ex instanceof MikrotikApiException
            || (ex.getMessage() != null && ex.getMessage().contains("failure:"))) {
          throw ex;
        }
        LOG.warn("Conexión API interrumpida ({}). Reconectando con MikroTik...", ex.getMessage());
        try {
          if (connection != null) connection.close();
        } catch (Exception ignored) {
        }
        connection = null;
        ensureConnected();
        return connection.execute(command);
      }
    } catch (Throwable thrown) {
      // Checked exceptions such as MikrotikApiException leave unchanged despite the signature, so
      // callers see the original type.
      throw sneakyThrow(thrown);
    }
  }

  /** Rethrows any throwable, checked ones included, without declaring it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast is erased, so it never fails, and the original throwable is what gets thrown.
    throw (T) thrown;
  }

}
