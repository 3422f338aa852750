/*
 * Loads the stored VC property, decrypts it with the secondary AES key and returns the code; it
 * returns null when the property is missing or empty, when it decrypts to empty, or when any step
 * throws.
 */
package api.licences_ml;

import api.AesCipher;
import api.AppUtils;

public final class ProductKeyReader {
   public static String readStoredCode() {
      try {
         String encryptedCode = AppUtils.loadProperties().getProperty("VC");
         if (encryptedCode == null || encryptedCode.isEmpty()) {
            return null;
         } else {
            String code = AesCipher.decryptWithSecondaryKey(encryptedCode);
            return code != null && !code.isEmpty() ? code : null;
         }
      } catch (Exception e) {
         return null;
      }
   }
}
