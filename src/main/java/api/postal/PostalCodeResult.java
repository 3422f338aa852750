/*
 * Turns a postal-code lookup response into the state, municipality, postal code and list of
 * settlements. parse is the only way to create an instance, and it returns null rather than a
 * partial result.
 */
package api.postal;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PostalCodeResult {

	private int total;
	private String state;
	private String municipality;
	private String postalCode;
	private List<Settlement> settlements = new ArrayList<>();
	private boolean failed;
	private String message;

	private PostalCodeResult() {
	}

	public static PostalCodeResult parse(JSONObject json) {
		// A null response or a missing error flag counts as an error, and a data object without
		// estado is rejected too.
		if (json == null || json.optBoolean("error", true)) {
			return null;
		}
		JSONObject data = json.optJSONObject("data");
		if (data == null || !data.has("estado")) {
			return null;
		}

		PostalCodeResult res = new PostalCodeResult();
		res.failed = false;
		res.message = json.optString("message", "");
		res.state = data.optString("estado", "");
		res.municipality = data.optString("municipio", "");
		res.postalCode = data.optString("codigo_postal", "");

		// Settlements are read from a nested array also named data, and each missing field becomes
		// an empty string.
		JSONArray settlementsArr = data.optJSONArray("data");
		if (settlementsArr != null) {
			for (int i = 0; i < settlementsArr.length(); i++) {
				JSONObject obj = settlementsArr.getJSONObject(i);
				res.settlements.add(new Settlement(obj.optString("asentamiento", ""),
						obj.optString("tipo_asentamiento", ""), obj.optString("zona_asentamiento", "")));
			}
		}
		// The total comes from the response when present, otherwise from the number of parsed
		// settlements.
		res.total = data.optInt("total", res.settlements.size());
		return res;
	}

	public final String getState() {
		return state;
	}

	public final String getMunicipality() {
		return municipality;
	}

	public final List<Settlement> getSettlements() {
		return settlements;
	}
}
