package telrotia;

import java.awt.GridBagConstraints;

/**
 * Posición de un componente en un panel con GridBagLayout: columna, fila y, si se indica,
 * celdas que ocupa.
 */
public final class GridPosition extends GridBagConstraints {

    /**
     * Spans one cell; every other constraint keeps its GridBagConstraints default.
     */
    public GridPosition(int gridx, int gridy) {
        this(gridx, gridy, 1, 1);
    }

    /**
     * gridwidth and gridheight count cells, e.g. (0, 2, 3, 1) spans columns 0 to 2 of row 2.
     */
    public GridPosition(int gridx, int gridy, int gridwidth, int gridheight) {
        super();
        this.gridx = gridx;
        this.gridy = gridy;
        this.gridwidth = gridwidth;
        this.gridheight = gridheight;
    }
}
