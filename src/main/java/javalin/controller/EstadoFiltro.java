package javalin.controller;

/** @file Filtro de estados. */
final class EstadoFiltro {

    /** Convierte el filtro de estado: sin valor usa el de por defecto y "todos" da null. */
    static Boolean parseEstado(String valor, Boolean porDefecto) {
        // Only null uses the default. An empty or unknown string falls through to the exception.
        if (valor == null) return porDefecto;
        if ("todos".equalsIgnoreCase(valor)) return null;
        if ("true".equalsIgnoreCase(valor) || "1".equals(valor)) return true;
        if ("false".equalsIgnoreCase(valor) || "0".equals(valor)) return false;
        throw new IllegalArgumentException("Filtro de estado inválido");
    }
}
