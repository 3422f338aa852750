/*
 * Models a movement in a customer's wallet: the points and balance changes from a sale, with the
 * balance before and after. The public constructor passes the column values of a new movement to
 * EntidadBase and quotes the movement text with escapeSql. findAllMovimientos reads every movement
 * either from WalletClient or from a RawQueryRunner query, depending on
 * CatalogoClient.isCajaAdicionalActiva. It then turns each text row into an object through the
 * private constructor.
 */
package modelo.ventas;

import api.AppUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.function.Consumer;

import javalin.client.CatalogoClient;
import javalin.client.WalletClient;
import javalin.service.RawQueryRunner;
import modelo.EntidadBase;

public final class MovimientoMonedero extends EntidadBase {
    
    private int id;
    private int idCliente;
    private int idCaja;
    private int idVenta;
    private int idEmpleado;
    
    private String movimiento;
    private double totalVenta;
    private float puntosGenerados;
    private double saldoAgregado;
    private double saldoUsado;
    private double saldoInicial;
    private double saldoFinal;
    private String fecha;
    
    private static String TABLE_NAME = "movimientos_monedero";
    /**
     * Lists saldo_inicial before saldo_agregado, matching the order of the values array in the
     * public constructor; id and fecha are absent.
     */
    private static String INSERT_INTO[] = {"id_cliente","id_caja",
    "id_venta","id_empleado","movimiento","total_venta",
    "puntos_generados","saldo_inicial","saldo_agregado","saldo_usado","saldo_final"};
    
    public MovimientoMonedero() {
        super(TABLE_NAME);
    }
     /**
      * Used only by findAllMovimientos, whose rows follow this parameter order, from id at
      * position 0 to fecha at position 12.
      */
     private MovimientoMonedero (int id, int idCliente,int idCaja, int idVenta,int idEmpleado,String movimiento ,double totalVenta,
    float puntosGenerados,double saldoInicial, double saldoAgregado,double saldoUsado,double saldoFinal,String fecha){
        
        super(TABLE_NAME);
        this.id = id;
        this.idCliente = idCliente;
        this.idCaja = idCaja;
        this.idVenta = idVenta;
        this.idEmpleado = idEmpleado;
        this.movimiento = movimiento;
        this.totalVenta = totalVenta;
        this.puntosGenerados = puntosGenerados;
        this.saldoAgregado = saldoAgregado;
        this.saldoUsado = saldoUsado;
        this.saldoInicial = saldoInicial;
        this.saldoFinal = saldoFinal;
        this.fecha = fecha;
    }
    /**
     * The three float balances are widened into the double fields; id and fecha stay unset on
     * objects built here.
     */
    public MovimientoMonedero(int idCliente, int idCaja, int idVenta, 
    int idEmpleado, String movimiento, double totalVenta, float puntosGenerados,
    double saldoInicial,float saldoAgregado, float saldoUsado, float saldoFinal) {
        
       super(TABLE_NAME,INSERT_INTO,new Object[]{idCliente,idCaja,idVenta,
       idEmpleado,"'"+escapeSql(movimiento)+"'",totalVenta,puntosGenerados,saldoInicial,saldoAgregado,saldoUsado,saldoFinal});
     
        this.idCliente = idCliente;
        this.idCaja = idCaja;
        this.idVenta = idVenta;
        this.idEmpleado = idEmpleado;
        this.movimiento = movimiento;
        this.totalVenta = totalVenta;
        this.puntosGenerados = puntosGenerados;
        this.saldoAgregado = saldoAgregado;
        this.saldoUsado = saldoUsado;
        this.saldoInicial = saldoInicial;
        this.saldoFinal = saldoFinal;
        
    }

    // doubles single quotes so the value stays inside its SQL literal
    private static String escapeSql(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("'", "''");
    }

    public int getIdCliente() {
        return idCliente;
    }

    public int getIdCaja() {
        return idCaja;
    }

    public int getIdVenta() {
        return idVenta;
    }

    

    public int getIdEmpleado() {
        return idEmpleado;
    }

    

    public String getMovimiento() {
        return movimiento;
    }

    

    public double getTotalVenta() {
        return totalVenta;
    }

    

    public float getPuntosGenerados() {
        return puntosGenerados;
    }

    

    public double getSaldoAgregado() {
        return saldoAgregado;
    }

    

    public double getSaldoUsado() {
        return saldoUsado;
    }

    
    public double getSaldoInicial(){
        return saldoInicial;
    }
    public double getSaldoFinal() {
        return saldoFinal;
    }

    

    public String getFecha() {
        return fecha;
    }

    public int getId() {
        return id;
    }
    
    
    public static ArrayList<MovimientoMonedero> findAllMovimientos() {
        ArrayList<MovimientoMonedero> result = new ArrayList<>();
        ArrayList<String[]> all;
        try {
            if (CatalogoClient.isCajaAdicionalActiva()) {
                all = WalletClient.INSTANCE.getMovements();
            } else {
                all = new RawQueryRunner().findMovements();
            }
        } catch (Exception ex) { // RawQueryRunner passes SQLException on unchecked
            // Any failure from either source, checked or unchecked, becomes an
            // IllegalStateException that carries the cause.
            throw new IllegalStateException("No se pudo consultar el monedero", ex);
        }
        
        // The lambda runs at the forEach below, outside the try, so a malformed number raises
        // NumberFormatException unwrapped. For example, a row whose positions 8, 9, 10 and 11 hold
        // 100.0, 25.0, 0.0 and 125.0 gives saldoInicial 100.0, saldoAgregado 25.0, saldoUsado 0.0
        // and saldoFinal 125.0.
        Consumer<String[]> forMovimientosMonedero = res-> result.add(new MovimientoMonedero(
                Integer.parseInt(res[0]),
                Integer.parseInt(res[1]),
                Integer.parseInt(res[2]),
                Integer.parseInt(res[3]),
                Integer.parseInt(res[4]),
                res[5],
                Double.parseDouble(res[6]),
                AppUtils.toFloat(res[7]),
                Double.parseDouble(res[8]),
                Double.parseDouble(res[9]),
                Double.parseDouble(res[10]),
                Double.parseDouble(res[11]),
                res[12]));
        
        // An empty source yields an empty list.
        all.forEach(forMovimientosMonedero);
       
        
        return result;
    }

    
}
