/*
 * Keeps a single price window. The first call to show builds the frame and its panel; later calls
 * reuse them and copy the new product list into the panel. Every call then clears the panel, loads
 * the given rows and brings the window to the front. The panel is held in a static field, so the
 * static show method can reach it after construction.
 */
package vista.productos.precios;

import api.AppUtils;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.JFrame;

import modelo.producto.Producto;

public final class PreciosTiendasFrame extends JFrame
{
    private final ArrayList<Producto> productos;
    
    private static PreciosTiendasFrame instance;
    private static PreciosTiendasPanel panel;

    public static PreciosTiendasFrame show( ArrayList<String[]> filas, ArrayList<Producto> productos )
    {
        if( instance == null )
        {
            instance = new PreciosTiendasFrame( filas, productos );
        }
        else {
            panel.setProductos( productos );
        }
        panel.clear();
        panel.setData(filas);
        instance.toFront();
        instance.setVisible(true);
        return instance;
    }
    
    private PreciosTiendasFrame( ArrayList<String[]> filas, ArrayList<Producto> productos )
    {
        this.productos = productos;
        panel = new PreciosTiendasPanel(productos);
        panel.clear();
        panel.setData(filas);
        
        setTitle("PRECIOS EN TIENDAS");
        setLayout( new BorderLayout() );
        setSize(800, 520);
        setLocationRelativeTo(null);
        setVisible(true);
        setAlwaysOnTop(true);
        setResizable( true );
        toFront();
        setIconImage( AppUtils.loadIcon("price_25x25.png").getImage() );
        add(panel, BorderLayout.CENTER );
    }
}
