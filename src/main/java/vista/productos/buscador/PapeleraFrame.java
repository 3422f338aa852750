package vista.productos.buscador;

import api.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

import modelo.producto.Producto;

/**
 * Single window listing hidden products. It is built on the first mostrar call and reused
 * afterwards, so all callers share the same frame, panel and product list.
 */
public final class PapeleraFrame extends JFrame {
    /*---------------------------------------------------------------------------
     *                              Atributos
     *---------------------------------------------------------------------------*/
    // Instancia única (singleton) de la papelera, usada para reutilizar la ventana
    // y su estado (recarga, foco, etc.) sin recrearla cada vez que se abre.
    private static PapeleraFrame instancia;
    // Lista de productos que comparte el panel de la papelera
    private final ArrayList<Producto> productos = new ArrayList<>();
    // Componente que muestra la tabla de productos eliminados (ocultos)
    private final ProductSearchPanel panelProductos = new ProductSearchPanel(productos);
    /*---------------------------------------------------------------------------
     *                              Métodos
     *---------------------------------------------------------------------------*/
    /**
     * Muestra la vista de Papelera de productos.
     *
     * Si la papelera ya existe (singleton), reutiliza la misma instancia
     * para evitar múltiples ventanas abiertas y simplemente recarga su contenido.
     *
     * @param listener Acción opcional que se ejecutará al seleccionar un producto
     * @return instancia de la papelera en uso (nueva o reutilizada)
     */
    public static PapeleraFrame mostrar(Consumer<List<Producto>> listener) {
        // Si no existe, crear nueva instancia
        if(instancia == null) instancia = new PapeleraFrame();
        // Si ya existe, refrescar resultados y asegurar que se muestre al frente
        else instancia.recargar();
        // Restaurar el estado normal de la ventana
        instancia.setExtendedState(JFrame.NORMAL);
        // Dar el foco y asegurarse de que quede visible al frente
        instancia.setVisible(true);
        // toFront and requestFocus alone may not raise the window on every platform. Briefly
        // setting always-on-top pushes it above other windows, and clearing it again keeps it from
        // staying pinned there.
        instancia.toFront();
        instancia.requestFocus();
        instancia.setAlwaysOnTop(true);
        instancia.setAlwaysOnTop(false);
        // Registrar la acción local al seleccionar un elemento de la tabla
        if(listener != null) instancia.panelProductos.setLocalListener(listener);
        // A null listener leaves any local listener set on an earlier call in place, because the
        // panel is reused between calls.
        return instancia;
    }
    // Define la acción global cuando se selecciona un item de la tabla
    public static void establecerAccion(Consumer<List<Producto>> listener) {
        // Registra una acción global (un listener/callback) que se ejecutará cuando se seleccione un ítem de la tabla de productos
        ProductSearchPanel.addGlobalListener(listener);
    }
    // Constructor privado para evitar instanciación directa
    private PapeleraFrame() {
        // The constructor loads the products itself, since mostrar only calls recargar when the
        // instance already exists.
        super("PAPELERA DE PRODUCTOS");
        // Icono de la ventana (desde recursos)
        ImageIcon iconWindow = AppUtils.loadImageIcon("a/papelera_25x25.png");
        if (iconWindow != null) super.setIconImage(iconWindow.getImage());
        // Closing hides the frame instead of disposing it, so the next mostrar call reuses the
        // same instance and panel.
        super.setDefaultCloseOperation(HIDE_ON_CLOSE);
        super.setSize(1000, 650);
        // Recargar el mismo panel con los productos ocultos
        recargar();
        // Agregar tabla de productos
        super.add(panelProductos);
        // Centrar en pantalla
        super.setLocationRelativeTo(null);
    }
    // Recarga los productos ocultos en el panel
    private void recargar() {
        // Queries the hidden products on every reload, so the table reflects the current state
        // each time the window is reopened.
        panelProductos.setProducts(new Producto().getProductosOcultos());
    }
}
