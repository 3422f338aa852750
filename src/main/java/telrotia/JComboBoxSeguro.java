package telrotia;

import javax.swing.JComboBox;

/**
 * Base de los combos de la aplicación: cada subclase da el nombre por defecto del componente.
 */
public abstract class JComboBoxSeguro<T> extends JComboBox<T> {

    // Nombre por defecto del componente
    protected abstract String defaultComponentName();

    protected JComboBoxSeguro() {
        super();
        // Runs before any subclass constructor, so defaultComponentName must not depend on
        // subclass fields.
        super.setName(this.defaultComponentName());
    }
}
