/*
 * Creates timestamped backup files in one of two ways: it copies the local database file, or it
 * runs a mysqldump executable from the data folder against a configured MySQL server. Both paths
 * resolve the target folder through ensureDirectory, which falls back to the default backup
 * folder, and both name the output with currentTimestamp. The MySQL path reads connection settings
 * from a Properties object and checks the dump's exit code and output file before returning the
 * path.
 */
package api;

import conexion.DatabaseConnectionManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public final class DatabaseBackup {

    /**
     * Second resolution only, so two local copies taken within the same second get the same name
     * and the later one replaces the earlier.
     */
    private static final DateTimeFormatter timestampFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd_HHmmss");

    public static Path copyLocalDatabase(String backupDirectory) throws IOException {
        Path source = Paths.get(AppUtils.getDataDirectory(), AppStrings.DATABASE_FILE).toAbsolutePath().normalize();
        if (Files.isRegularFile(source) == false) {
            throw new IOException("No se encontró la base monocaja: " + source);
        }

        // Asks the open connection for a TRUNCATE WAL checkpoint so committed changes still in the
        // write-ahead log reach the main file before it is copied; any failure here is swallowed
        // and the copy goes ahead regardless.
        try {
            DatabaseConnectionManager connectionManager = DatabaseConnectionManager.getInstance();
            if (connectionManager != null) {
                try (Connection connection = connectionManager.getConnection();
                        Statement statement = connection != null ? connection.createStatement() : null) {
                    if (statement != null) {
                        statement.execute("PRAGMA wal_checkpoint(TRUNCATE);");
                    }
                }
            }
        } catch (Exception ignored) {
        }

        Path targetDirectory = ensureDirectory(backupDirectory);
        Path target = targetDirectory.resolve("isypos_" + currentTimestamp() + ".db");
        return Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
    }

    public static Path dumpMysql(String backupDirectory, Properties settings) throws IOException, InterruptedException {
        // Host, port, database and user are trimmed and must be non-blank, while the password is
        // optional, defaults to empty and is passed untrimmed.
        String host = getRequiredProperty(settings, "HOST");
        String port = getRequiredProperty(settings, "PORT");
        String database = getRequiredProperty(settings, "DATABASE");
        String user = getRequiredProperty(settings, "USER");
        String password = settings.getProperty("PASSWORD", "");

        Path executable = Paths.get(AppUtils.resolveDataFile("mysqldump.exe")).toAbsolutePath().normalize();
        if (Files.isRegularFile(executable) == false) {
            throw new IOException("No se encontró mysqldump.exe en la carpeta data: " + executable);
        }

        Path targetDirectory = ensureDirectory(backupDirectory);
        // Affects only the file name, e.g. "ventas.2024" becomes "ventas_2024"; the unmodified
        // name is still what is passed after --databases.
        String safeDatabase = database.replaceAll("[^A-Za-z0-9_-]", "_");
        Path output = targetDirectory.resolve("isypos_multicaja_" + safeDatabase + "_" + currentTimestamp() + ".sql");

        List<String> command = new ArrayList<String>();
        command.add(executable.toString());
        command.add("--host=" + host);
        command.add("--port=" + port);
        command.add("--user=" + user);
        // --single-transaction takes a consistent snapshot without table locks, and --databases
        // makes the dump include the CREATE DATABASE and USE statements.
        command.add("--single-transaction");
        command.add("--quick");
        command.add("--skip-lock-tables");
        command.add("--default-character-set=utf8mb4");
        command.add("--result-file=" + output.toString());
        command.add("--databases");
        command.add(database);

        ProcessBuilder processBuilder = new ProcessBuilder(command);
        processBuilder.redirectErrorStream(true);
        // The password goes through the MYSQL_PWD environment variable rather than a command-line
        // argument.
        processBuilder.environment().put("MYSQL_PWD", password);

        Process process = processBuilder.start();
        StringBuilder logOutput = new StringBuilder();
        // Errors are merged into this stream, and it is read to the end so the child cannot stall
        // on a full pipe; only about the first 4000 characters are kept for the error message.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (logOutput.length() < 4000) {
                    logOutput.append(line).append(System.lineSeparator());
                }
            }
        }

        int exitCode = process.waitFor();
        if (exitCode != 0) {
            Files.deleteIfExists(output);
            String detail = logOutput.toString().trim();
            throw new IOException("mysqldump terminó con código " + exitCode + (detail.isEmpty() ? "" : ": " + detail));
        }

        // A zero exit code is not enough: a missing or zero-byte result file is also treated as
        // failure and removed.
        if (Files.isRegularFile(output) == false || Files.size(output) == 0L) {
            Files.deleteIfExists(output);
            throw new IOException("mysqldump no generó un respaldo válido");
        }

        return output;
    }

    /**
     * Null or blank input selects the default backup folder; missing parent folders are created.
     */
    private static Path ensureDirectory(String backupDirectory) throws IOException {
        String directory = backupDirectory == null || backupDirectory.trim().isEmpty()
                ? AppUtils.getDefaultBackupDirectory()
                : backupDirectory;
        Path path = Paths.get(directory).toAbsolutePath().normalize();
        Files.createDirectories(path);
        return path;
    }

    /**
     * Throws an IOException naming the key when it is absent or only whitespace.
     */
    private static String getRequiredProperty(Properties settings, String key) throws IOException {
        String value = settings.getProperty(key, "").trim();
        if (value.isEmpty()) {
            throw new IOException("Falta configurar " + key + " para realizar el respaldo multicaja");
        }
        return value;
    }

    private static String currentTimestamp() {
        return LocalDateTime.now().format(timestampFormat);
    }

}
