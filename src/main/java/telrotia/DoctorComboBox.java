package telrotia;

import api.AppFonts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.cache.ProfileCache;
import modelo.cliente.Doctor;

public final class DoctorComboBox extends JComboBoxSeguro<Doctor> {

    @Override
    protected final String defaultComponentName() {
        return "medicos";
    }

    /**
     * Doctors are added in the given order. A null list leaves the combo empty.
     */
    public DoctorComboBox(List<Doctor> items) {
        super();
        super.setFont(AppFonts.getFont());

        if (items != null) {
            items.forEach(doctor -> {
                super.addItem(doctor);

            });
        }
    }

    /**
     * The cache is used whenever it has entries and forceRefresh is false; otherwise the visible
     * doctors are read from the database. Both paths sort by nombreComparator.
     */
    public static List<Doctor> loadDoctors(boolean forceRefresh) {
        // 1. Intentar obtener del caché primero
        if (!forceRefresh && ProfileCache.hasEntries()) {
            List<Doctor> cachedDoctors = ProfileCache.listAll();
            Collections.sort(cachedDoctors, Doctor.nombreComparator);
            return cachedDoctors;
        }

        // 2. Si el caché está vacío, ir a la BD
        ArrayList<Doctor> dbDoctors = new Doctor().findVisible();

        // 3. Ordenar y actualizar el caché con los datos frescos
        Collections.sort(dbDoctors, Doctor.nombreComparator);

        ProfileCache.putAll(dbDoctors);

        return dbDoctors;
    }

    /**
     * Get the currently selected doctor. If none is selected returns a default
     * "1 GENERICO" record.
     *
     * @return Doctor instance.
     */
    public final Doctor getSelectedDoctor() {
        Doctor doctor = (Doctor) super.getSelectedItem();

        if (doctor == null) {
            // A fallback record with id 1. It is a new object on each call, so callers cannot
            // compare it by identity.
            doctor = new Doctor(1, "1 GENERICO", "1234567890", "NA", "NA", "", "");
        }

        return doctor;
    }
}
