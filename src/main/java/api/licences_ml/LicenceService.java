/*
 * Drives the device's licence lifecycle against a remote API through ApiV3Client. It covers e-mail
 * OTP activation, device registration, entitlement checks, postal lookups, feedback and crash
 * reports, and the calls made after activation read the stored device credential from
 * ProductKeyReader. Successful entitlement replies pass through storeVariables and storeTokens,
 * which persist server-supplied configuration and service tokens into the application properties,
 * before parseEntitlement turns the payload into a LicenceStatus. Configuration variables are
 * resolved in layers: the in-memory variableCache, then encrypted VAR_ properties, then the
 * server, with the stored copy as a last resort. Unreachable-server cases map to an offline status
 * rather than a failure, so callers can tell an outage from a rejected licence.
 */
package api.licences_ml;

import api.AesCipher;
import api.AppSetting;
import api.AppStrings;
import api.AppUtils;
import api.CountryData;
import api.MachineFingerprint;
import api.postal.PostalCodeResult;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JTextField;

import org.json.JSONObject;

public final class LicenceService {

    /**
     * Process-wide copy of resolved variable values, keyed by the name exactly as it was passed or
     * sent; getVariable also adds the upper-cased name after a server fetch. ConcurrentHashMap
     * lets several threads read and write it without extra locking.
     */
    private static final ConcurrentHashMap<String, String> variableCache = new ConcurrentHashMap<>();

    /**
     * Blanks the VC, LK and DDE properties rather than removing them, then reloads AppSetting so
     * that settings it holds see the cleared values.
     */
    public static void clearCredentials() {
        AppUtils.saveProperty("VC", "");
        AppUtils.saveProperty("LK", "");
        AppUtils.saveProperty("DDE", "");
        AppSetting.reload();
    }

    /**
     * Asks the server for this device's entitlement using the stored credential. A 401 with a body
     * is a definite rejection and yields a failure with a message, and a success with a body
     * refreshes stored variables and tokens before parsing. Everything else, including server
     * errors and unreachable hosts, is reported as offline instead of failed.
     */
    public static LicenceStatus validateDeviceCredential() {
        String licenceKey = ProductKeyReader.readStoredCode();
        // No stored credential gives a failure whose message is null.
        if (licenceKey == null) {
            return LicenceStatus.failure(null);
        }
        final ApiV3Client.ApiResponse response = ApiV3Client.getDeviceEntitlement(licenceKey);
        if (response.statusCode == 401 && response.body != null) {
            return LicenceStatus.failure("Credencial no autorizada o revocada");
        }
        if (response.isSuccess() && response.body != null) {
            storeVariables(response.body);
            storeTokens(response.body);
            return parseEntitlement(response.body);
        }
        return LicenceStatus.offlineStatus();
    }

    /**
     * Sends the licence key and the text of the e-mail field to the OTP request endpoint and
     * returns whether that call succeeded; a null field sends a null e-mail.
     */
    public static boolean validateLicenceKey(final String licenceKey, final JTextField emailField) {
        final String email = emailField != null ? emailField.getText() : null;
        return ApiV3Client.requestEmailOtp(licenceKey, email);
    }

    /**
     * Exchanges the verification token and the typed code through verifyEmailOtp and returns its
     * text unchanged.
     */
    public static String fetchLicenceText(final String verificationToken, final String code) {
        return ApiV3Client.verifyEmailOtp(verificationToken, code);
    }

    /**
     * Registers this machine under the licence key, sending the machine fingerprint with the
     * e-mail, OTP code and host probe JSON. A null or empty key fails without any network call;
     * otherwise applyActivationResponse interprets the reply and persists the credential.
     */
    public static LicenceStatus activateLicence(final String licenceKey, final String email,
                                                 final String code, final JSONObject hostProbe) {
        if (licenceKey == null || licenceKey.isEmpty()) {
            return LicenceStatus.failure(null);
        }
        final ApiV3Client.ApiResponse response = ApiV3Client.registerDevice(licenceKey,
                MachineFingerprint.getFingerprint(), email, code, hostProbe);
        return applyActivationResponse(response);
    }

    public static PostalCodeResult lookupLicenceDetail(final String zipCode, final String country) {
        final String credential = ProductKeyReader.readStoredCode();
        // The e-mail is only used as a fallback identity when there is no device credential
        final String email = (credential == null || credential.isEmpty()) ? CountryData.getInstance().getEmail() : null;
        // With neither a credential nor an e-mail there is no identity to send, so no request is
        // made.
        if ((credential == null || credential.isEmpty()) && (email == null || email.isEmpty())) {
            return null;
        }
        final ApiV3Client.ApiResponse p = ApiV3Client.getZipcodeInfo(zipCode, country, credential, email);
        // Null is returned for every non-success or empty reply as well as for the
        // missing-identity case above.
        if (p.isSuccess() && p.body != null) {
            return PostalCodeResult.parse(p.body);
        }
        return null;
    }

    /**
     * Turns the registration reply into a LicenceStatus. The device credential is encrypted with
     * the secondary key and saved as VC before anything else; if reading, encrypting or saving it
     * throws, the activation is reported as offline and no variables or tokens are stored. Replies
     * without device_credential fall through to the error branch.
     */
    private static LicenceStatus applyActivationResponse(final ApiV3Client.ApiResponse response) {
        if (response.isSuccess() && response.body != null && response.body.has("device_credential")) {
            try {
                final String token = response.body.getString("device_credential");
                if (token != null) {
                    AppUtils.saveProperty("VC", AesCipher.encryptWithSecondaryKey(token));
                }
            } catch (Exception ex) {
                return LicenceStatus.offlineStatus();
            }
            // When the body has its own variables or tokens block these calls store only that
            // block; the calls on the entitlement object below store its nested blocks too, so
            // both sets end up saved.
            storeVariables(response.body);
            storeTokens(response.body);
            final JSONObject entitlement = response.body.optJSONObject("entitlement");
            if (entitlement != null) {
                storeVariables(entitlement);
                storeTokens(entitlement);
                // The entitlement object has no nested entitlement, so parseEntitlement reads its
                // fields directly.
                return parseEntitlement(entitlement);
            }
            // No entitlement in the reply, so the status comes from a separate entitlement request
            // with the credential just saved.
            return validateDeviceCredential();
        }
        final String detail = response.body != null ? response.body.optString("detail", null) : null;
        // A status code of -1 from ApiV3Client is mapped to offline; any other error becomes a
        // failure carrying the server's detail text, or null when there is none.
        if (response.statusCode == -1) {
            return LicenceStatus.offlineStatus();
        }
        return LicenceStatus.failure(detail);
    }

    /**
     * Copies server variables into the cache and into encrypted VAR_<NAME> properties. The block
     * is taken from the top level, or from entitlement.variables only when the top level has none.
     * Names starting with BOT_ in any case and SUPPORT_BOT_ENABLED are skipped, and blank values
     * are ignored so they never overwrite a stored value. Example: {'link_pago': ' x '} caches
     * link_pago as 'x' and saves VAR_LINK_PAGO.
     */
    private static void storeVariables(final JSONObject body) {
        if (body == null) {
            return;
        }
        JSONObject variables = body.optJSONObject("variables");
        if (variables == null) {
            final JSONObject entitlement = body.optJSONObject("entitlement");
            if (entitlement != null) {
                variables = entitlement.optJSONObject("variables");
            }
        }
        if (variables == null) {
            return;
        }
        for (final String name : variables.keySet()) {
            final String upperName = name.toUpperCase(Locale.ROOT);
            if (upperName.startsWith("BOT_")) {
                continue;
            }
            if (upperName.equals("SUPPORT_BOT_ENABLED")) {
                continue;
            }
            final String val = variables.optString(name, null);
            if (val != null && !val.trim().isEmpty()) {
                // The cache uses the server's spelling of the name while the property key is
                // upper-cased, so a later lookup in another case misses the cache but still finds
                // the property.
                variableCache.put(name, val.trim());
                try {
                    // An encryption or save failure is swallowed, leaving the value only in the
                    // cache for this process.
                    AppUtils.saveProperty("VAR_" + name.toUpperCase(), AesCipher.encryptNonEmpty(val.trim()));
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Returns a variable with its description. Unless forceRefresh is set, the encrypted stored
     * copy is tried first. Then the server is asked with the stored credential, and a non-blank
     * answer is cached under both the given and the upper-cased name and saved. If that yields
     * nothing, the stored copy is read again, so a forced refresh still returns the old value when
     * offline. Returns null for a blank name or when no value is found anywhere.
     */
    public static ConfigVariable getVariable(final String variableName, final boolean forceRefresh) {
        if (variableName == null || variableName.trim().isEmpty()) {
            return null;
        }

        final String upper = variableName.toUpperCase();
        if (!forceRefresh) {
            try {
                final String encrypted = AppUtils.readProperty("VAR_" + upper);
                if (encrypted != null && !encrypted.trim().isEmpty()) {
                    final String decrypted = AesCipher.decryptQuietly(encrypted.trim());
                    // Stored values that still point at the retired products host are discarded
                    if (decrypted != null && decrypted.contains("api-products.pos-vendor.example")) {
                        // Value, description and both cache spellings are cleared, so neither the
                        // server fallback below nor later resolves can return the discarded value.
                        AppUtils.removeProperty("VAR_" + upper);
                        AppUtils.removeProperty("VAR_DESC_" + upper);
                        variableCache.remove(variableName);
                        variableCache.remove(upper);
                    } else {
                        final String encDesc = AppUtils.readProperty("VAR_DESC_" + upper);
                        // A missing description property gives an empty description.
                        final String decDesc = encDesc != null ? AesCipher.decryptQuietly(encDesc.trim()) : "";
                        variableCache.put(variableName, decrypted);
                        return new ConfigVariable(variableName, decrypted, decDesc);
                    }
                }
            } catch (Exception e) {
            }
        }

        try {
            final String licenceKey = ProductKeyReader.readStoredCode();
            if (licenceKey != null && !licenceKey.isEmpty()) {
                final ApiV3Client.ApiResponse response = ApiV3Client.getVariables(variableName, licenceKey);
                if (response.isSuccess() && response.body != null) {
                    final String value = response.body.optString("value", "");
                    final String description = response.body.optString("description", "");
                    // A blank server value counts as no answer and leaves the stored copy
                    // untouched.
                    if (value != null && !value.trim().isEmpty()) {
                        final String trimmedValue = value.trim();
                        final String trimmedDescription = description != null ? description.trim() : "";
                        variableCache.put(variableName, trimmedValue);
                        variableCache.put(upper, trimmedValue);
                        try {
                            AppUtils.saveProperty("VAR_" + upper, AesCipher.encryptNonEmpty(trimmedValue));
                            // An empty description is saved as an empty string instead of being
                            // passed to encryptNonEmpty.
                            AppUtils.saveProperty("VAR_DESC_" + upper,
                                    trimmedDescription.isEmpty() ? "" : AesCipher.encryptNonEmpty(trimmedDescription));
                        } catch (Exception e) {
                        }
                        return new ConfigVariable(variableName, trimmedValue, trimmedDescription);
                    }
                }
            }
        } catch (Exception e) {
        }

        // Server unreachable or no value: fall back to the locally stored copy
        try {
            // After the discard above this finds no property and returns null.
            final String encrypted = AppUtils.readProperty("VAR_" + upper);
            if (encrypted == null || encrypted.trim().isEmpty()) {
                return null;
            }
            final String value = AesCipher.decryptQuietly(encrypted.trim());
            final String encDesc = AppUtils.readProperty("VAR_DESC_" + upper);
            final String description = encDesc != null ? AesCipher.decryptQuietly(encDesc.trim()) : "";
            return new ConfigVariable(variableName, value, description);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Resolves without forcing a server round trip: cache first, then the stored property, then
     * getVariable.
     */
    public static String getVariableValue(final String variableName, final String defaultValue) {
        return resolveVariable(variableName, defaultValue, false);
    }

    /**
     * Resolves a variable to a trimmed non-blank value or to defaultValue. Without forceRefresh it
     * checks the cache under the exact name, then the VAR_ property, and only then calls
     * getVariable, which may ask the server. With forceRefresh both local steps are skipped and
     * getVariable goes to the server first. Example: a never-seen name with no stored credential
     * makes getVariable return null, so defaultValue comes back.
     */
    public static String resolveVariable(final String variableName, final String defaultValue, final boolean forceRefresh) {
        if (variableName == null || variableName.trim().isEmpty()) {
            return defaultValue;
        }
        if (!forceRefresh) {
            final String cached = variableCache.get(variableName);
            if (cached != null && !cached.trim().isEmpty()) {
                return cached.trim();
            }
            try {
                final String encrypted = AppUtils.readProperty("VAR_" + variableName.toUpperCase());
                if (encrypted != null && !encrypted.trim().isEmpty()) {
                    final String decrypted = AesCipher.decryptQuietly(encrypted.trim());
                    // The decrypted text is cached so the next call for this exact name skips
                    // decryption.
                    variableCache.put(variableName, decrypted);
                    return decrypted;
                }
            } catch (Exception e) {
            }
        }

        final ConfigVariable variable = getVariable(variableName, forceRefresh);
        if (variable != null && variable.value != null && !variable.value.trim().isEmpty()) {
            return variable.value.trim();
        }
        return defaultValue;
    }

    /**
     * Drops the exact-name cache entry and resolves with forceRefresh, so the server is asked
     * first, then the stored copy, then defaultValue.
     */
    public static String refreshVariable(final String variableName, final String defaultValue) {
        variableCache.remove(variableName);
        return resolveVariable(variableName, defaultValue, true);
    }

    /**
     * Opens the link from the link_pago variable, or the built-in checkout URL when the variable
     * resolves to nothing.
     */
    public static void openPaymentLink() {
        final String defaultLink = "https://www.mercadopago.com.mx/subscriptions/checkout?preapproval_plan_id=YOUR_PREAPPROVAL_PLAN_ID";
        final String link = resolveVariable("link_pago", defaultLink, false);
        AppUtils.openUrl(link);
    }

    /**
     * Sends the trimmed text to the feedback endpoint under the stored credential and returns
     * whether the call succeeded; blank text or no credential returns false without a request.
     */
    public static boolean checkLicence(final String key) {
        if (key == null || key.trim().isEmpty()) {
            return false;
        }
        final String licenceKey = ProductKeyReader.readStoredCode();
        if (licenceKey == null || licenceKey.isEmpty()) {
            return false;
        }
        final ApiV3Client.ApiResponse response = ApiV3Client.sendFeedback(licenceKey, key.trim());
        return response.isSuccess();
    }

    /**
     * Sends a crash report under the stored credential and returns whether the server accepted it.
     * Any Throwable raised while building or sending the report is caught and turned into false,
     * so reporting never throws into the caller.
     */
    public static boolean reportError(final String system, final Throwable throwable, final String extra, final String app) {
        try {
            final String licenceKey = ProductKeyReader.readStoredCode();
            if (licenceKey == null || licenceKey.isEmpty()) {
                return false;
            }

            String exceptionMessage = "";
            String stackTrace = "";
            if (throwable != null) {
                final StringWriter sw = new StringWriter();
                throwable.printStackTrace(new PrintWriter(sw));
                stackTrace = sw.toString();
                // The message falls back to the simple class name when getMessage is null, e.g.
                // new IllegalStateException() reports 'IllegalStateException'.
                exceptionMessage = throwable.getMessage() != null ? throwable.getMessage() : throwable.getClass().getSimpleName();
            }
            if (system != null && !system.isEmpty()) {
                // Example: system 'POS' with message 'timeout' gives '[POS] timeout'.
                exceptionMessage = "[" + system + "] " + (exceptionMessage != null ? exceptionMessage : "");
            }

            // Gives text of the form '<os name> (<arch>) / Java <version>' from JVM system
            // properties.
            final String environment = System.getProperty("os.name") + " (" + System.getProperty("os.arch") + ") / Java " + System.getProperty("java.version");

            final ApiV3Client.ApiResponse response = ApiV3Client.reportCrash(licenceKey,
                    exceptionMessage, stackTrace,
                    extra,
                    !app.isEmpty() ? app : "1.0.30.0",
                    environment);
            return response.isSuccess();
        } catch (final Throwable t) {
            return false;
        }
    }

    /**
     * Saves service tokens from a tokens block at the top level, or under entitlement.tokens when
     * the top level has none. Each token accepts several key spellings and the first non-blank one
     * wins. The eservices and store tokens are written only where no value exists yet, both in the
     * main properties and in their own files; the zipcodes and email tokens are stored encrypted
     * as ZT and ET and overwritten whenever they differ.
     */
    private static void storeTokens(final JSONObject body) {
        if (body == null) {
            return;
        }
        JSONObject tokensBlock = body.optJSONObject("tokens");
        if (tokensBlock == null) {
            final JSONObject entitlement = body.optJSONObject("entitlement");
            if (entitlement != null) {
                tokensBlock = entitlement.optJSONObject("tokens");
            }
        }
        if (tokensBlock == null) {
            return;
        }
        try {
            // props is a snapshot loaded once before any save below, so every check in this method
            // reads values as they were at its start.
            final Properties props = AppUtils.loadProperties();
            boolean changed = false;

            String eToken = tokensBlock.optString("eservices", "").trim();
            if (eToken.isEmpty()) {
                eToken = tokensBlock.optString("e_servicios", "").trim();
            }
            if (!eToken.isEmpty()) {
                // Only an empty T is filled; an existing value is never replaced by the server's
                // token.
                final String currentT = props.getProperty("T", "").trim();
                if (currentT.isEmpty()) {
                    AppUtils.saveProperty("T", eToken);
                    changed = true;
                }
                try {
                    // The token is also written to the separate ES properties file when loading it
                    // returns null or it has no T; failures here do not stop the remaining tokens.
                    final String esFilePath = AppUtils.resolvePath(AppStrings.ES_PROPERTIES_PATH);
                    final Properties esProps = AppUtils.loadPropertiesFrom(esFilePath);
                    if (esProps == null || esProps.getProperty("T", "").trim().isEmpty()) {
                        AppUtils.saveEsProperty("T", eToken);
                    }
                } catch (Exception ignored) {
                }
            }

            String storeToken = tokensBlock.optString("store", "").trim();
            if (storeToken.isEmpty()) {
                storeToken = tokensBlock.optString("tienda_online", "").trim();
            }
            if (!storeToken.isEmpty()) {
                final String currentStore = props.getProperty("STORE_TOKEN", "").trim();
                if (currentStore.isEmpty()) {
                    AppUtils.saveProperty("STORE_TOKEN", storeToken);
                    changed = true;
                }
                try {
                    final Properties authProps = AppUtils.loadAuthProperties();
                    // Same fill-if-empty rule for AUTH_TOKEN in the auth properties.
                    if (authProps == null || authProps.getProperty("AUTH_TOKEN", "").trim().isEmpty()) {
                        AppUtils.saveAuthProperty("AUTH_TOKEN", storeToken);
                    }
                } catch (Exception ignored) {
                }
            }

            String zipcodesToken = tokensBlock.optString("zipcodes", "").trim();
            if (zipcodesToken.isEmpty()) {
                zipcodesToken = tokensBlock.optString("zipcode", "").trim();
            }
            if (zipcodesToken.isEmpty()) {
                zipcodesToken = tokensBlock.optString("zt", "").trim();
            }
            if (zipcodesToken.isEmpty()) {
                zipcodesToken = tokensBlock.optString("ZT", "").trim();
            }
            if (!zipcodesToken.isEmpty()) {
                final String encCurrent = props.getProperty("ZT", "").trim();
                // The comparison is on the decrypted value, so the same token already stored is
                // not saved again.
                final String decCurrent = AesCipher.decryptQuietly(encCurrent);
                if (decCurrent.isEmpty() || !decCurrent.equals(zipcodesToken)) {
                    AppUtils.saveProperty("ZT", AesCipher.encryptNonEmpty(zipcodesToken));
                    changed = true;
                }
            }
            // Migrate the legacy plain-text key to the encrypted one
            if (props.containsKey("ZIPCODE_TOKEN")) {
                final String legacyZip = props.getProperty("ZIPCODE_TOKEN", "").trim();
                // The legacy value is copied only when ZT was empty in the snapshot; the legacy
                // key is removed either way.
                if (!legacyZip.isEmpty() && props.getProperty("ZT", "").trim().isEmpty()) {
                    AppUtils.saveProperty("ZT", AesCipher.encryptNonEmpty(legacyZip));
                }
                AppUtils.removeProperty("ZIPCODE_TOKEN");
            }

            String emailToken = tokensBlock.optString("email", "").trim();
            if (emailToken.isEmpty()) {
                emailToken = tokensBlock.optString("mail", "").trim();
            }
            if (emailToken.isEmpty()) {
                emailToken = tokensBlock.optString("et", "").trim();
            }
            if (emailToken.isEmpty()) {
                emailToken = tokensBlock.optString("ET", "").trim();
            }
            if (!emailToken.isEmpty()) {
                final String encCurrent = props.getProperty("ET", "").trim();
                final String decCurrent = AesCipher.decryptQuietly(encCurrent);
                if (decCurrent.isEmpty() || !decCurrent.equals(emailToken)) {
                    AppUtils.saveProperty("ET", AesCipher.encryptNonEmpty(emailToken));
                    changed = true;
                }
            }
            // Same one-time migration of the legacy e-mail token into ET.
            if (props.containsKey("EMAIL_TOKEN")) {
                final String legacyEmail = props.getProperty("EMAIL_TOKEN", "").trim();
                if (!legacyEmail.isEmpty() && props.getProperty("ET", "").trim().isEmpty()) {
                    AppUtils.saveProperty("ET", AesCipher.encryptNonEmpty(legacyEmail));
                }
                AppUtils.removeProperty("EMAIL_TOKEN");
            }

            // Only writes of T, STORE_TOKEN, ZT and ET set changed; side-file writes and
            // migrations do not trigger a reload.
            if (changed) {
                AppSetting.reload();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds a LicenceStatus from the entitlement object if present, otherwise from the body
     * itself. Missing fields default to active false; status, expiry and current day null;
     * daysLeft null when absent or JSON null; and levelBlocked, licenceId and detailLicenceId 1. A
     * non-blank terminal_id is saved as TERMINAL_ID as a side effect, with storage errors ignored.
     */
    private static LicenceStatus parseEntitlement(final JSONObject body) {
        final JSONObject entitlement = body.optJSONObject("entitlement");
        final JSONObject work = entitlement != null ? entitlement : body;

        final boolean active = work.optBoolean("active", false);
        final String status = work.optString("status", null);
        final String expiresAt = work.optString("expires_at", null);
        final Integer daysLeft = work.has("days_left") && !work.isNull("days_left")
                ? Integer.valueOf(work.getInt("days_left")) : null;

        final int levelBlocked = work.has("level_blocked") ? work.optInt("level_blocked", 1) : 1;
        final int licenceId = work.optInt("id_licence", 1);
        final int detailLicenceId = work.optInt("id_detail_licence", 1);
        final String currentDay = work.optString("current_day", null);

        if (work.has("terminal_id") && !work.isNull("terminal_id")) {
            final String tid = work.optString("terminal_id", "").trim();
            if (!tid.isEmpty()) {
                try {
                    AppUtils.storeValue("TERMINAL_ID", tid);
                } catch (Exception ignored) {
                }
            }
        }

        // succeeded is true whenever a reply was parsed; whether the licence is active comes only
        // from the active field.
        return new LicenceStatus(true, active, status, expiresAt, daysLeft,
                levelBlocked, licenceId, detailLicenceId, currentDay, false, null);
    }

    /**
     * Result of a licence call: succeeded false is a rejection, succeeded with offline set means
     * the server was not reached, and succeeded without offline carries parsed entitlement data.
     */
    public static final class LicenceStatus {
        public final boolean succeeded;
        public final boolean active;
        private String status;
        public final String expiresAt;
        private Integer daysLeft;
        public final int levelBlocked;
        public final int licenceId;
        public final int detailLicenceId;
        private String currentDay;
        public final boolean offline;
        public final String message;

        LicenceStatus(final boolean succeeded, final boolean active, final String status,
                      final String expiresAt, final Integer daysLeft, final int levelBlocked,
                      final int licenceId, final int detailLicenceId, final String currentDay,
                      final boolean offline, final String message) {
            this.succeeded = succeeded;
            this.active = active;
            this.status = status;
            this.expiresAt = expiresAt;
            this.daysLeft = daysLeft;
            this.levelBlocked = levelBlocked;
            this.licenceId = licenceId;
            this.detailLicenceId = detailLicenceId;
            this.currentDay = currentDay;
            this.offline = offline;
            this.message = message;
        }

        /**
         * Rejection with an optional server message; the numeric fields are 0, unlike
         * parseEntitlement's default of 1.
         */
        static LicenceStatus failure(final String message) {
            return new LicenceStatus(false, false, null, null, null, 0, 0, 0, null, false, message);
        }

        /**
         * No-connection result: succeeded but inactive, with offline set and a fixed message.
         */
        static LicenceStatus offlineStatus() {
            return new LicenceStatus(true, false, null, null, null, 0, 0, 0, null, true,
                    "No hay conexión con el servidor.");
        }
    }

    /**
     * One configuration variable as returned by getVariable; the description is empty when none
     * was stored.
     */
    public static final class ConfigVariable {
        private String name;
        public final String value;
        public final String description;

        public ConfigVariable(final String name, final String value, final String description) {
            this.name = name;
            this.value = value;
            this.description = description;
        }
    }

}
