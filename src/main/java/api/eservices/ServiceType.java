/*
 * Holds one service type's name and its PinOffer list; getProducts returns the stored list itself,
 * so callers share it.
 */
package api.eservices;

import java.util.List;

final class ServiceType {
    private String  name;
    private List<PinOffer> products;
    
    public ServiceType(String name, List<PinOffer> products) {
        this.name     = name;
        this.products = products;
    }

    public final String getName() {
        return this.name;
    }
    
    public final List<PinOffer> getProducts() {
        return this.products;
    }

}
