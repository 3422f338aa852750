/*
 * Decides at startup whether the application runs fully licensed, in limited mode, or not at all.
 * The constructor reads and decrypts the stored licence key into the fields. checkLicense then
 * reloads it and, if the local key holds no expiry, tries online device activation. It then falls
 * back to an activation dialog, or measures days left and applies renewal, tolerance or
 * limited-mode rules. Every path that keeps the program running ends in launchApp, which checks
 * the machine environment before showing the login.
 */
package app.licence;

import api.AesCipher;
import api.AppSetting;
import api.AppStrings;
import api.AppUtils;
import api.MachineFingerprint;
import api.licences_ml.LicenceService;
import api.licences_ml.ProductKeyReader;

import app.ActivationDialog;
import app.AppLauncher2;

import java.io.File;
import java.util.Date;
import java.util.Properties;

import javax.swing.JDialog;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LicenseChecker {

    private static final Logger LOGGER = LogManager.getLogger(LicenseChecker.class);

    private String deviceId;
    private int majorVersion;
    private int minorVersion;
    /**
     * Decrypted plain text of the stored key, seven fields joined by semicolons.
     */
    private String licenseData;
    /**
     * An empty value means no usable licence; checkLicense branches on that.
     */
    private String expiryDate;
    private String machineName;
    private String checksum;
    /**
     * Also used as the blocked level in limited mode, with 1 as the fallback when it is not
     * positive.
     */
    private int seats;

    public LicenseChecker() {
        loadLicense();
    }

    /**
     * Passes only when three checks hold: the system property equals the stored machineName, the
     * database file exists, and the current fingerprint equals the decrypted CODE setting.
     */
    private boolean verifyEnvironment() {
        return System.getProperty(AppStrings.machinePropertyKey()).equals(machineName)
                && AppUtils.fileExists(AppUtils.getDataDirectory() + AppStrings.DATABASE_FILE)
                && MachineFingerprint.getFingerprint().equals(AesCipher.decryptWithSecondaryKey(AppSetting.CODE.getValue()));
    }

    /**
     * Field order matches the order loadLicense parses, so a saved key reloads into the same
     * fields.
     */
    private String buildLicenseString() {
        return AesCipher.encryptWithPrimaryKey(
                majorVersion + ";" + minorVersion + ";" + deviceId + ";" + machineName + ";" + expiryDate + ";" + checksum + ";" + seats);
    }

    /**
     * Looks for the key in up to three rounds, one second apart. Each round checks AppSetting.LK,
     * then the loaded settings, then properties/g.properties under the working directory, and
     * stops at the first non-empty value.
     */
    private void loadLicense() {
        String rawLk = null;
        int intentos = 0;

        // Busca la clave "LK" en la configuracion, luego en g.properties; hasta 3 intentos
        while (intentos < 3) {
            // Reloading on every round lets a value written by another process between rounds be
            // picked up.
            AppSetting.reload();

            String candidato = AppSetting.LK.getValue();
            if (candidato == null) {
                candidato = "";
            }
            if (candidato != null && !candidato.isEmpty()) {
                rawLk = candidato;
                break;
            }

            candidato = AppUtils.loadSettings().getProperty("LK");
            if (candidato != null && !candidato.isEmpty()) {
                rawLk = candidato;
                break;
            }

            String rutaG = System.getProperty("user.dir") + File.separator + "properties" + File.separator + "g.properties";
            if (AppUtils.fileExists(rutaG)) {
                Properties gProps = AppUtils.loadProperties(rutaG);
                candidato = gProps != null ? gProps.getProperty("LK") : null;
                if (candidato != null && !candidato.isEmpty()) {
                    rawLk = candidato;
                    break;
                }
            }

            try {
                Thread.sleep(1000);
                intentos++;
            } catch (InterruptedException ie) {
                // Restores the interrupt flag and gives up searching; the key then stays unset.
                Thread.currentThread().interrupt();
                break;
            }
        }

        // With no key found, decryption gets an empty string instead of null.
        if (rawLk == null) {
            rawLk = "";
        }

        licenseData = AesCipher.decryptWithPrimaryKey(rawLk);

        if (!licenseData.isEmpty()) {
            try {
                String[] parts = licenseData.split(";");
                // Fields are major;minor;deviceId;machineName;expiry;checksum;seats. A key with
                // only five fields takes the else branch and is wiped.
                if (parts.length >= 7) {
                    majorVersion = Integer.parseInt(parts[0]);
                    minorVersion = Integer.parseInt(parts[1]);
                    deviceId = parts[2].trim();
                    machineName = parts[3];
                    expiryDate = parts[4];
                    checksum = parts[5];
                    seats = Integer.parseInt(parts[6]);
                } else {
                    AppUtils.saveSetting("LK", "");
                    expiryDate = "";
                }
            } catch (RuntimeException ignored) {
                AppUtils.saveSetting("LK", "");
                expiryDate = "";
            }
        }

        // Clears any expiry left by an earlier load, since checkLicense calls this again after the
        // constructor.
        if (licenseData.isEmpty()) {
            expiryDate = "";
        }
    }

    public final void checkLicense() {
        // Reloads so that settings changed since construction, such as after activation, are seen.
        loadLicense();

        // Online activation is tried only when there is no local licence, a stored product code
        // and an internet connection.
        if (expiryDate.isEmpty()
                && ProductKeyReader.readStoredCode() != null
                && AppUtils.isInternetAvailable()) {
            LicenceService.LicenceStatus deviceStatus = LicenceService.validateDeviceCredential();
            if (!deviceStatus.offline && deviceStatus.succeeded) {
                // A non-positive levelBlocked counts as one seat.
                seats = deviceStatus.levelBlocked > 0 ? deviceStatus.levelBlocked : 1;
                majorVersion = deviceStatus.licenceId;
                minorVersion = deviceStatus.detailLicenceId;

                if (deviceStatus.expiresAt != null && !deviceStatus.expiresAt.isEmpty()) {
                    expiryDate = deviceStatus.expiresAt;
                }

                // The rebuilt key and a separately encrypted expiry under DDE are both saved, so
                // the next load succeeds offline.
                AppUtils.saveSetting("LK", buildLicenseString());
                AppUtils.saveSetting("DDE", AesCipher.encryptWithPrimaryKey(expiryDate));
            }
        }

        // Still unlicensed, so the activation dialog is shown. The program exits if it is not
        // activated, and this method returns either way without launching.
        if (expiryDate.isEmpty()) {
            ActivationDialog dlg = new ActivationDialog(null, AppStrings.ACTIVATE_LABEL, true);
            if (!dlg.isActivated()) {
                AppUtils.exit(0);
            }
            return;
        }

        // An unparsable expiry is replaced with today's formatted date, so it is treated as
        // expiring today.
        if (AppUtils.parseDate(expiryDate) == null) {
            expiryDate = AppUtils.formatDate(new Date());
        }

        // Keeps only the part before the first space, dropping any time of day.
        String date = expiryDate.split(" ")[0];
        JDialog mensage = new JDialog();
        mensage.setIconImage(AppUtils.loadImage("icon.png"));
        mensage.setAlwaysOnTop(true);
        int daysLeft = AppUtils.daysUntil(date);
        // Expired or expiring today: first ask the server whether the licence was renewed.
        if (daysLeft <= 0) {
            boolean tryRenew = true;
            boolean serverFailed = false;
            if (AppUtils.isInternetAvailable() && tryRenew) {
                LicenceService.LicenceStatus status = LicenceService.validateDeviceCredential();
                if (!status.offline && status.succeeded) {
                    // A non-positive levelBlocked keeps the current seat count if positive, else
                    // 1; with levelBlocked 0 and seats 3, seats stays 3.
                    seats = status.levelBlocked > 0 ? status.levelBlocked : (seats > 0 ? seats : 1);
                    majorVersion = status.licenceId;
                    minorVersion = status.detailLicenceId;
                    if (status.expiresAt != null && !status.expiresAt.isEmpty()) {
                        expiryDate = status.expiresAt;
                    }
                    AppUtils.saveSetting("LK", buildLicenseString());
                    AppUtils.saveSetting("DDE", AesCipher.encryptWithPrimaryKey(expiryDate));
                    // Only an active status launches directly in full mode; otherwise serverFailed
                    // makes the date checks below run in limited mode.
                    if (status.active) {
                        AppUtils.limitedMode = false;
                        AppSetting.reload();
                        AppUtils.showInfo("LICENCIA RENOVADA",
                                "Su pago ha sido verificado. Licencia renovada hasta: " + expiryDate, 6);
                        launchApp(mensage);
                        return;
                    }
                    serverFailed = true;
                } else if (!status.offline && !status.succeeded) {
                    LicenceService.clearCredentials();
                    AppUtils.showWarning("LICENCIA",
                            "La licencia de este equipo fue eliminada o revocada. Registre nuevamente el equipo.", 6);
                    ActivationDialog dlg = new ActivationDialog(null, AppStrings.ACTIVATE_LABEL, true);
                    if (!dlg.isActivated()) {
                        AppUtils.exit(0);
                    }
                    return;
                }
            }

            // Uses the possibly server-updated expiry, so a renewed date gives remainingDays above
            // zero.
            String fechaConsulta = (expiryDate != null && !expiryDate.isEmpty())
                    ? expiryDate.split(" ")[0]
                    : AppUtils.formatDate(new Date());
            int remainingDays = AppUtils.daysUntil(fechaConsulta);
            int toleranceRemaining = AppUtils.toleranceDaysLeft(fechaConsulta);
            boolean withinTolerance = AppUtils.isWithinTolerance(fechaConsulta);

            if (remainingDays > 0) {
                AppUtils.limitedMode = serverFailed;
                if (serverFailed) {
                    AppUtils.blockedLevel = seats > 0 ? seats : 1;
                    AppUtils.showWarning("LICENCIA NO ACTIVA",
                            "El servidor no confirmó una licencia activa. Revise la asignación de licencia del equipo.",
                            6);
                }
                launchApp(mensage);
                return;
            }

            // Inside the grace period the program runs in full mode, but a warning is shown and
            // the payment link is opened unless suppressed.
            if (withinTolerance) {
                AppUtils.limitedMode = false;
                String msg;
                String tit;
                // Zero days means it expires today; a positive tolerance count means it has
                // expired with days of grace left; otherwise today is the last grace day.
                if (remainingDays == 0) {
                    tit = "Aviso: Licencia Vence Hoy / 5 DÍAS DE TOLERANCIA";
                    msg = "Su licencia vence hoy. Cuenta con 5 días de tolerancia para renovar.";
                } else if (toleranceRemaining > 0) {
                    tit = "Aviso: Licencia Vencida / " + toleranceRemaining + " DÍAS DE TOLERANCIA";
                    msg = "Su licencia venció el " + fechaConsulta
                            + ". Cuenta con " + toleranceRemaining
                            + " día(s) de tolerancia para renovar antes de operar en modo limitado.";
                } else {
                    tit = "Aviso: Último día de tolerancia";
                    msg = "Hoy es el último día de tolerancia de su licencia. A partir de mañana el sistema operará en modo limitado.";
                }
                AppUtils.showWarning(tit, msg, 7);
                if (!AppUtils.suppressPaymentLink) {
                    LicenceService.openPaymentLink();
                }
            } else {
                // Past tolerance, the program still launches but limited to the stored seat count.
                AppUtils.limitedMode = true;
                AppUtils.blockedLevel = seats > 0 ? seats : 1;
                AppUtils.showWarning("LICENCIA Y TOLERANCIA VENCIDAS",
                        "Su licencia y los 5 días de tolerancia han concluido. El sistema funcionará en modo limitado.",
                        8);
                if (!AppUtils.suppressPaymentLink) {
                    LicenceService.openPaymentLink();
                }
            }
            launchApp(mensage);
            return;
        }

        AppUtils.limitedMode = false;
        // A valid licence with five or fewer days left shows a notice with the count in its title.
        if (daysLeft <= 5) {
            String suffix = AppUtils.decodeText(".(\u00ae=C,-=U\u00ae#U-=");
            AppUtils.showNotice(AppUtils.decodeText("\u00aewjtpMC:jdf\u00f1dj@C\u00bfs\u00fayjn@C@C-yqjs@s") + " / " + daysLeft + " " + suffix, AppUtils.decodeText(",fdvfsefCuf\u00f1fsCtvgjdjf\u00f1ufCt@mepCf\u00f1CtvCdvf\u00f1u@Cq@s@Cdp\u00f1uj\u00f1v@sCejtgsvu@\u00f1epCefCmptCcf\u00f1fgjdjptCefmCqv\u00f1upCefCwf\u00f1u@Cj=\u00fcqpt"));
        }
        launchApp(mensage);
    }

    /**
     * A failed environment check still lets the program run in limited mode if the database file
     * exists. Without that file it logs the path, warns and exits.
     */
    private void launchApp(JDialog dlg) {
        boolean env = verifyEnvironment();
        if (env) {
            AppUtils.syncModeFlags();
            AppLauncher2 l = AppLauncher2.getInstance();
            l.showLogin(dlg);
        } else {
            String archivo = AppUtils.getDataDirectory() + AppStrings.DATABASE_FILE;
            if (AppUtils.fileExists(archivo)) {
                AppUtils.limitedMode = true;
                AppUtils.syncModeFlags();
                AppLauncher2 l = AppLauncher2.getInstance();
                l.showLogin(dlg);
            } else {
                AppUtils.log("b/b", archivo);
                AppUtils.showWarning(AppStrings.DATABASE_LABEL, "NO ENCONTRADA, EL PROGRAMA SE CERRARA", 3);
                AppUtils.exit(0);
            }
        }
    }
}
