/*
 * Lists the states a remote order can take; DESCONOCIDO is the RemoteOrder default.
 */
package modelo.ecommerce.pedido;

public enum RemoteOrderStatus {
    PENDIENTE,
    PROCESANDO,
    COMPLETADO,
    CANCELADO,
    FALLIDO,
    EN_ESPERA,
    REEMBOLSADO,
    CONFIRMADO,
    PREPARANDO,
    LISTO,
    ENVIADO,
    ENTREGADO,
    RECHAZADO,
    DESCONOCIDO
}
