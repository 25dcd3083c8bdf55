/*
 * Holds the app's process-wide state as static fields and the helpers that read it: WMenu and
 * LoadDados fill the fields once, and every screen then reads them directly. Each database helper
 * opens its own DB_Empresa or DB_Config on the current file name and closes it in a finally block,
 * so callers never share a connection with it. DB_EmpresaName and Device_ID must already be set
 * before any helper that opens the company database runs. The two AsyncTask classes request a
 * Multibanco reference or an MB WAY refund from the back office off the UI thread. They report
 * only failures, or a refund that went through, as a Toast.
 */
package pt.elsif.avvendedor;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Process;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * App-wide state and helpers: database file names, the device id, the back-office connection of
 * the active company, the configuration rows loaded by WMenu.LoadDados, request codes, list
 * strings and size constants.
 *
 * <p><b>List strings</b> (the Lista_* fields, BluetoothPrinter's model lists, the lists given to
 * ListViewColumn and Alert.ShowSingleSelDialog) are records "key:text;" one after the other: the
 * key, a ":", the text shown, and a ";" that ends the record, e.g. "0:Não;1:Sim;". A record is
 * split at its first ":", so a text may hold ":" but neither part may hold ";". Callers put extra
 * records in front, e.g. "P:Promoção(...);" + Lista_PrecoStock.
 *
 * <p>Lists built from table rows use {@link #Esel_SepField} between key and text and
 * {@link #Esel_SepReg} after each record instead (Esel._setLista(lista, Esel_SepField,
 * Esel_SepReg)), because descriptions may hold ":" and ";". Both are single control characters
 * (unit and record separator) that never occur in the data; split with indexOf, not with a regex.
 */
public class MainMod {

	// Ficheiros das bases de dados
	/** Company database of the active Configura row (Configura.FileName); set by LoadDados. */
	public static String DB_EmpresaName = "";
	/** The device's own configuration database (Configura, NV, NK_CRY). */
	public static final String DB_ConfigName = "AVVendedorConfig.db";
	/** Transfer database downloaded for a stock top-up (reforço). */
	public static final String DB_TransfName = "AVVendedorTransf.db";

	/**
	 * Per-installation id, hex text. DB_DeviceID.open() sets it before any database is opened:
	 * it is the SQLCipher key, the Blowfish key of NK_CRY and the device identity sent to the
	 * server.
	 */
	public static String Device_ID = "";
	/** True once SQLCipher's libraries are loaded and DB_DeviceID has run in this process. */
	public static boolean SQLCipherLoadLibs = false;

	/**
	 * App-identity token sent as "assembly" on export. Its content is not in the source tree, so
	 * it is left empty.
	 */
	public static StringBuffer AssemblyKeyP = new StringBuffer();

	// Ligação ao servidor (linha activa da Configura)
	public static String WS_Service_ServerAddress = "";
	/**
	 * The back office's SQL Server name, login, password and database, kept with the server
	 * address. Of these fields this class reads only WS_Service_ServerAddress, which the two
	 * payment tasks pass to ServiceConnect.
	 */
	public static String WS_Service_SQLServer = "";
	public static String WS_Service_SQLLogin = "";
	public static String WS_Service_SQLPassword = "";
	public static String WS_Service_SQLDataBase = "";
	/** Bytes per chunk when files are sent to or fetched from the server. */
	public static int FileGet_ChunkSize = 262144;

	// Versão
	/** Version of the running app: Zerar(major,4)+"0000"+Zerar(rest,4), set by WMenu. */
	public static String Mov_AppVersion = "";
	/** Configura.LastVersion of the active row: the app version that made the last import. */
	public static String lastVersion = "";
	/**
	 * User text for a mismatch between lastVersion and Mov_AppVersion, which is the condition
	 * CheckLastVersion tests.
	 */
	public static final String Msg_lastVersionWarning = "A versão da aplicação não é a mesma que fez a última importação de dados.\n"
			+ "Envie os movimentos para o servidor e importe novamente os dados antes de continuar.";
	public static final String MsgBloqMovDepoisTransf = "Depois do envio dos dados para o servidor não é possível efetuar novos movimentos "
			+ "até que os dados sejam importados novamente.";
	public static boolean MsgAvisoAlteraClientesServer = false;

	// Configura (linha activa)
	public static String LastUserSelected = "";
	public static String config_Vendedor = "";
	/**
	 * These initial values are what the app uses until the active Configura row is loaded over
	 * them, e.g. 100 grid rows and an image size of 120.
	 */
	public static int config_MaxRegGrelhas = 100;
	public static int config_ImpFatura = 0;
	public static int config_ImpRecibo = 0;
	public static int config_ImpEncomenda = 0;
	public static int config_ImpLote = 0;
	public static int config_ImportaImagens = 0;
	public static int config_PrinterModel = 0;
	public static int config_ImgSize = 120;
	public static int config_FontSize = 1;
	public static int Acc_Fact = 0;
	public static int Acc_Enc = 0;
	public static int Acc_Rec = 0;
	public static int Acc_Fic = 0;
	public static int Acc_SegVia = 0;
	public static int Acc_ListDiv = 0;
	public static int PesqProTresNiveis = 0;
	public static int ImpTalaoCodBarras = 0;
	public static int ImpTalaoCodBarrasTexto = 0;
	public static String ImpTalaoCodBarrasFormato = "";
	public static int ImpTalaoProdutosFecho = 0;

	// Configuração da empresa activa
	public static int config_ActivaTabaco = 0;
	public static String CAEPrinc = "";
	public static int MBWay_Timeout_Pagamento_Secs = 0;
	public static int UsaScannerCom = 0;
	/**
	 * The configuration objects start as empty instances rather than null, so code that reads them
	 * before loading gets default values instead of failing. config_ParamGeral.CasaDec sets the
	 * decimals of the tax texts and totals built by PrepImpDocImpostosMovProduto.
	 * config_ExportVendedores.DataAltIva is the date shown by getMsgIvaAlteracoes.
	 */
	public static CTabParamGeral config_ParamGeral = new CTabParamGeral();
	public static CTabParamGeralDiv config_ParamGeral_Div = new CTabParamGeralDiv();
	public static CTabConfiguraExportVendedores config_ExportVendedores = new CTabConfiguraExportVendedores();
	public static CTabUtilConfGeral config_UtilConfGeral = new CTabUtilConfGeral();
	public static CTabConfigSIBS config_SIBS = new CTabConfigSIBS();
	public static CTabConfigEnc config_Enc = new CTabConfigEnc();
	public static CTabConfigEncModelos config_EncModelos = new CTabConfigEncModelos();
	public static CTabActualiza config_Actualiza = new CTabActualiza();
	public static CTabTbc_EventType config_Tbc_EventType = new CTabTbc_EventType();

	/** Shared connections; nothing opens them today, so they stay null unless set. */
	public static DB_Empresa dbEmp = null;
	public static DB_Config dbConfig = null;

	// Ecrã
	/** 0 normal, 1 big (tablet), 2 small layouts; saved as setting "ecra". */
	public static int displaySize = 1;
	/** Display density; 0 until WMenu reads it. */
	public static float Densidade_Display = 0;
	/** Sizes of the A..Z search buttons, in pixels once WMenu has converted them. */
	public static int BAZ_Height = 60;
	public static int BAZ_Width = 70;
	public static int BAZ_HeightBig = 60;
	public static int BAZ_WidthBig = 70;
	public static float ButPesqAAZZTextSizeBigScr = 22;

	// Pedidos de startActivityForResult
	public static final int FRMCLIENTES = 101;
	/**
	 * The codes run 101 to 124 with no repeats, so a screen's onActivityResult can tell which
	 * started activity answered. A new code must not reuse any of these values.
	 */
	public static final int FRMCLIENTES_INS = 102;
	public static final int FRMENCOMENDAS = 103;
	public static final int FRMENCOMENDAS1 = 104;
	public static final int FRMENCOMENDAS1_INS = 105;
	public static final int FRMENCOMENDAS1_INS_FECHA = 106;
	public static final int FRMFACTURACLI0 = 107;
	public static final int FRMFACTURACLI1 = 108;
	public static final int FRMFACTURACLI1_INS = 109;
	public static final int FRMFACTURACLI1_INS_FECHA = 110;
	public static final int FRMFACTURACLI1_INS_IMPPROF = 111;
	public static final int FRMFACTURAS_2VIAS = 112;
	public static final int FRMFACTURATOUCH_0 = 113;
	public static final int FRMIMPDIARIOMOV = 114;
	public static final int FRMIMPEXTRATOCLIENTE = 115;
	public static final int FRMIMPEXTRATOCLIENTEPREVIEW = 116;
	public static final int FRMIMPMAPAEXISTESTK = 117;
	public static final int FRMIMPMAPAEXISTESTKPREVIEW = 118;
	public static final int FRMIMPMAPAPRESTACAOCONTAS = 119;
	public static final int FRMRECIBOS = 120;
	public static final int FRMRECIBOS_INS = 121;
	public static final int FRMSCANNER = 122;
	public static final int FRMSELEMPRESAS = 123;
	public static final int FRMTABACO = 124;

	// Listas (formato "chave:texto;" - ver o javadoc da classe)
	/** Field separator of row-built lists (ASCII unit separator). */
	public static final String Esel_SepField = "\u001F";
	/** Record separator of row-built lists (ASCII record separator). */
	public static final String Esel_SepReg = "\u001E";
	/** Keys of displaySize. */
	public static final String Lista_TamanhoEcra = "0:Normal;1:Grande (Tablet);2:Pequeno;";
	public static final String Lista_NaoSim = "0:Não;1:Sim;";
	/** Clientes.TipoCli (one letter). */
	public static final String Lista_TipoCli = "N:Nacional;C:Comunitário;E:Extracomunitário;";
	/** Price list 1 to 4 (Produtos.PrecoVenda1..4): Clientes.PrecoStock and the line price. */
	public static final String Lista_PrecoStock = "1:Preço 1;2:Preço 2;3:Preço 3;4:Preço 4;";
	/** Price applied on a touch-screen line; keys 1 to 4 load PrecoVenda1..4. */
	public static final String Lista_PrecosFacturacao = "1:Preço 1;2:Preço 2;3:Preço 3;4:Preço 4;";
	/** Clientes.SujeitoPassivo for a retail company; -1 is "not told". */
	public static final String Lista_SujeitoPassivo_Retalhista = "-1:Não indicado;0:Não é sujeito passivo (consumidor final);1:Sujeito passivo de IVA;";
	/** Clientes.SujeitoPassivo otherwise; -1 is "not told". */
	public static final String Lista_SujeitoPassivo_NaoRetalhista = "-1:Não indicado;0:Não;1:Sim;";
	/** Clientes.TipoRetencao; the key is printed after "Retenção de ". */
	public static final String Lista_TipoRetencao = "IRS:IRS;IRC:IRC;";
	/**
	 * Rounding of a client's values (Clientes.Arre*): 0 to nearest (half up), 1 up (por
	 * excesso), 2 down (por defeito).
	 */
	public static final String Lista_TipoArred = "0:Normal;1:Por excesso;2:Por defeito;";
	/** Clientes.FormulaIVA: 0 VAT summed from the lines, 1 VAT computed on each rate's totals. */
	public static final String Lista_FormulaCalcIva = "0:Por linha;1:Pelo total de cada taxa;";
	/** Clientes.RGPD: 0 not classified, then the consent given. */
	public static final String Lista_RGPD_Fichas = "0:Sem classificação;1:Autoriza o tratamento dos dados;2:Não autoriza o tratamento dos dados;";
	/** v_EstadoEncomenda.EstadoEnc; -1 is an order still open on the device. */
	public static final String Lista_Enc_Estado_Abrev = "-1:Aberta;0:Pendente;1:Parcial;2:Faturada;3:Cancelada;";
	/** Estado of a document: N normal, A annulled. */
	public static final String Lista_EstadoDoc = "N:Normal;A:Anulado;";
	/** Tobacco traceability events (TBC_EventType), loaded by LoadDados. */
	public static String Lista_EventosTabaco = "";

	// Impressão de teste do QR-Code (exemplo de conteúdo no formato da AT)
	public static final String String_Teste_QRCode = "A:123456789*B:999999990*C:PT*D:FS*E:N*F:20240101*G:FS A/1*H:0*I1:PT*I7:10.00*I8:2.30*N:2.30*O:12.30*Q:Ab1C*R:0000";
	/**
	 * Same sample text with the I1, I7 and I8 fields left out, so the encoded text is shorter.
	 */
	public static final String String_Teste_QRCode_small = "A:123456789*B:999999990*C:PT*D:FS*E:N*F:20240101*G:FS A/1*H:0*N:2.30*O:12.30*Q:Ab1C*R:0000";

	/** A Multibanco reference kept for a document, as printed under it. */
	public static class MBRef_Return {
		/**
		 * When ok is false the other fields keep these defaults (empty texts and 0), so a caller
		 * should test ok before printing them.
		 */
		public boolean ok = false;
		public String entidade = "";
		public String referencia = "";
		public double valor = 0;
		public String validade = "";
	}

	/** Converts dp to pixels with the display density. */
	public static int Medidas_Densi(int valor) {
		// Falls back to the system density while WMenu has not yet set Densidade_Display. For
		// example, 45 dp at density 1.5 gives 67.5, which Math.round turns into 68 pixels.
		float densidade = Densidade_Display;
		if (densidade <= 0) densidade = Resources.getSystem().getDisplayMetrics().density;
		return Math.round(valor * densidade);
	}

	/**
	 * True only when the active Configura.LastVersion (loaded into lastVersion) is the running
	 * Mov_AppVersion. An empty value never passes.
	 */
	public static boolean CheckLastVersion() {
		// Both values are trimmed before comparing, so padding read from the database does not
		// count as a difference. A null or blank value on either side fails, even when both are
		// blank.
		if (lastVersion == null || Mov_AppVersion == null) return false;
		if (lastVersion.trim().length() == 0 || Mov_AppVersion.trim().length() == 0) return false;
		return lastVersion.trim().equals(Mov_AppVersion.trim());
	}

	/** True when the shared company connection exists and is open. */
	public static boolean dbEmp_IsOpen() {
		// Any exception while asking the connection counts as closed, so this check never throws
		// to the caller.
		if (dbEmp == null) return false;
		try {
			return dbEmp.Database().isOpen();
		} catch (Exception e) {
			return false;
		}
	}

	/** True when the config database has at least one company (Configura row). */
	public static boolean ExisteEmpresaConfig(Context ctx) {
		boolean existe = false;
		// Uses a fresh connection to DB_ConfigName instead of dbConfig, and closes it in finally
		// whatever happens.
		DB_Config db = new DB_Config(ctx, DB_ConfigName);
		try {
			db.open();
			Cursor c = db.Database().rawQuery("Select Count(NumRegisto) as Contagem from Configura", null);
			if (c.moveToFirst()) existe = c.getInt(c.getColumnIndex("Contagem")) > 0;
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
			existe = false;
		} finally {
			try { db.close(); } catch (Exception e) {}
		}
		return existe;
	}

	/**
	 * True when the active company's database file exists and holds imported data (a ParamGeral
	 * row). Opening a missing file would create an empty one, so the file is looked for first.
	 */
	public static boolean ExisteEmpresa(Context ctx) {
		if (DB_EmpresaName == null || DB_EmpresaName.trim().length() == 0) return false;
		// getDatabasePath only builds the file path. The exists test is what keeps open() from
		// creating an empty database file under that name.
		if (!ctx.getDatabasePath(DB_EmpresaName).exists()) return false;

		boolean existe = false;
		DB_Empresa dbe = new DB_Empresa(ctx, DB_EmpresaName);
		try {
			dbe.open();
			Cursor c = dbe.Database().rawQuery("Select Count(NumRegisto) as Contagem from ParamGeral", null);
			if (c.moveToFirst()) existe = c.getInt(c.getColumnIndex("Contagem")) > 0;
			c.close();
		} catch (Exception e) {
			existe = false;
		} finally {
			try { dbe.close(); } catch (Exception e) {}
		}
		return existe;
	}

	/**
	 * Dangerous permissions the manifest asks for that are not granted yet. A permission this
	 * Android version does not define cannot be asked for and is left out.
	 */
	public static String[] checkPermissions(Context ctx) {
		ArrayList<String> falta = new ArrayList<String>();
		PackageManager pm = ctx.getPackageManager();
		PackageInfo info;
		try {
			// The app always asks about its own package, so a NameNotFoundException is not an
			// expected result and is turned into an unchecked exception.
			info = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_PERMISSIONS);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Package " + ctx.getPackageName() + " not found", e);
		}
		if (info.requestedPermissions != null) {
			for (String perm : info.requestedPermissions) {
				PermissionInfo pinfo;
				try {
					pinfo = pm.getPermissionInfo(perm, 0);
				} catch (PackageManager.NameNotFoundException e) {
					// A permission that this Android version does not know cannot be granted at
					// run time, so it is skipped rather than reported as missing.
					continue;
				}
				// PROTECTION_MASK_BASE keeps only the base level and drops any extra flags. A
				// dangerous permission such as CAMERA is checked; a normal one such as INTERNET is
				// skipped.
				if ((pinfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) != PermissionInfo.PROTECTION_DANGEROUS) continue;
				// Checks the grant against this process's own pid and uid.
				if (ctx.checkPermission(perm, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED)
					falta.add(perm);
			}
		}
		// Returns an empty array when nothing is missing or the manifest requests nothing, so
		// callers test the array's length.
		return falta.toArray(new String[0]);
	}

	/**
	 * A document type prints when it has at least one copy (TabTipoMov.Vias); the print loops
	 * print Vias copies. With mostraMsg the refusal is shown.
	 */
	public static boolean PodeImprimirDoc(Context ctx, CTabTipoMov tipo, boolean mostraMsg) {
		// A missing type or one with a blank code is refused before Vias is read. Only the Vias
		// refusal plays the fail sound.
		if (tipo == null || tipo.Codigo.trim().length() == 0) {
			if (mostraMsg) new Alert(ctx).ShowInfoAlert("Atenção", "O tipo de documento não está definido!", "Ok");
			return false;
		}
		// A type with Vias 0 or less never prints. With Vias 2 the result is true, and the print
		// loops then print two copies.
		if (tipo.Vias <= 0) {
			if (mostraMsg) {
				VibraSounds.Play_Fail(ctx);
				new Alert(ctx).ShowInfoAlert("Atenção", "O tipo de documento " + tipo.Codigo + " - " + tipo.Descricao
						+ " não está configurado para ser impresso (número de vias igual a 0)!", "Ok");
			}
			return false;
		}
		return true;
	}

	/** As above, reading the type from the company database; a read error refuses. */
	public static boolean PodeImprimirDoc(DB_Empresa dbe, Context ctx, String tipo, boolean mostraMsg) {
		CTabTipoMov mov = new CTabTipoMov();
		try {
			// LoadDB returning false means there is no such code. An exception, handled below,
			// means the read itself failed; the two cases get different messages.
			if (!mov.LoadDB(dbe, tipo)) {
				if (mostraMsg) {
					VibraSounds.Play_Fail(ctx);
					new Alert(ctx).ShowInfoAlert("Atenção", "O tipo de documento " + tipo + " não existe!", "Ok");
				}
				return false;
			}
		} catch (Exception e) {
			if (mostraMsg) {
				VibraSounds.Play_Fail(ctx);
				new Alert(ctx).ShowInfoAlert("Atenção", "Não foi possível ler o tipo de documento " + tipo + "!\n" + e.getMessage(), "Ok");
			}
			return false;
		}
		// The loaded row still goes through the Vias check, so a type that exists but has no
		// copies is refused there.
		return PodeImprimirDoc(ctx, mov, mostraMsg);
	}

	/**
	 * A product listed in ProdutosCliente may only be moved for the clients listed with it; a
	 * product that is not listed is free. A read error refuses.
	 */
	public static boolean MovimentaProdutoCliente(DB_Empresa dbe, String cliente, String produto) {
		boolean restrito = false;
		boolean autorizado = false;
		try {
			// Every row for the product is read, because any row at all makes the product
			// restricted, even when none of the rows matches the client.
			Cursor c = dbe.Database().rawQuery("Select Cliente from ProdutosCliente Where Produto=?", new String[] {produto});
			while (c.moveToNext()) {
				restrito = true;
				String cli = c.getString(c.getColumnIndex("Cliente"));
				// Codes are compared after trimming and ignoring case. For product P listed for C1
				// and C2, client "c1 " is allowed and C3 is refused. A null cliente on a listed
				// product throws inside the try and is therefore refused.
				if (cli != null && cli.trim().equalsIgnoreCase(cliente.trim())) autorizado = true;
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// With no rows, restrito stays false and the product moves for any client.
		return !restrito || autorizado;
	}

	/** Opens the company database and fills ImpDocImpostosMovProduto for the document. */
	public static void PrepImpDocImpostosMovProduto(Context ctx, String modelo, String tipo, String numero, String ano) {
		// Opens its own connection on DB_EmpresaName for callers that do not already hold one.
		// Errors are only printed and never reach the caller.
		DB_Empresa dbe = new DB_Empresa(ctx, DB_EmpresaName);
		try {
			dbe.open();
			PrepImpDocImpostosMovProduto(dbe, modelo, tipo, numero, ano);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try { dbe.close(); } catch (Exception e) {}
		}
	}

	/**
	 * Writes, for each line of the document (modelo "F": MovProduto, "E": MovEncLin), the text of
	 * its other taxes (ImpostosMovProduto) that the print shows under the line, one tax per text
	 * line. Rows left from an earlier print of the document are replaced.
	 */
	public static void PrepImpDocImpostosMovProduto(DB_Empresa dbe, String modelo, String tipo, String numero, String ano) {
		// Any modelo other than "E" reads the invoice lines in MovProduto.
		String tabela = modelo.equals("E") ? "MovEncLin" : "MovProduto";
		String[] args = new String[] {tipo, numero, ano};
		try {
			// The delete and the inserts share one transaction. If any insert throws,
			// setTransactionSuccessful is skipped, endTransaction rolls back, and the rows from
			// the earlier print stay as they were.
			dbe.Database().beginTransaction();
			try {
				dbe.Database().delete("ImpDocImpostosMovProduto", "Tipo=? and Numero=? and Ano=?", args);

				// Ordering by Identifica keeps all taxes of one line together, which the
				// change-of-line test below relies on. NumRegisto keeps each line's taxes in the
				// order they were stored.
				Cursor c = dbe.Database().rawQuery("Select L.Identifica as Identifica, I.CodigoImposto as CodigoImposto, "
						+ "IfNull(C.Descricao,'') as DescImposto, IfNull(I.Imposto,0) as Imposto, IfNull(I.UltValorComIva,0) as UltValorComIva "
						+ "from " + tabela + " L Inner Join ImpostosMovProduto I on I.Identifica = L.Identifica "
						+ "Left Outer Join ImpostosConfig C on C.Codigo = I.CodigoImposto "
						+ "Where L.Tipo=? and L.Numero=? and L.Ano=? Order by L.Identifica, I.NumRegisto", args);

				String identifica = null;
				StringBuilder texto = new StringBuilder();
				double comIva = 0;
				while (c.moveToNext()) {
					double imposto = c.getDouble(c.getColumnIndex("Imposto"));
					// A zero tax is skipped before identifica is updated, so its UltValorComIva is
					// not added. A line whose taxes are all zero gets no row at all.
					if (imposto == 0) continue;
					String ident = c.getString(c.getColumnIndex("Identifica"));
					// When the line changes, the text and total collected so far belong to the
					// previous line and are written before the buffers are reset. Example: rows
					// L1/A 0.50, L1/B 0 and L2/A 1.00 write L1 with one text line when L2 is
					// reached.
					if (identifica != null && !identifica.equals(ident)) {
						GravaImpDocImposto(dbe, tipo, numero, ano, identifica, texto.toString(), comIva);
						texto.setLength(0);
						comIva = 0;
					}
					identifica = ident;
					String desc = c.getString(c.getColumnIndex("DescImposto"));
					// A tax with no description in ImpostosConfig is shown by its code instead.
					if (desc.trim().length() == 0) desc = c.getString(c.getColumnIndex("CodigoImposto"));
					if (texto.length() > 0) texto.append("\n");
					// Each tax becomes "description: value", with the value formatted to CasaDec
					// decimals; several taxes of a line are joined with newlines.
					texto.append(desc.trim()).append(": ").append(Funcoes.string_FDNum(imposto, config_ParamGeral.CasaDec));
					comIva += c.getDouble(c.getColumnIndex("UltValorComIva"));
				}
				c.close();
				// The last line has no following row to trigger its write, so it is written after
				// the loop. If every row was skipped, identifica is still null and nothing is
				// written.
				if (identifica != null) GravaImpDocImposto(dbe, tipo, numero, ano, identifica, texto.toString(), comIva);

				dbe.Database().setTransactionSuccessful();
			} finally {
				dbe.Database().endTransaction();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void GravaImpDocImposto(DB_Empresa dbe, String tipo, String numero, String ano, String identifica, String texto, double comIva) {
		ContentValues cv = new ContentValues();
		cv.put("Tipo", tipo);
		cv.put("Numero", numero);
		cv.put("Ano", ano);
		cv.put("Identifica", identifica);
		cv.put("StringImprime", texto);
		// The total is stored as text formatted to CasaDec decimals, in the same format as the
		// value in the text.
		cv.put("UltValorComIva", Funcoes.string_FDNum(comIva, config_ParamGeral.CasaDec));
		// insertOrThrow lets a failed insert reach the caller's transaction, which then rolls back
		// instead of keeping a partial set of rows.
		dbe.Database().insertOrThrow("ImpDocImpostosMovProduto", null, cv);
	}

	/** Marks one row (linha >= 0) or every row of the list as annulled; see the 5-argument form. */
	public static void PoeEliminadosAVermelho(int linha, ListViewManager lista, String colEstado, String colDescricao) {
		// Always redraws the list after marking.
		PoeEliminadosAVermelho(linha, lista, colEstado, colDescricao, true);
	}

	/**
	 * Shows annulled rows in red with " (Anulado)" after their description. With colEstado set,
	 * only rows whose Estado is "A" are marked; with colEstado "" the row given is marked as it
	 * is. linha -1 goes through every row. refresca redraws the list afterwards.
	 */
	public static void PoeEliminadosAVermelho(int linha, ListViewManager lista, String colEstado, String colDescricao, boolean refresca) {
		// Any negative linha, not only -1, covers the whole list. On an empty list fim becomes -1
		// and the loop does not run.
		int ini = linha;
		int fim = linha;
		if (linha < 0) {
			ini = 0;
			fim = lista._getRecordCount() - 1;
		}
		for (int i = ini; i <= fim; i++) {
			// With colEstado "" there is no Estado test, so linha -1 turns every row red.
			if (colEstado.length() > 0) {
				String estado = lista._getStringColumnValue(i, colEstado);
				if (estado == null || !estado.trim().equals("A")) continue;
			}
			lista._setItemForeColor(Color.RED, i);
			if (colDescricao.length() > 0) {
				String desc = lista._getStringColumnValue(i, colDescricao);
				if (desc == null) desc = "";
				// The suffix test means calling this again on the same rows does not add "
				// (Anulado)" twice.
				if (!desc.endsWith(" (Anulado)")) lista._setColumnValue(i, colDescricao, desc + " (Anulado)", false);
			}
		}
		// Passing refresca false lets a caller mark several rows and redraw once at the end.
		if (refresca) lista._notifyAdapter();
	}

	/**
	 * Asks the back office for a Multibanco reference for a closed document when its type is in
	 * ECU4_EPagamentos_Configura.Lista_TipoMov, and keeps it in ECU4_EPagamentos_Transactions.
	 * It is called inside the close's transaction, so the work is queued behind it: it runs once
	 * the close has ended and does nothing if the document was not written. The server answers
	 * "entidade|referencia" or "exp_" with the reason.
	 */
	public static void Referencia_MB(Context ctx, String tipo, String numero, String data, String validade, double valor) {
		// Returns at once. The outcome appears only as a Toast when the request fails.
		new PedeReferenciaMB(ctx, tipo, numero, data, validade, valor).execute();
	}

	/**
	 * doInBackground returns "" both on success and when there is nothing to do, and otherwise the
	 * text to show. Every return path gives a non-null text, which onPostExecute relies on.
	 */
	private static class PedeReferenciaMB extends AsyncTask<Void, Void, String> {
		private final Context mctx;
		private final String mTipo, mNumero, mData, mValidade;
		private final double mValor;

		PedeReferenciaMB(Context ctx, String tipo, String numero, String data, String validade, double valor) {
			mctx = ctx;
			mTipo = tipo;
			mNumero = numero;
			mData = data;
			mValidade = validade;
			mValor = valor;
		}

		@Override
		protected String doInBackground(Void... params) {
			// A zero or negative value, or a date shorter than four characters, needs no
			// reference. The year is taken from the first four characters of mData.
			if (mValor <= 0 || mData.length() < 4) return "";
			String ano = mData.substring(0, 4);
			DB_Empresa dbe = new DB_Empresa(mctx, DB_EmpresaName);
			try {
				dbe.open();
				// The type is tested first, so documents of types not set up for electronic
				// payments never trigger the document query or a server call.
				if (!TipoUsaPagamentosElectronicos(dbe, mTipo)) return "";
				// If the close was rolled back, or the document is annulled, no reference is
				// requested.
				if (!DocumentoActivo(dbe, mTipo, mNumero, ano)) return "";

				// ServiceConnect receives the Activity only when the context is one, and null
				// otherwise.
				ServiceConnect svc = new ServiceConnect(mctx instanceof Activity ? (Activity) mctx : null, mctx, WS_Service_ServerAddress);
				String resp = svc.Referencia_MB(mTipo, mNumero, mData, mValidade, mValor);
				if (resp == null || resp.trim().length() == 0)
					return "Não foi possível obter a referência Multibanco: " + FiltraMsgExcep(svc.lastErrorMsg);
				if (resp.trim().toLowerCase().startsWith("exp_"))
					return "Não foi possível obter a referência Multibanco: " + FiltraMsgExcep(resp);
				// The "|" is escaped because split takes a regex. "A|B|C" keeps A and B and
				// ignores C. "A|" splits to a single part, because trailing empty strings are
				// dropped, and is rejected as invalid.
				String[] partes = resp.trim().split("\\|");
				if (partes.length < 2 || partes[0].trim().length() == 0 || partes[1].trim().length() == 0)
					return "Resposta inválida do servidor à referência Multibanco: " + resp;

				ContentValues cv = new ContentValues();
				cv.put("Tipo", mTipo);
				cv.put("Numero", mNumero);
				cv.put("Ano", ano);
				// An empty TransactionID marks this row as a reference, not a payment. Devolucao
				// refunds only rows with a non-empty TransactionID, so a reference is never
				// refunded.
				cv.put("TransactionID", "");
				cv.put("Entidade", partes[0].trim());
				cv.put("Referencia", partes[1].trim());
				cv.put("Valor", mValor);
				// insertOrThrow sends a failed write to the catch below, so the user is told that
				// no reference was kept.
				dbe.Database().insertOrThrow("ECU4_EPagamentos_Transactions", null, cv);
				return "";
			} catch (Exception e) {
				e.printStackTrace();
				return "Não foi possível obter a referência Multibanco: " + FiltraMsgExcep(e.getMessage());
			} finally {
				try { dbe.close(); } catch (Exception e) {}
			}
		}

		@Override
		protected void onPostExecute(String erro) {
			if (erro.length() > 0) {
				VibraSounds.Play_Fail(mctx);
				Toast.makeText(mctx.getApplicationContext(), erro, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Multibanco reference kept for the document (Referencia_MB), with the document's due date as
	 * its validity; ok is false when there is none.
	 */
	public static MBRef_Return GetReferencia_2_Imprimir(Context ctx, String tipo, String numero, String ano) {
		// Opens its own connection, so it can be called while printing without a connection from
		// the caller.
		MBRef_Return ret = new MBRef_Return();
		DB_Empresa dbe = new DB_Empresa(ctx, DB_EmpresaName);
		try {
			dbe.open();
			// The left join still returns a reference whose MovCliente row is missing; its
			// validity is then empty. Rows with an empty reference are ignored, and the newest
			// row, the highest NumRegisto, wins.
			Cursor c = dbe.Database().rawQuery("Select E.Entidade as Entidade, E.Referencia as Referencia, IfNull(E.Valor,0) as Valor, "
					+ "IfNull(M.DataVenc,'') as DataVenc from ECU4_EPagamentos_Transactions E "
					+ "Left Outer Join MovCliente M on M.Tipo = E.Tipo and M.Numero = E.Numero and M.Ano = E.Ano "
					+ "Where E.Tipo=? and E.Numero=? and E.Ano=? and IfNull(E.Referencia,'')<>'' Order by E.NumRegisto Desc",
					new String[] {tipo, numero, ano});
			if (c.moveToFirst()) {
				ret.entidade = c.getString(c.getColumnIndex("Entidade"));
				ret.referencia = c.getString(c.getColumnIndex("Referencia"));
				ret.valor = c.getDouble(c.getColumnIndex("Valor"));
				String venc = c.getString(c.getColumnIndex("DataVenc"));
				// A blank due date stays "" rather than being formatted by string_gData.
				ret.validade = venc.trim().length() > 0 ? Funcoes.string_gData(venc) : "";
				ret.ok = true;
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
			ret.ok = false;
		} finally {
			try { dbe.close(); } catch (Exception e) {}
		}
		return ret;
	}

	/**
	 * Refunds through the back office the MB WAY payments of a deleted document when
	 * ECU4_EPagamentos_Configura.DevolucaoNaEliminacao is 1. Called inside the deletion's
	 * transaction, so the work is queued behind it and only runs if the document is no longer
	 * active.
	 */
	public static void Devolucao(Context ctx, String tipo, String numero, String ano) {
		// Returns at once. A Toast appears on failure, or after at least one refund was requested.
		new DevolvePagamento(ctx, tipo, numero, ano).execute();
	}

	private static class DevolvePagamento extends AsyncTask<Void, Void, String> {
		private final Context mctx;
		private final String mTipo, mNumero, mAno;
		/**
		 * Written in doInBackground and read in onPostExecute. AsyncTask runs the second only
		 * after the first has finished, so the value is visible there.
		 */
		private boolean mDevolveu = false;

		DevolvePagamento(Context ctx, String tipo, String numero, String ano) {
			mctx = ctx;
			mTipo = tipo;
			mNumero = numero;
			mAno = ano;
		}

		@Override
		protected String doInBackground(Void... params) {
			DB_Empresa dbe = new DB_Empresa(mctx, DB_EmpresaName);
			try {
				dbe.open();
				int devolve = 0;
				// Settings live in the row with Chave ''. Without that row devolve stays 0 and
				// nothing is refunded.
				Cursor c = dbe.Database().rawQuery("Select IfNull(DevolucaoNaEliminacao,0) as Devolve from ECU4_EPagamentos_Configura Where Chave=''", null);
				if (c.moveToFirst()) devolve = c.getInt(c.getColumnIndex("Devolve"));
				c.close();
				if (devolve != 1) return "";
				// A document that is still written and not annulled means the deletion did not go
				// through, so nothing is refunded.
				if (DocumentoActivo(dbe, mTipo, mNumero, mAno)) return "";

				ArrayList<Double> valores = new ArrayList<Double>();
				// Only rows with a TransactionID are payments that can be refunded; the reference
				// rows written by Referencia_MB have an empty one. The values are read first so
				// the cursor is closed before any network call.
				c = dbe.Database().rawQuery("Select IfNull(Valor,0) as Valor from ECU4_EPagamentos_Transactions "
						+ "Where Tipo=? and Numero=? and Ano=? and IfNull(TransactionID,'')<>''", new String[] {mTipo, mNumero, mAno});
				while (c.moveToNext()) valores.add(c.getDouble(c.getColumnIndex("Valor")));
				c.close();

				ServiceConnect svc = new ServiceConnect(mctx instanceof Activity ? (Activity) mctx : null, mctx, WS_Service_ServerAddress);
				// Each payment is refunded separately. The loop stops at the first failure, and
				// refunds already requested stay requested. With no payment rows there is no call
				// and no Toast.
				for (Double valor : valores) {
					String resp = svc.Devolucao(valor, mTipo, mNumero, mAno);
					if (resp == null || resp.trim().length() == 0)
						return "A devolução do pagamento MB WAY falhou: " + FiltraMsgExcep(svc.lastErrorMsg);
					if (resp.trim().toLowerCase().startsWith("exp_"))
						return "A devolução do pagamento MB WAY falhou: " + FiltraMsgExcep(resp);
					mDevolveu = true;
				}
				return "";
			} catch (Exception e) {
				e.printStackTrace();
				return "A devolução do pagamento MB WAY falhou: " + FiltraMsgExcep(e.getMessage());
			} finally {
				try { dbe.close(); } catch (Exception e) {}
			}
		}

		@Override
		protected void onPostExecute(String erro) {
			if (erro.length() > 0) {
				VibraSounds.Play_Fail(mctx);
				Toast.makeText(mctx.getApplicationContext(), erro, Toast.LENGTH_LONG).show();
			} else if (mDevolveu) {
				Toast.makeText(mctx.getApplicationContext(), "Foi pedida a devolução do pagamento MB WAY do documento.", Toast.LENGTH_LONG).show();
			}
		}
	}

	/** True when the type is in ECU4_EPagamentos_Configura.Lista_TipoMov (codes split by ";" or ","). */
	private static boolean TipoUsaPagamentosElectronicos(DB_Empresa dbe, String tipo) {
		String lista = "";
		// With no configuration row the list stays empty and no type qualifies.
		Cursor c = dbe.Database().rawQuery("Select IfNull(Lista_TipoMov,'') as Lista_TipoMov from ECU4_EPagamentos_Configura Where Chave=''", null);
		if (c.moveToFirst()) lista = c.getString(c.getColumnIndex("Lista_TipoMov"));
		c.close();
		// Codes may be separated by ";" or ",". Example: "FT;FS, VD" gives FT, FS and " VD", and
		// after trimming "vd" matches VD because case is ignored. Empty entries are skipped.
		for (String t : lista.split("[;,]")) {
			if (t.trim().length() > 0 && t.trim().equalsIgnoreCase(tipo.trim())) return true;
		}
		return false;
	}

	/** True when the document is written and not annulled (MovCliente or MovEnc). */
	private static boolean DocumentoActivo(DB_Empresa dbe, String tipo, String numero, String ano) {
		// The three values are passed twice because each subquery has its own placeholders.
		String[] args = new String[] {tipo, numero, ano, tipo, numero, ano};
		Cursor c = dbe.Database().rawQuery("Select (Select Count(NumRegisto) from MovCliente Where Tipo=? and Numero=? and Ano=? and IfNull(Estado,'')<>'A') + "
				+ "(Select Count(NumRegisto) from MovEnc Where Tipo=? and Numero=? and Ano=? and IfNull(Estado,'')<>'A') as Contagem", args);
		int n = 0;
		if (c.moveToFirst()) n = c.getInt(c.getColumnIndex("Contagem"));
		c.close();
		return n > 0;
	}

	/**
	 * Text of an error for the user: "" for null, without the server's exp_/ex0_/ex1_ prefix, and
	 * with connection failures and timeouts told in plain words.
	 */
	public static String FiltraMsgExcep(String msg) {
		if (msg == null) return "";
		String ret = msg.trim();
		String minusc = ret.toLowerCase();
		// The prefix is tested on the lowercased copy, so "EXP_" is removed too. substring(4)
		// drops exactly the four prefix characters.
		if (minusc.startsWith("exp_") || minusc.startsWith("ex0_") || minusc.startsWith("ex1_")) {
			ret = ret.substring(4).trim();
			minusc = ret.toLowerCase();
		}
		// Connection failures are tested before timeouts, so a text that mentions both gets the
		// connection message. Example: "exp_Read timed out" loses its prefix and becomes the
		// timeout message.
		if (minusc.contains("failed to connect") || minusc.contains("connection refused") || minusc.contains("unable to resolve host")
				|| minusc.contains("network is unreachable") || minusc.contains("no route to host"))
			return "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
		if (minusc.contains("timed out") || minusc.contains("timeout"))
			return "O servidor não respondeu dentro do tempo limite. Tente novamente.";
		// Any other text is returned trimmed and without its prefix.
		return ret;
	}

	/**
	 * Warns when the client's VAT-on-cash regime (Clientes.IVACaixa) and the document type's
	 * (TabTipoMov.IVACaixa) differ.
	 */
	public static void checkIvaCaixa(Context ctx, CTabClientes cliente, CTabTipoMov tipo) {
		if (cliente == null || tipo == null) return;
		// Without both codes there is nothing to compare, so no warning is shown.
		if (cliente.Codigo.trim().length() == 0 || tipo.Codigo.trim().length() == 0) return;
		String msg = "";
		// Only the value 1 counts as VAT on cash; any other value on either side counts as not.
		// The method only warns and never blocks the document.
		if (cliente.IVACaixa == 1 && tipo.IVACaixa != 1)
			msg = "O cliente " + cliente.Codigo + " está no regime de IVA de Caixa, mas o tipo de documento " + tipo.Codigo + " não é de IVA de Caixa!";
		else if (cliente.IVACaixa != 1 && tipo.IVACaixa == 1)
			msg = "O tipo de documento " + tipo.Codigo + " é de IVA de Caixa, mas o cliente " + cliente.Codigo + " não está nesse regime!";
		if (msg.length() > 0) {
			VibraSounds.Play_Fail(ctx);
			new Alert(ctx).ShowInfoAlert("Atenção", msg, "Ok");
		}
	}

	/** Refusal for a date on or after ConfiguraExportVendedores.DataAltIva (VAT rates changed). */
	public static String getMsgIvaAlteracoes() {
		// Depends on config_ExportVendedores having been loaded; the date is formatted by
		// Funcoes.string_gData.
		return "As taxas de IVA foram alteradas com efeito a partir de " + Funcoes.string_gData(config_ExportVendedores.DataAltIva) + ".\n"
				+ "Para emitir documentos com essa data ou posterior envie os movimentos para o servidor e importe novamente os dados.";
	}

	/**
	 * True for the working documents that must print "Este documento não serve de fatura": table
	 * consultations, work sheets, orders, others, quotes, pro-formas and delivery checks.
	 */
	public static boolean docNaoServeDeFactura(String tipoMovClassifica) {
		if (tipoMovClassifica == null) return false;
		String c = tipoMovClassifica.trim();
		// Codes are compared exactly after trimming, so "cm" or any unknown code gives false, as
		// does null.
		return c.equals("CM") || c.equals("FO") || c.equals("NE") || c.equals("OU") || c.equals("OR") || c.equals("PF") || c.equals("DC");
	}
}
