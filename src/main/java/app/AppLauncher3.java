package app;

import api.AppSetting;
import api.AppUtils;

import app.licence.LicenseChecker;
import app.look_and_feel.BarbyMetalLookAndFeelExample;
import app.look_and_feel.MetalCustomMetalLookAndFeel;
import app.look_and_feel.NimbusDarkLookAndFeel;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLightLaf;

import conexion.DatabaseConnectionManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

import javalin.ApiServer;

/**
 * Pasos de arranque que AppLauncher.main llama: una sola copia por carpeta de datos (antes del
 * mantenimiento de la base) y, tras él, el servidor REST y la interfaz (tema, base de datos,
 * licencia y login).
 */
final class AppLauncher3 {

    /** Se guarda (con su canal) para que el candado dure lo que dure el proceso. */
    private static FileLock lock;

    private AppLauncher3() {
    }

    /**
     * Toma un candado de archivo en la carpeta de datos. Devuelve false si otra copia del programa
     * ya lo tiene (misma carpeta de datos).
     */
    static synchronized boolean acquireSingleInstance() {
        if (lock != null) {
            return true;
        }
        try {
            FileChannel channel = new RandomAccessFile(new File(AppUtils.getDataDir(), "isypos.lock"), "rw").getChannel();
            FileLock acquired = channel.tryLock();
            if (acquired == null) {
                channel.close();
                return false;
            }
            lock = acquired;
            return true;
        } catch (OverlappingFileLockException | IOException e) {
            ErrorLog.report("INSTANCIA_UNICA", e);
            return false;
        }
    }

    /** Arranca el servidor REST para cajas adicionales, teléfonos y sucursales. */
    static void startMobileServer() {
        try {
            ApiServer.start();
        } catch (RuntimeException e) {
            // Sin servidor (p. ej. puerto ocupado) el punto de venta sigue funcionando.
            ErrorLog.report("SERVIDOR_API", e);
        }
    }

    /** Aplica el tema, abre la base de datos y pasa a la licencia, que lleva al login. */
    static void initialize() {
        applyLookAndFeel(AppSetting.LOOK_AND_FEEL.getInt());
        DatabaseConnectionManager.getInstance();
        new LicenseChecker().checkLicense();
    }

    /**
     * 1 METAL, 2 GRIS PLATEADO, 3 NIMBUS, 4 PINK, 5 WINDOWS CLÁSICO, 6 FLATLIGHT, 7 FLATDARK,
     * 8 NIMBUS OSCURO (el orden de la lista de temas de BusinessSettingsPanel).
     */
    private static void applyLookAndFeel(int theme) {
        try {
            switch (theme) {
                case 2 -> UIManager.setLookAndFeel(new MetalCustomMetalLookAndFeel());
                case 3 -> UIManager.setLookAndFeel(new NimbusLookAndFeel());
                case 4 -> UIManager.setLookAndFeel(new BarbyMetalLookAndFeelExample());
                case 5 -> UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsClassicLookAndFeel");
                case 6 -> UIManager.setLookAndFeel(new FlatLightLaf());
                case 7 -> UIManager.setLookAndFeel(new FlatDarkLaf());
                case 8 -> NimbusDarkLookAndFeel.install();
                default -> UIManager.setLookAndFeel(new MetalLookAndFeel());
            }
        } catch (Exception e) {
            // Fuera de Windows no existe el tema clásico: queda el tema por omisión.
            ErrorLog.report("TEMA " + theme, e);
        }
    }
}
