-- Stands in for the company's back-office server: the tables only the back office keeps, beside
-- the company tables of empresa.sql.

-- The SQL connection the app must send (Configura SQLServer, SQLDatabase, SQLLogin, SQLPassword).
CREATE TABLE IF NOT EXISTS AcessoSQL (
  NumRegisto INTEGER PRIMARY KEY AUTOINCREMENT,
  Servidor TEXT DEFAULT '' COLLATE NOCASE,
  BaseDados TEXT DEFAULT '' COLLATE NOCASE,
  Login TEXT DEFAULT '' COLLATE NOCASE,
  Password TEXT DEFAULT ''
);
-- Devices registered for each seller (ConfiguraExportVendedores.Vendedor).
CREATE TABLE IF NOT EXISTS DispositivosVendedor (
  NumRegisto INTEGER PRIMARY KEY AUTOINCREMENT,
  Vendedor TEXT DEFAULT '' COLLATE NOCASE,
  DeviceID TEXT DEFAULT '' COLLATE NOCASE,
  DataRegisto TEXT DEFAULT ''
);
-- The back office's RSA key for signing documents (Base64 big-endian unsigned parts).
CREATE TABLE IF NOT EXISTS ChaveAssinatura (
  NumRegisto INTEGER PRIMARY KEY AUTOINCREMENT,
  Modulo TEXT DEFAULT '',
  Expoente TEXT DEFAULT '',
  P TEXT DEFAULT '',
  Q TEXT DEFAULT '',
  DP TEXT DEFAULT '',
  DQ TEXT DEFAULT '',
  InverseQ TEXT DEFAULT '',
  D TEXT DEFAULT '',
  DataSys TEXT DEFAULT ''
);
-- Imports (I), stock top-ups (R) and exports (E) of each seller's devices.
CREATE TABLE IF NOT EXISTS SessoesVendedor (
  NumRegisto INTEGER PRIMARY KEY AUTOINCREMENT,
  Vendedor TEXT DEFAULT '' COLLATE NOCASE,
  DeviceID TEXT DEFAULT '' COLLATE NOCASE,
  Operacao TEXT DEFAULT '' COLLATE NOCASE,
  DataSys TEXT DEFAULT '',
  Ficheiro TEXT DEFAULT '',
  Resultado TEXT DEFAULT ''
);
-- New clients of the devices and the codes the back office gave them.
CREATE TABLE IF NOT EXISTS ClientesNovosDevice (
  NumRegisto INTEGER PRIMARY KEY AUTOINCREMENT,
  DeviceID TEXT DEFAULT '' COLLATE NOCASE,
  CodigoDevice TEXT DEFAULT '' COLLATE NOCASE,
  Codigo TEXT DEFAULT '' COLLATE NOCASE,
  DataSys TEXT DEFAULT ''
);
-- MB WAY payments asked by the devices (Estado P paid, D refunded) and the document they pay.
CREATE TABLE IF NOT EXISTS PagamentosMBWAY (
  NumRegisto INTEGER PRIMARY KEY AUTOINCREMENT,
  TransactionID TEXT DEFAULT '' COLLATE NOCASE,
  DeviceID TEXT DEFAULT '' COLLATE NOCASE,
  Telemovel TEXT DEFAULT '',
  Valor REAL DEFAULT 0,
  Estado TEXT DEFAULT '' COLLATE NOCASE,
  Tipo TEXT DEFAULT '' COLLATE NOCASE,
  Numero TEXT DEFAULT '' COLLATE NOCASE,
  Ano TEXT DEFAULT '' COLLATE NOCASE,
  DataSys TEXT DEFAULT ''
);
-- Multibanco references given to documents (entity from ConfigSIBS).
CREATE TABLE IF NOT EXISTS ReferenciasMB (
  NumRegisto INTEGER PRIMARY KEY AUTOINCREMENT,
  DeviceID TEXT DEFAULT '' COLLATE NOCASE,
  Tipo TEXT DEFAULT '' COLLATE NOCASE,
  Numero TEXT DEFAULT '' COLLATE NOCASE,
  DataDoc TEXT DEFAULT '',
  DataValidade TEXT DEFAULT '',
  Valor REAL DEFAULT 0,
  Entidade TEXT DEFAULT '',
  Referencia TEXT DEFAULT '',
  DataSys TEXT DEFAULT ''
);
