/*
 * Plain holder for one sale line: code, description, quantity, price.
 */
package vista.productos.importacion;

final class SifoVentaLinea { String codigo; String descripcion; float cantidad; float precio; }
