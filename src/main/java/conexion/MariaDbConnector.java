/*
 * Checks at construction whether a MariaDB server is reachable with the given host, port, database
 * and credentials, and reports the outcome through isConnected.
 */
package conexion;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public final class MariaDbConnector {
	
    private String host;
		private String port;
		private boolean connected;

    public MariaDbConnector(String host, String port, String baseDatos, String usuario, String contrasena) {
			this.host = host;
			this.port = port;

			// Cargar el controlador
			try {
				Class.forName("org.mariadb.jdbc.Driver");
			} catch (ClassNotFoundException e) {
				throw new RuntimeException("Error al cargar el controlador de MariaDB", e);
			}

			// Formar la URL de conexión
			String url = "jdbc:mariadb://" + this.host + ":" + this.port + "/" + (baseDatos != null ? baseDatos : "");

			// The connection is opened only as a test and closed right away by try-with-resources.
			// Any SQLException just leaves connected false.
			try (Connection conn = DriverManager.getConnection(url, usuario, contrasena)) {
				this.connected = true;
			} catch (SQLException e) {
				this.connected = false;
			}
    }


		// Método para saber si la conexión es exitosa
		public final boolean isConnected() {
			return connected;
		}
}
