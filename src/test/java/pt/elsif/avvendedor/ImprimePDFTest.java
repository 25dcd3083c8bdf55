/*
 * Prints each kind of document and report through ImprimePDF against a small company database,
 * then reads the resulting PDF back as text. Prepara repeats the app's start-up steps and builds
 * the company tables from a script plus the DADOS rows. It then loads the configuration objects
 * from those rows and selects the PDF printer model. Every check goes through Imprime, which runs
 * one Chamada on a fresh ImprimePDF and idles the main looper until the listener reports {error,
 * file}. Texto then insists on no error and extracts the file's text with PDFBox. The database
 * stays open for all prints of a test, and Fecha closes it.
 */
package pt.elsif.avvendedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Looper;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

/**
 * With the PDF printer model, a closed invoice, an order, a receipt and the four reports each give
 * a PDF file whose text holds the document's number, customer, lines and totals; an unknown
 * document number gives an error and no file.
 */
@RunWith(RobolectricTestRunner.class)
public class ImprimePDFTest {

	/**
	 * Host activity for the progress dialogs and the printer, built anew in Prepara for every
	 * test.
	 */
	private Activity m_act;
	/**
	 * Company database shared by the script loader, the config loaders and every ImprimePDF;
	 * opened in Prepara and closed in Fecha.
	 */
	private DB_Empresa m_dbe;

	@Before
	public void Prepara() throws Exception {
		m_act = Robolectric.buildActivity(Activity.class).setup().get();
		// Same start-up steps as MainModTest.Arranca: the SQLCipher libraries load with the flag
		// down, then DB_DeviceID is opened once so the device id is set before the company
		// database is used.
		MainMod.SQLCipherLoadLibs = false;
		MainMod.Device_ID = "";
		SQLiteDatabase.loadLibs(m_act);
		MainMod.SQLCipherLoadLibs = true;
		DB_DeviceID abertura = new DB_DeviceID(m_act);
		abertura.open();
		if (abertura.Database().isOpen()) abertura.close();

		MainMod.DB_EmpresaName = "EmpresaPDF.db";
		m_dbe = new DB_Empresa(m_act, MainMod.DB_EmpresaName);
		m_dbe.open();
		// The company tables, as the import makes them (the back office stand-in's script).
		Executa(Le("/stubs/server/empresa.sql"));
		// The rows go in only after the script has made the tables; DADOS is one long string that
		// Executa splits at each semicolon found outside quotes.
		Executa(DADOS);

		// These loaders must run after DADOS, so they read the rows just inserted instead of empty
		// tables.
		MainMod.config_ParamGeral.LoadDB(m_dbe);
		MainMod.config_ParamGeral_Div.LoadDB(m_dbe);
		MainMod.config_ExportVendedores.LoadDB(m_dbe);
		// Every print in this class is expected to end with a file path, which the PDF model
		// gives.
		MainMod.config_PrinterModel = BluetoothPrinter.modPDFDocument;
	}

	@After
	public void Fecha() {
		// Releases the connection opened in Prepara, so the next test opens its own.
		m_dbe.close();
	}

	@Test
	public void DocumentosEmPDF() throws Exception {
		// The closed invoice, as frmFacturaCli0 prints it on closing (all copies of the type).
		String[] ft = Imprime(new Chamada() {
			public void Faz(ImprimePDF p) { p.ImprimeFatura("FT1", "00000010", "2024", 1, "", "", ""); }
		});
		// ft is kept, not only its text, because its file path is needed again for the QR check
		// below.
		String fatura = Texto(ft);
		assertTrue(fatura, fatura.contains("Distribuidora Exemplo"));
		assertTrue(fatura, fatura.contains("FT1 2024/00000010"));
		assertTrue(fatura, fatura.contains("Mercearia Central, Lda."));
		assertTrue(fatura, fatura.contains("501234560"));
		assertTrue(fatura, fatura.contains("Refrigerante Cola 33cl"));
		// The descriptions are stored as Café and Moído but matched here without accents, so the
		// PDF text must carry them unaccented.
		assertTrue(fatura, fatura.contains("Cafe Torrado Moido 250g"));
		// 9.70 is the net total: 10 x 0.65 = 6.50 plus 1 x 3.20 = 3.20.
		assertTrue(fatura, fatura.contains("9.70"));
		// 2.23 is the 23% VAT of both lines, 1.50 + 0.73.
		assertTrue(fatura, fatura.contains("2.23"));
		assertTrue(fatura, fatura.contains("TOTAL GERAL"));
		// 11.93 = 9.70 + 2.23, the TotalDoc of the invoice row.
		assertTrue(fatura, fatura.contains("11.93"));
		// Only the leading part of the NotaCertificacao text is checked.
		assertTrue(fatura, fatura.contains("Ab1C-Processado por programa certificado"));
		assertTrue(fatura, fatura.contains("Licenciado para"));
		// Its QR code is drawn: the image reads back as the invoice's kept QR text.
		assertEquals(Arrays.asList(AppTeste.Valor(m_dbe, "Select QRCode from MovCliente Where Tipo='FT1' and Numero='00000010'")),
				AppTeste.QRCodesPDF(new File(ft[1])));
		// The QR check above compares against a one-element list, so the file must hold exactly
		// one readable QR code, equal to the stored QRCode. The ATCUD column is printed after an
		// "ATCUD:" label.
		assertTrue(fatura, fatura.contains("ATCUD:JFQ4B7XK-10"));

		// The order is read from MovEnc and MovEncLin, not MovCliente; its client, stored with an
		// accent, is matched without one.
		String enc = Texto(Imprime(new Chamada() {
			public void Faz(ImprimePDF p) { p.ImprimeEncomenda("EC1", "00000004", "2024", 1); }
		}));
		assertTrue(enc, enc.contains("EC1 2024/00000004"));
		assertTrue(enc, enc.contains("Cafe Avenida"));
		assertTrue(enc, enc.contains("Bolacha Maria 200g"));
		// 19.00 = 20 x 0.95; the next check is that plus 13% VAT of 2.47, giving 21.47.
		assertTrue(enc, enc.contains("19.00"));
		assertTrue(enc, enc.contains("21.47"));

		String rec = Texto(Imprime(new Chamada() {
			public void Faz(ImprimePDF p) { p.ImprimeRecibo("RE1", "00000003", "2024", 1); }
		}));
		// The receipt names the invoice through the Atribui row that ties RE1 00000003 to FT1
		// 00000010 for 11.93. Its payment line is the PagaComo description of NU, matched here
		// with its accent.
		assertTrue(rec, rec.contains("RE1 2024/00000003"));
		assertTrue(rec, rec.contains("Mercearia Central, Lda."));
		assertTrue(rec, rec.contains("FT1 2024/00000010"));
		assertTrue(rec, rec.contains("Numerário"));
		assertTrue(rec, rec.contains("11.93"));

		// An unknown number: an error and no file.
		String[] ret = Imprime(new Chamada() {
			// No MovCliente row has number 00000099.
			public void Faz(ImprimePDF p) { p.ImprimeFatura("FT1", "00000099", "2024", 1, "", "", ""); }
		});
		// The listener did fire, since Imprime returned; a non-blank error with an empty file name
		// is how a failed print reports.
		assertTrue(ret[0].trim().length() > 0);
		assertEquals("", ret[1]);
	}

	@Test
	public void ListagensEmPDF() throws Exception {
		String ext = Texto(Imprime(new Chamada() {
			// Client 1001's statement over the month of the data must list both the invoice and
			// the receipt that settles it.
			public void Faz(ImprimePDF p) { p.ImprimeExtrato("1001", "", "2024-05-01", "2024-05-31", false, ""); }
		}));
		assertTrue(ext, ext.contains("Extrato de Conta de Clientes"));
		assertTrue(ext, ext.contains("Mercearia Central, Lda."));
		assertTrue(ext, ext.contains("00000010"));
		assertTrue(ext, ext.contains("00000003"));
		assertTrue(ext, ext.contains("11.93"));

		String stk = Texto(Imprime(new Chamada() {
			public void Faz(ImprimePDF p) { p.ImprimeExistencias("2024-05-31", "", "", "", "", "", "Codigo", 1, 1); }
		}));
		assertTrue(stk, stk.contains("P002"));
		assertTrue(stk, stk.contains("Refrigerante Cola 33cl"));
		// P002 was loaded with QuantIni 72, which is the figure looked for here.
		assertTrue(stk, stk.contains("72.00"));

		String dia = Texto(Imprime(new Chamada() {
			public void Faz(ImprimePDF p) { p.ImprimeDiario("2024-05-01", "2024-05-31", ""); }
		}));
		assertTrue(dia, dia.contains("Diario de Movimentos"));
		assertTrue(dia, dia.contains("00000010"));
		assertTrue(dia, dia.contains("1001"));
		// The journal row carries the client code and the invoice total.
		assertTrue(dia, dia.contains("11.93"));

		String pc = Texto(Imprime(new Chamada() {
			public void Faz(ImprimePDF p) { p.ImprimePrestacaoContas("2024-05-01", "2024-05-31", "", "", ""); }
		}));
		assertTrue(pc, pc.contains("Prestacao de Contas"));
		assertTrue(pc, pc.contains("FT1"));
		assertTrue(pc, pc.contains("11.93"));
	}

	/**
	 * Lets each check choose which print method runs on the ImprimePDF that Imprime has prepared.
	 */
	private interface Chamada { void Faz(ImprimePDF p); }

	/** Prints as the screens do and waits for the listener: {erro, ficheiro}. */
	private String[] Imprime(Chamada chamada) throws Exception {
		// {erro, ficheiro}: ret[0] stays null until the listener fires, and the wait loop tests
		// exactly that.
		final String[] ret = new String[2];
		// ImprimePDF takes a progress dialog, as the screens pass one; this one is shown as
		// indeterminate.
		ProgressDialog dlg = ProgressDialog.show(m_act, "Imprimindo!", "", true);
		ImprimePDF imp = new ImprimePDF(m_act, dlg);
		// The database must be set before the print call, since the documents are read through it.
		imp.setDBEmpresa(m_dbe);
		imp.setOnImprimiuListener(new ImprimePDF.onImprimiuListener() {
			@Override
			public void onImprimiu(String erro, String fileName) {
				ret[0] = erro;
				ret[1] = fileName;
			}
		});
		chamada.Faz(imp);
		// Up to 1000 rounds of idling the main looper and sleeping 10 ms, about ten seconds, for
		// the print to finish and call the listener.
		for (int i = 0; i < 1000 && ret[0] == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (ret[0] == null) Thread.sleep(10);
		}
		// Fails with a clear message instead of returning nulls when the print never answered.
		assertTrue("no callback", ret[0] != null);
		return ret;
	}

	/** The text of the PDF file the print gave. */
	private static String Texto(String[] ret) throws Exception {
		// An empty error string means success; any message fails here and is shown as the
		// expected-versus-actual text.
		assertEquals("", ret[0]);
		File f = new File(ret[1]);
		assertTrue(f.isFile());
		// The document is closed in finally even when text extraction throws.
		PDDocument doc = PDDocument.load(f);
		try {
			return new PDFTextStripper().getText(doc);
		} finally {
			doc.close();
		}
	}

	private String Le(String recurso) throws Exception {
		// A missing resource gives a null stream and fails at the first read.
		InputStream in = getClass().getResourceAsStream(recurso);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
		in.close();
		// Decoded as UTF-8 so accented text in the script survives.
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/** Runs each statement of a script (";" ends one outside quotes; "--" comments). */
	private void Executa(String sql) {
		// The statement gathered since the last semicolon.
		StringBuilder atual = new StringBuilder();
		// True between an opening and a closing single quote; a doubled quote inside a literal
		// toggles twice and leaves it unchanged.
		boolean aspas = false;
		for (int i = 0; i < sql.length(); i++) {
			char ch = sql.charAt(i);
			// A "--" outside quotes skips to the end of the line. The loop then steps past the
			// newline without copying it, so one is appended to keep the words on either side
			// apart.
			if (!aspas && ch == '-' && i + 1 < sql.length() && sql.charAt(i + 1) == '-') {
				while (i < sql.length() && sql.charAt(i) != '\n') i++;
				atual.append('\n');
				continue;
			}
			if (ch == '\'') aspas = !aspas;
			// A semicolon inside quotes stays as text. Outside, it ends the statement, which runs
			// only if not blank, so ";;" or a trailing ";" does nothing.
			if (ch == ';' && !aspas) {
				if (atual.toString().trim().length() > 0) m_dbe.Database().execSQL(atual.toString());
				atual.setLength(0);
			} else {
				atual.append(ch);
			}
		}
		// Runs a last statement that had no closing semicolon.
		if (atual.toString().trim().length() > 0) m_dbe.Database().execSQL(atual.toString());
	}

	/** A company with one closed invoice, its receipt, an order and the stock of two products. */
	private static final String DADOS = ""
			+ "Insert Into ParamGeral (NomeEmpresa, DesignaComercial, MoradaEmpresa, LocalidadeEmpresa, CodPostEmpresa, ContribuinteEmpresa,"
			+ " CasaDec, CasaDecPreco, CasaDecQuant, DocCliRapidNumDecTotal)"
			+ " Values ('Distribuidora Exemplo, Lda.', '', 'Rua das Flores, 10', 'Lisboa', '1000-001', '500000000', 2, 2, 2, 2);"
			+ "Insert Into ParamGeralDiv (QRCode_AnoIniQRCode) Values ('2022');"
			+ "Insert Into ConfiguraExportVendedores (Vendedor, UtilAssoc) Values ('01', 'VEND01');"
			+ "Insert Into TabPostal (Codigo, Descricao) Values ('1000-001', 'Lisboa');"
			+ "Insert Into TabVendedor (Codigo, Descricao) Values ('01', 'João Silva');"
			+ "Insert Into PagaComo (Codigo, Descricao) Values ('NU', 'Numerário');"
			+ "Insert Into TabTipoMov (Codigo, Descricao, Modulo, AfectaCli, AfectaStk, AfectaCaixa, TipoMovClassifica, Recibo, Vias, Situacao) Values"
			+ " ('FT1', 'Fatura', 'FC', 'D+', 'S+', 'NA', 'FT', 0, 1, 'A'),"
			+ " ('RE1', 'Recibo', 'CL', 'C+', 'NA', 'R+', 'RC', 1, 1, 'A'),"
			+ " ('EC1', 'Encomenda de Cliente', 'EC', 'NA', 'NA', 'NA', 'NE', 0, 1, 'A');"
			+ "Insert Into Clientes (Codigo, Descricao, Morada, Local, CodPost, Pais, Contribuinte, Situacao, Vendedor, PagaComo, Diversos) Values"
			+ " ('1001', 'Mercearia Central, Lda.', 'Rua Augusta, 100', 'Lisboa', '1000-001', 'PT', '501234560', 'A', '01', 'NU', '0'),"
			+ " ('1002', 'Café Avenida', 'Avenida da Liberdade, 20', 'Lisboa', '1000-001', 'PT', '507654323', 'A', '01', 'NU', '0');"
			+ "Insert Into Produtos (Codigo, Descricao, UnidadeVenda, IvaTabVenda, IvaTaxaVenda, PrecoVenda1) Values"
			+ " ('P002', 'Refrigerante Cola 33cl', 'UN', '4', 23, 0.65), ('P003', 'Café Torrado Moído 250g', 'UN', '4', 23, 3.20),"
			+ " ('P004', 'Bolacha Maria 200g', 'UN', '3', 13, 0.95);"
			+ "Insert Into ProdutosExistencias (Codigo, Localizacao, QuantIni, QuantExiste) Values ('P002', 'V01', 72, 62), ('P003', 'V01', 20, 19);"
			// The closed invoice FT1 2024/00000010: 10 x P002 + 1 x P003, 9.70 + 23% VAT.
			+ "Insert Into MovCliente (Tipo, Numero, Ano, Data, DataSys, Codigo, Descricao, Morada, Local, CodPostal, Contribuinte, Pais, Afecta, Modulo,"
			+ " TipoMovClassifica, Estado, Vendedor, PagaComo, Valor, Valor1, TabIva1, TaxIva1, ValIva1, Iva, TotalDoc, TotalDocPrint, SaldoDoc, NumDocAT,"
			+ " ATCUD, QRCode, NotaCertificacao, RegistoServer) Values"
			+ " ('FT1', '00000010', '2024', '2024-05-10', '2024-05-10 10:00:00', '1001', 'Mercearia Central, Lda.', 'Rua Augusta, 100', 'Lisboa', '1000-001',"
			+ " '501234560', 'PT', 'D+', 'FC', 'FT', 'N', '01', 'NU', 9.70, 9.70, '4', 23, 2.23, 2.23, 11.93, 11.93, 0, 'FT1 2024/00000010',"
			+ " 'JFQ4B7XK-10', 'A:500000000*B:501234560*C:PT*D:FT*E:N*F:20240510*G:FT1 2024/00000010*H:JFQ4B7XK-10*I1:PT*I7:9.70*I8:2.23*N:2.23*O:11.93*Q:Ab1C*R:9999',"
			+ " 'Ab1C-Processado por programa certificado n.º 9999/AT', 0);"
			+ "Insert Into MovProduto (Tipo, Numero, Ano, Data, DataSys, Codigo, Descricao, Terceiro, CliFor, QuantNormal, Preco, PrecoAplicado, IvaTabela,"
			+ " IvaTaxa, ValorIliq, ValorIva, Unidade, Localizacao, Vendedor, Estado, Fechado, Identifica, RegistoServer) Values"
			+ " ('FT1', '00000010', '2024', '2024-05-10', '2024-05-10 10:00:00', 'P002', 'Refrigerante Cola 33cl', '1001', 'C', 10, 0.65, 0.65, '4', 23, 6.50, 1.50,"
			+ " 'UN', 'V01', '01', 'N', 'S', 'FT1-10-1', 0),"
			+ " ('FT1', '00000010', '2024', '2024-05-10', '2024-05-10 10:00:00', 'P003', 'Café Torrado Moído 250g', '1001', 'C', 1, 3.20, 3.20, '4', 23, 3.20, 0.73,"
			+ " 'UN', 'V01', '01', 'N', 'S', 'FT1-10-2', 0);"
			// Its receipt RE1 2024/00000003, paid in cash.
			+ "Insert Into MovCliente (Tipo, Numero, Ano, Data, DataSys, Codigo, Descricao, Morada, Local, CodPostal, Contribuinte, Pais, Afecta, Modulo,"
			+ " TipoMovClassifica, Estado, Vendedor, PagaComo, Valor, TotalDoc, TotalDocPrint, NumDocAT, Atribuicoes, ATCUD, QRCode, NotaCertificacao, RegistoServer) Values"
			+ " ('RE1', '00000003', '2024', '2024-05-20', '2024-05-20 11:00:00', '1001', 'Mercearia Central, Lda.', 'Rua Augusta, 100', 'Lisboa', '1000-001',"
			+ " '501234560', 'PT', 'C+', 'CL', 'RC', 'N', '01', 'NU', 11.93, 11.93, 11.93, 'RE1 2024/00000003', 'FT1 2024/00000010', 'JFQ4B7XR-3',"
			+ " 'A:500000000*B:501234560*C:PT*D:RC*E:N*F:20240520*G:RE1 2024/00000003*H:JFQ4B7XR-3*N:0.00*O:11.93*Q:Xy9Z*R:9999',"
			+ " 'Xy9Z-Processado por programa certificado n.º 9999/AT', 0);"
			+ "Insert Into MovCaixa (Tipo, Numero, Ano, Data, PagaComo, ValorTotal, Estado, RegistoServer) Values"
			+ " ('RE1', '00000003', '2024', '2024-05-20', 'NU', 11.93, 'N', 0);"
			+ "Insert Into Atribui (Tipo0, Num0, Ano0, Tipo1, Num1, Ano1, Avalor, Estado) Values ('RE1', '00000003', '2024', 'FT1', '00000010', '2024', 11.93, 'N');"
			// The order EC1 2024/00000004 of client 1002: 20 x P004 at 0.95, 13% VAT.
			+ "Insert Into MovEnc (Tipo, Numero, Ano, Data, DataSys, Codigo, Descricao, Morada, Local, CodPostal, Contribuinte, Vendedor, Estado,"
			+ " Valor, Valor1, TabIva1, TaxIva1, ValIva1, Iva, TotalDoc, NumDocAT, RegistoServer) Values"
			+ " ('EC1', '00000004', '2024', '2024-05-15', '2024-05-15 09:30:00', '1002', 'Café Avenida', 'Avenida da Liberdade, 20', 'Lisboa', '1000-001',"
			+ " '507654323', '01', 'N', 19.00, 19.00, '3', 13, 2.47, 2.47, 21.47, 'EC1 2024/00000004', 0);"
			+ "Insert Into MovEncLin (Tipo, Numero, Ano, Data, Codigo, Descricao, QuantNormal, Preco, PrecoAplicado, IvaTabela, IvaTaxa, ValorIliq, ValorIva,"
			+ " Unidade, Sinal, Identifica, Estado) Values"
			+ " ('EC1', '00000004', '2024', '2024-05-15', 'P004', 'Bolacha Maria 200g', 20, 0.95, 0.95, '3', 13, 19.00, 2.47, 'UN', 1, 'EC1-4-1', 'N');";
}
