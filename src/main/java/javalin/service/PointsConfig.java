/*
 * Reads and writes the loyalty-points settings: whether points are enabled and how many points one
 * peso earns. When CatalogoClient reports the additional register as active, load and save go
 * through WalletClient.INSTANCE. Otherwise they use the local properties, which isEnabled and
 * getPointsPerPeso read and update writes through AppUtils.saveWalletSetting. Both read paths
 * replace a non-positive ratio with 1.
 */
package javalin.service;

import java.util.LinkedHashMap;
import java.util.Map;

import api.AppStrings;
import api.AppUtils;
import javalin.client.CatalogoClient;
import javalin.client.WalletClient;

/**
 * Configuración de puntos. Responsabilidades:
 *
 * <ul>
 *   <li>Leer la configuración actual (habilitar + puntos por $1).
 *   <li>Guardarla localmente o, con caja adicional activa, a través de {@code WalletClient}.
 * </ul>
 */
public final class PointsConfig {
  /** Configuración de puntos: habilitar y puntos por $1. */
  public static final class PointsSettings {
    public final boolean enabled;
    public final float pointsPerPeso;

    public PointsSettings(boolean enabled, float pointsPerPeso) {
      this.enabled = enabled;
      this.pointsPerPeso = pointsPerPeso;
    }
  }

  /** Lee la configuración actual. */
  public static PointsSettings load() {
    if (CatalogoClient.isCajaAdicionalActiva()) {
      var r = WalletClient.INSTANCE.getSettings();
      // A missing or unparseable puntosPorPeso defaults to 1, and zero or a negative value is also
      // forced to 1, e.g. -2 becomes 1.
      float pts = EntityMapper.getFloat(r, "puntosPorPeso", 1f);
      return new PointsSettings(EntityMapper.getBoolean(r, "habilitar"), pts > 0 ? pts : 1f);
    }
    new PointsConfig();
    return new PointsSettings(isEnabled(), getPointsPerPeso());
  }

  /** Guarda la configuración. */
  public static void save(boolean enabled, Float pointsPerPeso) {
    // The remote branch does not run the local check in update, so pointsPerPeso, possibly null,
    // is passed on unchanged.
    if (CatalogoClient.isCajaAdicionalActiva()) {
      WalletClient.INSTANCE.saveSettings(enabled, pointsPerPeso);
      return;
    }
    var config = new PointsConfig();
    config.update(enabled, pointsPerPeso);
  }

  public static boolean isEnabled() {
    // A missing ENABLE_LABEL property reads as "false"; only text equal to true, ignoring case,
    // enables points.
    return Boolean.parseBoolean(AppUtils.getProperties().getProperty(AppStrings.ENABLE_LABEL, "false"));
  }

  public static float getPointsPerPeso() {
    // Uses "1" when the property is unset; a parsed value of 0 or below is replaced by 1.
    float points = AppUtils.parseFloatSetting(AppUtils.getProperties().getProperty("1_PESO_EN_PUNTOS", "1"));
    return points > 0 ? points : 1f;
  }

  public final Map<String, Object> toMap() {
    Map<String, Object> values;
    (values = new LinkedHashMap<>()).put("habilitar", isEnabled());
    values.put("puntosPorPeso", getPointsPerPeso());
    return values;
  }

  /** Guarda localmente. Lanza IllegalArgumentException si pointsPerPeso ≤ 0. */
  public final Map<String, Object> update(boolean enabled, Float pointsPerPeso) {
    // Validation runs before any write, so a rejected ratio changes neither setting. A null ratio
    // skips the check and keeps the stored ratio, while enabled is still written.
    if (pointsPerPeso != null && pointsPerPeso <= 0) {
      throw new IllegalArgumentException("Indica cuántos puntos equivalen a $1");
    }
    AppUtils.saveWalletSetting(AppStrings.ENABLE_LABEL, Boolean.toString(enabled));
    if (pointsPerPeso != null) {
      AppUtils.saveWalletSetting("1_PESO_EN_PUNTOS", formatPoints(pointsPerPeso));
    }
    return toMap();
  }

  public static String formatPoints(float points) {
    // Whole values drop the decimal part through a long cast, e.g. 3.0f becomes "3", while 2.5f
    // stays "2.5".
    return points == Math.rint(points)
        ? String.valueOf((long) points)
        : String.valueOf(points);
  }
}
