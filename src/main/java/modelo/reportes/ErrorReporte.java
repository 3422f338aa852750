/*
 * Unchecked report failure that carries a TipoErrorReporte category and an HTTP status alongside
 * the message and cause it passes to IllegalStateException.
 */
package modelo.reportes;

public final class ErrorReporte extends IllegalStateException {
    public enum TipoErrorReporte { PERMISO, HTTP, TIEMPO_AGOTADO, SERVIDOR_NO_DISPONIBLE,
        RESPUESTA_INVALIDA, INTERRUMPIDA }
    private final TipoErrorReporte tipo;
    private final int estadoHttp;
    public ErrorReporte(TipoErrorReporte tipo, int estadoHttp, String mensaje, Throwable causa) {
        super(mensaje, causa);
        this.tipo = tipo;
        this.estadoHttp = estadoHttp;
    }
}
