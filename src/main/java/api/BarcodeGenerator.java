package api;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.NetworkInterface;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import net.glxn.qrgen.javase.QRCode;

import org.krysalis.barcode4j.impl.AbstractBarcodeBean;
import org.krysalis.barcode4j.impl.int2of5.ITF14Bean;
import org.krysalis.barcode4j.impl.upcean.EAN13Bean;
import org.krysalis.barcode4j.impl.upcean.EAN8Bean;
import org.krysalis.barcode4j.impl.upcean.UPCABean;
import org.krysalis.barcode4j.output.bitmap.BitmapCanvasProvider;
import org.krysalis.barcode4j.tools.UnitConv;

public class BarcodeGenerator {

	/**
	 * Genera un BufferedImage con un código de barras EAN-13.
	 *
	 * @param code Código numérico (12 o 13 dígitos)
	 * @param barHeightMm Altura del código de barras en milímetros
	 * @param dpi Resolución en DPI para renderizar la imagen
	 * @return BufferedImage listo para usar en panel o pantalla
	 */
	public static BufferedImage createEan13Image(String code, int barHeightMm, int dpi) {
        EAN13Bean bean = new EAN13Bean();
        bean.setBarHeight(barHeightMm);
        // One module equals one device pixel. At 300 dpi, 1/300 in ≈ 0.0847 mm, so each narrow bar
        // is exactly one pixel wide.
        bean.setModuleWidth(UnitConv.in2mm(1.0 / dpi)); // Anchura de barra por módulo
        return renderBarcode(bean, dpi, code);
    }
	
	public static BufferedImage createQrImage(String url) {
		// The QR code is rendered at 150x150 pixels into memory and decoded back into an image. A
		// read failure is logged and null is returned.
		ByteArrayOutputStream stream = QRCode.from(url).withSize(150, 150).stream();
        ByteArrayInputStream bis = new ByteArrayInputStream(stream.toByteArray());
        
        try {
            return ImageIO.read(bis);
        } catch (IOException ex) {
            Logger.getLogger(BarcodeGenerator.class.getName()).log(Level.SEVERE, null, ex);
        }
		
		return null;
	}
	
	/**
     * Resuelve la IPv4 local priorizando Ethernet físico, luego Wi-Fi y después otros adaptadores;
     * ignora adaptadores virtuales, puentes de Linux y Radmin VPN.
     */
    public static String getLocalIpAddress() {
        // Returns the first IPv4 address of the best category. Returns null when none is found or
        // on any exception, which is logged only at FINE.
        try {
            java.util.List<String> wiredCandidates = new java.util.ArrayList<>(); // Alta Prioridad: Ethernet Cableado Físico
            java.util.List<String> wifiCandidates = new java.util.ArrayList<>(); // Prioridad Media: Wi-Fi
            java.util.List<String> otherCandidates = new java.util.ArrayList<>(); // Baja Prioridad: Otros adaptadores válidos no virtuales

            java.util.Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            
            while (interfaces.hasMoreElements()) {
                NetworkInterface iface = interfaces.nextElement();
                // Loopback and down interfaces are dropped before any name matching.
                if (iface.isLoopback() || !iface.isUp()) continue;

                String name = iface.getName();
                String display = iface.getDisplayName() == null ? "" : iface.getDisplayName();
                String full = (name + " " + display).toLowerCase();

                // --- FILTRO DE EXCLUSIÓN (Multi-Entorno) ---
                boolean isExcluded = false;
                // Exclusion matches the lowercased name plus display name. Any single hit excludes
                // the interface, so the order of these tests does not matter.
                if (full.contains("vmware") || full.contains("vmnet")) isExcluded = true;
                else if (full.contains("virtualbox") || full.contains("vbox")) isExcluded = true;
                else if (full.contains("hyper-v") || full.contains("vethernet")) isExcluded = true;
                else if (full.contains("radmin") && full.contains("vpn")) isExcluded = true; // Filtra Radmin VPN
                else if (full.contains("virtual") && (full.contains("adapter") || full.contains("adaptador"))) isExcluded = true;
                // Filtro de interfaces virtuales de Linux (veth, puentes virbr)
                else if (name.toLowerCase().startsWith("veth") || name.toLowerCase().startsWith("virbr")) isExcluded = true;

                if (isExcluded) continue;

                // --- IDENTIFICACIÓN DE CATEGORÍA DE RED ---
                int category = 3; // Por defecto: otros adaptadores

                // Interfaces Físicas Cableadas (Windows Ethernet, Linux eth*/enp*/eno*, macOS en0)
                if (full.contains("ethernet") && !full.contains("wireless") && !full.contains("inalámbric") || 
                    full.contains("adaptador de ethernet") && !full.contains("lan inalámbric") || 
                    name.toLowerCase().startsWith("eth") && !name.toLowerCase().contains("wlan") || 
                    name.toLowerCase().startsWith("enp") || name.toLowerCase().startsWith("eno") ||
                    name.toLowerCase().equals("en0") && full.contains("ethernet")) {
                    // && binds tighter than ||, so each line is its own alternative. For example,
                    // a name starting with "enp" is wired whatever its display name says. The
                    // wired test runs before the wireless one, so an interface matching both is
                    // filed as wired.
                    category = 1;
                } 
                // Interfaces Inalámbricas (Windows Wi-Fi, Linux wlan*/wlp*, macOS en1)
                else if (full.contains("wi-fi") || full.contains("wifi") || full.contains("wireless") || 
                         full.contains("lan inalámbric") || full.contains("inalámbrica wi-fi") || 
                         full.contains("wlan") || full.contains("airport") || 
                         name.toLowerCase().startsWith("wlan") || name.toLowerCase().startsWith("wlp") ||
                         name.toLowerCase().startsWith("en1") && full.contains("wi-fi")) {
                    // Reached only when no wired alternative matched.
                    category = 2;
                }

                // --- RECOLECCIÓN DE IPs ---
                java.util.Enumeration<java.net.InetAddress> inetAddresses = iface.getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    java.net.InetAddress addr = inetAddresses.nextElement();

                    // Descarta loopbacks y direcciones sin texto
                    if (addr.isLoopbackAddress() || addr.getHostAddress() == null) continue;
                    
                    String ip = addr.getHostAddress();

                    // Desecha sufijos de zona IPv6 (ej: fe80::1%eth0)
                    if (ip.contains("%")) {
                        // The zone suffix is cut first. Without it, an IPv6 address would still
                        // fail the check below on its ':' characters.
                        ip = ip.substring(0, ip.indexOf('%'));
                    }

                    // Validador IPv4: Solo 3 puntos y chars numéricos para descartar IPv6
                    boolean isStrictIPv4 = false;
                    if (ip != null && !ip.isEmpty()) {
                        int dots = 0;
                        boolean isSafe = true;
                        for (int i = 0; i < ip.length(); i++) {
                            char c = ip.charAt(i);
                            if (c == '.') {
                                dots++;
                            } else if (!Character.isDigit(c)) {
                                isSafe = false;
                                break;
                            }
                        }
                        if (isSafe && dots == 3) {
                            isStrictIPv4 = true;
                        }
                    }

                    if (!isStrictIPv4) continue;

                    // Asignación a la lista de prioridad correspondiente
                    if (category == 1) wiredCandidates.add(ip);
                    else if (category == 2) wifiCandidates.add(ip);
                    else otherCandidates.add(ip);
                }
            }

            // Retorno por orden de prioridad
            if (!wiredCandidates.isEmpty()) return wiredCandidates.get(0);  // IP de Ethernet físico
            // Each list keeps the enumeration order, so the first address found in a category
            // wins.
            if (!wifiCandidates.isEmpty()) return wifiCandidates.get(0);  // IP de Wi-Fi
            if (!otherCandidates.isEmpty()) return otherCandidates.get(0);  // Otros adaptadores
        } catch (Exception ex) {
            Logger.getLogger(BarcodeGenerator.class.getName()).log(Level.FINE, "getLocalIPAddress", ex);
        }
        return null;
    }
	
	//Calcular el dígito verificador EAN-13
	public static String addEan13CheckDigit(String fullCodeYDigit) {
	    // Weights run 1,3 from the left, which matches GS1 only for 12 data digits. A 13-digit
	    // input would get a wrong 14th digit. For "400638133393" the sum is 89, so the result is
	    // 4006381333931.
	    char[] digits = fullCodeYDigit.toCharArray();
	    int[] weights = {1, 3};
	    
	    int sum = 0;
	    for (int i = 0; i < digits.length; i++) {
	        sum += Character.getNumericValue(digits[i]) * weights[i % 2];
	    }
	    
	    int checkDigit = 10 - (sum % 10);
	    // A sum ending in 0 gives 10 here, which maps to 0.
	    if (checkDigit == 10) {
	        checkDigit = 0;
	    }
	    return fullCodeYDigit + checkDigit;
	}
	
	public static BufferedImage createEan8Image(String code, int barHeightMm, int dpi) {
	    EAN8Bean bean = new EAN8Bean();
	    bean.setBarHeight(barHeightMm);
	    bean.setModuleWidth(UnitConv.in2mm(1.0 / dpi));
	    return renderBarcode(bean, dpi, code);
	}
	
	/**
     * Genera una imagen de código de barras UPC‑A a partir de un código de 12 dígitos.
     *
     * @param code         Cadena numérica de 12 dígitos (UPC-A completo).
     * @param barHeightMm  Altura de las barras en milímetros (p. ej. 15–20).
     * @param dpi          Resolución en puntos por pulgada (p. ej. 300).
     * @return             BufferedImage con el código de barras.
     */
    public static BufferedImage createUpcAImage(String code, int barHeightMm, int dpi) {
        // 1) Crear el bean específico para UPC-A
        UPCABean bean = new UPCABean();
        
        // 2) Altura de las barras
        bean.setBarHeight(barHeightMm);
        
        // 3) Ancho de módulo según DPI
        double moduleWidthMm = UnitConv.in2mm(1.0 / dpi);
        bean.setModuleWidth(moduleWidthMm);
        
        // 4) Renderizar y devolver la imagen
        return renderBarcode(bean, dpi, code);
    }

    /**
     * Genera una imagen ITF‑14 (Interleaved 2 of 5) a partir de un código numérico.
     *
     * @param code     Cadena numérica del código ITF‑14.
     * @param dpi      Resolución en puntos por pulgada (p. ej. 300).
     * @return         BufferedImage con el código ITF‑14.
     */
    public static BufferedImage createItf14Image(String code, int dpi) {
        // 1) Configurar el bean ITF‑14 con altura fija en milímetros
        ITF14Bean bean = new ITF14Bean();
        // Bar height is fixed at 10 mm whatever the caller needs.
        bean.setBarHeight(10);

        // 2) Ancho de módulo según DPI
        bean.setModuleWidth(UnitConv.in2mm(1.0 / dpi));

        // 3) Renderizar y devolver la imagen
        return renderBarcode(bean, dpi, code);
    }
	
	private static BufferedImage renderBarcode(AbstractBarcodeBean bean, int dpi, String code) {
	    // Renders a 1-bit black/white image with no antialiasing and no rotation.
	    BitmapCanvasProvider canvas = new BitmapCanvasProvider(dpi, BufferedImage.TYPE_BYTE_BINARY, false, 0);
	    // Any exception from generateBarcode for an unusable code reaches the caller.
	    bean.generateBarcode(canvas, code);
	    return canvas.getBufferedImage();
	}
	
}
