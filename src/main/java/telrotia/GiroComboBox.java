package telrotia;

import api.AppFonts;

import javax.swing.DefaultComboBoxModel;

/**
 * Giros (actividad del negocio) que reconoce el programa. El primero es el giro por omisión.
 */
public final class GiroComboBox extends JComboBoxSeguro<String> {

    /**
     * Called from the JComboBoxSeguro constructor before this constructor runs, so it returns a
     * constant and reads no fields.
     */
    @Override
    protected final String defaultComponentName() {
        return "giro";
    }

    public GiroComboBox() {
        super();
        super.setFont(AppFonts.getFont());
        // Insertion order is display order. The first item added becomes selected, which makes it
        // the default giro.
        this.addItem("ABARROTES / MISCELANEAS / FRUTAS Y VERDURAS / DULCERIAS");
        this.addItem("CARNICERIA");
        this.addItem("FARMACIA");
        this.addItem("FERRETERIA / TLAPALERIA / CONSTRUCCION");
        this.addItem("REFACCIONARIA");
    }

    /** A stored giro missing from the list is added, so saving the settings keeps it. */
    @Override
    public void setSelectedItem(Object giro) {
        // Only non-empty values not yet in the model are added. Null or empty goes straight to the
        // base call.
        if (giro != null && !giro.toString().isEmpty()
                && ((DefaultComboBoxModel<String>) getModel()).getIndexOf(giro) < 0) {
            this.addItem(giro.toString());
        }
        super.setSelectedItem(giro);
    }
}
