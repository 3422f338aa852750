/*
 * Swing table model that shows a list of Doctor objects, one row per doctor, with five columns:
 * id, name, phone, email and address. The list is kept by reference, so every add, update, remove
 * or reload changes that same list and then fires a data-changed event so any JTable using this
 * model repaints. Doctors are found by id through a linear scan of the list.
 */
package vista.doctor;

import api.AppStrings;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

import modelo.cliente.Doctor;

public final class DoctorTableModel extends AbstractTableModel {

    private final String[] columnNames = {AppStrings.ID_LABEL, "", "", "", ""};
    protected final ArrayList<Doctor> doctors;




    public DoctorTableModel(ArrayList<Doctor> doctorList) {
        this.doctors = doctorList;
    }

    @Override
    public final int getColumnCount() {
        return columnNames.length;
    }


    @Override
    public final int getRowCount() {
        if (doctors == null) return 0;
        return doctors.size();
    }

    @Override
    public final Object getValueAt(int row, int col) {
        // Guards an empty or absent list by giving null for any cell instead of indexing into it.
        if (getRowCount() == 0) return null;

        Doctor doctor = doctors.get(row);
        switch (col) {
            case 0 -> {
                return doctor.getId();
            }
            case 1 -> {
                return doctor.getNombre();
            }
            case 2 -> {
                return doctor.getTelefono();
            }
            case 3 -> {
                return doctor.getEmail();
            }
            case 4 -> {
                return doctor.getDireccion();
            }
        }
        return null;
    }

    @Override
    public final void setValueAt(Object value, int row, int col) {
        Doctor doctor = doctors.get(row);
        switch (col) {
            // The id column needs an Integer value here; any other type makes the cast fail.
            case 0 -> doctor.setId( (int) value);
            case 1 -> doctor.setNombre( (String) value);
            case 2 -> doctor.setTelefono( (String) value);
            case 3 -> doctor.setEmail( (String) value);
            case 4 -> doctor.setDireccion((String) value);
        }
        fireTableCellUpdated(row, col);
    }

    @Override
    public final String getColumnName(int col) {
        return columnNames[col];
    }


    @Override
    public final Class getColumnClass(int col) {
        switch (col) {
            case 0:
                return Integer.class;
            default:
                return String.class;
        }
    }



    private Doctor doctorAt(int pos) {
        return doctors.get(pos);
    }




    public final Doctor getDoctorById(int doctorId) {
        // An id that is not in the list gives index -1, so get throws;
        // DoctorPanel.getSelectedDoctor catches that and returns null.
        return doctors.get(indexOfId(doctorId));
    }

    private int indexOfId(int doctorId) {
        for (int i = 0; i < doctors.size(); ++i) {
            if (doctorAt(i).getId() == doctorId) return i;
        }
        return -1;
    }

    public final void addDoctor(Doctor doctor) {
        doctors.add(doctor);
        fireTableDataChanged();
    }

    public final void updateDoctor(Doctor doctor) {
        // The doctor with the same id is replaced in place, keeping its row position.
        doctors.set(indexOfId(doctor.getId()), doctor);

        if (getRowCount() != 0) {
            fireTableDataChanged();
        }
    }

    public final void removeDoctor(Doctor doctor) {
        // Removal uses Doctor.equals to match the element.
        doctors.remove(doctor);
        fireTableDataChanged();
    }

    public final void setDoctors(ArrayList<Doctor> list) {

        if (getRowCount() > 0) {
            // Clears from the last index down so earlier indexes stay valid while elements are
            // removed.
            for (int i = getRowCount() -1; i >= 0; --i) {
                doctors.remove(i);
            }
        }
        // The table is told the list is empty before the new doctors are added, then told again
        // once they are in.
        fireTableDataChanged();
        doctors.addAll(list);
        fireTableDataChanged();
    }


}
