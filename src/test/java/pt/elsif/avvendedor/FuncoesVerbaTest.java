/*
 * Checks FuncoesVerba and the document classes against a company database that setUp builds from
 * the SQL script. The data is one client, one product with 50 in stock, a 23% VAT rate and a sale
 * type FT1 with ControloHash set. setUp also fills MainMod's static configuration, which Doc and
 * FuncoesVerba read, so every test relies on it running first. A signing key exists only once a
 * test stores one through GuardaChaveDeTeste. The chain test closes two documents, rebuilds each
 * signed message from its stored MovCliente row, and verifies it with the matching public key.
 */
package pt.elsif.avvendedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.GregorianCalendar;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * FuncoesVerba on a company database made from the back office's own script: a line saved through
 * Doc.AddLinhaToDoc, the hash chain of two closed documents, and the taxpayer number check.
 */
@RunWith(RobolectricTestRunner.class)
public class FuncoesVerbaTest {

	/**
	 * Its 32 hex characters are parsed by Cifra into the 16-byte Blowfish key, so its length must
	 * stay even.
	 */
	private static final String DEVICE_ID = "00112233445566778899AABBCCDDEEFF";
	private Context ctx;
	private DB_Empresa db;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		MainMod.Device_ID = DEVICE_ID;
		MainMod.DB_EmpresaName = "VerbaTeste.db";
		// Both databases are deleted so no document number, hash or NK_CRY key row survives from
		// an earlier test; otherwise numbering would not restart at 00000001.
		ctx.deleteDatabase(MainMod.DB_EmpresaName);
		ctx.deleteDatabase(MainMod.DB_ConfigName);
		CEncripta.ClearKeys();

		MainMod.config_ParamGeral = new CTabParamGeral();
		MainMod.config_ParamGeral.CasaDecPreco = 2;
		// This number comes back as field A of the QR code, and Certificacao comes back in
		// NotaCertificacao and as field R.
		MainMod.config_ParamGeral.ContribuinteEmpresa = "500000000";
		MainMod.config_ParamGeral.Certificacao = "9999";
		MainMod.config_ParamGeral_Div = new CTabParamGeralDiv();
		MainMod.config_UtilConfGeral = new CTabUtilConfGeral();
		MainMod.config_ExportVendedores = new CTabConfiguraExportVendedores();
		// UtilAssoc is expected as the line's Utilizador column.
		MainMod.config_ExportVendedores.UtilAssoc = "U1";
		MainMod.config_ExportVendedores.Localizacao = "V1";

		db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
		db.open();
		CriaTabelas();
		Executa("Insert Into Clientes (Codigo, Descricao, Contribuinte, Pais, Diversos, PrecoStock, Desconto1, "
				+ "DecValor, DecIva, DecDesc, DecMerLin, DecDescLin, DecIvaLin, DecMerGeral, DecDescGeral, DecIvaGeral, DecTotalGeral) "
				+ "Values ('C1','Cliente Um','123456789','PT','0','2',10,2,2,2,2,2,2,2,2,2,2)");
		// Price list 1 is 10 and list 2 is 8; the client's PrecoStock '2' makes the test expect 8.
		Executa("Insert Into Produtos (Codigo, Descricao, PrecoVenda1, PrecoVenda2, IvaTabVenda, IvaTaxaVenda, UnidadeVenda, Servico, CtrlExistencia) "
				+ "Values ('P1','Produto Um',10,8,'N',23,'UN','0','1')");
		Executa("Insert Into ProdutosExistencias (Codigo, Ref0, Ref1, RefDtValidade, QuantIni, QuantExiste) Values ('P1','','','',50,50)");
		Executa("Insert Into TabIva (Codigo, Descricao, Taxa, Incluido, TaxaInerente, Saft_TaxCode, Saft_TaxCountryRegion) Values ('N','Normal',23,0,0,'NOR','PT')");
		// AfectaStk S+ is what lowers QuantExiste on a sale, and ControloHash 1 is the type whose
		// closed documents are signed.
		Executa("Insert Into TabTipoMov (Codigo, Descricao, Modulo, AfectaStk, AfectaCli, AfectaCaixa, ControloHash, TipoMovClassifica) "
				+ "Values ('FT1','Fatura','FC','S+','D+','NA',1,'FT')");
	}

	@After
	public void tearDown() {
		db.close();
		CEncripta.ClearKeys();
	}

	@Test
	public void linhaGravadaComPrecoDescontosIvaETotaisDoClienteEProduto() {
		CTabClientes cli = Cliente();
		CTabTipoMov tipo = new CTabTipoMov();
		assertTrue(tipo.LoadDB(db, "FT1"));
		Doc doc = new Doc(tipo, "2024-05-10", cli);
		doc.setDBEmpresa(db);

		// The returned NumRegisto is the MovProduto row's key; zero or less means failure, with
		// the reason in LastErrorMsg.
		long numReg = doc.AddLinhaToDoc("F", Linha(cli, 3), true, true);
		assertTrue(doc.LastErrorMsg, numReg > 0);

		Cursor c = db.Database().rawQuery("Select * from MovProduto Where NumRegisto=?", new String[]{String.valueOf(numReg)});
		assertTrue(c.moveToFirst());
		// client's price list 2, client's 10% discount, product's 23% VAT
		assertEquals(8.0, Num(c, "Preco"), 0.0001);
		assertEquals(8.0, Num(c, "PrecoAplicado"), 0.0001);
		assertEquals("2", Txt(c, "PVPAplicado"));
		assertEquals(3.0, Num(c, "QuantNormal"), 0.0001);
		// 3 units at 8 give 24.00; 10% of that is 2.40; 23% of 21.60 is 4.968, rounded to 4.97
		// with the client's two decimals.
		assertEquals(24.0, Num(c, "ValorIliq"), 0.0001);
		assertEquals(10.0, Num(c, "DescontoPer1"), 0.0001);
		assertEquals(2.4, Num(c, "ValDesconto1"), 0.0001);
		assertEquals(2.4, Num(c, "TotalDesconto"), 0.0001);
		assertEquals("N", Txt(c, "IvaTabela"));
		assertEquals(23.0, Num(c, "IvaTaxa"), 0.0001);
		assertEquals(4.97, Num(c, "ValorIva"), 0.0001);
		assertEquals("C1", Txt(c, "Terceiro"));
		assertEquals("FT1", Txt(c, "Tipo"));
		assertEquals("N", Txt(c, "Fechado"));
		assertEquals("U1", Txt(c, "Utilizador"));
		String identifica = Txt(c, "Identifica");
		assertTrue(identifica.length() > 0);
		c.close();

		// Each saved line must also have exactly one MovProdutoOutrosDados row, joined by the
		// line's Identifica.
		assertEquals(1, Conta("Select Count(*) from MovProdutoOutrosDados Where IdentificaMP='" + identifica + "'"));
		// an S+ sale takes the quantity out of the van's stock
		assertEquals(47.0, Double.parseDouble(Valor("Select QuantExiste from ProdutosExistencias Where Codigo='P1'")), 0.0001);

		assertEquals(24.0, doc.getTotIliq(), 0.0001);
		assertEquals(2.4, doc.getTotDesc(), 0.0001);
		assertEquals(4.97, doc.getTotIva(), 0.0001);
		// 24.00 - 2.40 + 4.97 = 26.57.
		assertEquals(26.57, doc.getTotDoc(), 0.0001);
	}

	@Test
	public void documentosFechadosDoMesmoTipoEAnoTemHashesEncadeados() throws Exception {
		PublicKey publica = GuardaChaveDeTeste();
		CTabClientes cli = Cliente();

		// Numbers are eight-digit, zero-padded and sequential per type and year, so the second
		// close gets 00000002.
		assertEquals("00000001", FechaDocumento(cli, 2));
		assertEquals("00000002", FechaDocumento(cli, 5));

		Cursor c = db.Database().rawQuery("Select * from MovCliente Where Tipo='FT1' and Ano='2024' Order By Numero", null);
		assertTrue(c.moveToFirst());
		String hash1 = Txt(c, "Hash");
		assertTrue(Verifica(publica, Mensagem(c, ""), hash1));
		// The note is characters 0, 10, 20 and 30 of the stored hash followed by the certificate
		// text with Certificacao 9999.
		assertEquals("" + hash1.charAt(0) + hash1.charAt(10) + hash1.charAt(20) + hash1.charAt(30) + "-Processado por programa certificado n.º 9999/AT",
				Txt(c, "NotaCertificacao"));
		assertTrue(c.moveToNext());
		String hash2 = Txt(c, "Hash");
		// the second document signs the first one's hash: the chain
		assertTrue(Verifica(publica, Mensagem(c, hash1), hash2));
		// Signing the second message with an empty previous hash must fail, which proves hash1
		// really is part of it.
		assertFalse(Verifica(publica, Mensagem(c, ""), hash2));
		c.close();

		// TipoMovHash keeps the last hash per type and year, which the next close chains onto.
		assertEquals(hash2, Valor("Select UltHash from TipoMovHash Where Tipo='FT1' and Ano='2024'"));

		// printing needs the QR code, made from the stored document and its hash
		assertTrue(FuncoesVerba.QRCode_Check(ctx, "FT1", "00000001", "2024", false));
		String qr = Valor("Select QRCode from MovCliente Where Tipo='FT1' and Numero='00000001' and Ano='2024'");
		// For 2 units: 16.00 less 10% is the taxable 14.40, and 23% of it is 3.312, shown as 3.31.
		assertTrue(qr, qr.startsWith("A:500000000*B:123456789*C:PT*D:FT*E:N*F:20240510*G:FT1 2024/00000001*H:0*I1:PT*I7:14.40*I8:3.31*"));
		assertTrue(qr, qr.endsWith("*Q:" + hash1.charAt(0) + hash1.charAt(10) + hash1.charAt(20) + hash1.charAt(30) + "*R:9999"));
	}

	@Test
	public void semChaveNoEquipamentoNaoHaAssinatura() {
		try {
			// No key was stored here and setUp deleted the config database, so signing must throw
			// instead of returning a hash.
			FuncoesVerba.GeraHash(ctx, "FT", "FT1", "00000001", "2024-05-10", new GregorianCalendar(), 10, 0, "");
			fail("assinou sem chave");
		} catch (Exception e) {
			// the close rolls back on this
		}
	}

	@Test
	public void contribuinteInvalidoRecusadoEValidoAceite() {
		assertEquals("", FuncoesVerba.ValidaContribuinte("PT", "123456789"));
		assertEquals("", FuncoesVerba.ValidaContribuinte("PT", "500000000"));
		assertNotEquals("", FuncoesVerba.ValidaContribuinte("PT", "123456780"));
		assertNotEquals("", FuncoesVerba.ValidaContribuinte("PT", "12345678"));
		assertNotEquals("", FuncoesVerba.ValidaContribuinte("PT", "4234567890"));
	}

	// ------------------------------------------------------------------

	private CTabClientes Cliente() {
		CTabClientes cli = new CTabClientes();
		assertTrue(cli.LoadDB(db, "C1"));
		return cli;
	}

	/**
	 * Builds a line for P1 the way the app does: product, quantity, then prices and discounts from
	 * the client, then the line totals.
	 */
	private DocLinha Linha(CTabClientes cli, double quant) {
		CTabProdutos pro = new CTabProdutos();
		assertTrue(pro.LoadDB(db, "P1"));
		DocLinha linha = new DocLinha();
		linha.setDBEmpresa(db);
		linha.setProduto(pro);
		linha.setQuantNormal(quant, false);
		linha.LoadValoresProduto(db, cli, "2024-05-10", "10:00");
		linha.ActValoresLinha();
		return linha;
	}

	/**
	 * Opens an FT1 document with one line of P1 and closes it directly, returning the number it
	 * was given.
	 */
	private String FechaDocumento(CTabClientes cli, double quant) {
		CTabTipoMov tipo = new CTabTipoMov();
		assertTrue(tipo.LoadDB(db, "FT1"));
		Doc doc = new Doc(tipo, "2024-05-10", cli);
		doc.setDBEmpresa(db);
		assertTrue(doc.LastErrorMsg, doc.AddLinhaToDoc("F", Linha(cli, quant), true, true) > 0);
		String num = doc.FechaDocDirecto(ctx, db);
		assertTrue(doc.LastErrorMsg, num.length() > 0);
		return num;
	}

	/** Date;SystemEntryDate;DocNo;GrossTotal;PreviousHash of a MovCliente row. */
	private String Mensagem(Cursor c, String anterior) {
		// The date-time separator becomes 'T', and Locale.US keeps the total's decimal point a dot
		// under any default locale; the gross total is TotalDoc plus ValorIRS.
		return Txt(c, "Data") + ";" + Txt(c, "DataSys").replace(' ', 'T') + ";" + Txt(c, "NumDocAT") + ";"
				+ String.format(java.util.Locale.US, "%.2f", Num(c, "TotalDoc") + Num(c, "ValorIRS")) + ";" + anterior;
	}

	private boolean Verifica(PublicKey publica, String mensagem, String hash) throws Exception {
		// SHA1withRSA with Base64 signatures is the scheme the stored hashes are expected to use.
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initVerify(publica);
		s.update(mensagem.getBytes(StandardCharsets.UTF_8));
		return s.verify(Base64.decode(hash, Base64.DEFAULT));
	}

	/**
	 * A throwaway RSA key made here, for this test only, stored as the device keeps its own key:
	 * the eight parts in NK_CRY, Base64 of the unsigned bytes, Blowfish-encrypted under Device_ID.
	 */
	private PublicKey GuardaChaveDeTeste() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		// The key is 1024-bit so generation stays fast in a test.
		gen.initialize(1024);
		KeyPair par = gen.generateKeyPair();
		RSAPrivateCrtKey k = (RSAPrivateCrtKey) par.getPrivate();
		// The order of the parts fixes the columns par1 to par8: modulus, public exponent, p, q,
		// dP, dQ, CRT coefficient, private exponent.
		BigInteger[] partes = {k.getModulus(), k.getPublicExponent(), k.getPrimeP(), k.getPrimeQ(),
				k.getPrimeExponentP(), k.getPrimeExponentQ(), k.getCrtCoefficient(), k.getPrivateExponent()};
		ContentValues cv = new ContentValues();
		for (int i = 0; i < 8; i++) cv.put("par" + (i + 1), Cifra(Base64.encodeToString(SemSinal(partes[i]), Base64.NO_WRAP)));
		DB_Config cfg = new DB_Config(ctx, MainMod.DB_ConfigName);
		cfg.open();
		cfg.Insert("NK_CRY", cv);
		cfg.close();
		// Keys are cleared again after the row is written, as in setUp and tearDown.
		CEncripta.ClearKeys();
		return par.getPublic();
	}

	private static byte[] SemSinal(BigInteger n) {
		byte[] b = n.toByteArray();
		// toByteArray adds a leading zero byte when the top bit is set; it is dropped, but a
		// one-byte value is kept.
		if (b.length > 1 && b[0] == 0) return java.util.Arrays.copyOfRange(b, 1, b.length);
		return b;
	}

	private static String Cifra(String texto) throws Exception {
		byte[] chave = new byte[DEVICE_ID.length() / 2];
		// Each pair of hex characters becomes one key byte.
		for (int i = 0; i < chave.length; i++) chave[i] = (byte) Integer.parseInt(DEVICE_ID.substring(2 * i, 2 * i + 2), 16);
		Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(chave, "Blowfish"));
		StringBuilder hex = new StringBuilder();
		// Ciphertext is stored as uppercase hex, two characters per byte.
		for (byte b : cipher.doFinal(texto.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02X", b));
		return hex.toString();
	}

	/** The company tables, from the back office's script for the seller's company file. */
	private void CriaTabelas() throws Exception {
		InputStream in = getClass().getClassLoader().getResourceAsStream("stubs/server/empresa.sql");
		assertTrue("script da empresa", in != null);
		StringBuilder sql = new StringBuilder();
		BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		String l;
		while ((l = r.readLine()) != null) {
			// Only whole lines starting with -- are skipped as comments.
			if (l.trim().startsWith("--")) continue;
			sql.append(l).append('\n');
			// A statement may span lines; it runs once a line ends with a semicolon, and the
			// buffer is then emptied for the next one.
			if (l.trim().endsWith(";")) {
				db.Database().execSQL(sql.toString());
				sql.setLength(0);
			}
		}
		r.close();
	}

	private void Executa(String sql) {
		db.Database().execSQL(sql);
	}

	private int Conta(String sql) {
		// An empty result makes Valor return "", and parseInt then throws, failing the test.
		return Integer.parseInt(Valor(sql));
	}

	private String Valor(String sql) {
		Cursor c = db.Database().rawQuery(sql, null);
		String v = c.moveToFirst() ? c.getString(0) : "";
		c.close();
		return v;
	}

	private static String Txt(Cursor c, String col) {
		return c.getString(c.getColumnIndex(col));
	}

	private static double Num(Cursor c, String col) {
		return c.getDouble(c.getColumnIndex(col));
	}
}
