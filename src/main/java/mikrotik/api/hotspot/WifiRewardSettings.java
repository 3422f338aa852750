/*
 * Reads the Wi-Fi reward settings (enabled flag, minimum amount and reward profile) from the
 * shared local database through a lazily created singleton. Each getter reads the current stored
 * value on every call and falls back to a default.
 */
package mikrotik.api.hotspot;

import java.security.SecureRandom;

import mikrotik.api.store.LocalDatabase;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WifiRewardSettings 
{
    private static final Logger logger = LogManager.getLogger(WifiRewardSettings.class);
    private static WifiRewardSettings instance;
    private final LocalDatabase settings = LocalDatabase.getInstance();
    private final SecureRandom random = new SecureRandom();

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized WifiRewardSettings getInstance() 
    {
        if (instance == null) 
        {
            instance = new WifiRewardSettings();
        }
        return instance;
    }

    public final boolean isRewardEnabled() 
    {
        String val = settings.getConfig("WIFI_REWARD_ENABLED", "false");
        // Only "true" in any letter case, or "1", counts as enabled.
        return "true".equalsIgnoreCase(val) || "1".equals(val);
    }

    public final double getMinAmount() 
    {
         try 
         {
             String val = settings.getConfig("WIFI_REWARD_MIN_AMOUNT", "80.0");
             // A blank or unparseable value falls back to 80.0. Surrounding spaces are trimmed, so
             // " 95 " gives 95.0.
             return (val == null || val.trim().isEmpty()) ? 80.0 : Double.parseDouble(val.trim());
         } 
         catch (NumberFormatException e) 
         {
             return 80.0;
         }
    }

    public final String getRewardProfile() 
    {
        return settings.getConfig("WIFI_REWARD_PROFILE", "30-MINUTO");
    }
}
