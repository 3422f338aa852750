package api;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.regex.Pattern;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.ComputerSystem;
import oshi.hardware.HWDiskStore;
import oshi.hardware.HWPartition;
import oshi.hardware.HardwareAbstractionLayer;

/**
 * Generador de huella digital de hardware (HWID) usando OSHI.
 * Crea un identificador basado en el machine-id de Linux o en componentes físicos (disco, CPU, UUID).
 */
public final class MachineFingerprint {

    private static String cachedFingerprint = null;

    // Patrón compilado una sola vez para normalizar (limpiar) las cadenas
    private static final Pattern NON_ALPHANUMERIC = Pattern.compile("[^a-zA-Z0-9]");

    // Sal estática para la derivación PBKDF2
    private static final byte[] SALT = "iSypos_Enterprise_DRM_2026".getBytes(StandardCharsets.UTF_8);

    /**
     * Obtiene la huella digital única de la máquina de forma determinista.
     */
    public static synchronized String getFingerprint() {
        // Only a successful derivation is cached. The hardware-error path below returns without
        // caching, so a later call runs detection again.
        if (cachedFingerprint != null) return cachedFingerprint;

        // Any exception while probing, including an unexpected null from a system property or
        // OSHI, ends in the catch. That catch returns a value built from user name and
        // architecture and leaves the cache empty.
        try {
            // ESTRATEGIA LINUX: Priorizar Machine-ID (Inmune a cambios de firmware/hardware)
            String osName = System.getProperty("os.name").toLowerCase();
            boolean isLinux = osName.contains("linux");
            String baseValue = "";

            // On Linux a usable machine-id decides the value by itself, and the OSHI probe runs
            // only if baseValue is still empty afterwards. The user name is part of it, so a
            // different account on the same machine gets a different fingerprint.
            if (isLinux) {
                String sysId = "";
                // Read errors leave sysId empty. isPlaceholder treats empty as missing, so
                // detection falls through to the hardware strategy.
                try {
                    java.io.File f1 = new java.io.File("/etc/machine-id");
                    if (f1.exists() && f1.canRead()) {
                        sysId = java.nio.file.Files.readString(f1.toPath(), StandardCharsets.UTF_8).trim();
                    } else {
                        java.io.File f2 = new java.io.File("/var/lib/dbus/machine-id");
                        if (f2.exists() && f2.canRead()) {
                            sysId = java.nio.file.Files.readString(f2.toPath(), StandardCharsets.UTF_8).trim();
                        }
                    }
                } catch (Exception ignored) {}

                // Si tenemos un ID válido, priorizamos SOLO esto
                if (!isPlaceholder(sysId)) {
                    String user = System.getProperty("user.name");
                    baseValue = normalize(sysId) + normalize(user) + "LINUX_MACHINE_ID";
                }
            }

            // ESTRATEGIA DE SEGUNDO NIVEL (FALLBACK WINDOWS / SI FALLÓ LINUX)
            if (baseValue.isEmpty()) {
                SystemInfo systemInfo = new SystemInfo();
                HardwareAbstractionLayer hal = systemInfo.getHardware();
                ComputerSystem cs = hal.getComputerSystem();
                CentralProcessor processor = hal.getProcessor();

                String diskSerial = "";
                String uuidSO = cs.getHardwareUUID();
                String identificadorCPU = processor.getProcessorIdentifier().getProcessorID();

                // Detección de "Placa Genérica":
                // si el UUID del BIOS o el serial de la placa son placeholders,
                // el identificador depende del serial del disco.
                boolean weakHardware = isPlaceholder(uuidSO) || isPlaceholder(cs.getBaseboard().getSerialNumber());

                // When both the BIOS UUID and the baseboard serial look real, the disk serial
                // becomes a constant. Replacing a disk then leaves the fingerprint unchanged.
                if (!weakHardware) {
                    diskSerial = "OMITTED_FOR_UPGRADE";
                } else {
                    // DISCOS: Búsqueda robusta de identificador
                    List<HWDiskStore> diskStores = hal.getDiskStores();

                    // Prioridad 1: Volumen del Sistema
                    for (HWDiskStore disk : diskStores) {
                        for (HWPartition partition : disk.getPartitions()) {
                            String mount = partition.getMountPoint();
                            if (mount != null && (mount.equals("/") || mount.equalsIgnoreCase("C:\\") || mount.equalsIgnoreCase("C:"))) {
                                diskSerial = disk.getSerial();
                                break;
                            }
                        }
                        // The break above exits only the partition loop. This check stops the disk
                        // loop once the system volume's disk has a usable serial.
                        if (!diskSerial.isEmpty() && !isPlaceholder(diskSerial)) break;
                    }

                    // Prioridad 2: Búsqueda Genérica
                    if (isPlaceholder(diskSerial)) {
                        // Second pass, used when no usable system-volume serial was found. It
                        // takes any disk with a real serial and more than 60,000,000,000 bytes,
                        // preferring names that contain "0". If nothing matches, it uses
                        // "FALLBACK_DISK".
                        diskSerial = diskStores.stream()
                                .filter(d -> !isPlaceholder(d.getSerial()))
                                .filter(d -> d.getSize() > 60_000_000_000L)
                                .sorted((d1, d2) -> {
                                    if (d1.getName().contains("0")) return -1;
                                    if (d2.getName().contains("0")) return 1;
                                    return 0;
                                })
                                .map(d -> d.getSerial().trim())
                                .findFirst()
                                .orElse("FALLBACK_DISK");
                    }
                }

                // DETECCIÓN DE VM
                String man = cs.getManufacturer() != null ? cs.getManufacturer().toLowerCase() : "";
                String mod = cs.getModel() != null ? cs.getModel().toLowerCase() : "";
                // Matching is on lowercase text, so "VMware, Inc." and "QEMU" both count as a VM.
                boolean isVm = man.contains("vmware") || man.contains("virtualbox") || man.contains("qemu") || mod.contains("virtual");
                // The value is built from UUID, CPU ID, disk serial and VM status in that order.
                // Changing the order, the normalization or a constant changes every fingerprint
                // already issued.
                String vmStatus = isVm ? "VM_DETECTED" : "PHYSICAL_PC";

                // Componentes usados: UUID, CPU ID, Disco y estado de VM
                baseValue =
                        normalize(uuidSO) +
                                normalize(identificadorCPU) +
                                normalize(diskSerial) +
                                vmStatus;
            }

            // Derivamos la clave final con PBKDF2 (RFC 2898)
            cachedFingerprint = deriveKey(baseValue);
            return cachedFingerprint;

        } catch (Exception ex) {
            // En caso de fallo de hardware, usamos una clave derivada genérica (sin cachear)
            return deriveKey(System.getProperty("user.name") + System.getProperty("os.arch") + "HARDWARE_ERROR");
        }
    }

    /**
     * Example: "0000-0000" normalizes to "00000000" and counts as a placeholder. "To Be Filled By
     * O.E.M." becomes "TOBEFILLEDBYOEM" and matches the "TOBEFILLED" check.
     */
    private static boolean isPlaceholder(String s) {
        if (s == null || s.trim().isEmpty()) return true;
        String clean = normalize(s); // Ya incluye trim() y null-check
        if (clean.isEmpty()) return true;

        return clean.equalsIgnoreCase("UNKNOWN")
                || clean.contains("TOBEFILLED")
                || clean.matches("^[0]+$")
                || clean.matches("^[Ff]+$")
                || clean.equalsIgnoreCase("DEFAULTSTRING");
    }

    /**
     * Keeps only ASCII letters and digits, then uppercases. "ab-12 cd" becomes "AB12CD", so
     * separators and spacing never affect the result.
     */
    private static String normalize(String s) {
        if (s == null) return "";
        return NON_ALPHANUMERIC.matcher(s).replaceAll("").toUpperCase().trim();
    }

    /**
     * Deriva la huella base en una clave de hasta 32 caracteres Hex
     */
    private static String deriveKey(String baseValue) {
        // If PBKDF2 is unavailable, this falls back to plain SHA-256. That yields a different
        // 32-character value for the same input.
        try {
            // PBKDF2WithHmacSHA256 con 10,000 iteraciones
            PBEKeySpec spec = new PBEKeySpec(baseValue.toCharArray(), SALT, 10000, 256); // 256 bits = 32 bytes
            SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            byte[] hash = skf.generateSecret(spec).getEncoded();

            // Convertimos a Hex y nos quedamos con 32 caracteres
            StringBuilder hexString = new StringBuilder();
            for (byte b : hash) {
                String h = Integer.toHexString(0xff & b);
                // Pads single-digit bytes so each byte gives two characters. Example: 0x0A gives
                // "a", which is written as "0a".
                if (h.length() == 1) hexString.append('0');
                hexString.append(h);
            }

            String result = hexString.toString().toUpperCase();
            // 32 bytes give 64 hex characters. Only the first 32 are kept, which is 128 bits.
            return result.substring(0, Math.min(32, result.length()));

        } catch (Exception e) {
            // Fallback
            return sha256Hex(baseValue);
        }
    }

    /** SHA-256 de respaldo en caso de fallo de JCA */
    private static String sha256Hex(String data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(data.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                String hex = Integer.toHexString(0xff & b);
                if (hex.length() == 1) sb.append('0');
                sb.append(hex);
            }
            // SHA-256 always gives 64 hex characters, so taking 32 is always in range.
            return sb.toString().toUpperCase().substring(0, 32);
        } catch (Exception ex) {
            return "HASH_ERROR";
        }
    }
}
