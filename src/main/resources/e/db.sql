-- Schema of the main database (MariaDB syntax).
-- conexion/DatabaseSetup.migrateSqliteToMariaDb runs one statement per table of its list
-- tableNames(), from "CREATE TABLE IF NOT EXISTS `name`" up to the first semicolon, so no
-- statement holds a semicolon and comments stay on their own lines starting with --.
-- The blank SQLite database src/main/resources/b/b is made from this file by .ci/MakeBlankDb.java.
-- Tables marked "also created by DatabaseConnectionManager" are created by the code on the first
-- connection too, with the same columns, and are here because the migration copies their rows
-- right after running this script.

CREATE TABLE IF NOT EXISTS `caja` (
  id INT(11) NOT NULL AUTO_INCREMENT PRIMARY KEY,
  saldo REAL NOT NULL DEFAULT 0,
  descripcion VARCHAR(100) NOT NULL DEFAULT ''
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `clasificacion` (
  id INT(11) NOT NULL AUTO_INCREMENT PRIMARY KEY,
  descripcion VARCHAR(100) NOT NULL DEFAULT '',
  is_online INTEGER DEFAULT 0,
  id_online INTEGER DEFAULT 0,
  img_url VARCHAR(500) DEFAULT '',
  fecha_creado TIMESTAMP NULL DEFAULT NULL,
  fecha_actualizado TIMESTAMP NULL DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- also created by DatabaseConnectionManager (with id and nombre only), the other columns are
-- the ones modelo/zona/Zona reads and writes
CREATE TABLE IF NOT EXISTS `zona` (
  id INT(11) NOT NULL AUTO_INCREMENT PRIMARY KEY,
  nombre VARCHAR(50) NOT NULL DEFAULT '1 CENTRO',
  fecha_entrega VARCHAR(30) DEFAULT '',
  status VARCHAR(50) DEFAULT 'PENDIENTE',
  is_active INTEGER DEFAULT 1
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `cliente` (
  id INT(11) NOT NULL AUTO_INCREMENT PRIMARY KEY,
  id_zona INTEGER NOT NULL DEFAULT 1,
  nombre VARCHAR(150) NOT NULL DEFAULT '',
  telefono VARCHAR(30) DEFAULT '',
  email VARCHAR(100) DEFAULT '',
  saldo REAL DEFAULT 0,
  is_online INTEGER DEFAULT 0,
  id_online INTEGER DEFAULT 0,
  direccion VARCHAR(200) DEFAULT '',
  comentario VARCHAR(200) DEFAULT '',
  visible INTEGER DEFAULT 1,
  puntos REAL DEFAULT 0,
  habilitar_puntos INTEGER DEFAULT 0,
  limite_credito REAL DEFAULT 0,
  limite_credito_ilimitado INTEGER DEFAULT 1,
  rfc VARCHAR(15) DEFAULT 'XAXX010101000',
  razon_social VARCHAR(250) DEFAULT '',
  regimen_fiscal VARCHAR(10) DEFAULT '616',
  codigo_postal_fiscal VARCHAR(10) DEFAULT '',
  uso_cfdi VARCHAR(10) DEFAULT 'S01',
  email_facturacion VARCHAR(100) DEFAULT ''
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `empleado` (
  id INT(11) NOT NULL AUTO_INCREMENT PRIMARY KEY,
  nombre VARCHAR(100) NOT NULL DEFAULT '',
  apellido_paterno VARCHAR(100) DEFAULT '',
  telefono VARCHAR(30) DEFAULT '',
  email VARCHAR(100) DEFAULT '',
  usuario VARCHAR(50) NOT NULL DEFAULT '',
  clave_acceso VARCHAR(50) NOT NULL DEFAULT '',
  activo INTEGER DEFAULT 1,
  rol VARCHAR(20) NOT NULL DEFAULT 'ADMINISTRADOR'
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `marca` (
  id INT(11) NOT NULL AUTO_INCREMENT PRIMARY KEY,
  descripcion VARCHAR(100) NOT NULL DEFAULT ''
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- also created by DatabaseConnectionManager
CREATE TABLE IF NOT EXISTS `medico` (
  id INT(11) NOT NULL AUTO_INCREMENT PRIMARY KEY,
  nombre VARCHAR(50) NOT NULL,
  telefono VARCHAR(15) NOT NULL DEFAULT '',
  email VARCHAR(50) NOT NULL DEFAULT '',
  cedula VARCHAR(35) NOT NULL DEFAULT '',
  direccion VARCHAR(100) DEFAULT '',
  comentario TEXT DEFAULT NULL,
  fecha_agregado TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
  visible INTEGER DEFAULT 1
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `proveedor` (
  id INT(11) NOT NULL AUTO_INCREMENT PRIMARY KEY,
  nombre VARCHAR(150) NOT NULL DEFAULT '',
  telefono VARCHAR(30) DEFAULT '',
  email VARCHAR(100) DEFAULT '',
  comentario VARCHAR(255) DEFAULT '',
  dias_pedido VARCHAR(7) DEFAULT '0000000',
  dias_entrega VARCHAR(7) DEFAULT '0000000',
  activo INTEGER NOT NULL DEFAULT 1
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- also created by DatabaseConnectionManager
CREATE TABLE IF NOT EXISTS `variante` (
  id INT(11) NOT NULL AUTO_INCREMENT PRIMARY KEY,
  descripcion VARCHAR(100) NOT NULL DEFAULT 'SIN VARIANTE',
  activo INTEGER DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- also created by DatabaseConnectionManager
CREATE TABLE IF NOT EXISTS `categoria_impresora` (
  id INT(11) NOT NULL AUTO_INCREMENT PRIMARY KEY,
  id_clasificacion INTEGER NOT NULL,
  impresora VARCHAR(100) NOT NULL DEFAULT '',
  activo INTEGER DEFAULT 1
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `empleado_permisos` (
  id INT(11) NOT NULL AUTO_INCREMENT PRIMARY KEY,
  id_empleado INTEGER NOT NULL,
  modulo_1 VARCHAR(50) NOT NULL DEFAULT '0',
  modulo_2 VARCHAR(50) NOT NULL DEFAULT '0',
  modulo_3 VARCHAR(50) NOT NULL DEFAULT '0',
  modulo_4 VARCHAR(50) NOT NULL DEFAULT '0',
  modulo_5 VARCHAR(50) NOT NULL DEFAULT '0',
  modulo_6 VARCHAR(50) NOT NULL DEFAULT '000',
  modulo_7 VARCHAR(50) NOT NULL DEFAULT '11011111',
  modulo_8 VARCHAR(50) NOT NULL DEFAULT '00',
  modulo_9 VARCHAR(50) NOT NULL DEFAULT '0',
  modulo_10 VARCHAR(50) NOT NULL DEFAULT '1111',
  modulo_11 VARCHAR(50) NOT NULL DEFAULT '11',
  modulo_12 VARCHAR(50) NOT NULL DEFAULT '1'
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `nota` (
  id INT(11) NOT NULL AUTO_INCREMENT PRIMARY KEY,
  id_empleado INTEGER NOT NULL DEFAULT 1,
  fecha DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  comentario TEXT,
  visible INTEGER DEFAULT 1
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `producto` (
  id INT(11) NOT NULL AUTO_INCREMENT PRIMARY KEY,
  codigo_barras VARCHAR(50) NOT NULL DEFAULT '',
  clave_alterna VARCHAR(50) DEFAULT '',
  id_marca INTEGER NOT NULL DEFAULT 1,
  id_clasificacion INTEGER NOT NULL DEFAULT 1,
  descripcion VARCHAR(255) NOT NULL DEFAULT '',
  existencia REAL DEFAULT 0,
  precio_compra REAL DEFAULT 0,
  existencia_minima REAL DEFAULT 0,
  visible INTEGER DEFAULT 1,
  preloaded_product INTEGER DEFAULT 0,
  acceso_directo INTEGER DEFAULT 0,
  ruta_img VARCHAR(500) DEFAULT '',
  granel INTEGER DEFAULT 0,
  existencia_maxima REAL DEFAULT 0,
  fecha_creado DATETIME NULL DEFAULT NULL,
  fecha_actualizado DATETIME NULL DEFAULT NULL,
  is_online INTEGER DEFAULT 0,
  id_online_externo VARCHAR(128) NOT NULL DEFAULT '',
  is_paquete INTEGER DEFAULT 0,
  is_servicio INTEGER DEFAULT 0,
  is_descuento INTEGER DEFAULT 0,
  is_lote_caducidad INTEGER DEFAULT 0,
  is_variante INTEGER DEFAULT 0,
  id_variante INTEGER DEFAULT 1,
  fecha_venta DATETIME NULL DEFAULT NULL,
  fecha_compra DATETIME NULL DEFAULT NULL,
  is_receta INTEGER DEFAULT 0,
  has_codigo INTEGER DEFAULT 0,
  peso REAL DEFAULT 0,
  clave_sat VARCHAR(20) DEFAULT '',
  ubicacion VARCHAR(100) DEFAULT '',
  puntos REAL DEFAULT 0,
  caracteristicas TEXT,
  is_envase INTEGER DEFAULT 0,
  cantidad_envase INTEGER DEFAULT 0,
  numero_ventas INTEGER DEFAULT 0,
  numero_compras INTEGER DEFAULT 0,
  numero_devoluciones INTEGER DEFAULT 0,
  numero_cambios_fisicos INTEGER DEFAULT 0,
  numero_ventas_canceladas INTEGER DEFAULT 0,
  numero_compras_canceladas INTEGER DEFAULT 0,
  notificar INTEGER DEFAULT 0,
  plataforma VARCHAR(30) NOT NULL DEFAULT '',
  url_online VARCHAR(1000) NOT NULL DEFAULT '',
  is_facturable INTEGER DEFAULT 1,
  objeto_impuesto VARCHAR(5) DEFAULT '02',
  is_metro INTEGER DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- also created by DatabaseConnectionManager
CREATE TABLE IF NOT EXISTS `lote_caducidad` (
  id INT(11) NOT NULL AUTO_INCREMENT PRIMARY KEY,
  id_producto INTEGER NOT NULL,
  lote VARCHAR(50) DEFAULT '',
  fecha_caducidad VARCHAR(30) DEFAULT '',
  fecha_agregado TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
  existencia_final REAL DEFAULT 0,
  fecha_agotado VARCHAR(30) DEFAULT NULL,
  presentacion VARCHAR(50) DEFAULT 'PIEZA',
  visible INTEGER DEFAULT 1
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `precio_venta` (
  id INT(11) NOT NULL AUTO_INCREMENT PRIMARY KEY,
  id_producto INTEGER NOT NULL,
  orden INTEGER DEFAULT 0,
  tipo VARCHAR(50) DEFAULT 'PIEZA',
  precio REAL NOT NULL DEFAULT 0,
  cantidad REAL DEFAULT 1,
  is_online INTEGER DEFAULT 0,
  is_online_sync INTEGER DEFAULT 0,
  utilidad REAL DEFAULT 0,
  unidad_sat VARCHAR(10) DEFAULT 'H87',
  id_online VARCHAR(128) NOT NULL DEFAULT ''
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `precio_compra` (
  id INT(11) NOT NULL AUTO_INCREMENT PRIMARY KEY,
  id_producto INTEGER NOT NULL,
  id_proveedor INTEGER NOT NULL DEFAULT 1,
  tipo VARCHAR(50) DEFAULT 'PIEZA',
  precio REAL NOT NULL DEFAULT 0,
  cantidad REAL DEFAULT 1,
  iva REAL DEFAULT 0,
  descuento REAL DEFAULT 0,
  ieps REAL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- also created by DatabaseConnectionManager
CREATE TABLE IF NOT EXISTS `producto_codigos` (
  id_producto INTEGER NOT NULL,
  codigo VARCHAR(50) NOT NULL,
  cantidad REAL DEFAULT 1,
  read_by_cantidad INTEGER DEFAULT 0,
  PRIMARY KEY (id_producto, codigo)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- also created by DatabaseConnectionManager
CREATE TABLE IF NOT EXISTS `producto_paquete` (
  id_producto_paquete INTEGER NOT NULL,
  id_producto INTEGER NOT NULL,
  cantidad REAL DEFAULT 1,
  PRIMARY KEY (id_producto_paquete, id_producto)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `caja_corte` (
  id INT(11) NOT NULL AUTO_INCREMENT PRIMARY KEY,
  id_caja INTEGER NOT NULL DEFAULT 1,
  id_empleado INTEGER NOT NULL DEFAULT 1,
  fecha DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  saldo_inicial REAL DEFAULT 0,
  saldo_esperado REAL DEFAULT 0,
  saldo_contado REAL DEFAULT 0,
  saldo_diferencia REAL DEFAULT 0,
  saldo_retirado REAL DEFAULT 0,
  saldo_final REAL DEFAULT 0,
  comentario TEXT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `compra` (
  id INT(11) NOT NULL AUTO_INCREMENT PRIMARY KEY,
  id_caja INTEGER NOT NULL DEFAULT 1,
  id_proveedor INTEGER NOT NULL DEFAULT 1,
  id_empleado INTEGER NOT NULL DEFAULT 1,
  fecha DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  monto_pagado REAL DEFAULT 0,
  total_pagar REAL DEFAULT 0,
  estado VARCHAR(35) DEFAULT 'PAGADO',
  tipo VARCHAR(35) DEFAULT '',
  comentario TEXT,
  pendiente REAL DEFAULT 0,
  forma_pago VARCHAR(50) DEFAULT 'EFECTIVO',
  descuento REAL DEFAULT 0,
  is_cambio_fisico INTEGER DEFAULT 0,
  is_nota_credito INTEGER DEFAULT 0,
  is_app INTEGER DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `venta` (
  id INT(11) NOT NULL AUTO_INCREMENT PRIMARY KEY,
  id_caja INTEGER NOT NULL DEFAULT 1,
  id_cliente INTEGER NOT NULL DEFAULT 1,
  id_empleado INTEGER NOT NULL DEFAULT 1,
  id_medico INTEGER DEFAULT 1,
  fecha DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  monto_pagado REAL DEFAULT 0,
  total_pagar REAL DEFAULT 0,
  estado VARCHAR(35) DEFAULT 'PAGADO',
  tipo VARCHAR(35) DEFAULT '',
  comentario TEXT,
  pendiente REAL DEFAULT 0,
  forma_pago VARCHAR(50) DEFAULT 'EFECTIVO',
  is_envase_pendiente INTEGER DEFAULT 0,
  is_ruta INTEGER DEFAULT 0,
  status_ruta VARCHAR(50) DEFAULT 'ENTREGADO',
  is_app INTEGER DEFAULT 0,
  id_factura INTEGER DEFAULT NULL,
  estado_factura VARCHAR(20) DEFAULT 'NO_FACTURADO'
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `caja_movimiento` (
  id INT(11) NOT NULL AUTO_INCREMENT PRIMARY KEY,
  id_caja INTEGER NOT NULL DEFAULT 1,
  id_empleado INTEGER NOT NULL DEFAULT 1,
  fecha DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  saldo_inicial REAL DEFAULT 0,
  movimiento VARCHAR(100) DEFAULT '',
  cantidad REAL DEFAULT 0,
  descripcion VARCHAR(255) DEFAULT '',
  saldo_final REAL DEFAULT 0,
  comentario TEXT,
  comprobante VARCHAR(100) DEFAULT 'NINGUNO'
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `cambios_fisicos` (
  id INT(11) NOT NULL AUTO_INCREMENT PRIMARY KEY,
  id_producto INTEGER NOT NULL,
  id_compra INTEGER NOT NULL,
  existencia REAL DEFAULT 0,
  cantidad REAL NOT NULL DEFAULT 0,
  precio_compra REAL NOT NULL DEFAULT 0,
  sub_importe REAL NOT NULL DEFAULT 0,
  iva REAL DEFAULT 0,
  descuento REAL DEFAULT 0,
  ieps REAL DEFAULT 0,
  presentacion VARCHAR(50) DEFAULT 'PIEZA',
  importe REAL NOT NULL DEFAULT 0,
  estado VARCHAR(35) DEFAULT 'PENDIENTE',
  cantidad_presentacion REAL DEFAULT 1,
  is_paquete INTEGER DEFAULT 0,
  is_lote_caducidad INTEGER DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `compra_nota_credito` (
  id INT(11) NOT NULL AUTO_INCREMENT PRIMARY KEY,
  id_producto INTEGER NOT NULL,
  id_compra INTEGER NOT NULL,
  existencia REAL DEFAULT 0,
  cantidad REAL NOT NULL DEFAULT 0,
  precio_compra REAL NOT NULL DEFAULT 0,
  sub_importe REAL NOT NULL DEFAULT 0,
  iva REAL DEFAULT 0,
  descuento REAL DEFAULT 0,
  ieps REAL DEFAULT 0,
  presentacion VARCHAR(50) DEFAULT 'PIEZA',
  importe REAL NOT NULL DEFAULT 0,
  estado VARCHAR(35) DEFAULT 'PENDIENTE',
  cantidad_presentacion REAL DEFAULT 1,
  is_paquete INTEGER DEFAULT 0,
  is_lote_caducidad INTEGER DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `cotizacion` (
  id INT(11) NOT NULL AUTO_INCREMENT PRIMARY KEY,
  id_cliente INTEGER NOT NULL DEFAULT 1,
  id_empleado INTEGER NOT NULL DEFAULT 1,
  fecha DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  total_pagar REAL DEFAULT 0,
  comentario TEXT,
  fecha_expiracion VARCHAR(30) DEFAULT '',
  visible INTEGER DEFAULT 1
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `pedido` (
  id INT(11) NOT NULL AUTO_INCREMENT PRIMARY KEY,
  id_proveedor INTEGER NOT NULL DEFAULT 1,
  id_empleado INTEGER NOT NULL DEFAULT 1,
  fecha DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  total_pagar REAL DEFAULT 0,
  comentario TEXT,
  fecha_entrega VARCHAR(30) DEFAULT NULL,
  visible INTEGER DEFAULT 1,
  is_cambio_fisico INTEGER DEFAULT 0,
  is_nota_credito INTEGER DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- also created by DatabaseConnectionManager
CREATE TABLE IF NOT EXISTS `pedido_cambio_fisico` (
  id INT(11) NOT NULL AUTO_INCREMENT PRIMARY KEY,
  id_producto INTEGER NOT NULL,
  id_pedido INTEGER NOT NULL,
  existencia REAL DEFAULT 0,
  cantidad REAL NOT NULL,
  precio_compra REAL NOT NULL,
  sub_importe REAL NOT NULL,
  iva REAL DEFAULT 0,
  descuento REAL DEFAULT 0,
  ieps REAL DEFAULT 0,
  presentacion VARCHAR(35) DEFAULT 'PIEZA',
  importe REAL NOT NULL,
  estado VARCHAR(35) DEFAULT 'PENDIENTE',
  cantidad_presentacion REAL DEFAULT 1,
  is_paquete INTEGER DEFAULT 0,
  is_lote_caducidad INTEGER DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- also created by DatabaseConnectionManager
CREATE TABLE IF NOT EXISTS `pedido_nota_credito` (
  id INT(11) NOT NULL AUTO_INCREMENT PRIMARY KEY,
  id_producto INTEGER NOT NULL,
  id_pedido INTEGER NOT NULL,
  existencia REAL DEFAULT 0,
  cantidad REAL NOT NULL,
  precio_compra REAL NOT NULL,
  sub_importe REAL NOT NULL,
  iva REAL DEFAULT 0,
  descuento REAL DEFAULT 0,
  ieps REAL DEFAULT 0,
  presentacion VARCHAR(35) DEFAULT 'PIEZA',
  importe REAL NOT NULL,
  estado VARCHAR(35) DEFAULT 'PENDIENTE',
  cantidad_presentacion REAL DEFAULT 1,
  is_paquete INTEGER DEFAULT 0,
  is_lote_caducidad INTEGER DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- also created by DatabaseConnectionManager
CREATE TABLE IF NOT EXISTS `ticket` (
  id INT(11) NOT NULL AUTO_INCREMENT PRIMARY KEY,
  id_proveedor INTEGER NOT NULL,
  id_empleado INTEGER NOT NULL,
  fecha TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  total_pagar REAL NOT NULL,
  comentario TEXT NOT NULL DEFAULT 'NINGUNO',
  fecha_entrega TIMESTAMP NULL DEFAULT NULL,
  visible INTEGER NOT NULL DEFAULT 1,
  is_cambio_fisico INTEGER NOT NULL DEFAULT 0,
  is_nota_credito INTEGER NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- also created by DatabaseConnectionManager
CREATE TABLE IF NOT EXISTS `ticket_cambio_fisico` (
  id INT(11) NOT NULL AUTO_INCREMENT PRIMARY KEY,
  id_producto INTEGER NOT NULL,
  id_ticket INTEGER NOT NULL,
  existencia REAL DEFAULT 0,
  cantidad REAL NOT NULL,
  precio_compra REAL NOT NULL,
  sub_importe REAL NOT NULL,
  iva REAL DEFAULT 0,
  descuento REAL DEFAULT 0,
  ieps REAL DEFAULT 0,
  presentacion VARCHAR(35) DEFAULT 'PIEZA',
  importe REAL NOT NULL,
  estado VARCHAR(35) DEFAULT 'PENDIENTE',
  cantidad_presentacion REAL DEFAULT 1,
  is_paquete INTEGER DEFAULT 0,
  is_lote_caducidad INTEGER DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- also created by DatabaseConnectionManager
CREATE TABLE IF NOT EXISTS `ticket_nota_credito` (
  id INT(11) NOT NULL AUTO_INCREMENT PRIMARY KEY,
  id_producto INTEGER NOT NULL,
  id_ticket INTEGER NOT NULL,
  existencia REAL DEFAULT 0,
  cantidad REAL NOT NULL,
  precio_compra REAL NOT NULL,
  sub_importe REAL NOT NULL,
  iva REAL DEFAULT 0,
  descuento REAL DEFAULT 0,
  ieps REAL DEFAULT 0,
  presentacion VARCHAR(35) DEFAULT 'PIEZA',
  importe REAL NOT NULL,
  estado VARCHAR(35) DEFAULT 'PENDIENTE',
  cantidad_presentacion REAL DEFAULT 1,
  is_paquete INTEGER DEFAULT 0,
  is_lote_caducidad INTEGER DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `anticipo` (
  id INT(11) NOT NULL AUTO_INCREMENT PRIMARY KEY,
  id_caja INTEGER NOT NULL DEFAULT 1,
  id_empleado INTEGER NOT NULL DEFAULT 1,
  id_cliente INTEGER NOT NULL DEFAULT 1,
  fecha DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  monto_abonado REAL DEFAULT 0,
  comentario TEXT,
  estado VARCHAR(35) DEFAULT ''
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `compra_pagos` (
  id INT(11) NOT NULL AUTO_INCREMENT PRIMARY KEY,
  id_caja INTEGER NOT NULL DEFAULT 1,
  id_compra INTEGER NOT NULL,
  id_empleado INTEGER NOT NULL DEFAULT 1,
  fecha DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  monto_abonado REAL DEFAULT 0,
  comprobante VARCHAR(100) DEFAULT 'NINGUNO',
  comentario TEXT,
  movimiento VARCHAR(100) DEFAULT ''
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `devolucion` (
  id INT(11) NOT NULL AUTO_INCREMENT PRIMARY KEY,
  id_venta INTEGER NOT NULL,
  id_empleado INTEGER NOT NULL DEFAULT 1,
  id_producto INTEGER NOT NULL,
  cantidad_presentacion REAL DEFAULT 1,
  presentacion VARCHAR(50) DEFAULT 'PIEZA',
  cantidad_devuelta REAL DEFAULT 0,
  dinero_devuelto_caja REAL DEFAULT 0,
  fecha DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `venta_online` (
  id INT(11) NOT NULL AUTO_INCREMENT PRIMARY KEY,
  id_caja INTEGER NOT NULL DEFAULT 1,
  id_cliente INTEGER NOT NULL DEFAULT 1,
  id_empleado INTEGER NOT NULL DEFAULT 1,
  id_online INTEGER DEFAULT 0,
  fecha DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  monto_pagado REAL DEFAULT 0,
  total_pagar REAL DEFAULT 0,
  costo_envio REAL DEFAULT 0,
  pendiente REAL DEFAULT 0,
  estado VARCHAR(35) DEFAULT 'PENDIENTE',
  estado_online VARCHAR(50) DEFAULT '',
  forma_pago VARCHAR(50) DEFAULT '',
  recibe VARCHAR(150) DEFAULT '',
  telefono VARCHAR(30) DEFAULT '',
  comentario TEXT,
  latitud VARCHAR(50) DEFAULT '',
  longitud VARCHAR(50) DEFAULT '',
  direccion VARCHAR(255) DEFAULT '',
  id_online_externo VARCHAR(128) NOT NULL DEFAULT '',
  plataforma VARCHAR(30) NOT NULL DEFAULT ''
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `venta_online_pagos` (
  id INT(11) NOT NULL AUTO_INCREMENT PRIMARY KEY,
  id_caja INTEGER NOT NULL DEFAULT 1,
  id_venta_online INTEGER NOT NULL,
  id_empleado INTEGER NOT NULL DEFAULT 1,
  fecha DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  monto_abonado REAL DEFAULT 0,
  comprobante VARCHAR(100) DEFAULT 'NINGUNO',
  comentario TEXT,
  movimiento VARCHAR(100) DEFAULT ''
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `venta_pagos` (
  id INT(11) NOT NULL AUTO_INCREMENT PRIMARY KEY,
  id_caja INTEGER NOT NULL DEFAULT 1,
  id_venta INTEGER NOT NULL,
  id_empleado INTEGER NOT NULL DEFAULT 1,
  fecha DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  monto_abonado REAL DEFAULT 0,
  pendiente REAL DEFAULT 0,
  comprobante VARCHAR(100) DEFAULT 'NINGUNO',
  comentario TEXT,
  movimiento VARCHAR(100) DEFAULT ''
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `detalle_compra` (
  id INT(11) NOT NULL AUTO_INCREMENT PRIMARY KEY,
  id_producto INTEGER NOT NULL,
  id_compra INTEGER NOT NULL,
  existencia REAL DEFAULT 0,
  cantidad REAL NOT NULL DEFAULT 0,
  precio_compra REAL NOT NULL DEFAULT 0,
  sub_importe REAL NOT NULL DEFAULT 0,
  iva REAL DEFAULT 0,
  descuento REAL DEFAULT 0,
  ieps REAL DEFAULT 0,
  presentacion VARCHAR(50) DEFAULT 'PIEZA',
  importe REAL NOT NULL DEFAULT 0,
  estado VARCHAR(35) DEFAULT 'PAGADO',
  cantidad_presentacion REAL DEFAULT 1,
  is_paquete INTEGER DEFAULT 0,
  is_lote_caducidad INTEGER DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `detalle_compra_paquete` (
  id_detalle_compra INTEGER NOT NULL,
  id_producto INTEGER NOT NULL,
  cantidad REAL DEFAULT 1
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `detalle_cotizacion` (
  id INT(11) NOT NULL AUTO_INCREMENT PRIMARY KEY,
  id_producto INTEGER NOT NULL,
  id_cotizacion INTEGER NOT NULL,
  cantidad REAL NOT NULL DEFAULT 0,
  precio REAL NOT NULL DEFAULT 0,
  importe REAL NOT NULL DEFAULT 0,
  ganancia REAL DEFAULT 0,
  presentacion VARCHAR(50) DEFAULT 'PIEZA',
  cantidad_presentacion REAL DEFAULT 1,
  descuento REAL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `detalle_pedido` (
  id INT(11) NOT NULL AUTO_INCREMENT PRIMARY KEY,
  id_producto INTEGER NOT NULL,
  id_pedido INTEGER NOT NULL,
  cantidad REAL NOT NULL DEFAULT 0,
  precio REAL NOT NULL DEFAULT 0,
  sub_importe REAL NOT NULL DEFAULT 0,
  iva REAL DEFAULT 0,
  descuento REAL DEFAULT 0,
  ieps REAL DEFAULT 0,
  presentacion VARCHAR(50) DEFAULT 'PIEZA',
  importe REAL NOT NULL DEFAULT 0,
  cantidad_presentacion REAL DEFAULT 1
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- also created by DatabaseConnectionManager
CREATE TABLE IF NOT EXISTS `detalle_ticket` (
  id INT(11) NOT NULL AUTO_INCREMENT PRIMARY KEY,
  id_producto INTEGER NOT NULL,
  id_ticket INTEGER NOT NULL,
  cantidad REAL NOT NULL,
  precio REAL NOT NULL,
  sub_importe REAL NOT NULL,
  iva REAL NOT NULL DEFAULT 0,
  descuento REAL NOT NULL DEFAULT 0,
  ieps REAL NOT NULL DEFAULT 0,
  presentacion VARCHAR(35) NOT NULL DEFAULT 'PIEZA',
  importe REAL NOT NULL,
  cantidad_presentacion REAL NOT NULL DEFAULT 1
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `detalle_variante` (
  id_variante INTEGER NOT NULL,
  id_producto INTEGER NOT NULL,
  PRIMARY KEY (id_variante, id_producto)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `detalle_venta` (
  id INT(11) NOT NULL AUTO_INCREMENT PRIMARY KEY,
  id_producto INTEGER NOT NULL,
  id_venta INTEGER NOT NULL,
  cantidad REAL NOT NULL DEFAULT 0,
  precio_venta REAL NOT NULL DEFAULT 0,
  importe REAL NOT NULL DEFAULT 0,
  ganancia REAL DEFAULT 0,
  presentacion VARCHAR(50) DEFAULT 'PIEZA',
  estado VARCHAR(35) DEFAULT 'PAGADO',
  cantidad_presentacion REAL DEFAULT 1,
  is_paquete INTEGER DEFAULT 0,
  descuento REAL DEFAULT 0,
  is_lote_caducidad INTEGER DEFAULT 0,
  precio_lista_original REAL DEFAULT NULL,
  is_facturable INTEGER DEFAULT 1
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `detalle_venta_envase` (
  id INT(11) NOT NULL AUTO_INCREMENT PRIMARY KEY,
  id_venta INTEGER NOT NULL,
  id_producto INTEGER NOT NULL,
  presentacion VARCHAR(50) DEFAULT 'PIEZA',
  total INTEGER DEFAULT 0,
  recibido INTEGER DEFAULT 0,
  pendiente INTEGER DEFAULT 0,
  fecha_actualizado DATETIME NULL DEFAULT NULL,
  fecha_creado DATETIME NULL DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `detalle_venta_envase_entrega` (
  id INT(11) NOT NULL AUTO_INCREMENT PRIMARY KEY,
  id_empleado INTEGER NOT NULL DEFAULT 1,
  id_detalle_venta_envase INTEGER NOT NULL,
  fecha_entrega DATETIME NULL DEFAULT NULL,
  cantidad_entregada INTEGER DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `detalle_venta_online` (
  id INT(11) NOT NULL AUTO_INCREMENT PRIMARY KEY,
  id_producto INTEGER NOT NULL,
  id_venta_online INTEGER NOT NULL,
  cantidad REAL NOT NULL DEFAULT 0,
  precio_venta REAL NOT NULL DEFAULT 0,
  importe REAL NOT NULL DEFAULT 0,
  ganancia REAL DEFAULT 0,
  presentacion VARCHAR(50) DEFAULT 'PIEZA',
  estado VARCHAR(35) DEFAULT 'PENDIENTE',
  cantidad_presentacion REAL DEFAULT 1
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `detalle_venta_paquete` (
  id_detalle_venta INTEGER NOT NULL,
  id_producto INTEGER NOT NULL,
  cantidad REAL DEFAULT 1
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `detalle_compra_lote_caducidad` (
  id_detalle_compra INTEGER NOT NULL,
  lote VARCHAR(50) DEFAULT '',
  fecha_caducidad VARCHAR(30) DEFAULT '',
  cantidad REAL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `detalle_venta_lote_caducidad` (
  id_detalle_venta INTEGER NOT NULL,
  lote VARCHAR(50) DEFAULT '',
  fecha_caducidad VARCHAR(30) DEFAULT '',
  existencia_final REAL DEFAULT 0,
  cantidad REAL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `historial_movimientos_producto` (
  id INT(11) NOT NULL AUTO_INCREMENT PRIMARY KEY,
  id_caja INTEGER NOT NULL DEFAULT 1,
  id_producto INTEGER NOT NULL,
  id_empleado INTEGER NOT NULL DEFAULT 1,
  cantidad_inicial REAL DEFAULT 0,
  movimiento VARCHAR(100) DEFAULT '',
  cantidad REAL DEFAULT 0,
  presentacion VARCHAR(50) DEFAULT 'PIEZA',
  cantidad_presentacion REAL DEFAULT 1,
  cantidad_final REAL DEFAULT 0,
  comentario TEXT,
  fecha DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  lote VARCHAR(50) DEFAULT ''
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- also created by DatabaseConnectionManager
CREATE TABLE IF NOT EXISTS `historial_movimientos_precio` (
  id INT(11) NOT NULL AUTO_INCREMENT PRIMARY KEY,
  id_producto INTEGER NOT NULL,
  id_caja INTEGER DEFAULT 1,
  id_empleado INTEGER DEFAULT 1,
  tipo_precio VARCHAR(50) NOT NULL DEFAULT 'VENTA',
  presentacion VARCHAR(50) NOT NULL DEFAULT 'PIEZA',
  precio_anterior REAL NOT NULL DEFAULT 0,
  precio_nuevo REAL NOT NULL DEFAULT 0,
  utilidad_anterior REAL DEFAULT 0,
  utilidad_nueva REAL DEFAULT 0,
  movimiento VARCHAR(100) NOT NULL DEFAULT 'CAMBIO MANUAL',
  comentario TEXT,
  fecha TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- also created by DatabaseConnectionManager
CREATE TABLE IF NOT EXISTS `movimientos_monedero` (
  id INT(11) NOT NULL AUTO_INCREMENT PRIMARY KEY,
  id_cliente INTEGER DEFAULT NULL,
  id_caja INTEGER DEFAULT NULL,
  id_venta INTEGER DEFAULT NULL,
  id_empleado INTEGER DEFAULT NULL,
  movimiento VARCHAR(50) DEFAULT NULL,
  total_venta REAL DEFAULT 0,
  puntos_generados REAL DEFAULT 0,
  saldo_inicial REAL DEFAULT 0,
  saldo_agregado REAL DEFAULT 0,
  saldo_usado REAL DEFAULT 0,
  saldo_final REAL DEFAULT 0,
  fecha TIMESTAMP DEFAULT CURRENT_TIMESTAMP
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- also created by DatabaseConnectionManager
CREATE TABLE IF NOT EXISTS `detalle_movimiento_monedero` (
  id INT(11) NOT NULL AUTO_INCREMENT PRIMARY KEY,
  id_movimiento_monedero INTEGER NOT NULL,
  id_producto INTEGER,
  cantidad REAL DEFAULT 0,
  puntos_unitarios REAL DEFAULT 0,
  subtotal_puntos REAL DEFAULT 0,
  fecha_caducidad_puntos VARCHAR(30) DEFAULT NULL,
  estado VARCHAR(50) DEFAULT 'ACTIVO'
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `venta_zona` (
  id INT(11) NOT NULL AUTO_INCREMENT PRIMARY KEY,
  id_venta INTEGER NOT NULL,
  id_cliente INTEGER NOT NULL DEFAULT 1,
  id_zona INTEGER NOT NULL DEFAULT 1
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `historial_e_servicios` (
  id INT(11) NOT NULL AUTO_INCREMENT PRIMARY KEY,
  id_empleado INTEGER NOT NULL DEFAULT 1,
  id_cliente INTEGER NOT NULL DEFAULT 1,
  producto VARCHAR(150) DEFAULT '',
  fecha DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  proveedor VARCHAR(100) DEFAULT '',
  tipo VARCHAR(50) DEFAULT '',
  descripcion VARCHAR(255) DEFAULT '',
  monto REAL DEFAULT 0,
  numero VARCHAR(50) DEFAULT '',
  estado INTEGER DEFAULT 0,
  plataforma VARCHAR(50) DEFAULT '',
  request_id VARCHAR(100) DEFAULT '',
  saldo_tiempo_aire REAL DEFAULT 0,
  saldo_servicios_pines REAL DEFAULT 0,
  comentario TEXT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- also created by DatabaseConnectionManager
CREATE TABLE IF NOT EXISTS `historial_sesion` (
  id INT(11) NOT NULL AUTO_INCREMENT PRIMARY KEY,
  id_empleado INTEGER NOT NULL DEFAULT 1,
  fecha TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  status VARCHAR(50) NOT NULL,
  id_caja INTEGER NOT NULL DEFAULT 1,
  ip_address VARCHAR(45) NOT NULL DEFAULT 'LOCALHOST',
  comentario VARCHAR(255) NOT NULL DEFAULT ''
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
