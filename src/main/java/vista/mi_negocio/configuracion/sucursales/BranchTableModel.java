/*
 * Presents a list of Sucursal objects as five read-only table columns: id, description, URL with
 * port, port and a masked token. It wraps the list it is given without copying, so row numbers are
 * list positions, and addBranch and setBranches change that list in place and then fire a full
 * data-changed event.
 */
package vista.mi_negocio.configuracion.sucursales;

import java.util.List;

import javax.swing.table.AbstractTableModel;

import modelo.sucursal.Sucursal;

public final class BranchTableModel extends AbstractTableModel
{
  private final String[] columnNames = {"#", "DESCRIPCION", "URL API", "PUERTO", "TOKEN"};

  private final List<Sucursal> branches;

  public BranchTableModel(List<Sucursal> branches)
  {
    // Only getRowCount handles a null list; the other members use it directly.
    this.branches = branches;
  }

  @Override
  public final int getRowCount()
  {
    if (branches == null) return 0;
    return branches.size();
  }

  @Override
  public final int getColumnCount()
  {
    return columnNames.length;
  }

  @Override
  public final Object getValueAt(int row, int column)
  {
    Sucursal b = getBranchAt(row);
    switch (column)
    {
      case 0: return b.getId();
      case 1: return b.getDescripcion();
      case 2: return b.getUrlWithPort();
      case 3: return b.getPuertoApi();
      case 4:
      {
        /* Shows the first 5 characters of the token, masks the rest */
        String token = b.getToken();
        if (token == null || token.isEmpty()) return "";
        // At most the first five characters stay visible, so "abcdefgh" shows as "abcde***" and a
        // three-character token is shown whole.
        int visible = Math.min(5, token.length());
        StringBuilder masked = new StringBuilder(token.substring(0, visible));

        for (int i = visible; i < token.length(); i++) masked.append('*');

        return masked.toString();
      }
      default: return "";
    }
  }

  @Override
  public final String getColumnName(int column)
  {
    return columnNames[column];
  }

  @Override
  public final Class<?> getColumnClass(int column)
  {
    // Reporting Integer for columns 0 and 3 makes the row sorter order them numerically and
    // matches the integer renderers the panel installs.
    if (column == 0 || column == 3)
    {
      return Integer.class;
    }
    return String.class;
  }

  /* Returns branch at the specified row. */
  public final Sucursal getBranchAt(int row)
  {
    return branches.get(row);
  }

  /* Returns branch list. */
  public final List<Sucursal> getBranches()
  {
    return branches;
  }

  public final void addBranch(Sucursal branch)
  {
    branches.add(branch);
    fireTableDataChanged();
  }

  /* Refresh data. */
  public final void setBranches(List<Sucursal> branches)
  {
    // Clearing and refilling keeps the same list object that the panel's constructor received.
    this.branches.clear();
    this.branches.addAll(branches);    
    fireTableDataChanged();
  }

  /* Returns true if the branch exists. */
  public final boolean containsName(String branchName)
  {
    return branches.stream().anyMatch
    ( 
      branch -> branch.getDescripcion().equalsIgnoreCase(branchName)
    );
  }
}
