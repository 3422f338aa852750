package api.eservices;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

/**
 * Sonidos de aviso de las ventas de E-SERVICIOS, leídos de los recursos del programa. Un sonido
 * que no está en los recursos (o un equipo sin audio) no suena.
 */
final class AudioStreamer {

    static final String confirmationSound = "/s/confirmacion.wav";
    static final String cancelSound = "/s/cancelar.wav";

    private AudioStreamer() {
    }

    /**
     * The resource path is absolute from the classpath root.
     */
    static void play(String resource) {
        try (InputStream in = AudioStreamer.class.getResourceAsStream(resource)) {
            if (in == null) {
                return;
            }
            Clip clip = AudioSystem.getClip();
            // The clip loads the whole sound when opened, so the stream can close at the end of
            // the try while the clip plays on.
            clip.open(AudioSystem.getAudioInputStream(new BufferedInputStream(in)));
            // Returns at once; the sound plays in the background.
            clip.start();
        } catch (Exception ex) {
            // Sin dispositivo de audio: la venta sigue sin sonido.
        }
    }
}
