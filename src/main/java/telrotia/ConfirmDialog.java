package telrotia;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import api.AppStrings;
import api.AppUtils;

/**
 * Diálogo modal de confirmación binaria con dos botones predefinidos, atajos de teclado
 * y un checkbox opcional.
 *
 * <p><b>Resultado</b> ({@link #getResult()}):
 * <ul>
 *   <li>{@code 0} — el usuario presionó el botón <b>Sí</b> / tecla {@code S} / {@code Y}.</li>
 *   <li>{@code 1} — el usuario presionó el botón <b>No</b> / tecla {@code N}.</li>
 *   <li>{@code -1} — el diálogo fue cerrado por otro medio (clic en la X de la ventana,
 *       tecla {@code Escape}, o programáticamente).</li>
 * </ul>
 *
 * <p><b>Checkbox opcional</b>: solo se instancia cuando el constructor público completo
 * recibe un texto de opción no vacío. {@link #isOptionChecked()} devuelve {@code false}
 * si no hay checkbox o no está seleccionado.
 *
 * <p><b>Atajos de teclado</b> capturados mediante
 * {@link java.awt.KeyboardFocusManager#addKeyEventDispatcher}:
 * <ul>
 *   <li>{@code S} / {@code Y} — equivalente al botón {@code Sí} (resultado 0).</li>
 *   <li>{@code N} — equivalente al botón {@code No} (resultado 1).</li>
 *   <li>{@code ESC} — cancela el diálogo (resultado -1).</li>
 *   <li>{@code ←} — transfiere el foco al botón {@code Sí}.</li>
 *   <li>{@code →} — transfiere el foco al botón {@code No}.</li>
 * </ul>
 */
public final class ConfirmDialog extends JDialog implements ActionListener  
{
    /**
     * Código de resultado de la operación.
     * 
     * <ul>
     *   <li>{@code 0}  — confirmación positiva ({@code Sí} / {@code S} / {@code Y}).</li>
     *   <li>{@code 1}  — negación ({@code No} / {@code N}).</li>
     *   <li>{@code -1} — cierre sin decisión ({@code ESC} / X de la ventana / programático).</li>
     * </ul>
     */
    private int result = -1; 

    /**
     * Manejador de eventos de teclado; despachador registrado en el {@link java.awt.KeyboardFocusManager}  
     * mientras el diálogo está visible. Se elimina al cerrar el diálogo a través de 
     * {@link WindowAdapter#windowClosed} y de {@link #dispose()}.
     */
    private final KeyEventDispatcher  dispatcher;

    /**
     * Checkbox opcional. {@code null} cuando el constructor no recibió texto no vacío
     * para la opción.
     */
    private JCheckBox optionCheckBox; 
    
    /**
     * Botón afirmativo ({@code S} / {@code Y}). Se resalta en verde al recibir el foco.
     */
    JButton yesButton;	

    /**
     * Botón negativo ({@code N}). Se resalta en verde al recibir el foco.
     */
    JButton noButton;

    /**
     * Construye el diálogo centrado sobre el {@link java.awt.Component} dado, sin checkbox
     * de opción.
     *
     * @param p       componente propietario; puede ser {@code null}.
     * @param title   texto de la barra de título del diálogo.
     * @param message mensaje descriptivo; admite saltos de línea literales ({@code \n}) y
     *                espacios consecutivos (se sustituyen por {@code &nbsp;} en el HTML interno).
     * @param icon    ícono que se muestra a la izquierda del mensaje.
     */
    public ConfirmDialog( final Component p, final String title, final String message, final ImageIcon icon ) 
    {
        this( p, title, message, icon, null, false );
    }

    /**
     * Construye el diálogo centrado sobre el {@link Window} dado, sin checkbox de opción.
     * Delega en {@link #ConfirmDialog(Window, String, String, ImageIcon, String, boolean)}
     * con {@code optionText = null}.
     *
     * @param p       ventana propietaria.
     * @param title   texto de la barra de título del diálogo.
     * @param message mensaje descriptivo; admite saltos de línea literales ({@code \n}) y
     *                espacios consecutivos.
     * @param icon    ícono que se muestra a la izquierda del mensaje.
     */
    public ConfirmDialog( final Window p, final String title, final String message, final ImageIcon icon ) 
    {
        this( p, title, message, icon, null, false );
    }

    /**
     * Construye el diálogo sobre la {@link Window} que contiene al {@link Component} dado,
     * obtenida mediante {@link javax.swing.SwingUtilities#getWindowAncestor}. Si {@code p}
     * es {@code null}, la ventana de referencia también es {@code null}. Los parámetros de
     * la opción se ignoran: nunca se crea checkbox.
     *
     * @param p             componente propietario.
     * @param title         texto de la barra de título.
     * @param message       mensaje descriptivo.
     * @param icon          ícono para el lado izquierdo del mensaje.
     * @param optionText    no se usa.
     * @param optionChecked no se usa.
     */
    private ConfirmDialog( final Component p, final String title, final String message, final ImageIcon icon, final String optionText, final boolean optionChecked ) 
    {
        // A Window is used as is; any other component gives its window ancestor, which is null if
        // it is not yet in a window.
        this( p == null            ? null
            : p instanceof Window  ? (Window) p
                                   : SwingUtilities.getWindowAncestor(p),
            title, message, icon, null, false );
    }

    /**
     * Constructor principal. Realiza todas las tareas de inicialización en orden:
     * <ol>
     *   <li>Layout {@link BorderLayout}; mensaje envuelto en HTML en negrita a 15px,
     *       con saltos de línea y espacios convertidos.</li>
     *   <li>Panel de botones {@link FlowLayout} con {@link #yesButton} y {@link #noButton};
     *       {@link #yesButton} es el botón por defecto.</li>
     *   <li>Panel sur: checkbox opcional (si hay texto) encima de la fila de botones, o
     *       solo la fila de botones si no hay texto.</li>
     *   <li>Configuración de ventana: cierre {@link WindowConstants#DISPOSE_ON_CLOSE};
     *       tamaño fijo; {@link WindowAdapter} en {@code windowClosing} y
     *       {@code windowClosed} (este último desregistra {@link #dispatcher}).</li>
     *   <li>Registro del {@link #dispatcher} de teclado y foco inicial sobre {@link #yesButton}.</li>
     *   <li>Llamada a {@link #setVisible(boolean)} con {@code true}.</li>
     * </ol>
     *
     * @param w             ventana propietaria; {@code null} para un diálogo sin propietario.
     * @param title         texto de la barra de título.
     * @param message       mensaje; cada línea se convierte en un {@code <div>} de HTML,
     *                      y cada {@code ' '} en {@code &nbsp;}.
     * @param icon          ícono a la izquierda del mensaje.
     * @param optionText    etiqueta del checkbox; {@code null} o vacío = sin checkbox.
     * @param optionChecked estado inicial del checkbox; solo relevante si se crea checkbox.
     */
    public ConfirmDialog(final Window w, final String title, final String message, final  ImageIcon icon, final String optionText,  final boolean optionChecked) 
    {
        super(w, title, Dialog.ModalityType.APPLICATION_MODAL);

        AppUtils.configureWindow(this);
        super.toFront();

        /* checkbox opcional solo si hay texto */
        if (optionText != null && !optionText.trim().isEmpty()) {
            optionCheckBox = new JCheckBox(optionText);
            optionCheckBox.setSelected(optionChecked);
            optionCheckBox.setFocusPainted(false);
            optionCheckBox.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 14));
            optionCheckBox.setCursor(new Cursor(Cursor.HAND_CURSOR));
        }

        /* fabricación de botones */
        yesButton = createDialogButton( "Sí", AppUtils.loadIcon("ok_25x25.png"), true);
        noButton = createDialogButton( "No", AppUtils.loadIcon("cancel_red_25x25.png"), false);

        // Yes is both the root pane default and the first button in the row, so Enter chooses it
        // unless a focused button handles Enter itself.
        final JButton defaultButton = yesButton;

        /* layout principal */
        setLayout(new BorderLayout());

        /* mensaje principal: una línea HTML por cada salto de línea */
        final String[] lines     = message.split("\n");
        // Message text goes into the HTML unescaped, so '<' and '&' are read as markup.
        final StringBuilder htmlBuilder = new StringBuilder("<html><body style='text-align: center; font-family: " + AppStrings.FONT_FAMILY 
                + "; font-size: 15px; font-weight: bold; margin: 0; padding: 0;'>");
        // Each line becomes its own div, and spaces become &nbsp; so runs of spaces are kept and
        // lines do not wrap at spaces. split drops trailing empty strings, so trailing newlines
        // add no blank lines.
        for (final String line : lines) htmlBuilder.append("<div>")
                                             .append(line.replaceAll(" ", "&nbsp;"))
                                             .append("</div>");
        htmlBuilder.append("</body></html>");

        final JLabel messageLabel = new JLabel();
        messageLabel.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 15));
        messageLabel.setText(htmlBuilder.toString());
        messageLabel.setHorizontalAlignment(SwingConstants.CENTER);
        messageLabel.setBorder(BorderFactory.createEmptyBorder(15, 10, 15, 20));

        /* panel de botones */
        final JPanel buttonsPanel = new JPanel( new FlowLayout(FlowLayout.CENTER, 20, 10));
        buttonsPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 12, 10));
        buttonsPanel.add(defaultButton);
        buttonsPanel.add(noButton);

        /* ícono de mensaje */
        final JLabel iconLabel = new JLabel(icon);
        iconLabel.setBorder(BorderFactory.createEmptyBorder(15, 20, 15, 10));

        add(iconLabel, BorderLayout.WEST);
        add(messageLabel, BorderLayout.CENTER);

        /* panel sur dinámico (solo si hay checkbox) */
        if (optionCheckBox != null) {
            final JPanel south = new JPanel();
            south.setLayout(new BoxLayout(south, BoxLayout.Y_AXIS));

            final JPanel optionPanel = new JPanel( new FlowLayout(FlowLayout.CENTER, 0, 0));
            optionPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 4, 10));
            optionPanel.setOpaque(false);
            optionPanel.add(optionCheckBox);

            south.add(optionPanel);
            south.add(buttonsPanel);

            add(south, BorderLayout.SOUTH);
        } else {
            add(buttonsPanel, BorderLayout.SOUTH);
        }

        /* configuración ventana */
        getRootPane().setDefaultButton(defaultButton);

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);

        /* autoajuste de tamaño */
        pack();
        // Minimum 380×175, or 400×205 with the checkbox; otherwise the packed size plus a margin.
        // Example: packed 420×150 without checkbox gives 450×175.
        setSize( Math.max(   (optionCheckBox != null) ? 400 : 380, getWidth()  + 30),
                 Math.max(   (optionCheckBox != null) ? 205 : 175, getHeight() + ((optionCheckBox != null) ? 35 : 25)));
        
        // Both are null for an unowned dialog, which then centres on screen.
        setLocationRelativeTo( getOwner() != null ? getOwner() : getParent() );

        /* listener de cierre */
        addWindowListener( new WindowAdapter()
        {
            @Override
            public void windowClosing( WindowEvent e )
            {
                // Closing through the window's X always reports -1.
                result = -1;
            }

            // Desregistra el KeyEventDispatcher
            @Override
            public void windowClosed(final WindowEvent e) 
            {
                // The field is read when the window closes, after the constructor has assigned it.
                // Removal is repeated in dispose; removeKeyEventDispatcher ignores a dispatcher
                // that is not registered, so the second removal has no effect.
                if (dispatcher != null) {
                    KeyboardFocusManager.getCurrentKeyboardFocusManager()
                                        .removeKeyEventDispatcher(dispatcher);
                }
            }
        });


        /* Teclas de acceso directo */
        dispatcher = event ->  
        {
            // While registered, the dispatcher sees every key press in the application, not only
            // those aimed at a button. S, Y, N or Escape therefore decide even while the checkbox
            // has focus.
            if ( event.getID() == KeyEvent.KEY_PRESSED ) 
            {
                final int keyCode = event.getKeyCode();

                switch (keyCode) 
                {
                    case KeyEvent.VK_S, KeyEvent.VK_Y -> {result = 0; dispose(); }  
                    case KeyEvent.VK_N                -> {result = 1; dispose(); }
                    case KeyEvent.VK_ESCAPE           -> {result = -1; dispose(); }
                    case KeyEvent.VK_LEFT             -> {yesButton.requestFocus(); }
                    case KeyEvent.VK_RIGHT            -> {noButton.requestFocus(); }
                    default -> { }
                }
            }

            // Returning false lets the event continue through normal dispatch, so a focused button
            // still receives Enter.
            return false;
        };

        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispatcher);
        // Queued so it runs from the modal event loop once the dialog is showing, when the button
        // can take focus.
        SwingUtilities.invokeLater(() -> yesButton.requestFocusInWindow());
        // The dialog is modal, so this call blocks until it is disposed and the constructor
        // returns only then. Read getResult and isOptionChecked after construction.
        setVisible(true);
    }

    
    /**
     * Fabrica un botón estándar para el diálogo con ícono, texto y comportamiento de foco:
     * fondo verde al recibir el foco y restablecimiento al color de fábrica al perderlo.
     * Se agrega {@code this} como {@link java.awt.event.ActionListener} y un
     * {@link ButtonKeyListener}.
     *
     * @param baseText etiqueta del botón.
     * @param icon     ícono del botón.
     * @param positive {@code true} para texto verde (afirmativo); {@code false} para texto
     *                 rojo (negativo).
     * @return         botón configurado con tamaño preferido de 100×36px y cursor de mano.
     */
    private JButton createDialogButton(final String baseText, final ImageIcon icon, boolean positive) 
    {
        final JButton btn = new JButton();

        btn.setLayout(new BorderLayout());
        btn.setFocusPainted(false);
        btn.setCursor(new Cursor(Cursor.HAND_CURSOR));
        btn.setPreferredSize(new Dimension(100, 36));

        final JLabel content = new JLabel(baseText, icon, SwingConstants.CENTER);
        content.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 15));
        content.setIconTextGap(8);

        /* colores base */
        if (positive) content.setForeground(new Color(0, 120, 0)); 
        else          content.setForeground(new Color(180, 0, 0));

        btn.add(content, BorderLayout.CENTER);

        /* color default del sistema */
        final Color defaultColor = UIManager.getColor("Button.background");

        btn.addFocusListener(new FocusListener() 
        {
            @Override
            public void focusGained(FocusEvent e) 
            {
                // Opacity is set so the green actually paints; focus loss restores only the
                // colour.
                btn.setBackground(Color.GREEN);
                btn.setOpaque(true);
            }

            @Override
            public void focusLost(FocusEvent e) 
            {
                btn.setBackground(defaultColor);
            }
        });
        
        btn.addActionListener(this);

        /* Enter sobre el botón cierra el diálogo */
        btn.addKeyListener( new ButtonKeyListener() );

        return btn;
    }

    @Override
    public void dispose() 
    {
        // Every dispose path removes the dispatcher: shortcuts, clicks and Enter all end here.
        if (dispatcher != null) 
        {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispatcher);
        }
        super.dispose();
    }

    @Override
    public void actionPerformed(final ActionEvent e) 
    {
        // A source that is neither button leaves result unchanged.
        if( e.getSource() == noButton  ) { result = 1;  dispose(); }
		if( e.getSource() == yesButton ) { result = 0;  dispose(); }
    }

    public int getResult() 
    {
        return result;
    }

    public boolean isOptionChecked() 
    {
        // False when no checkbox was created; the state stays readable after dispose.
        return optionCheckBox != null && optionCheckBox.isSelected();
    }   

    /** 
     * Al pulsar Enter sobre un botón, fija el resultado correspondiente a ese botón y
     * cierra el diálogo.
     **/
    private final class ButtonKeyListener extends KeyAdapter
    {
        private ConfirmDialog dialog;
        private ButtonKeyListener()
        {
        	super();
        	this.dialog = ConfirmDialog.this;
        }

        @Override
        public void keyPressed( final KeyEvent e ) 
        {
            // The focused button decides here, overriding the root pane default. The cast holds
            // because this listener is added only in createDialogButton.
            if ( e.getKeyCode() == KeyEvent.VK_ENTER  ) 
            {
                final JButton btn = (JButton) e.getSource();
                if ( btn == this.dialog.noButton ) this.dialog.result = 1;
                else if ( btn == this.dialog.yesButton ) this.dialog.result  = 0; 

                this.dialog.dispose();
            }
        }
        
    }

}
