/*
 * Builds a user-editing form whose text fields are checked for blanks, plus a check-box tree in
 * which each permission module maps to a string of '1'/'0' digits, one per child option. fillForm
 * copies an Employee and its stored module codes into the fields and tree, while getUser,
 * getPermissions and getUserIfValid read them back out. Codes pass through decodeNode and
 * encodeNode, and the reports and transfers codes are reshaped to fit their stored layout. userId
 * is the shared state: zero means a new user, and a positive value means an existing one is being
 * edited. Borders turned red by validation are restored from originals captured at construction.
 */
package vista.opciones;

import api.AppStrings;
import api.AppUtils;
import api.FormBuilder;

import telrotia.DigitField;
import telrotia.RestrictedTextField;
import telrotia.TitledEtchedBorder;
import telrotia.UpperCasePasswordField;

import telrotia.checkbox.CheckableItem;
import telrotia.checkbox.CheckboxTreeEditor;
import telrotia.checkbox.CheckboxTreeRenderer;

import modelo.catalogo.Sincronizador;
import modelo.cliente.Employee;
import modelo.cliente.EmployeePermissions;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * Formulario para la gestión de usuarios.
 * - Validación de campos con marca visual de errores.
 * - Navegación entre campos con Enter.
 * - Manejo de permisos en árbol.
 */
public final class UserFormPanel extends JPanel{
    
    // Componentes del formulario
    private RestrictedTextField nameField; 
    private RestrictedTextField lastNameField;  
    private RestrictedTextField emailField;  
    private RestrictedTextField userNameField;  
    private DigitField phoneField; 
    private UpperCasePasswordField passwordField;
    private JComboBox<String> roleCombo; 
    private JCheckBox activeCheck, showPasswordCheck;
    private JPanel formPanel;
    private JTree permissionsTree;

    // Nodos del árbol de permisos
    private DefaultMutableTreeNode rootNode, posNode, salesDetailNode, purchasesNode, 
                                    purchasesDetailNode, productsNode, catalogsNode, 
                                    reportsNode, myBusinessNode, onlineSalesNode, 
                                    mobileAppNode, transfersNode, transfersDetailNode, 
                                    internetTicketsNode;
    
    /**
     * Zero while creating. fillForm sets it to the loaded user's id and clearForm resets it, so
     * getUser and hasUserSelected treat any positive value as editing.
     */
    private int userId = 0;
    
    // Borde rojo para campos con error
    private final Border errorBorder = BorderFactory.createLineBorder(Color.RED, 1);
    /**
     * Fallback restored when a field has no entry in fieldBorders. It is taken from the user-name
     * field or, if that has none, from a fresh JTextField.
     */
    private Border defaultBorder; 

    // Bordes originales de cada campo, para restaurar el estado tras un error
    private final Map<JTextField, Border> fieldBorders = new HashMap<>();

    public UserFormPanel() {
        super(new BorderLayout());
        setBorder(new TitledEtchedBorder("DATOS DEL USUARIO"));

        // 1. Inicialización de componentes
        formPanel = new JPanel(new GridBagLayout());
        userNameField = new RestrictedTextField("", 10, 15, "");
        passwordField = new UpperCasePasswordField("", 10);
        
        // Configurar PasswordField
        passwordField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                // Discards a typed character once the field already holds more than ten
                // characters.
                if (passwordField.getText().length() > 10) { e.consume(); }
            }
        });
        
        // Rol de Usuario
        roleCombo = new JComboBox<>(new String[]{"ADMINISTRADOR", "SUPERVISOR", "CAJERO"});
        roleCombo.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 13));

        nameField = new RestrictedTextField("", 10, 10, "");
        lastNameField = new RestrictedTextField("", 10, 10, "");
        phoneField = new DigitField(10, 10);
        emailField = new RestrictedTextField("", 10, 40, "EJEMPLO@CORREO.COM");
        // Permitir solo carácteres válidos para email
        emailField.setAllowedChars(new char[]{'@', '.'}, false);
                
        activeCheck = new JCheckBox(""); 
        
        // Lógica para mostrar/ocultar contraseña
        showPasswordCheck = new JCheckBox("Mostrar contraseña");
        showPasswordCheck.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                // An echo char of zero makes the password field show its actual characters.
                passwordField.setEchoChar((char) 0); // Mostrar texto
            } else {
                passwordField.setEchoChar('*'); // Ocultar texto
            }
        });
        
        // Guardar borde original para restaurar, o usar fallback por defecto
        defaultBorder = userNameField.getBorder();
        if (defaultBorder == null) {
            defaultBorder = new JTextField().getBorder();
        }

        // Inicializar mapa de bordes con los valores iniciales
        for (JTextField f : getTextFields()) {
            // Captured here, before validation can swap in errorBorder, so later restores bring
            // back each field's own border. A field with no border gets defaultBorder.
            fieldBorders.put(f, f.getBorder() != null ? f.getBorder() : defaultBorder);
        }

        // Distribución de campos
        FormBuilder.create(formPanel) 
                .addField("USUARIO : ", userNameField)
                .addField("CONTRASEÑA : ", passwordField)
                .nextRow() // Salto de línea
                .addField("ROL : ", roleCombo)
                .addField("", showPasswordCheck) // Etiqueta vacía para alinear
                .nextRow() // Salto de linea
                .addField("NOMBRE : ", nameField)
                .addField("APELLIDOS : ", lastNameField)
                .nextRow() // Salto de linea
                .addField("TELEFONO : ", phoneField)
                .addField("EMAIL : ", emailField)
        ;

        // 2. LIMPIAR BORDE DE ERROR AL ESCRIBIR
        for (JTextField field : getTextFields()) {
            // Restores the original border once a released key leaves non-blank text, so a red
            // mark disappears as soon as the field is filled. Emptying a field does not re-mark it
            // until the next validation.
            field.addKeyListener(new KeyAdapter() {
                @Override
                public void keyReleased(KeyEvent e) {
                    // Si el campo ahora tiene texto, restaurar borde original (limpiar error)
                    if (!field.getText().trim().isEmpty()) {
                        // Usar el borde guardado en el mapa (el original), no uno nuevo vacío
                        field.setBorder(fieldBorders.getOrDefault(field, defaultBorder));
                    }
                }
            });
        }
        
        // MOVER EL FOCO AL PRESIONAR ENTER
        userNameField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                // VK_ENTER equals the '\n' character, so comparing it with getKeyChar catches
                // Enter. Focus advances only from a non-empty field. The chain runs user name,
                // password, name, last name, phone, then email, which has no handler of its own.
                if (e.getKeyChar() == KeyEvent.VK_ENTER && !userNameField.getText().isEmpty()) {
                    passwordField.requestFocus();
                }
            }
        });

        passwordField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                if (e.getKeyChar() == KeyEvent.VK_ENTER && !passwordField.getText().isEmpty()) {
                    nameField.requestFocus();
                }
            }
        });

        nameField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                if (e.getKeyChar() == KeyEvent.VK_ENTER && !nameField.getText().isEmpty()) {
                    lastNameField.requestFocus();
                }
            }
        });

        lastNameField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                if (e.getKeyChar() == KeyEvent.VK_ENTER && !lastNameField.getText().isEmpty()) {
                    phoneField.requestFocus();
                }
            }
        });
        
        phoneField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                if (e.getKeyChar() == KeyEvent.VK_ENTER && !phoneField.getText().isEmpty()) {
                    emailField.requestFocus();
                }
            }
        });

        // 3. CONFIGURACIÓN DEL ÁRBOL DE PERMISOS
        rootNode = new DefaultMutableTreeNode(new CheckableItem("Seleccionar Todo", false));
        
        // Each call appends one module under the root in the tree's display order. The order of
        // childTitles fixes which digit of that module's code each option owns, so reordering them
        // shifts which stored permission each box shows.
        posNode = createPermissionNode(rootNode, "PUNTO DE VENTA", "mod/punto_de_venta_30x.png", new String[]{"PUNTO DE VENTA"});
        salesDetailNode = createPermissionNode(rootNode, "DETALLE DE VENTAS", "mod/detalle_ventas_30x.png", new String[]{"VENTAS DETALLADAS"});
        purchasesNode = createPermissionNode(rootNode, "COMPRAS A " + AppStrings.SUPPLIER_LABEL, "mod/compra_proveedores_30x.png", new String[]{"COMPRAS A " + AppStrings.SUPPLIER_LABEL});
        purchasesDetailNode = createPermissionNode(rootNode, "DETALLE DE COMPRAS", "mod/detalle_compras_30x.png", new String[]{"COMPRAS DETALLADAS"});
        transfersNode = createPermissionNode(rootNode, "TRASPASOS", "mod/inventario_30x.png", new String[]{"TRASPASOS"});
        transfersDetailNode = createPermissionNode(rootNode, "DETALLE TRASPASOS", "mod/detalle_ventas_30x.png", new String[]{"DETALLE DE TRASPASOS"});
        
        productsNode = createPermissionNode(rootNode, AppStrings.PRODUCTS_LABEL, "mod/productos_30x.png", new String[]{AppStrings.PRODUCTS_LABEL});
        catalogsNode = createPermissionNode(rootNode, "MIS CATALOGOS", "mod/mis_catalogos_30x.png", new String[]{AppStrings.CUSTOMERS_LABEL, AppStrings.SUPPLIERS_LABEL, AppStrings.USERS_LABEL});
        // Seven report options, while the stored report code has eight digits. fillForm and
        // getInventoryCode drop and reinsert the third digit to bridge the gap.
        reportsNode = createPermissionNode(rootNode, "REPORTES", "mod/reportes_30x.png", new String[]{"VENTAS REALIZADAS", "COMPRAS REALIZADAS", "MOVIMIENTOS EN CAJA", "CORTES DE CAJA", "HISTORIAL DE SESIONES", "TRASPASOS", "SUCURSALES"});
        myBusinessNode = createPermissionNode(rootNode, "MI NEGOCIO", "mod/mi_negocio_30x.png", new String[]{"CONFIGURACIÓN (Q)", AppStrings.PRINTER_LABEL +" / TICKET DE VENTA(W)"});
        onlineSalesNode = createPermissionNode(rootNode, "VENTAS EN LÍNEA", "mod/detalle_compras_30x.png", new String[]{"DETALLE DE VENTAS EN LÍNEA"});
        // Fourteen options, so the mobile-app code is read and written as fourteen digits.
        mobileAppNode = createPermissionNode(rootNode, "APP MÓVIL", "app_25x25.png", new String[]{"TIENE ACCESO A LA APP", "PUEDE VENDER", "PUEDE COMPRAR", "VER CLIENTES", "VER VENTAS", "VER PROVEEDORES", "VER COMPRAS", "VER ZONAS", "VER EMPLEADOS", "VER REPORTES", "VER VERIFICADOR", "VER LECTOR", "VER CONFIGURACIÓN", "VER PRODUCTOS"});
        internetTicketsNode = createPermissionNode(rootNode, "FICHAS DE INTERNET", "mod/mi_negocio_30x.png", new String[]{"FICHAS DE INTERNET"});
        
        // Inicialización del JTree
        permissionsTree = new JTree(new DefaultTreeModel(rootNode));
        permissionsTree.setCellRenderer(new CheckboxTreeRenderer());
        permissionsTree.setCellEditor(new CheckboxTreeEditor(permissionsTree));
        permissionsTree.setEditable(true);
        permissionsTree.setShowsRootHandles(true);

        // getRowCount is re-read on every pass, so rows revealed by an expansion are also visited
        // and expanded, opening every module.
        for (int i = 0; i < permissionsTree.getRowCount(); i++) {
            permissionsTree.expandRow(i);
        }

        // 4. ENSAMBLADO FINAL
        add(formPanel, BorderLayout.NORTH);
        
        JScrollPane permissionsScrollPane = new JScrollPane(permissionsTree);
        // Tree and viewport take the panel background so the tree blends with the surrounding
        // panel.
        Color treeBg = UIManager.getColor("Panel.background");
        permissionsTree.setBackground(treeBg);
        permissionsScrollPane.getViewport().setBackground(treeBg);
        permissionsScrollPane.setBorder(new TitledEtchedBorder("PERMISOS"));
        add(permissionsScrollPane, BorderLayout.CENTER);
        
    }
    
    // --------------------------------------------------------------------------------------------
    // Métodos de Lógica y Utilidades
    // --------------------------------------------------------------------------------------------
    
    /**
     * Retorna el array de campos de texto requeridos para validación.
     */
    private JTextField[] getTextFields() {
        // Incluimos el passwordField en la validación principal
        return new JTextField[]{userNameField, passwordField, nameField, lastNameField, phoneField, emailField};
    }
    
    /**
     * Helper para crear nodos del árbol de permisos con icono y texto.
     */
    private static DefaultMutableTreeNode createPermissionNode(DefaultMutableTreeNode parent, String title, String iconPath, String[] childTitles) {
        // The module node carries an icon, while its option children are plain and all start
        // unchecked. The node is appended to parent before it is returned, so callers only keep
        // the reference.
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(new CheckableItem(title, AppUtils.getIcon(iconPath), false));
        for (String childTitle : childTitles) {
            node.add(new DefaultMutableTreeNode(new CheckableItem(childTitle, false)));
        }
        parent.add(node);
        return node;
    }
    
    /**
     * Rellena el formulario con los datos del usuario proporcionado.
     */
    final void fillForm(Employee user){
        clearErrorBorders(); // Limpiar errores previos al cargar nuevo usuario
        // Setting userId marks the form as editing an existing user for getUser and
        // hasUserSelected.
        userId = user.getId();
        userNameField.setText(user.getUsuario());
        passwordField.setText(user.getClaveAcceso());
        nameField.setText(user.getNombre());
        lastNameField.setText(user.getApellidos());
        phoneField.setText(user.getTelefono());
        emailField.setText(user.getEmail());
        activeCheck.setSelected(user.getActivo());
        
        if (user.getRol() != null && !user.getRol().trim().isEmpty()) {
            // Trimmed and uppercased to match the combo entries. An uneditable JComboBox ignores a
            // value that is not in its list, so an unknown role keeps the previous selection.
            roleCombo.setSelectedItem(user.getRol().trim().toUpperCase());
        } else {
            roleCombo.setSelectedItem("ADMINISTRADOR");
        }
 
        // Module codes are read from an EmployeePermissions built from the user's id. Each code is
        // applied to its tree node in module order, one to twelve.
        EmployeePermissions userPermits = new EmployeePermissions(user.getId());
        
        // Decodificar cada módulo
        decodeNode(posNode, userPermits.getModulo1());
        decodeNode(salesDetailNode, userPermits.getModulo2());
        decodeNode(purchasesNode, userPermits.getModulo3());
        decodeNode(purchasesDetailNode, userPermits.getModulo4());
        decodeNode(productsNode, userPermits.getModulo5());
        decodeNode(catalogsNode, userPermits.getModulo6());
        
        // Decodificar Reportes (se omite el tercer dígito del código)
        String reportPerm = userPermits.getModulo7();
        // Report codes are stored with eight digits, but the tree has seven options. The code is
        // padded to eight and then its third digit is dropped. For "11101010", substring(0,2) "11"
        // plus substring(3,8) "01010" gives "1101010" for the seven report children.
        reportPerm = reportPerm == null ? "" : reportPerm;
        while (reportPerm.length() < 8) reportPerm += "0";
        String reporteParse = reportPerm.substring(0, 2) + reportPerm.substring(3, 8);
        decodeNode(reportsNode, reporteParse);

        decodeNode(myBusinessNode, userPermits.getModulo8());
        decodeNode(onlineSalesNode, userPermits.getModulo9());
        decodeNode(mobileAppNode, userPermits.getModulo10());
        
        // Decodificar Traspasos (2 dígitos)
        String tras = userPermits.getModulo11();
        // Module 11 packs both transfer nodes: the first digit drives TRASPASOS and the second
        // drives its detail node, so "10" checks the first and clears the second. Null or short
        // codes are padded with '0'.
        tras = tras == null ? "00" : tras;
        while (tras.length() < 2) tras += "0";
        decodeNode(transfersNode, tras.substring(0, 1));
        decodeNode(transfersDetailNode, tras.substring(1, 2));
        
        decodeNode(internetTicketsNode, userPermits.getModulo12());
        // Repaint so the renderer shows the changed check states, since the items were altered
        // directly instead of through tree model events.
        if (permissionsTree != null) permissionsTree.repaint();
    }
    
    /**
     * Limpia el formulario y resetea los permisos.
     */
    final void clearForm() { 
        userNameField.setText(""); 
        passwordField.setText("");
        nameField.setText(""); 
        lastNameField.setText(""); 
        phoneField.setText(""); 
        emailField.setText(""); 
        activeCheck.setSelected(false);
        roleCombo.setSelectedItem("ADMINISTRADOR");
        
        // Limpiar todos los nodos del árbol
        clearNode(posNode); clearNode(salesDetailNode); clearNode(purchasesNode);
        clearNode(purchasesDetailNode); clearNode(productsNode); clearNode(catalogsNode);
        clearNode(reportsNode); clearNode(myBusinessNode); clearNode(onlineSalesNode);
        clearNode(mobileAppNode); clearNode(transfersNode); clearNode(transfersDetailNode);
        clearNode(internetTicketsNode);
        
        // The root is not one of the module nodes cleared above, so its own checked and partial
        // flags are reset here.
        CheckableItem rootItem = (CheckableItem) rootNode.getUserObject();
        rootItem.setChecked(false); rootItem.setPartial(false);
        if (permissionsTree != null) permissionsTree.repaint();
        
        userId = 0; // Resetear ID
        clearErrorBorders(); // Limpiar bordes rojos
    }
 
    /**
     * Valida si el formulario está correcto y no vacío.
     * @return true si es válido
     */
    final boolean isFormValid() {
        // Same as validateFields, including red borders and the focus move to the first empty
        // field.
        return validateFields();
    }
    
    /**
     * Obtiene la entidad User construida y validada, y la guarda con sus permisos.
     * @return User o null si no es válido.
     */
    final Employee getUserIfValid() {
        if (validateFields()) {
            // Builds an Employee from the fields, then a copy through the constructor that takes
            // no id; that copy is saved and returned. The save passes true as its last argument,
            // where the update path in UserPanel passes false.
            Employee tempUser = this.getUser();
            // Crear copia
            Employee userToSend = new Employee(
                tempUser.getNombre(), tempUser.getApellidos(), tempUser.getTelefono(), tempUser.getEmail(),
                tempUser.getUsuario(), tempUser.getClaveAcceso(), tempUser.getActivo(), tempUser.getRol()
            );
            
            // Guardar el usuario con sus permisos
            Sincronizador.guardarEmpleado(userToSend,
                new EmployeePermissions(userToSend.getId(),
                    encodeNode(posNode), encodeNode(salesDetailNode), encodeNode(purchasesNode),
                    encodeNode(purchasesDetailNode), encodeNode(productsNode), encodeNode(catalogsNode),
                    getInventoryCode(), encodeNode(myBusinessNode), encodeNode(onlineSalesNode),
                    encodeNode(mobileAppNode), getTransfersCode(), encodeNode(internetTicketsNode)
                ), true
            );
            // Reached only after saving. Invalid input saves nothing and returns null.
            return userToSend;
        }
        return null;
    }
    
    /**
     * Método Getter para que el Controlador obtenga los datos sin leer campos individuales.
     * @return Objeto User poblado.
     */
    public final Employee getUser() {
        // Falls back to ADMINISTRADOR when nothing is selected.
        String selectedRole = roleCombo.getSelectedItem() != null ? roleCombo.getSelectedItem().toString() : "ADMINISTRADOR";
        // With a positive userId, the id and the active check box are kept. Otherwise the creation
        // constructor gets no id and active is forced to true.
        if (userId > 0) {
            // Edición
            return new Employee(userId, nameField.getText(), lastNameField.getText(),
                phoneField.getText(), emailField.getText(), userNameField.getText(), passwordField.getText(),
                activeCheck.isSelected(), selectedRole
            );
        } else {
            // Creación
            return new Employee(
                nameField.getText(), lastNameField.getText(),
                phoneField.getText(), emailField.getText(),
                userNameField.getText(), passwordField.getText(),
                true, selectedRole
            );
        }
    }

    /**
     * Método Getter para obtener el objeto de Permisos asociado al formulario.
     * @return objeto EmployeePermissions
     */
    final EmployeePermissions getPermissions() {
        // Encodes the tree in the same twelve-module order as getUserIfValid, tagged with the
        // current userId, which is zero for a new user.
        return new EmployeePermissions(userId,
                    encodeNode(posNode), encodeNode(salesDetailNode), encodeNode(purchasesNode),
                    encodeNode(purchasesDetailNode), encodeNode(productsNode), encodeNode(catalogsNode),
                    getInventoryCode(), encodeNode(myBusinessNode), encodeNode(onlineSalesNode),
                    encodeNode(mobileAppNode), getTransfersCode(), encodeNode(internetTicketsNode)
        );
    }

    // Helpers para reconstrucción compleja de códigos de permiso
    private String getInventoryCode() {
        // Inverse of the report decoding in fillForm. The seven-digit tree code is padded to seven
        // if short, then '0' is inserted as the third digit. "1101010" becomes "11" + "0" +
        // "01010" = "11001010", so the stored third digit is always written as zero.
        String r = encodeNode(reportsNode);
        StringBuilder invBuilder = new StringBuilder(r);
        while (invBuilder.length() < 7) invBuilder.append("0");
        return invBuilder.substring(0, 2) + "0" + invBuilder.substring(2, 7);
    }

    private String getTransfersCode() {
        // Each transfer node has one option, so this yields two digits, matching how fillForm
        // splits module 11.
        return encodeNode(transfersNode) + encodeNode(transfersDetailNode);
    }
    
    /**
     * Retorna true si se está editando un usuario existente.
     */
    public final boolean hasUserSelected() {
        return (userId > 0);
    }
    
    /**
     * Valida campos obligatorios y marca visualmente los errores.
     * @return boolean true si todo es correcto.
     */
    public final boolean validateFields() {
        boolean isValid = true;
        JTextField firstInvalid = null;
        
        for(JTextField f : getTextFields()) {
            // Text that is blank after trimming counts as empty, so spaces alone fail.
            String txt = f.getText() != null ? f.getText().trim() : "";
            if (txt.isEmpty()) {
                f.setBorder(errorBorder); // Borde Rojo
                isValid = false;
                // Every empty field is marked, but only the first in getTextFields order receives
                // focus.
                if (firstInvalid == null) firstInvalid = f;
            } else {
                // Limpiar borde si ya no es inválido, restaurando el original
                f.setBorder(fieldBorders.getOrDefault(f, defaultBorder));
            }
        }
        if (firstInvalid != null) {
            JTextField finalField = firstInvalid;
            // Deferred with invokeLater so the focus request runs after the current event has
            // finished.
            SwingUtilities.invokeLater(finalField::requestFocus);
        }

        return isValid;
    }
    
    /**
     * Restaura todos los campos al borde original (limpia errores).
     * Se llama al limpiar formulario o al cargar un usuario nuevo.
     */
    private void clearErrorBorders() {
        for(JTextField f : getTextFields()) {
            if (f != null) {
                // Restaurar al borde guardado originalmente
                f.setBorder(fieldBorders.getOrDefault(f, defaultBorder));
            }
        }
    }

    // ---- Permisos helpers ----
    
    private static String encodeNode(DefaultMutableTreeNode node) {
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < node.getChildCount(); i++) {
                    DefaultMutableTreeNode ch = (DefaultMutableTreeNode) node.getChildAt(i);
                    CheckableItem it = (CheckableItem) ch.getUserObject();
                    // Writes one digit per child in child order, so the length equals the child
                    // count. MIS CATALOGOS with only its first and third options checked encodes
                    // as "101".
                    s.append(it.isChecked() ? "1" : "0");
            }
            return s.toString();
    }    

    private static void decodeNode(DefaultMutableTreeNode node, String code) {
        if (code == null) code = "";
        // Short or null codes are right-padded with '0'. Characters past the child count are never
        // read.
        if (code.length() < node.getChildCount()) {
            StringBuilder padd = new StringBuilder();
            for (int i = code.length(); i < node.getChildCount(); i++) padd.append("0");
            code = code + padd.toString();
        }
        boolean allOn = true, anyOn = false;
        for (int i = 0; i < node.getChildCount(); i++) {
            DefaultMutableTreeNode ch = (DefaultMutableTreeNode) node.getChildAt(i);
            CheckableItem it = (CheckableItem) ch.getUserObject();
            boolean on = (code.charAt(i) == '1');
            it.setChecked(on);
            if (on) anyOn = true; else allOn = false;
        }
        CheckableItem parent = (CheckableItem) node.getUserObject();
        // The parent shows checked when every child is on, partial when only some are, and neither
        // when none are. With "101", the catalogs node becomes partial. A node without children
        // ends up unchecked.
        if (allOn && node.getChildCount() > 0) { parent.setChecked(true); parent.setPartial(false); }
        else if (anyOn) { parent.setPartial(true); parent.setChecked(false); }
        else { parent.setChecked(false); parent.setPartial(false); }
    }

    /**
     * Unchecks every child and clears the parent's checked and partial flags, matching what
     * decodeNode does when no digit is '1'.
     */
    private static void clearNode(DefaultMutableTreeNode node) {
        for (int i = 0; i < node.getChildCount(); i++) {
            DefaultMutableTreeNode ch = (DefaultMutableTreeNode) node.getChildAt(i);
            CheckableItem it = (CheckableItem) ch.getUserObject();
            it.setChecked(false);
        }
        CheckableItem parent = (CheckableItem) node.getUserObject();
        parent.setChecked(false); parent.setPartial(false);
    }
    
}
