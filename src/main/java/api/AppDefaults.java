/*
 * Holds the values the system is installed with, as public static tables of two-element String
 * rows in which index 0 is a setting key and index 1 its default value. There are no methods, and
 * every value, whether a number, decimal, boolean or string of 0/1 digits, is stored as text, so
 * each reader has to parse and range-check it. Several tables repeat the same sample business data
 * (name, address, RFC, phone, printer name), and because each is a separate literal, editing one
 * leaves the others unchanged. Some keys and values come from AppStrings constants, so renaming
 * such a constant changes what these defaults contain. The arrays are public, static and not
 * final, so a row changed at runtime changes the defaults every later reader in the same JVM sees.
 */
package api;

/**
 *Valores con los que se instala inicialmente el sistema
 */
public final class AppDefaults{
            
                 /**
                  * Each value is a string made only of the digits 0 and 1, and the lengths differ
                  * per module: 7 for ONLINE_STORE and PRODUCTS, 11 for HARDWARE_STORE, 8 for
                  * EMAIL. Code that reads these by character position has to stay inside each
                  * string's own length. For example, charAt(10) is valid for the 11-character
                  * HARDWARE_STORE value but throws StringIndexOutOfBoundsException on the
                  * 7-character ONLINE_STORE value.
                  */
                 public static  String [][]moduleFlags=new String [][]{
                       new String[]{"ONLINE_STORE","1111111"},
                       new String[]{"PRODUCTS","1111111"},
                        new String []{"HARDWARE_STORE","11111111101"}, 
                        new String []{"EMAIL","10100111"}
             };
                 
                /**
                 * The rates are stored as decimal text, and some have no leading zero.
                 * Double.parseDouble accepts that form, so ".16" becomes 0.16 and ".035" becomes
                 * 0.035. REDONDEAR and ACTIVAR hold the words false and true, which
                 * Boolean.parseBoolean maps to false and true. The TERMINAL value is free text,
                 * not a number.
                 */
                public static  String[][] terminalSettings=new String[][]{
                         new String []{"TERMINAL","MERCADO PAGO"} ,
                         new String []{"COMISION_REAL", "0.042318117"},
                         new String []{"REDONDEAR","false"},
                          new String []{"ACTIVAR","true"},
                          new String []{"IVA_COMISION_TRANSACCION",".16"},
                          new String []{"COMISION_TRANSACCION",".035"} 
              };
                 
                /**
                 * These are connection defaults for a database on the local host. The port is
                 * stored as the text "3306", so a reader building a connection URL can concatenate
                 * it directly, or must call Integer.parseInt on it where a numeric port is needed.
                 */
                public static  String[][] databaseSettings=new String[][]{
                            new String []{"HOST","localhost"}, 
                             new String []{"DATABASE", "isypos"},
                              new String []{"PORT","3306"},
                              new String []{"USER","root"},
                             new String []{"PASSWORD","root"}
                 };
    
                /**
                 * The SMTP defaults pair port 587 with SMTP_AUTH and SMTP_STARTTLS both set to
                 * "true". The address and credential rows are empty strings, so mail settings
                 * built from this table alone carry no sender or login. CONFIG is a nine-character
                 * string of zeros, with the same 0/1 layout as the flag strings elsewhere in this
                 * class.
                 */
                public static  String[][] emailSettings=new String[][]{
                   new String []{"EMAIL",""},
                     new String []{"CONFIG", "000000000"},
                     new String []{"SMTP_HOST","smtp.gmail.com"},
                     new String []{"SMTP_PORT","587"},
                     new String []{"SMTP_USER",""},
                     new String []{"SMTP_PASSWORD",""},
                     new String []{"SMTP_AUTH","true"},
                     new String []{"SMTP_STARTTLS","true"}
                };

                static {
                    // Se construye pero no se expone como campo
                    String[][] largeLabelSettings=new String[][]{
                             new String []{"FONT_NAME","TimesRoman"},
                             new String []{"FONT_SIZE","125"},
                             new String []{"X_POSITION","44"},
                             new String []{"GIRAR","true"},
                             new String []{"PRINTER_NAME","Microsoft Print to PDF"}, 
                             new String []{"SIZE","103"}
                    };
                }
                
                /**
                 * This is the largest table, and it mixes business sample data, install mode and
                 * sync/update state. NOMBRE, DIRECCION, RFC and TELEFONO hold the same text as the
                 * ticket and receipt tables below, but they are independent literals. The key of
                 * one row is AppStrings.ID_LABEL rather than a literal. CONFIG is a 16-character
                 * 0/1 string whose last three digits are 0. Numeric fields such as CAJA, DB_V,
                 * CDT_V and LAST_UPDATE_CHECK are text ("1", "1", "1", "0") and must be parsed.
                 * URL_SERVIDOR points at port 8080 on the local host.
                 */
                public static  String[][] generalSettings=new String[][]{
                             new String []{"DDE", ""},
                             new String []{"CAJA","1"},
                             new String []{"EDITION","MONOCAJA"},
                             new String []{"TIPO_EQUIPO","SERVIDOR"},
                             new String []{"URL_SERVIDOR","http://localhost:8080"},
                             new String []{"LOOK_AND_FEEL", "1"},
                             new String []{"NT", "0"},
                             new String []{"EMAIL","KSKA@DK.XS"},                       
                             new String []{"GIRO","ABARROTES / MISCELANEAS / FRUTAS Y VERDURAS / DULCERIAS"}, 
                             new String []{"DIRECCION","DIRECCION DE MI NEGOCIO"},                          
                             new String []{"RFC","3123232"},
                             new String []{AppStrings.ID_LABEL,"false"},
                             new String []{"K1",""}, 
                             new String []{"SHOW_BALLOONTIP","true"},//BALLON TIPS
                             new String []{"HSM","false"},
                             new String  []{"HM","false"},
                              new String  []{"NOMBRE","MI NEGOCIO"},
                              new String  []{"TELEFONO","555123456"},                            
                              new String  []{"DN", "-mmjt"},
                              new String  []{"I",""},
                              new String  []{"SYNC","false"},
                              new String  []{"BASE","0.0.0.0"},
                              new String []{"CONFIG","1111111111111000"},
                              new String  []{"LK", ""},                           
                              new String  []{"DB_V","1"},
                              new String  []{"DB_C","false"},
                              new String  []{"BACKUP_PATH",""},
                              new String  []{"RESTORE_DB_PENDIENTE","false"},
                              new String  []{"T",""},
                              new String []{"STORE_TOKEN",""},
                              new String []{"ZT",""},
                              new String  []{"ET",""},
                              new String  []{"CDT_V","1"},
                              new String  []{"E_R",""},
                              new String  []{"D_R",""},
                              new String  []{"TP","1"},
                              new String  []{"THS","1"},
                              new String  []{"HABILITAR_SUCURSALES","false"},
                             new String  []{"WA","false"},
                             new String  []{"UPDATE_VERSION",""},
                             new String  []{"UPDATE_URL",""},
                             new String  []{"LAST_UPDATE_CHECK","0"},
                             new String  []{"SHARE_ENABLED","false"},  // Si compartir carpetas está habilitado
                             new String  []{"SHARE_FOLDERS",""},       // Carpetas a compartir
                             new String  []{"STATUS","DEMO"}
     };
                       
                /**
                 * Positions come in X_/Y_ pairs for the header (ENCABEZADO), center (CENTRO),
                 * footer (PIE_PAGINA), barcode and duplicate areas. Every Y_ default is "0", and
                 * every X_ default is "6" except X_BARCODE and X_DUPLICADO, which are "0". The key
                 * of the 100001 row comes from AppStrings.PRINT_LABEL. The paper is 29 mm by 90 mm
                 * in portrait. Converted to typographic points at 72 per inch (25.4 mm), that is
                 * about 82.2 by 255.1 points, with PAPER_LANDSCAPE "false" keeping that
                 * orientation.
                 */
                public  static  String[][] labelSettings=new String[][]{
                             new String []{"MARGEN_CENTRO","6"},
                             new String []{"USE_EAN8_BARCODE","true"},
                             new String []{"PRINTER_NAME","Microsoft Print to PDF"}, 
                             new String []{"SIZE_PIE_PAGINA","7"},
                              new String []{"SIZE_ENCABEZADO","7"},
                              new String []{"IMPRIMIR_EXISTENCIAS","false"},
                             new String []{"SIZE_BARCODE","8"},
                             new String []{"SHOW_PRINT_LABEL_WHEN_ADD_NEW_PRODUCT","false"}, 
                             
                             new String []{AppStrings.PRINT_LABEL,"100001"}, 
                             new String []{"MARGEN_PIE_PAGINA","6"},
                              new String []{"SIZE_CENTRO","15"},
                              new String []{"MARGEN_BARCODE","0"},                              
                              new String []{"MARGEN_ENCABEZADO","6"},                              
                              new String []{"X_ENCABEZADO","6"},
                              new String []{"Y_ENCABEZADO","0"},       
                              new String []{"X_CENTRO","6"},
                              new String []{"Y_CENTRO","0"}, 
                              new String []{"X_PIE_PAGINA","6"},
                              new String []{"Y_PIE_PAGINA","0"},                              
                              new String []{"X_BARCODE","0"},
                              new String []{"Y_BARCODE","0"},
                              new String []{"DUPLICAR_CONTENIDO","false"},
                               new String []{"X_DUPLICADO","0"}, 
                              new String []{"Y_DUPLICADO","0"}, 
                              new String []{"PAPER_WIDTH_MM","29"},   // Ancho de etiqueta en mm
                              new String []{"PAPER_HEIGHT_MM","90"},  // Alto de etiqueta en mm
                              new String []{"PAPER_LANDSCAPE","false"}
                };
                       
                /**
                 * Apart from PLATFORM, the rows hold only an all-zero four-digit CONFIG, a
                 * TOKEN_EXPIRA of "0", and empty URL, key, secret, user, password and token
                 * fields. A reader therefore gets no usable endpoint or credentials from these
                 * defaults alone. TOKEN_EXPIRA is numeric text, so it has to be parsed before it
                 * can be compared with a time value.
                 */
                public static  String[][] storeApiSettings=new String[][]{
                         new String []{"CONFIG","0000"},
                          new String []{"PLATFORM","ISYPOS_STORE"},
                          new String []{"URL",""},
                          new String []{"C_SECRET",""},
                          new String []{"S_PASSWORD",""},
                           new String []{"C_KEY",""},                        
                              new String []{"FACEBOOK_PAGE",""},
                              new String []{"USERNAME",""},
                              new String []{"PASSWORD",""},
                              new String []{"AUTH_KEY",""},
                              new String []{"AUTH_SECRET",""},
                              new String []{"AUTH_TOKEN",""},
                              new String []{"REFRESH_TOKEN",""},                            
                              new String []{"TOKEN_EXPIRA","0"},
                              new String []{"STORE_ID",""},
                              new String []{"API_VERSION",""}
                };
                
                static {
                    String[][] mikrotikSettings=new String[][]{
                     new String []{"CONFIG","0"},
                          new String []{"HOST",""},
                          new String []{"PORT","80"},
                          new String []{"USER",""},
                          new String []{"PASSWORD",""},
                          new String []{"METODO","REST"},
                          new String []{"TLS","false"},
                          new String []{"MODO_DEFAULT","HOTSPOT"},
                          new String []{"HOTSPOT_LOGIN_URL",""},// Variable para la url del logeo al hotspot                         
                    };
                }
               
                /**
                 * Unlike the other tables, the keys here are full dotted property names under
                 * spring.application, spring.datasource and spring.jpa, not short tokens. Every
                 * value is an empty string, so the table supplies the set of property names and
                 * nothing else.
                 */
                public  static  String[][] springProperties=new String[][]{
                             new String []{"spring.application.name",""},
                             new String []{"spring.datasource.url",""},
                              new String []{"spring.datasource.username",""},
                              new String []{"spring.datasource.password",""},
                             new String []{"spring.datasource.driver-class-name",""},
                             new String []{"spring.jpa.hibernate.ddl-auto",""},
                              new String []{"spring.jpa.show-sql",""},
                              new String []{"spring.jpa.properties.hibernate.dialect",""}
                };
                    
                /**
                 * CONFIG is "0", and the port name, baud rate, delay, sequence and data-bit rows
                 * are empty strings. The numeric ones, such as BAUD_RATE, RETARDO and DATABIT,
                 * have to be filled in or checked first, because Integer.parseInt throws
                 * NumberFormatException on an empty string. The trailing comma after the last row
                 * adds no element, so the table has seven rows.
                 */
                public static  String[][]  serialPortSettings=new String[][]{
                     new String []{"NAME",""},//Nombre del puerto
                     new String []{"CONFIG","0"},
                     new String []{"SERIAL_PORT",""},
                     new String []{"BAUD_RATE",""},//velocidad de tx  
                     new String []{"RETARDO",""},//Retardo de  tx   
                     new String []{"SECUENCIA",""},
                     new String []{"DATABIT",""},//bit de datos  
                     
                };

                /**
                 * CODE is a comma-separated list of integers with a space after each comma.
                 * Splitting it on "," gives parts such as " 112" with a leading space, so each
                 * part must be trimmed before Integer.parseInt. Otherwise the first part parses
                 * and the second throws. CONFIG is a ten-character 0/1 string, and CUT is the text
                 * "1".
                 */
                public static  String[][] printerSettings=new String[][]{
                     new String []{"PRINTER","PDF"},//Nombre de la impresora
                     new String []{"CONFIG","0101111111"},
                     new String []{"CODE","27, 112, 0, 60, 120"},//codigo de impresión
                     new String []{"CUT","1"}
                     
                };
                
                /**
                 * The first key begins with a digit, which is allowed because keys here are plain
                 * strings rather than identifiers. The second key comes from
                 * AppStrings.ENABLE_LABEL. The trailing comma after the last row adds no third
                 * element, so the table has exactly two rows.
                 */
                public static  String[][] weightSettings=new String[][]{
                     new String []{"1_PESO_EN_PUNTOS","1"},
                     new String []{AppStrings.ENABLE_LABEL,"true"},
                };
                
                 /**
                  * The keys overlap with the large-label block earlier in the class, but these
                  * defaults are smaller (FONT_SIZE and SIZE "50", X_POSITION "10"), GIRAR is
                  * "false", and there is an extra RADIANES row holding "10" as text. Because they
                  * are separate literals, changing a value in one table does not affect the other.
                  */
                 public static  String[][] rotatedLabelSettings=new String[][]{
                             new String []{"FONT_NAME","TimesRoman"},
                             new String []{"FONT_SIZE","50"},
                             new String []{"X_POSITION","10"},
                             new String []{"GIRAR","false"},
                             new String []{"PRINTER_NAME","Microsoft Print to PDF"}, 
                             new String []{"SIZE","50"},                             
                             new String []{"RADIANES","10"}

                };
                
              /**
               * There are ten rows, PRECIO_CLIENTE_1 through PRECIO_CLIENTE_10, each defaulting to
               * "0". They are listed from 9 down to 2, then 10, then 1. Code that walks the array
               * by index instead of looking rows up by key sees them in that order, so index 0 is
               * level 9 and index 9 is level 1.
               */
              public static  String[][] priceLevels=new String[][]{
                    new String []{"PRECIO_CLIENTE_9","0"},
                    new String []{"PRECIO_CLIENTE_8","0"},
                    new String []{"PRECIO_CLIENTE_7","0"},
                    new String []{"PRECIO_CLIENTE_6","0"},
                    new String []{"PRECIO_CLIENTE_5","0"},
                    new String []{"PRECIO_CLIENTE_4","0"},
                    new String []{"PRECIO_CLIENTE_3","0"},
                    new String []{"PRECIO_CLIENTE_2","0"},
                    new String []{"PRECIO_CLIENTE_10","0"},
                    new String []{"PRECIO_CLIENTE_1","0"}                    
                };

static {
    String[][] exchangeSettings=new String[][]{
                new String []{"TIPO_CAMBIO","16"},
                new String []{"CONFIG","111111"}
    };
}

/**
 * MOSTRAR is a nine-character 0/1 string. FONT_NAME comes from AppStrings.FONT_FAMILY, unlike
 * fullTicketSettings, which uses a literal font name. Numeric layout values such as LOGO_SIZE
 * "188", LOGO_MARGEN "0", FONT_SIZE "10" and X_POSITION "6" are text and need parsing. The footer
 * lines are numbered 3, 2, 1 in the array but are looked up by key, so their order here does not
 * matter to a key-based reader.
 */
public static  String[][] ticketSettings=new String[][]{
            new String []{"LOGO_SIZE","188"},
            new String []{"PIE_PAGINA_3","ES SU COMPROBANTE"},
            new String []{"PIE_PAGINA_2","NO PIERDA ESTA HOJA"},
            new String []{"LOGO_MARGEN","0"},
            new String []{"PIE_PAGINA_1","NOTA"},
            new String []{"LINE_CHARACTER","_"},
            new String []{"TITULO","MI NEGOCIO"},
            new String []{"IMPRIMIR_PROCESAR_COMPRA","false"},
            new String []{"IMPRIMIR_PROCESAR_VENTA","false"},
            new String []{"PRINTER_NAME","Microsoft Print to PDF"},
            new String []{"MOSTRAR","100100100"},
            new String []{"SUBTITULO","ABARROTES"}, 
            new String []{"DIRECCION","DIRECCION DE MI NEGOCIO"},                          
            new String []{"RFC","3123232"},
            new String []{"FONT_SIZE","10"},
            new String []{"FONT_NAME",AppStrings.FONT_FAMILY},
            new String []{"X_POSITION","6"}, 
            new String []{"TELEFONO","555123456"},  
    };
    
    
     /**
      * This table has the same rows and values as ticketSettings, with an extra CATEGORY row
      * (empty by default) inserted right after LOGO_SIZE. Every later row therefore sits one index
      * further down than in ticketSettings. For example, PIE_PAGINA_3 is at index 2 here and at
      * index 1 there. Any code that shares positional logic between the two tables must look rows
      * up by key instead.
      */
     public static  String[][] ticketCategorySettings=new String[][]{
                new String []{"LOGO_SIZE","188"},
                new String []{"CATEGORY",""},
                new String []{"PIE_PAGINA_3","ES SU COMPROBANTE"},
                new String []{"PIE_PAGINA_2","NO PIERDA ESTA HOJA"},
                new String []{"LOGO_MARGEN","0"},
                new String []{"PIE_PAGINA_1","NOTA"},
                new String []{"LINE_CHARACTER","_"},
                new String []{"TITULO","MI NEGOCIO"},
                new String []{"IMPRIMIR_PROCESAR_COMPRA","false"},
                new String []{"IMPRIMIR_PROCESAR_VENTA","false"},
                new String []{"PRINTER_NAME","Microsoft Print to PDF"},
                new String []{"MOSTRAR","100100100"},
                new String []{"SUBTITULO","ABARROTES"},
                new String []{"DIRECCION","DIRECCION DE MI NEGOCIO"},
                new String []{"RFC","3123232"},
                new String []{"FONT_SIZE","10"},
                new String []{"FONT_NAME",AppStrings.FONT_FAMILY},
                new String []{"X_POSITION","6"},
                new String []{"TELEFONO","555123456"},
    };

/**
 * COPIAS is "1", and the footer rows form a signature block: PIE_PAGINA_3 is a run of underscores
 * and PIE_PAGINA_2 reads NOMBRE Y FIRMA. The three receipt tables that follow repeat these rows
 * with the same values, and the two dual-printer variants add PRINTER_NAME_2 and
 * HABILITAR_IMPRESORA_2 right after PRINTER_NAME. A change made here has to be repeated in each of
 * them to keep them aligned.
 */
public static  String[][] receiptSettings=new String[][]{                           
            new String []{"SUBTITULO","ABARROTES"},
            new String []{"DIRECCION","DIRECCION DE MI NEGOCIO"},
            new String []{"PRINTER_NAME","Microsoft Print to PDF"},
            new String []{"IMPRIMIR_PROCESAR_COMPRA","false"},
            new String []{"FONT_NAME",AppStrings.FONT_FAMILY},
            new String []{"TELEFONO","555123456"},
            new String []{"DETAIL_FORMAT","FORMATO 2"},
            new String []{"PIE_PAGINA_3","_________________"},
            new String []{"PIE_PAGINA_2","NOMBRE Y FIRMA"},
            new String []{"LINE_CHARACTER","_"},
            new String []{"PIE_PAGINA_1",""},
            new String []{"SHOW_FULLNAME","true"},
            new String []{"LOGO_MARGEN","30"},
            new String []{"LOGO_SIZE","120"},
            new String []{"MOSTRAR","100100100"},
            new String []{"RFC","3123232"},                            
            new String []{"X_POSITION","5"},
            new String []{"FONT_SIZE","9"},
            new String []{"TITULO","MI NEGOCIO"},
            new String []{"COPIAS","1"},
};

/**
     * Configuración de receipt para formato con doble impresora
     * Incluye los campos de receiptSettings más dos campos adicionales:
     * - PRINTER_NAME_2: Nombre de la segunda impresora
     * - HABILITAR_IMPRESORA_2: Flag para habilitar segunda impresora
     */
    public static  String[][] receiptDualPrinterSettings=new String[][]{                           
           new String []{"SUBTITULO","ABARROTES"},
           new String []{"DIRECCION","DIRECCION DE MI NEGOCIO"},
           new String []{"PRINTER_NAME","Microsoft Print to PDF"},
           new String []{"PRINTER_NAME_2","Microsoft Print to PDF"},                // Segunda impresora
           new String []{"HABILITAR_IMPRESORA_2","false"},                          // Flag para habilitar
           new String []{"IMPRIMIR_PROCESAR_COMPRA","false"},
           new String []{"FONT_NAME",AppStrings.FONT_FAMILY},
           new String []{"TELEFONO","555123456"},
           new String []{"DETAIL_FORMAT","FORMATO 2"},
           new String []{"PIE_PAGINA_3","_________________"},
           new String []{"PIE_PAGINA_2","NOMBRE Y FIRMA"},
           new String []{"LINE_CHARACTER","_"},
           new String []{"PIE_PAGINA_1",""},
           new String []{"SHOW_FULLNAME","true"},
           new String []{"LOGO_MARGEN","30"},
           new String []{"LOGO_SIZE","120"},
           new String []{"MOSTRAR","100100100"},
           new String []{"RFC","3123232"},                            
           new String []{"X_POSITION","5"},
           new String []{"FONT_SIZE","9"},
           new String []{"TITULO","MI NEGOCIO"},
           new String []{"COPIAS","1"},
   };

    /**
     * Configuración de receipt para formato de recibo
     */
    public static  String[][] receiptFormatSettings=new String[][]{
            new String []{"SUBTITULO","ABARROTES"},
            new String []{"DIRECCION","DIRECCION DE MI NEGOCIO"},
            new String []{"PRINTER_NAME","Microsoft Print to PDF"},
            new String []{"IMPRIMIR_PROCESAR_COMPRA","false"},
            new String []{"FONT_NAME",AppStrings.FONT_FAMILY},
            new String []{"TELEFONO","555123456"},
            new String []{"DETAIL_FORMAT","FORMATO 2"},
            new String []{"PIE_PAGINA_3","_________________"},
            new String []{"PIE_PAGINA_2","NOMBRE Y FIRMA"},
            new String []{"LINE_CHARACTER","_"},
            new String []{"PIE_PAGINA_1",""},
            new String []{"SHOW_FULLNAME","true"},
            new String []{"LOGO_MARGEN","30"},
            new String []{"LOGO_SIZE","120"},
            new String []{"MOSTRAR","100100100"},
            new String []{"RFC","3123232"},
            new String []{"X_POSITION","5"},
            new String []{"FONT_SIZE","9"},
            new String []{"TITULO","MI NEGOCIO"},
            new String []{"COPIAS","1"},
    };

     /**
      * Configuración de receipt Alternativo para formato con doble impresora
      */
     public static  String[][] receiptDualPrinterAltSettings=new String[][]{
             new String []{"SUBTITULO","ABARROTES"},
             new String []{"DIRECCION","DIRECCION DE MI NEGOCIO"},
             new String []{"PRINTER_NAME","Microsoft Print to PDF"},                // 1ra Impresora
             new String []{"PRINTER_NAME_2","Microsoft Print to PDF"},                // 2da Impresora
             new String []{"HABILITAR_IMPRESORA_2","false"},                          // Habilitar impresora 2
             new String []{"IMPRIMIR_PROCESAR_COMPRA","false"},
             new String []{"FONT_NAME",AppStrings.FONT_FAMILY},
             new String []{"TELEFONO","555123456"},
             new String []{"DETAIL_FORMAT","FORMATO 2"},
             new String []{"PIE_PAGINA_3","_________________"},
             new String []{"PIE_PAGINA_2","NOMBRE Y FIRMA"},
             new String []{"LINE_CHARACTER","_"},
             new String []{"PIE_PAGINA_1",""},
             new String []{"SHOW_FULLNAME","true"},
             new String []{"LOGO_MARGEN","30"},
             new String []{"LOGO_SIZE","120"},
             new String []{"MOSTRAR","100100100"},
             new String []{"RFC","3123232"},
             new String []{"X_POSITION","5"},
             new String []{"FONT_SIZE","9"},
             new String []{"TITULO","MI NEGOCIO"},
             new String []{"COPIAS","1"},
     };


/**
 * All nine keys are short tokens. Every value is either an empty string (T and K) or non-negative
 * integer text, such as CP "5", CS "12" and B "100", so readers have to parse them with
 * Integer.parseInt before use.
 */
public static  String[][] deviceSettings=new String[][]{  
            
                new String []{"T",""},
                new String []{"K", ""},
                new String []{"CP","5"},
                new String []{"CS","12"},
                new String []{"C","0"},
                new String []{"CONFIG","0"},
                new String []{"STA","0"},
                new String []{"SPS","0"},
                new String []{"B","100"},
        };
/**
 * Compared with ticketSettings, this table has no IMPRIMIR_PROCESAR_VENTA row, a smaller font
 * ("8"), a different logo size and margin ("120" and "40"), and its own sample title, branch
 * subtitle, address and phone. Its MOSTRAR is "100111100", which differs from the "100100100" in
 * ticketSettings only at zero-based indices 4 and 5, where both digits are set.
 */
public static  String[][] branchTicketSettings=new String[][]{
            new String []{"LOGO_SIZE","120"},
            new String []{"PIE_PAGINA_3","ES SU COMPROBANTE"},
            new String []{"PIE_PAGINA_2","NO PIERDA ESTA HOJA"},
            new String []{"LOGO_MARGEN","40"},
            new String []{"PIE_PAGINA_1","LOQ"},
            new String []{"LINE_CHARACTER","_"},
            new String []{"TITULO","MI TIENDITA"},
            new String []{"IMPRIMIR_PROCESAR_COMPRA","false"},
            new String []{"PRINTER_NAME","Microsoft Print to PDF"},
            new String []{"MOSTRAR","100111100"},
            new String []{"SUBTITULO","SUCURSAL 212"},
            new String []{"DIRECCION","MI DIRECCION"},
            new String []{"RFC","aa"},
            new String []{"FONT_SIZE","8"},
            new String []{"FONT_NAME",AppStrings.FONT_FAMILY},
            new String []{"X_POSITION","5"},
            new String []{"TELEFONO","121211221"},
    };


/**
 * The rows come in two sets: the base keys, then the same keys with a _2 suffix for a second
 * printer, holding the same defaults (for example, LOGO_SIZE and LOGO_SIZE_2 are both "150").
 * After these come the switches HABILITAR_IMPRESORA_2 and USAR_FORMATO_IMPRESORA_2_SI_UNA_COPIA,
 * both "false". MOSTRAR, NEGRITA, ALINEACION and TAMANO are each nine 0/1 digits long, so one
 * index is in range for all four. PALABRAS_OMITIR is comma-separated with irregular spacing, so
 * splitting on "," yields " MAYOREO" with a leading space and each word needs trimming. The list
 * holds both PUBLICO and PÚBLICO, so the accented and unaccented spellings are matched separately.
 */
public static  String[][] fullTicketSettings=new String[][]{ 

            new String []{"SHOW_FULLNAME","false"},
            new String[]{"PRINTER_NAME","Microsoft Print to PDF"},
            new String[]{"IMPRIMIR_PROCESAR_VENTA","false"},
            new String[]{"IMPRIMIR_PROCESAR_VENTA_IMP2","false"},
            new String[]{"DOBLE_IMPRESION_CREDITO","false"},
            new String[]{"LOGO_MARGEN","17"},
            new String[]{"LOGO_SIZE","150"},
            new String[]{"X_POSITION","6"},
            new String[]{"FONT_NAME","TimesRoman"},
            new String[]{"FONT_SIZE","10"},
            new String[]{"LINE_CHARACTER","_"},
            new String[]{"DETAIL_FORMAT","FORMATO 2"},
            new String []{"TITULO","MI NEGOCIO"},
            new String []{"SUBTITULO","ABARROTES"},
            new String[]{"DIRECCION","DIRECCION DE MI NEGOCIO"},
            new String []{"TELEFONO","555123456"},
            new String []{"RFC","3123232"},
            new String []{"PIE_PAGINA_1","GRACIAS POR SU COMPRA"},
            new String []{"PIE_PAGINA_2","VUELVA PRONTO"},
            new String []{"PIE_PAGINA_3","NOTA DE VENTA"},
            new String []{"MOSTRAR","000111100"},
            new String []{"NEGRITA","110000000"},
            new String []{"ALINEACION","110000000"},
            new String []{"TAMANO","000000000"},
            new String []{"PALABRAS_OMITIR", "ESPECIAL,MEDIO MAYOREO, MAYOREO,DISTRIBUIDOR, SUPER, SUBDISTRIBUIDOR, PUBLICO, PÚBLICO"},
            new String[] {"DETALLE_NOMBRE_NEGRITA", "true"},
            new String[] {"DETALLE_NOMBRE_SUBRAYADO", "false"},
            new String[] {"DETALLE_LINEA_NEGRITA", "false"},
            new String[] {"DETALLE_LINEA_SUBRAYADO", "false"},
            new String[] {"DETALLE_NOMBRE_COMPLETO", "false"},
            new String[] {"DETALLE_LINEA_COMPLETO", "false"},
            new String[] {"QR_MOSTRAR", "false"},
            new String[] {"QR_URL", ""},// Url para el QR del ticket
            new String[] {"IMPRIMIR_DATOS_FISCALES_SAT", "false"},
            new String[] {"SEPARADOR_DOBLE", "false"},
            new String[] {"ETIQUETA_CLIENTE", "CLIENTE"},// Personalización de cadenas en el ticket 
            new String[] {"ETIQUETA_TOTAL", "TOTAL"},
            new String[] {"ETIQUETA_RECIBIDO", "RECIBIDO"},
            new String[] {"ETIQUETA_CAMBIO", "CAMBIO"},
            new String[] {"ETIQUETA_PENDIENTE", "PENDIENTE"},
            new String []{"COPIAS","1"},

            // Parámetros para impresora 2

            new String []{"PRINTER_NAME_2","Microsoft Print to PDF"},// Nombre de la impresora 2
            new String []{"LOGO_MARGEN_2","17"},
            new String []{"LOGO_SIZE_2","150"},
            new String []{"X_POSITION_2","6"},
            new String []{"FONT_NAME_2","TimesRoman"},
            new String []{"FONT_SIZE_2","10"},
            new String []{"LINE_CHARACTER_2","_"},
            new String []{"DETAIL_FORMAT_2","FORMATO 2"},
            new String []{"TITULO_2","MI NEGOCIO"},
            new String []{"SUBTITULO_2","ABARROTES"},
            new String []{"DIRECCION_2","DIRECCION DE MI NEGOCIO"},
            new String []{"TELEFONO_2","555123456"},
            new String []{"RFC_2","3123232"},
            new String []{"PIE_PAGINA_1_2","GRACIAS POR SU COMPRA"},
            new String []{"PIE_PAGINA_2_2","VUELVA PRONTO"},
            new String []{"PIE_PAGINA_3_2","NOTA DE VENTA"},
            new String []{"MOSTRAR_2","000111100"},
            new String []{"NEGRITA_2","110000000"},
            new String []{"ALINEACION_2","110000000"},
            new String []{"TAMANO_2","000000000"},
            new String []{"PALABRAS_OMITIR_2", "ESPECIAL,MEDIO MAYOREO, MAYOREO,DISTRIBUIDOR, SUPER, SUBDISTRIBUIDOR, PUBLICO, PÚBLICO"},
            new String[] {"DETALLE_NOMBRE_NEGRITA_2", "true"},
            new String[] {"DETALLE_NOMBRE_SUBRAYADO_2", "false"},
            new String[] {"DETALLE_LINEA_NEGRITA_2", "false"},
            new String[] {"DETALLE_LINEA_SUBRAYADO_2", "false"},
            new String[] {"DETALLE_NOMBRE_COMPLETO_2", "false"},
            new String[] {"DETALLE_LINEA_COMPLETO_2", "false"},
            new String[] {"QR_MOSTRAR_2", "false"},
            new String[] {"QR_URL_2", ""},// Url para el QR del ticket
            new String[] {"IMPRIMIR_DATOS_FISCALES_SAT_2", "false"},
            new String[] {"SEPARADOR_DOBLE_2", "false"},
            new String[] {"ETIQUETA_CLIENTE_2", "CLIENTE"},// Personalización de cadenas en el ticket
            new String[] {"ETIQUETA_TOTAL_2", "TOTAL"},
            new String[] {"ETIQUETA_RECIBIDO_2", "RECIBIDO"},
            new String[] {"ETIQUETA_CAMBIO_2", "CAMBIO"},
            new String[] {"ETIQUETA_PENDIENTE_2", "PENDIENTE"},
            new String[] {"HABILITAR_IMPRESORA_2", "false"},
            new String[] {"USAR_FORMATO_IMPRESORA_2_SI_UNA_COPIA", "false"},
            new String []{"COPIAS","1"},             //Numero de copias de ticket


        };

/**
 * This is the only ticket table whose IMPRIMIR_PROCESAR_VENTA default is "true"; the others
 * default it to "false". SUBTITULO and TITULO share the same text. MOSTRAR is "111100100", again
 * nine 0/1 digits. FONT_NAME is a literal font name rather than AppStrings.FONT_FAMILY, and
 * DOBLE_IMPRESION_CREDITO defaults to "false".
 */
public static  String[][] compactTicketSettings=new String[][]{                           
            new String []{"SUBTITULO","MI NEGOCIO"},
            new String []{"DIRECCION","DIRECCION DE MI NEGOCIO"},
            new String []{"PRINTER_NAME","Microsoft Print to PDF"},       
            new String []{"FONT_NAME","TimesRoman"},
            new String []{"TELEFONO","555123456"},
            new String []{"DETAIL_FORMAT","FORMATO 2"},
            new String []{"PIE_PAGINA_3","NOTA DE VENTA"},                            
            new String []{"PIE_PAGINA_2","VUELVA PRONTO"},
            new String []{"LINE_CHARACTER","_"},
            new String []{"PIE_PAGINA_1","GRACIAS POR SU COMPRA"},
            new String []{"SHOW_FULLNAME","true"},
            new String []{"LOGO_MARGEN","15"},
            new String []{"LOGO_SIZE","180"},
            new String []{"MOSTRAR","111100100"},
            new String []{"IMPRIMIR_PROCESAR_VENTA","true"},                            
            new String []{"RFC","3123232"},                            
            new String []{"X_POSITION","10"},
            new String []{"FONT_SIZE","9"},
            new String []{"DOBLE_IMPRESION_CREDITO","false"},    
            new String []{"TITULO","MI NEGOCIO"},
            new String []{"COPIAS","1"},
     
}; 
    static {
      /* Modelo de imagen con propiedades
        */
      String[][] imageLabelSettings=new String[][]{       
                     new String []{"rotateText3","0"},
                     new String []{"rotateText2","0"},
                     new String []{"xImg","10"},
                     new String []{"yImg","10"},
                     new String []{"sizeText3","100"},
                     new String []{"sizeText2","80"},
                     new String []{"text3","MAYOREO Y MENUDEO"},
                     new String []{"yText","100"},
                     new String []{"xText3","15"},
                     new String []{"text2","LA ESQUINA"},
                     new String []{"xText2","140"},
                           new String []{"text","ABARROTES"},
                     new String []{"yText3","270"},
                     new String []{"rotateText","0"},
                     new String []{"sizeImg","500"},
                     new String []{"yText2","170"},
                     new String []{"sizeText","100"},
                     new String []{"xText","80"},
                     new String []{"nameImg","forma_6.png"}
      };
    }
}
