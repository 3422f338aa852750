package api.eservices;

import api.AesCipher;
import api.AppStrings;

import org.json.JSONObject;

/**
 * Compra de recargas y pines en el servicio de E-SERVICIOS. El pedido viaja cifrado en "secret"
 * ({telefono, producto}), como el requestid del segundo paso en ServicesClient. Devuelve la
 * respuesta del servicio, o un error con "message" si ServicesClient no obtuvo ninguna.
 */
final class BuyPinClient {

    private BuyPinClient() {
    }

    /** producto es el id de la oferta de psr.isy. */
    static JSONObject buyRecharge(String telephone, String producto, String key, String token) {
        // Recharges and pins build the request and handle the answer the same way. They differ
        // only in the ServicesClient call.
        return answer(ServicesClient.purchaseRecharge(key, token, request(telephone, producto)));
    }

    /** producto es el id de la oferta de psp.isy. */
    static JSONObject buyPin(String telephone, String producto, String key, String token) {
        return answer(ServicesClient.purchasePin(key, token, request(telephone, producto)));
    }

    private static JSONObject request(String telephone, String producto) {
        JSONObject pedido = new JSONObject();
        pedido.put("telefono", telephone);
        pedido.put("producto", producto);
        JSONObject data = new JSONObject();
        // Only the encrypted JSON is sent, so the phone and product never appear unencrypted in
        // the request.
        data.put("secret", AesCipher.encryptWithSecondaryKey(pedido.toString()));
        return data;
    }

    // ServicesClient devuelve null cuando ya avisó del fallo.
    private static JSONObject answer(JSONObject response) {
        // The substitute carries error=true and a message, so callers only need to check "error"
        // and read "message".
        if (response == null) {
            JSONObject error = new JSONObject();
            error.put("error", true);
            error.put("message", AppStrings.VERIFY_MESSAGE + " " + AppStrings.RECHARGE_ERROR_MESSAGE);
            return error;
        }
        return response;
    }
}
