/*
 * Builds a list of providers from JSON array text. Each provider holds its named service types,
 * and each service type holds the pin offers read from its entries. The constructor is private, so
 * parseProviders is the only way shown to obtain a Provider.
 */
package api.eservices;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Provider {
	
	private String name;
	private List<ServiceType> products;

	private Provider(String name, List<ServiceType> products) {
		this.name = name;
		this.products = products;
	}
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	/**
	 * @return the products
	 */
	public List<ServiceType> getProducts() {
		// Returns the same list that parseProviders built, so changes made through it show in this
		// provider.
		return products;
	}
	
	/**
	 * Expects an array of objects with "proveedor" and "data". Each data entry has "nombre" and
	 * its own "data" array of offers with descripcion, vigencia, codigo, monto, id and comision. A
	 * missing key or a wrong type throws JSONException. An empty array gives an empty list, and
	 * order follows the input.
	 */
	public static List<Provider> parseProviders(String data) {
		List<Provider> list = new ArrayList<>();
		JSONArray providerArr = new JSONArray(data);
		for (int i = 0; i < providerArr.length(); i++) {
			JSONObject providerObj = providerArr.getJSONObject(i);
			String provider = providerObj.getString("proveedor");
			List<ServiceType> products = new ArrayList<>();
			JSONArray dataArr = providerObj.getJSONArray("data");
			for (int j = 0; j < dataArr.length(); j++) {
				JSONObject productObj = dataArr.getJSONObject(j);
				String product = productObj.getString("nombre");
				List<PinOffer> pins = new ArrayList<>();
				JSONArray pinArr = productObj.getJSONArray("data");
				for (int k = 0; k < pinArr.length(); k++) {
					JSONObject pinObj = pinArr.getJSONObject(k);
					String description= pinObj.getString("descripcion");
					String valid_time = pinObj.getString("vigencia");
					String code = pinObj.getString("codigo");
					int amount = pinObj.getInt("monto");
					int pid = pinObj.getInt("id");
					// Read as double and then narrowed, so the float keeps any fractional part.
					float commission = (float) (pinObj.getDouble("comision"));
					pins.add(new PinOffer(commission, description, valid_time, code, amount, pid));
				}
				ServiceType st = new ServiceType(product, pins);
				products.add(st);
			}
			Provider prov = new Provider(provider, products);
			list.add(prov);
		}
		return list;
	}
}
