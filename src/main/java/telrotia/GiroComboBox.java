package telrotia;

import api.AppFonts;

/**
 * Giros (actividad del negocio) que reconoce el programa. El primero es el giro por omisión.
 */
public final class GiroComboBox extends JComboBoxSeguro<String> {

    @Override
    protected final String defaultComponentName() {
        return "giro";
    }

    public GiroComboBox() {
        super();
        super.setFont(AppFonts.getFont());
        this.addItem("ABARROTES / MISCELANEAS / FRUTAS Y VERDURAS / DULCERIAS");
        this.addItem("CARNICERIA");
        this.addItem("FARMACIA");
        this.addItem("FERRETERIA / TLAPALERIA / CONSTRUCCION");
        this.addItem("REFACCIONARIA");
    }
}
