/*
 * Rebuilds Sale objects from a report table whose cells are all text. mapearVentas first indexes
 * the cached clients, employees and doctors by id and the table's columns by name, then for each
 * row reads values by column name through the valor helpers and attaches either the cached entity
 * or one built from the row. Columns missing from the table read as empty, so they become 0, 0f,
 * false or an empty string.
 */
package modelo.reportes;

import app.cache.ProfileCache;
import app.cache.RecordCache;
import app.cache.UserCache;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import modelo.cliente.Cliente;
import modelo.cliente.Doctor;
import modelo.cliente.Employee;
import modelo.ventas.Sale;

public final class MapeadorVentas {
    public static ArrayList<Sale> mapearVentas(ReporteTabla tabla) {
        // Each cache is read once per call, so every row costs only hash lookups instead of a scan
        // of the caches.
        Map<Integer, Cliente> clientes = new HashMap<>();
        for (Cliente cliente : RecordCache.listAll()) {
            clientes.put(cliente.getId(), cliente);
        }
        Map<Integer, Employee> empleados = new HashMap<>();
        for (Employee empleado : UserCache.listAll()) {
            empleados.put(empleado.getId(), empleado);
        }
        Map<Integer, Doctor> medicos = new HashMap<>();
        for (Doctor medico : ProfileCache.listAll()) {
            medicos.put(medico.getId(), medico);
        }
        // If two columns share a name, the later index overwrites the earlier one.
        Map<String, Integer> indices = new HashMap<>();
        for (int i = 0; i < tabla.columnas().size(); i++) {
            indices.put(tabla.columnas().get(i), i);
        }
        ArrayList<Sale> resultado = new ArrayList<>();
        for (List<String> fila : tabla.filas()) {
            int idCliente = valorEntero(fila, indices, "id_cliente");
            int idEmpleado = valorEntero(fila, indices, "id_empleado");
            int idMedico = valorEntero(fila, indices, "id_medico");
            Cliente cliente = clientes.get(idCliente);
            // A client absent from the cache is replaced by a new object with the row's id and
            // cliente_nombre, so the sale still shows who it belongs to; employees below follow
            // the same rule with empleado_nombre.
            if (cliente == null) {
                cliente = new Cliente();
                cliente.setId(idCliente);
                cliente.setNombre(valorTexto(fila, indices, "cliente_nombre"));
            }
            Employee empleado = empleados.get(idEmpleado);
            if (empleado == null) {
                empleado = new Employee();
                empleado.setId(idEmpleado);
                empleado.setNombre(valorTexto(fila, indices, "empleado_nombre"));
            }
            Doctor medico = medicos.get(idMedico);
            // The row has no doctor name column, so an unknown id, including 0 when id_medico is
            // empty, gets the fixed name SIN MÉDICO.
            if (medico == null) {
                medico = new Doctor();
                medico.setId(idMedico);
                medico.setNombre("SIN MÉDICO");
            }
            // Arguments are positional, so their order must match the Sale constructor exactly.
            resultado.add(new Sale(
                    valorEntero(fila, indices, "id"),
                    valorEntero(fila, indices, "id_caja"),
                    cliente,
                    empleado,
                    medico,
                    valorTexto(fila, indices, "fecha"),
                    valorFlotante(fila, indices, "monto_pagado"),
                    valorFlotante(fila, indices, "total_pagar"),
                    valorTexto(fila, indices, "estado"),
                    valorTexto(fila, indices, "tipo"),
                    valorTexto(fila, indices, "comentario"),
                    valorFlotante(fila, indices, "pendiente"),
                    valorTexto(fila, indices, "forma_pago"),
                    valorBooleano(fila, indices, "is_envase_pendiente"),
                    valorBooleano(fila, indices, "is_ruta"),
                    valorTexto(fila, indices, "status_ruta"),
                    valorBooleano(fila, indices, "is_app")));
        }
        return resultado;
    }

    private static String valorTexto(List<String> fila, Map<String, Integer> indices, String columna) {
        // A missing column and a null cell both read as an empty string.
        Integer indice = indices.get(columna);
        return indice == null || fila.get(indice) == null ? "" : fila.get(indice);
    }

    private static int valorEntero(List<String> fila, Map<String, Integer> indices, String columna) {
        String valor = valorTexto(fila, indices, columna);
        // Empty text reads as 0; other non-integer text such as 12.5 makes Integer.parseInt throw
        // NumberFormatException, which aborts the whole mapping.
        return valor.isEmpty() ? 0 : Integer.parseInt(valor);
    }

    private static float valorFlotante(List<String> fila, Map<String, Integer> indices, String columna) {
        String valor = valorTexto(fila, indices, columna);
        // Empty text reads as 0f; unparseable text throws NumberFormatException, as it does for
        // integers.
        return valor.isEmpty() ? 0f : Float.parseFloat(valor);
    }

    private static boolean valorBooleano(List<String> fila, Map<String, Integer> indices, String columna) {
        String valor = valorTexto(fila, indices, columna);
        // Only 1 or true in any letter case count as true; 0, yes or an empty cell give false.
        return "1".equals(valor) || "true".equalsIgnoreCase(valor);
    }

}
