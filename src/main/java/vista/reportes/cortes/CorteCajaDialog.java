package vista.reportes.cortes;

import api.AppStrings;
import api.AppUtils;
import api.printing.TicketPrintService;
import api.AppSetting;

import telrotia.DigitField;
import telrotia.NumericTextField;
import telrotia.IconLabel;
import telrotia.OptionDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javalin.service.ReportesVentaService;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import modelo.reportes.VentaReportClient;
import modelo.cliente.Employee;
import modelo.caja.Caja;

/**
 * Diálogo de CORTE DE CAJA con conteo por denominación.
 *
 * <p>El cajero cuenta cuántos billetes y monedas de cada denominación hay en la
 * caja: el total se calcula solo y en vivo. Ese total es el SALDO CONTADO. El
 * resumen compara contra el SALDO ESPERADO que guarda el sistema y muestra la
 * DIFERENCIA (si hay más, faltantes o está justo), sin restar nada por sí solo.
 * El cambio a dejar queda a consideración del cajero: se escribe un monto a
 * RETIRAR (0 si no se retira nada), y el SALDO FINAL (lo que queda en caja) se
 * calcula restando el monto retirado al SALDO CONTADO.
 * Marcando “Imprimir ticket” se emite un comprobante del corte.
 *
 * <p>Al entrar el foco en un campo, el texto queda seleccionado para
 * sustituirlo sin borrar a mano.
 *
 * <p>Navegación por teclado:
 * <ul>
 *   <li><b>ENTER</b> o <b>flecha abajo</b>: siguiente; <b>flecha arriba</b>: anterior.</li>
 *   <li>En lugar de contar, también se puede capturar el monto total de
 *       efectivo en caja directamente.</li>
 * </ul>
 *
 * @see CorteCajaPanel
 * @see Caja
 */
public final class CorteCajaDialog extends JOptionPane {

	private final Employee usuario;
	private final String titulo;
        private JPanel panelPrincipal;

	private int opcionSeleccionada;

	// --- Etiquetas de denominación ---
	private IconLabel etiquetaBilletes1000;
	private IconLabel etiquetaBilletes500;
	private IconLabel etiquetaBilletes200;
	private IconLabel etiquetaBilletes100;
	private IconLabel etiquetaBilletes50;
	private IconLabel etiquetaBilletes20;

	private IconLabel etiquetaMonedas10;
	private IconLabel etiquetaMonedas5;
	private IconLabel etiquetaMonedas2;
	private IconLabel etiquetaMonedas1;
	private IconLabel etiquetaMonedas50centavos;

	// --- Etiquetas del resumen ---
	private IconLabel etiquetaSaldoContado;
	private IconLabel etiquetaSaldoEsperado;
	private IconLabel etiquetaDiferencia;
	private IconLabel etiquetaRetirar;
	private IconLabel etiquetaSaldoFinal;

	// --- Campos de entrada ---
	private DigitField campoBillete1000;
	private DigitField campoBillete500;
	private DigitField campoBillete200;
	private DigitField campoBillete100;
	private DigitField campoBillete50;
	private DigitField campoBillete20;
	private DigitField campoMoneda10;
	private DigitField campoMoneda5;
	private DigitField campoMoneda2;
	private DigitField campoMoneda1;
	private DigitField campoMoneda50centavos;

	// --- Campos del resumen ---
	private DigitField campoContado;
	private DigitField campoEsperado;
	private DigitField campoDiferencia;
	private NumericTextField campoRetiro;
	private DigitField campoSaldoFinal;

	private JCheckBox chkImprimirTicket;

	/** Permite elegir entre desglosar billetes/monedas (conteo) o capturar el
	 * monto total de efectivo directo, según lo que el cajero prefiera. */
	private JRadioButton radioContarBilletes;
	private JRadioButton radioMontoTotal;

	/** Monto total de efectivo capturado directamente (modo "monto total en caja"). */
	private NumericTextField campoEfectivoCaja;

	/** Paneles alternos: el de conteo (billetes/monedas) y el de monto directo.
	 * Solo se muestra uno a la vez según el radio elegido. */
	private JPanel panelConteo;
	private JPanel panelMontoCaja;

	// --- Botones de conveniencia del campo de retiro ---
	private javax.swing.JButton btnTodo;
	private javax.swing.JButton btnCero;

	// --- Vinculación por índice: denominación -> etiqueta/campo (evita errores) ---
	private JLabel[] etiquetasValor;      // valor calculado de cada denominación
	private float[] valoresDenominacion;  // valor monetario de cada fila
	private JTextField[] camposDenominacion; // campos de conteo (fila 0..10)

	/** Saldo esperado según el sistema (NO lo captura el cajero). */
	private float saldoEsperado;
	/** Total contado por el cajero (= saldo real en caja). */
	private float saldoContado;
	/** Saldo final = contado - retiro. */
	private float saldoFinal;

	private Caja modeloCaja;

	/**
	 * Construye el diálogo. No se muestra hasta llamar {@link #mostrar(CorteCajaPanel)}.
	 *
	 * @param usuarioInicial usuario que realiza el corte.
	 * @param tituloInicial  título de la ventana.
	 */
	public CorteCajaDialog(Employee usuarioInicial, String tituloInicial) {
		this.usuario = usuarioInicial;
		this.titulo = tituloInicial;

		// ===== 1. PANEL PRINCIPAL =====
		panelPrincipal = new JPanel(new BorderLayout(0, 10));

		// ===== 2. DATOS: caja y saldo esperado (informativos, YA lo conoce el sistema) =====
		int idCaja = AppSetting.getCajaCount();
		// The expected balance is read once, when the dialog is built, and is not refreshed when
		// the dialog reopens after a failed validation.
		modeloCaja = new Caja(idCaja);
		saldoEsperado = modeloCaja.getSaldo();

		// ===== 3. ETIQUETAS =====
		etiquetaBilletes1000 = new IconLabel("Billetes de $1,000 : ");
		etiquetaBilletes500 = new IconLabel("Billetes de $500 : ");
		etiquetaBilletes200 = new IconLabel("Billetes de $200 : ");
		etiquetaBilletes100 = new IconLabel("Billetes de $100 : ");
		etiquetaBilletes50 = new IconLabel("Billetes de $50 : ");
		etiquetaBilletes20 = new IconLabel("Billetes de $20 : ");

		etiquetaMonedas10 = new IconLabel("Monedas de $10 : ");
		etiquetaMonedas5 = new IconLabel("Monedas de $5 : ");
		etiquetaMonedas2 = new IconLabel("Monedas de $2 : ");
		etiquetaMonedas1 = new IconLabel("Monedas de $1 : ");
		etiquetaMonedas50centavos = new IconLabel("Monedas de $.50 : ");

		// ===== 4. CAMPOS DE CONTEO =====
		campoBillete1000 = new DigitField(5, 3);
		campoBillete500 = new DigitField(5, 5);
		campoBillete200 = new DigitField(5, 5);
		campoBillete100 = new DigitField(5, 5);
		campoBillete50 = new DigitField(5, 5);
		campoBillete20 = new DigitField(5, 5);
		campoMoneda10 = new DigitField(5, 5);
		campoMoneda5 = new DigitField(5, 5);
		campoMoneda2 = new DigitField(5, 5);
		campoMoneda1 = new DigitField(5, 5);
		campoMoneda50centavos = new DigitField(5, 5);

		/* Orden de las 11 filas = orden visual de los campos. Cada fila guarda
		   SU campo y el valor de SU denominación, así no se desordena. */
		camposDenominacion = new JTextField[]{
			campoBillete1000, campoBillete500, campoBillete200, campoBillete100,
			campoBillete50, campoBillete20, campoMoneda10, campoMoneda5,
			campoMoneda2, campoMoneda1, campoMoneda50centavos};
		// Index-aligned with camposDenominacion: row i counts units of valoresDenominacion[i].
		// Rows 0 to 5 are bills and rows 6 to 10 are coins, and the panel loops below depend on
		// that split. Reordering one array without the other makes every subtotal wrong.
		valoresDenominacion = new float[]{1000, 500, 200, 100, 50, 20, 10, 5, 2, 1, 0.50f};

		/* Etiqueta de valor por renglón: va a la derecha del campo de conteo
		   y muestra el subtotal del renglón. */
		etiquetasValor = new JLabel[camposDenominacion.length];
		Font fuenteValor = new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 12);
		Dimension tamanoValor = new Dimension(110, 22);
		Dimension tamanoCampo = new Dimension(65, 26);
		// Fixed preferred and minimum sizes keep every count field and subtotal label the same
		// width in both GridBag panels, so the columns line up.
		for (int i = 0; i < camposDenominacion.length; i++) {
			camposDenominacion[i].setPreferredSize(tamanoCampo);
			camposDenominacion[i].setMinimumSize(tamanoCampo);
			JLabel lv = new JLabel("= $0.00", SwingConstants.RIGHT);
			lv.setFont(fuenteValor);
			lv.setForeground(Color.GRAY);
			lv.setPreferredSize(tamanoValor);
			lv.setMinimumSize(tamanoValor);
			etiquetasValor[i] = lv;
		}

		// ===== 5. ETIQUETAS y CAMPOS del resumen =====
		etiquetaSaldoContado = new IconLabel("Saldo Contado: ");
		etiquetaSaldoEsperado = new IconLabel("Saldo Esperado : ");
		etiquetaDiferencia = new IconLabel("Saldo Diferencia: ");
		etiquetaRetirar = new IconLabel("Retirar : ");

		campoContado = new DigitField(8, 12);
		campoContado.setEditable(false);            /* calculado del conteo: solo lectura */
		campoEsperado = new DigitField(8, 12);
		campoEsperado.setEditable(false);           /* viene del sistema: solo lectura */
		campoEsperado.setText(AppUtils.formatoMoneda(saldoEsperado));
		campoDiferencia = new DigitField(14, 24);
		campoDiferencia.setEditable(false);
		campoDiferencia.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 12));
		campoRetiro = new NumericTextField(6, "");  /* captura LIBRE: editable */
		campoRetiro.setEditable(true);
		/* Botones rápidos del campo de retiro: "Todo" retira todo el saldo
		   contado (deja la caja en $0.00); "$0" no retira nada. */
		btnTodo = new javax.swing.JButton("Todo");
		btnTodo.setToolTipText("Retirar todo el saldo contado");
		// Not focusable, so a click does not pull focus from the withdrawal field. The field gets
		// focus back right after the text is set.
		btnTodo.setFocusable(false);
		btnTodo.addActionListener(e -> {
			// Locale.US makes the text use a dot as the decimal separator, whatever the default
			// locale is. For example, saldoContado 1234.5 is written as "1234.50".
			campoRetiro.setText(String.format(Locale.US, "%.2f", saldoContado));
			actualizarCambio();
			campoRetiro.requestFocus();
		});
		btnCero = new javax.swing.JButton("$0");
		btnCero.setToolTipText("No retirar efectivo (dejar todo en caja)");
		btnCero.setFocusable(false);
		btnCero.addActionListener(e -> {
			campoRetiro.setText("0");
			actualizarCambio();
			campoRetiro.requestFocus();
		});
		etiquetaSaldoFinal = new IconLabel("Saldo Final: ");
		campoSaldoFinal = new DigitField(8, 12);
		campoSaldoFinal.setEditable(false);

		chkImprimirTicket = new JCheckBox(AppStrings.PRINT_LABEL + " TICKET");
		// Por defecto respeta la preferencia global IMPRIMIR_PROCESAR_COMPRA
		Properties bConfig = AppUtils.cashCutSettings();
		// Boolean.parseBoolean returns false for a missing property, so the box starts unchecked
		// when the setting is absent.
		chkImprimirTicket.setSelected(Boolean.parseBoolean(
				bConfig.getProperty("IMPRIMIR_PROCESAR_COMPRA")));

		// Selector de modo de captura: conteo por denominación o monto total
		radioContarBilletes = new JRadioButton("Contar billetes y monedas", true);
		radioMontoTotal = new JRadioButton("Ingresar monto total directo", false);
		ButtonGroup gModo = new ButtonGroup();
		gModo.add(radioContarBilletes);
		gModo.add(radioMontoTotal);

		campoEfectivoCaja = new NumericTextField(10, "");
		campoEfectivoCaja.setPreferredSize(new Dimension(150, 28));

		radioContarBilletes.addActionListener(e -> cambiarModo(false));
		radioMontoTotal.addActionListener(e -> cambiarModo(true));

		// Fills the counted, difference and final fields, and the per-row subtotals, before the
		// dialog is first shown. The value arrays must already exist at this point.
		actualizarResumen();

		// ===== 6. PANEL DE DENOMINACIONES =====
		JPanel panelBilletes = new JPanel(new GridBagLayout());
		panelBilletes.setBorder(BorderFactory.createTitledBorder(" Billetes "));

		IconLabel[] billetes = {
			etiquetaBilletes1000, etiquetaBilletes500, etiquetaBilletes200,
			etiquetaBilletes100, etiquetaBilletes50, etiquetaBilletes20
		};

		for (int i = 0; i < billetes.length; i++) {
			agregarFila(panelBilletes, i, billetes[i], camposDenominacion[i], etiquetasValor[i]);
		}

		JPanel panelMonedas = new JPanel(new GridBagLayout());
		panelMonedas.setBorder(BorderFactory.createTitledBorder(" Monedas "));

		IconLabel[] monedas = {
			etiquetaMonedas10, etiquetaMonedas5, etiquetaMonedas2,
			etiquetaMonedas1, etiquetaMonedas50centavos
		};

		for (int i = 0; i < monedas.length; i++) {
			// Coin rows restart at grid row 0 inside their own panel, but they read the shared
			// arrays offset by the 6 bill rows.
			agregarFila(panelMonedas, i, monedas[i],
					camposDenominacion[billetes.length + i],
					etiquetasValor[billetes.length + i]);
		}

		// Relleno bajo la última moneda: absorbe el espacio vertical sobrante
		// para que las filas de monedas queden arriba.
		GridBagConstraints gbRelleno = new GridBagConstraints();
		gbRelleno.gridx = 0;
		// This sits on row 5, below the last coin row (row 4). The bill panel has 6 rows, so
		// without this filler the 5 coin rows would float vertically in the taller cell.
		gbRelleno.gridy = monedas.length;
		gbRelleno.weighty = 1.0;
		panelMonedas.add(new JLabel(), gbRelleno);

		// Dos columnas: billetes a la izq, monedas a la der. Hace que el
		// diálogo se expanda a lo ancho en vez de crecer a lo alto con
		// 11 renglones en una sola columna.
		panelConteo = new JPanel(new GridLayout(1, 2, 12, 0));
		panelConteo.add(panelBilletes);
		panelConteo.add(panelMonedas);

		// Panel del modo "monto total": una sola entrada de efectivo en caja
		panelMontoCaja = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 10));
		panelMontoCaja.setBorder(BorderFactory.createTitledBorder(" Monto total en caja "));
		panelMontoCaja.add(new IconLabel("¿Cuánto efectivo hay en Caja? : "));
		panelMontoCaja.add(campoEfectivoCaja);
		panelMontoCaja.setVisible(false);

		// Selector de modo (arriba): elige cómo se captura el efectivo en caja
		JPanel panelModo = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 2));
		panelModo.add(radioContarBilletes);
		panelModo.add(radioMontoTotal);

		JPanel panelCentro = new JPanel(new BorderLayout(0, 6));
		panelCentro.add(panelConteo, BorderLayout.CENTER);
		panelCentro.add(panelMontoCaja, BorderLayout.SOUTH);

		// Fila "Retirar" con el campo + botones rápidos "Todo" / "$0"
		JPanel panelMonto = new JPanel(new BorderLayout(4, 0));
		panelMonto.add(campoRetiro, BorderLayout.CENTER);
		JPanel panelBotonMonto = new JPanel(new FlowLayout(FlowLayout.RIGHT, 3, 0));
		panelBotonMonto.add(btnTodo);
		panelBotonMonto.add(btnCero);
		panelMonto.add(panelBotonMonto, BorderLayout.EAST);

		// Six rows of two cells. The empty label fills the twelfth cell beside the checkbox.
		JPanel panelResumen = new JPanel(new GridLayout(6, 2, 8, 4));
		panelResumen.setBorder(BorderFactory.createTitledBorder(" Resumen del corte "));
		panelResumen.add(etiquetaSaldoContado);
		panelResumen.add(campoContado);
		panelResumen.add(etiquetaSaldoEsperado);
		panelResumen.add(campoEsperado);
		panelResumen.add(etiquetaDiferencia);
		panelResumen.add(campoDiferencia);
		panelResumen.add(etiquetaRetirar);
		panelResumen.add(panelMonto);
		panelResumen.add(etiquetaSaldoFinal);
		panelResumen.add(campoSaldoFinal);
		panelResumen.add(chkImprimirTicket);
		panelResumen.add(new JLabel());

		panelPrincipal.add(panelModo, BorderLayout.NORTH);
		panelPrincipal.add(panelCentro, BorderLayout.CENTER);
		panelPrincipal.add(panelResumen, BorderLayout.SOUTH);

		// ===== 7. NAVEGACIÓN POR TODOS LOS CAMPOS =====
		// Cada campo de conteo: ENTER / ↓ avanza, ↑ retrocede, foco con
		// contenido seleccionado, y teclear actualiza el TOTAL (resumen).
		for (int i = 0; i < camposDenominacion.length; i++) {
			// The first count field has no previous field. The last one, 50 cents, moves on to the
			// withdrawal field.
			JTextField anterior = (i > 0) ? camposDenominacion[i - 1] : null;
			JTextField siguiente = (i + 1 < camposDenominacion.length)
					? camposDenominacion[i + 1] : campoRetiro;
			configurarCampo(camposDenominacion[i], anterior, siguiente, true);
		}
		// Monto total en caja (modo alterno) -> va al campo Retirar
		configurarCampo(campoEfectivoCaja, null, campoRetiro, true);
		// Retiro: el ÚLTIMO campo, recalcula el saldo final.
		configurarCampo(campoRetiro, camposDenominacion[camposDenominacion.length - 1], null, false);
	}

	/** Conmuta entre contar por denominación o ingresar el monto total directo. */
	private void cambiarModo(boolean monto) {
		// Null checks are needed because the radio listeners are attached before these panels are
		// created.
		if (panelConteo != null) {
			panelConteo.setVisible(!monto);
		}
		if (panelMontoCaja != null) {
			panelMontoCaja.setVisible(monto);
		}
		// The counted total's source changes with the mode, so the summary is recomputed before
		// the resize.
		actualizarResumen();
		Window w = SwingUtilities.getWindowAncestor(panelPrincipal);
		if (w != null) {
			// Showing a different panel changes the preferred size, so the window is re-packed and
			// re-centered.
			w.pack();
			w.setLocationRelativeTo(w.getOwner());
		}
		// Foco al campo relevante tras re-empaquetar
		SwingUtilities.invokeLater(() -> {
			if (monto) {
				campoEfectivoCaja.requestFocus();
			} else {
				campoBillete1000.requestFocus();
			}
		});
	}

	/** Agrega una fila etiqueta + campo + valor al panel de conteo, usando GridBagLayout. */
	private static void agregarFila(JPanel panel, int fila, JLabel etiqueta, JTextField campo, JLabel etiquetaValor) {
		GridBagConstraints gb = new GridBagConstraints();
		gb.gridy = fila;
		gb.insets = new Insets(2, 4, 2, 4);
		gb.fill = GridBagConstraints.HORIZONTAL;
		/* La etiqueta de valor va a la DERECHA del campo; solo el campo
		   se estira a lo ancho. */
		gb.gridx = 0; gb.weightx = 0;
		panel.add(etiqueta, gb);
		// Only the count field takes extra width. The label and the subtotal keep their preferred
		// size.
		gb.gridx = 1; gb.weightx = 1;
		panel.add(campo, gb);
		gb.gridx = 2; gb.weightx = 0;
		panel.add(etiquetaValor, gb);
	}

	/**
	 * Muestra el diálogo modal y gestiona su ciclo de vida.
	 *
	 * @param padre panel padre sobre el que se centra.
	 */
	public final void mostrar(CorteCajaPanel padre) {

		Object[] opciones = OptionDialog.opciones();
		ImageIcon icono = AppUtils.cargarIcono("cortes_caja_50x50.png");
		// The same panelPrincipal is shown again on each pass, so everything entered survives a
		// "continue". The loop ends only on cancel, close, or a successful cut.
		while (true) {

							/* El foco inicial va al campo del modo activo: monto en caja
								 si está ese modo, de lo contrario el primer billete. */
							final JTextField focoReabrir = (radioMontoTotal != null && radioMontoTotal.isSelected())
									? campoEfectivoCaja : campoBillete1000;
							opcionSeleccionada = showOptionDialog(
									padre,                          // centrado sobre el panel padre
									panelPrincipal,                 // contenido
									titulo,                         // título de la ventana
									JOptionPane.OK_CANCEL_OPTION,   // dos botones: aceptar / cancelar
									JOptionPane.QUESTION_MESSAGE,   // tipo de mensaje
									icono,                          // icono de la ventana
									opciones,                       // botones personalizados
									focoReabrir                     // foco inicial según el modo
							);

							// With custom options, showOptionDialog returns the index of the
							// button pressed, or CLOSED_OPTION (-1). Index 1 is treated as cancel
							// and index 0 as accept.
							if ((opcionSeleccionada == 1) || (opcionSeleccionada == JOptionPane.CLOSED_OPTION)) {
								break;
							}

							/* Validar y confirmar si el retiro es mayor al contado
								 (seguridad para no retirar de más). Al decir No se regresa
								 al retiro, no se cierra el corte. */
							if ((opcionSeleccionada == JOptionPane.OK_OPTION)) {

								/* Modo "monto total": el cajero no contó; capturó el efectivo
									 total directo y el contado se calcula a partir de ahí. */
								if (radioMontoTotal.isSelected()
										&& campoEfectivoCaja.getText().trim().isEmpty()) {
									AppUtils.mostrarAviso("CORTE DE CAJA",
											"INGRESE EL EFECTIVO QUE HAY EN CAJA", 4);
									campoEfectivoCaja.requestFocus();
									continue;
								}

								if (campoRetiro.getText().trim().isEmpty()) {
									AppUtils.mostrarAviso("CORTE DE CAJA",
											"INGRESE EL MONTO A RETIRAR (0 SI NO RETIRA)", 4);
									campoRetiro.requestFocus();
									continue;
								}
								/* Recalcula contado y diferencia antes de validar el retiro. */
								actualizarResumen();
								float aRetirarChk = AppUtils.parseMonto(campoRetiro.getText());
								// A withdrawal larger than the counted cash is allowed once
								// confirmed. The final balance is then clamped to 0 by
								// actualizarCambio. For example, counted 1500 with a withdrawal of
								// 2000 gives a final balance of 0.00.
								if (aRetirarChk > saldoContado) {
									int conf = JOptionPane.showConfirmDialog(padre,
											"El monto a retirar (" + AppUtils.formatoMoneda(aRetirarChk)
											+ ") es mayor al saldo contado (" + AppUtils.formatoMoneda(saldoContado)
											+ ").\n¿Desea continuar?",
											"CONFIRMAR RETIRO", JOptionPane.YES_NO_OPTION,
											JOptionPane.WARNING_MESSAGE);
									if (conf != JOptionPane.YES_OPTION) {
										campoRetiro.requestFocus();
										continue;
									}
								}

								try {
									try {
										// Registra el corte y toma el saldo que queda en caja
										ReportesVentaService.Corte corte = new ReportesVentaService.Corte(
												modeloCaja.getId(), usuario.getId(), saldoEsperado,
												saldoContado, AppUtils.parseMonto(campoRetiro.getText()),
												campoDiferencia.getText());
										// The stored balance is taken from the response's "saldo"
										// value, not from the local saldoFinal. A missing or
										// non-numeric value throws and ends up in the catch below.
										Map<?, ?> resultado = new VentaReportClient().cashCutReport(corte);
										modeloCaja.setSaldo(((Number) resultado.get("saldo")).floatValue());
										ImageIcon iconoCorte = AppUtils.cargarIcono("cortes_caja_50x50.png");
										AppUtils.mostrarNotificacion("CORTE REALIZADO", "Saldo final: " + AppUtils.formatoMoneda(modeloCaja.getSaldo()),
												6, iconoCorte != null ? iconoCorte.getImage() : null);
									} catch (Exception ex) {
										// Any failure to register or read the cut is rethrown with
										// a readable prefix. The outer catch shows this message,
										// and the loop then reopens the dialog.
										throw new IllegalStateException("No se pudo realizar el corte: " + ex.getMessage(), ex);
									}

									/* Ticket de corte (si se marcó el checkbox). Lleva el detalle
										 de billetes y monedas contados, no solo el total. */
									if (chkImprimirTicket.isSelected()) {
										// Arma la tabla de conteo: 11 cantidades (una por billete/moneda),
										// en el mismo orden de camposDenominacion (de $1000 a $0.50).
										ArrayList<String> cantidades = new ArrayList<>();
										// In total-amount mode, 11 zeros are sent so the ticket
										// still gets one entry per denomination.
										if (radioMontoTotal != null && radioMontoTotal.isSelected()) {
											// Modo monto total directo: no hubo conteo por denominación.
											for (int ci = 0; ci < camposDenominacion.length; ci++) {
												cantidades.add("0");
											}
										} else {
											// Entries go in the same order as camposDenominacion
											// ($1000 down to $0.50). The ticket relies on that
											// position.
											cantidades.add(valorOCero(campoBillete1000));
											cantidades.add(valorOCero(campoBillete500));
											cantidades.add(valorOCero(campoBillete200));
											cantidades.add(valorOCero(campoBillete100));
											cantidades.add(valorOCero(campoBillete50));
											cantidades.add(valorOCero(campoBillete20));
											cantidades.add(valorOCero(campoMoneda10));
											cantidades.add(valorOCero(campoMoneda5));
											cantidades.add(valorOCero(campoMoneda2));
											cantidades.add(valorOCero(campoMoneda1));
											cantidades.add(valorOCero(campoMoneda50centavos));
										}
										try {
											TicketPrintService.getInstance().printSummary(
													usuario, saldoEsperado, saldoContado, campoDiferencia.getText(),
													saldoFinal, cantidades);
										} catch (Exception errorImpresion) {
											JOptionPane.showMessageDialog(padre,
													"No se pudo imprimir el ticket: " + errorImpresion.getMessage(),
													"CORTE", JOptionPane.ERROR_MESSAGE);
										}

									}

									// The dialog closes once the cut has been registered, whether
									// or not the ticket printed.
									break;
								} catch (Exception error) {
									JOptionPane.showMessageDialog(padre, error.getMessage(), "CORTE",
											JOptionPane.ERROR_MESSAGE);
								}
							}
		}
	}

	/**
	 * Configura un campo de captura: al entrar el foco se selecciona todo el
	 * contenido (se sustituye sin borrar), y la navegación por teclado es
	 * anterior/siguiente. {@code recalcularResumen} refresca el TOTAL al
	 * teclear (conteo); si es {@code false} solo se recalcula el saldo final.
	 */
	private void configurarCampo(JTextField campo, JTextField anterior, JTextField siguiente, boolean recalcularResumen) {
		campo.addFocusListener(new FocusAdapter() {
			@Override
			public final void focusGained(FocusEvent e) {
				// Deferred so the select-all runs after the focus change completes.
				SwingUtilities.invokeLater(campo::selectAll);
			}
		});
		campo.addKeyListener(new KeyAdapter() {
			@Override
			public final void keyTyped(KeyEvent e) {
				// ENTER arrives here as the character '\n'. In the last field, where the next
				// field is null, it does nothing.
				if (e.getKeyChar() == '\n') {
					if (siguiente != null) {
						siguiente.requestFocus();
					}
				}
			}

			@Override
			public final void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_DOWN && siguiente != null) {
					siguiente.requestFocus();
				} else {
					if (e.getKeyCode() == KeyEvent.VK_UP && anterior != null) {
						anterior.requestFocus();
					}
				}
			}

			@Override
			public final void keyReleased(KeyEvent e) {
				// Runs on every key release, arrows included, so totals stay current even while
				// moving between fields.
				if (recalcularResumen) {
					actualizarResumen();
				} else {
					actualizarCambio();
				}
			}
		});
	}

	/**
	 * Mensaje de la DIFERENCIA (contado vs. esperado), en mayúsculas. Tres escenarios:
	 * <ul>
	 *   <li>exacto              -&gt; "TODO BIEN $0.00"</li>
	 *   <li>contado &lt; esperado  -&gt; "HACE FALTA " + faltante</li>
	 *   <li>contado &gt; esperado  -&gt; "HAY " + exceso + " DE MÁS"</li>
	 * </ul>
	 */
	private static String mensajeDiferencia(float contado, float esperadoTotal) {
		float dif = contado - esperadoTotal;

		// Half a cent of tolerance absorbs float rounding in the summed subtotals, so a difference
		// like 0.004 counts as exact.
		if (Math.abs(dif) < 0.005f) {
			return "TODO BIEN $0.00";
		}
		// For example, counted 950 against expected 1000 gives dif = -50, which is shown as "HACE
		// FALTA" plus 50 formatted.
		if (dif < 0) {
			return "HACE FALTA " + AppUtils.formatoMoneda(-dif);
		}
		return "HAY " + AppUtils.formatoMoneda(dif) + " DE MÁS";
	}

	/**
	 * Recalcula el TOTAL contado, rellena el resumen y el estado visual de la
	 * diferencia (verde cuadra, rojo falta, azul sobra), y al final el SALDO
	 * FINAL con {@link #actualizarCambio()}.
	 */
	private void actualizarResumen() {
		calcularTotal();                            /* contado a partir de los desgloses */
		float diferencia = saldoContado - saldoEsperado;

		campoDiferencia.setText(mensajeDiferencia(saldoContado, saldoEsperado));
		// Uses the same 0.005 threshold as mensajeDiferencia, so the color always matches the
		// message.
		if (Math.abs(diferencia) < 0.005f) {
			campoDiferencia.setForeground(new Color(0, 130, 60));   /* verde: cuadra */
		} else if (diferencia < 0) {
			campoDiferencia.setForeground(new Color(180, 40, 40));  /* rojo: faltante */
		} else {
			campoDiferencia.setForeground(new Color(20, 100, 180)); /* azul: sobrante */
		}

		actualizarCambio();
	}

	/**
	 * Recalcula el SALDO FINAL (lo que queda en caja) a partir del TOTAL
	 * contado y el MONTO a retirar actual: {@code saldoFinal = saldoContado -
	 * retirar}, sin bajar de 0. Se llama al cambiar el contado y al teclear el retiro.
	 */
	private void actualizarCambio() {
		float aRetirar = AppUtils.parseMonto(campoRetiro.getText());
		// Never negative. Counted 1500 with a withdrawal of 200 gives 1300, and a withdrawal above
		// 1500 gives 0.
		saldoFinal = Math.max(0f, saldoContado - aRetirar);
		campoSaldoFinal.setText(AppUtils.formatoMoneda(saldoFinal));
	}

	/**
	 * Recalcula el TOTAL contado. En "modo total" lee el monto capturado
	 * directamente; en "modo conteo" multiplica cada cantidad por su denominación,
	 * muestra el subtotal de cada fila y suma el total.
	 */
	private void calcularTotal() {
		// In total-amount mode the per-row subtotal labels are left as they were and are not added
		// in.
		if (radioMontoTotal != null && radioMontoTotal.isSelected()) {
			saldoContado = AppUtils.parseMonto(campoEfectivoCaja.getText());      /* total directo */
			campoContado.setText(AppUtils.formatoMoneda(saldoContado));
			return;
		}
		float total = 0f;
		for (int i = 0; i < camposDenominacion.length; i++) {
			float cantidad = AppUtils.parseMonto(camposDenominacion[i].getText());
			// For example, 3 bills of $200 give 600 and 4 coins of $0.50 give 2.00, so the total
			// is 602.00. The 0.50f value is exact in binary.
			float subtotal = cantidad * valoresDenominacion[i];
			total += subtotal;
			/* Se muestra el subtotal SIEMPRE: en gris mientras es 0, en color
			   normal cuando ya hay billetes/monedas. */
			if (etiquetasValor != null && etiquetasValor[i] != null) {
				etiquetasValor[i].setText("= " + AppUtils.formatoMoneda(subtotal));
				etiquetasValor[i].setForeground(subtotal > 0 ? new Color(40, 40, 40) : Color.GRAY);
			}
		}
		// This assignment is the only update of saldoContado in counting mode. Every later step
		// reads it from here.
		saldoContado = total;
		campoContado.setText(AppUtils.formatoMoneda(saldoContado));
	}

	/** Valor de un campo para el ticket de corte: vacío se reporta como "0". */
	private static String valorOCero(JTextField campo) {
		String t = campo.getText().trim();
		// Returns the trimmed text as is, without parsing. Only blank input becomes "0".
		return t.isEmpty() ? "0" : t;
	}
}
