/*
 * Shows a bar chart of purchases grouped by the period picked in the combo box. A caller passes a
 * map from period label to rows through setDatos, which redraws at once, and pressing the button
 * redraws for the newly selected period. The combo's text is used directly as the map key, so the
 * caller's keys must match those labels exactly. limpiar empties both the stored data and the
 * chart.
 */
package vista.reportes.analisis;

import api.AppStrings;

import telrotia.GenericComboBox;
import telrotia.IconButton;
import telrotia.IconLabel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.JPanel;

import vista.grafica.GraficaBarrasPanel;
import vista.reportes.compras3.PurchaseReportPanel;

public final class AnalisisComprasPanel extends JPanel implements ActionListener
{

  /* -------------------------------------------------------------------- */
  /* -------------------------- properties ------------------------------ */
  /* -------------------------------------------------------------------- */
  private JPanel panelControles;
  /**
   * Its item labels double as lookup keys into datos, so renaming one without changing whoever
   * builds the map leaves that period with no chart.
   */
  private GenericComboBox comboPeriodo;
  private IconButton botonAnalizar;
  private IconLabel etiquetaAnalizar;

  private GraficaBarrasPanel resultados;
  private PurchaseReportPanel reporte;
  private Map<String, ArrayList<String[]>> datos;

  /* -------------------------------------------------------------------- */
  /* -------------------------- constructor ----------------------------- */
  /* -------------------------------------------------------------------- */
  /**
   * Constructor vacío
   */
  public AnalisisComprasPanel()
  {
    /* Layout default */
    super(new BorderLayout());

    /* Creo el panelControles auxiliar */
    this.panelControles = new JPanel(new FlowLayout());
    this.etiquetaAnalizar = new IconLabel("ANALIZAR : ", "");
    /* Creo el combo box de periodos */
    this.comboPeriodo = new GenericComboBox();
    /* Creo el boton de analizar */
    this.botonAnalizar = new IconButton(AppStrings.SEARCH_LABEL,
        "/i/analyze_25x25.png", "");
    /* Agrego las opciones al combobox */
    this.comboPeriodo.addItem("HORA");
    // The Unicode escapes make these labels carry the accented letters regardless of source
    // encoding, and datos keys must contain those same characters.
    this.comboPeriodo.addItem("D\u00cdA DE LA SEMANA");
    this.comboPeriodo.addItem("MESES");
    this.comboPeriodo.addItem("A\u00d1O");

    /* Creo el panel de resultados */
    this.resultados = new GraficaBarrasPanel("COMPRAS REALIZADAS");

    /* Agrego todo lo necesario */
    this.panelControles.add(this.etiquetaAnalizar);
    this.panelControles.add(this.comboPeriodo);
    this.panelControles.add(this.botonAnalizar);

    // Controls sit across the top while the chart fills the center of the BorderLayout.
    this.add(panelControles, BorderLayout.NORTH);
    this.add(this.resultados);

    /* Listeners */
    this.botonAnalizar.addActionListener(this);
  }

  /* -------------------------------------------------------------------- */
  /* --------------------------- behavior ------------------------------- */
  /* -------------------------------------------------------------------- */
  public final void setDatos(Map<String, ArrayList<String[]>> datos)
  {
    // Only the reference is kept, so later button presses read whatever the map contains at that
    // moment.
    this.datos = datos;
    this.actualizar();
  }

  /* -------------------------------------------------------------------- */
  /* --------------------------- listeners ------------------------------ */
  /* -------------------------------------------------------------------- */
  /**
   * Escuchador de eventos
   */
  @Override
  public final void actionPerformed(ActionEvent e)
  {
    /* Si se presionó el boton para analizar */
    if (e.getSource() == this.botonAnalizar)
    {
      /* Realizo el análisis */
      this.actualizar();
    }
  }

  /* -------------------------------------------------------------------- */
  /* -------------------------- behavior -------------------------------- */
  /* -------------------------------------------------------------------- */
  private void actualizar()
  {
    // With no data yet nothing happens; if the selected label has no entry, the chart keeps its
    // previous bars, e.g. choosing "HORA" when the map holds only "MESES" changes nothing.
    if (this.datos != null)
    {
      /* Obtengo los datos del combo */
      if (this.datos.get(String.valueOf(this.comboPeriodo
          .getSelectedItem())) != null)
        this.resultados.setData(
            this.datos.get(String.valueOf(this.comboPeriodo.getSelectedItem())));
    }
    else if (this.reporte != null)
    {

    }
  }

  /**
   * Limpia la vista y los datos para el análisis
   */
  public final void limpiar()
  {
    // An empty map rather than null keeps actualizar on its first branch, where every lookup
    // misses, so the cleared chart stays empty until setDatos supplies new data.
    this.datos = Map.of();
    this.reporte = null;
    this.resultados.clear();
  }
}
