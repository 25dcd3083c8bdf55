/*
 * Starts the back-office server on a free port before each test, stops it after each one, and
 * reaches it only through SOAP calls made with ksoap2. Chama turns an operation and flat
 * name/value pairs into one call and returns the reply text, and Acesso puts the shared access
 * pairs in front. Importa asks for a seller export, and Descarrega polls for it and pulls it in
 * chunks into a temporary SQLite file, while Envia uploads a file in chunks. m_nome is set by
 * Descarrega to the server-side name of the last download, which the import test then checks and
 * deletes.
 */
package stubs.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.kobjects.base64.Base64;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/** The back-office stand-in on its own, called through the app's SOAP client. */
public class BackOfficeTest {

	/**
	 * 32 hex digits, which Hex turns into the 16-byte Blowfish key used to read the GetDevK reply.
	 */
	private static final String DEVICE = "0123456789ABCDEF0123456789ABCDEF";
	/**
	 * Flat name/value pairs (s, db, u and p with their values) that Acesso prepends;
	 * equipamentoDesconhecidoERecusado repeats them by hand with p changed, to get an exp_ reply.
	 */
	private static final String[] ACESSO = {"s", "localhost", "db", "VerbaDemo", "u", "avvendedor", "p", "demo2024"};
	private String m_url;

	@Before
	public void setUp() throws Exception {
		// Whatever start(0) returns becomes the port in the service URL.
		m_url = "http://127.0.0.1:" + BackOffice.start(0) + "/AndroidImportService";
	}

	@After
	public void tearDown() {
		BackOffice.stop();
	}

	@Test
	public void equipamentoDesconhecidoERecusado() throws Exception {
		// Before registaDevice, both checks answer with an ex0_ prefix, while a wrong p value
		// gives exp_ instead.
		assertTrue(Chama("AVVendedor_PodeImportar", Acesso("vendedor", "01", "deviceid", DEVICE)).startsWith("ex0_"));
		assertTrue(Chama("AVVendedor_DeviceRegistado", Acesso("vendedor", "01", "deviceid", DEVICE)).startsWith("ex0_"));
		assertTrue(Chama("AVVendedor_PodeImportar", "s", "localhost", "db", "VerbaDemo", "u", "avvendedor", "p", "errada", "vendedor", "01",
				"deviceid", DEVICE).startsWith("exp_"));
		BackOffice.registaDevice("01", DEVICE);
		assertEquals("ok", Chama("AVVendedor_DeviceRegistado", Acesso("vendedor", "01", "deviceid", DEVICE)));
		assertEquals("ok", Chama("AVVendedor_PodeImportar", Acesso("vendedor", "01", "deviceid", DEVICE)));
		// The registration binds the device to vendedor 01 only; the same device under 02 is still
		// refused.
		assertTrue(Chama("AVVendedor_DeviceRegistado", Acesso("vendedor", "02", "deviceid", DEVICE)).startsWith("ex0_"));
	}

	@Test
	public void chaveDeAssinaturaCifradaParaOEquipamento() throws Exception {
		BackOffice.registaDevice("01", DEVICE);
		// Eight ';'-separated fields, each the hex of a Blowfish-encrypted Base64 number.
		String[] par = Chama("AVVendedor_GetDevK", Acesso("vendedor", "01", "deviceid", DEVICE)).split(";");
		assertEquals(8, par.length);
		Cipher ci = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
		// As CryptBlowFish.decrypt reads NK_CRY: hex data, key = the device id's hex digits.
		ci.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Hex(DEVICE), "Blowfish"));
		BigInteger[] n = new BigInteger[8];
		for (int i = 0; i < 8; i++)
			n[i] = new BigInteger(1, java.util.Base64.getDecoder().decode(new String(ci.doFinal(Hex(par[i])), StandardCharsets.UTF_8)));
		KeyFactory kf = KeyFactory.getInstance("RSA");
		Signature s = Signature.getInstance("SHA1withRSA");
		// The constructor takes modulus, public exponent, private exponent, p, q, dP, dQ, qInv, so
		// the fields arrive as modulus, public exponent, p, q, dP, dQ, qInv, with the private
		// exponent last.
		s.initSign(kf.generatePrivate(new RSAPrivateCrtKeySpec(n[0], n[1], n[7], n[2], n[3], n[4], n[5], n[6])));
		s.update("2026-01-01;2026-01-01T10:00:00;FT1 2026/00000001;1.00;".getBytes(StandardCharsets.UTF_8));
		byte[] assinatura = s.sign();
		Signature v = Signature.getInstance("SHA1withRSA");
		v.initVerify(kf.generatePublic(new RSAPublicKeySpec(n[0], n[1])));
		v.update("2026-01-01;2026-01-01T10:00:00;FT1 2026/00000001;1.00;".getBytes(StandardCharsets.UTF_8));
		// Verifying with only fields 0 and 1 shows that the eight numbers form one consistent RSA
		// key pair.
		assertTrue(v.verify(assinatura));
	}

	@Test
	public void importacaoDoVendedorDescarregaIntacta() throws Exception {
		BackOffice.registaDevice("01", DEVICE);
		File f = Importa();
		// The downloaded bytes must match the file the server kept under its ficheiros folder.
		assertArrayEquals(Files.readAllBytes(new File(BackOffice.pasta(), "ficheiros/" + m_nome).toPath()), Files.readAllBytes(f.toPath()));
		try (Connection c = Abre(f)) {
			assertEquals("0", Valor(c, "PRAGMA user_version"));
			assertEquals("01", Valor(c, "Select group_concat(Vendedor) from ConfiguraExportVendedores"));
			assertEquals("VEND01", Valor(c, "Select UtilAssoc from ConfiguraExportVendedores"));
			assertEquals("Distribuidora Exemplo, Lda.", Valor(c, "Select NomeEmpresa from ParamGeral"));
			assertEquals("1", Valor(c, "Select count(*) from Clientes Where Codigo='1001'"));
			assertEquals("0", Valor(c, "Select count(*) from Clientes Where Codigo='1004'"));
			assertEquals("V01", Valor(c, "Select group_concat(distinct Localizacao) from ProdutosExistencias"));
			assertEquals("5", Valor(c, "Select count(*) from MovProduto Where Tipo='GT1'"));
			assertEquals("123.0", Valor(c, "Select SaldoDoc from MovCliente Where Tipo='FT1'"));
			// Every MovCliente row in the import carries RegistoServer 1, the mark the trimming in
			// the next test deletes by.
			assertEquals("0", Valor(c, "Select count(*) from MovCliente Where IfNull(RegistoServer,0)<>1"));
		}
		Chama("KillFile", "db_filename", m_nome);
		assertFalse(new File(BackOffice.pasta(), "ficheiros/" + m_nome).exists());
	}

	@Test
	public void movimentosIntegradosEClienteNovoComCodigoDefinitivo() throws Exception {
		BackOffice.registaDevice("01", DEVICE);
		File f = Importa();
		String ano;
		try (Connection c = Abre(f); Statement s = c.createStatement()) {
			// What the device did: a new client, an invoice for him, a receipt of 23.00 of the open
			// invoice FT1 00000007, then the export's trimming.
			ano = Valor(c, "Select Ano from MovCliente Where Tipo='FT1' and Numero='00000007'");
			s.executeUpdate("Insert Into MovCliente (Tipo, Numero, Ano, Codigo, Afecta, Estado, TotalDoc, RegistoServer) "
					+ "Values ('RE1', '00000001', '2099', '1001', 'C+', 'N', 23, 0)");
			s.executeUpdate("Insert Into Atribui (Tipo0, Num0, Ano0, Tipo1, Num1, Ano1, Avalor, CliFor, Terceiro, Estado, RegistoServer) "
					+ "Values ('RE1', '00000001', '2099', 'FT1', '00000007', '" + ano + "', 23, 'C', '1001', 'N', 0)");
			s.executeUpdate("Insert Into Clientes (Codigo, Descricao, Situacao, RegistoServer) Values ('NOVO0000001', 'Cliente Novo', 'A', 0)");
			s.executeUpdate("Insert Into MovCliente (Tipo, Numero, Ano, Data, Codigo, Afecta, Estado, TotalDoc, SaldoDoc, RegistoServer) "
					+ "Values ('FT1', '00000008', '2099', '2099-01-02', 'NOVO0000001', 'D+', 'N', 12.3, 12.3, 0)");
			s.executeUpdate("Insert Into MovProduto (Tipo, Numero, Ano, Codigo, Terceiro, CliFor, QuantNormal, AfectaSTK, Localizacao, Estado, "
					+ "RegistoServer) Values ('FT1', '00000008', '2099', 'P003', 'NOVO0000001', 'C', 3, 'S+', 'V01', 'N', 0)");
			// In these five tables, only rows not marked RegistoServer 1 remain, such as those
			// inserted above.
			for (String t : new String[] {"Clientes", "MovCliente", "MovProduto", "DadosTransporte", "TabPostal"})
				s.executeUpdate("Delete from " + t + " Where RegistoServer=1");
		}
		Envia(f, "AVVendedor20991231000000000.db");
		String r = Chama("AVVendedor_DeviceToSQL", Acesso("pp", 451263, "assembly", "", "db_filename", "AVVendedor20991231000000000.db", "vendedor", "01",
				"deviceid", DEVICE));
		assertTrue(r, r.startsWith("clientes"));
		// The reply is the word clientes followed by Base64 text; substring(8) skips those eight
		// letters, and the decoded NOVO0000001,1005; shows that the new client became 1005.
		assertEquals("NOVO0000001,1005;", new String(Base64.decode(r.substring(8)), StandardCharsets.UTF_8));
		try (Connection c = Abre(new File(BackOffice.pasta(), "backoffice.db"))) {
			assertEquals("Cliente Novo", Valor(c, "Select Descricao from Clientes Where Codigo='1005'"));
			// The invoice written under NOVO0000001 must now carry the new code too.
			assertEquals("1005", Valor(c, "Select Codigo from MovCliente Where Tipo='FT1' and Numero='00000008' and Ano='2099'"));
			assertEquals("17.0", Valor(c, "Select QuantExiste from ProdutosExistencias Where Codigo='P003' and Localizacao='V01'"));
			// Allocating the receipt's 23 through the Atribui row leaves 100.0 open on FT1
			// 00000007.
			assertEquals("100.0", Valor(c, "Select SaldoDoc from MovCliente Where Tipo='FT1' and Numero='00000007' and Ano='" + ano + "'"));
		}
	}

	@Test
	public void reforcoRepoeOVendido() throws Exception {
		BackOffice.registaDevice("01", DEVICE);
		Importa();
		// A sales file holding only ProdutosVendas, uploaded under the name that the Reforco call
		// then passes as dbvendasname.
		File vendas = File.createTempFile("VEN_", ".db");
		vendas.deleteOnExit();
		try (Connection c = Abre(vendas); Statement s = c.createStatement()) {
			s.executeUpdate("Create Table ProdutosVendas (NumRegisto integer primary key autoincrement, Codigo text, Localizacao text, Ref0 text, "
					+ "Ref1 text, RefDtValidade text, QuantVendida real)");
			s.executeUpdate("Insert Into ProdutosVendas (Codigo, Localizacao, Ref0, Ref1, RefDtValidade, QuantVendida) Values ('P001', 'V01', '', '', '', 6)");
		}
		Envia(vendas, "VEN_AVVendedor2099");
		String token = Chama("SQLToSQLite_AVVendedor_Reforco", "i_pp", "SERVICE_PIN", "i_ser", "localhost", "i_db", "VerbaDemo", "i_l", "avvendedor",
				"i_p", "demo2024", "vendedor", "01", "deviceid", DEVICE, "dbvendasname", "VEN_AVVendedor2099");
		try (Connection c = Abre(Descarrega(token))) {
			assertEquals("54.0", Valor(c, "Select QuantIni from ProdutosExistencias Where Codigo='P001'"));
			assertEquals("GT1", Valor(c, "Select LastGuiaTipo from ConfiguraExportVendedores"));
			assertEquals("00000002", Valor(c, "Select LastGuiaNum from ConfiguraExportVendedores"));
			// The new guide GT1 00000002 carries exactly the 6 units of P001 reported as sold.
			assertEquals("6.0", Valor(c, "Select QuantNormal from MovProduto Where Tipo='GT1' and Numero='00000002'"));
		}
	}

	@Test
	public void pagamentoSoComOServicoDePagamentosAutorizado() throws Exception {
		// Before definePago(true) the payment call is refused with exp_; after it, the reply is a
		// transaction id that the final and refund calls accept.
		assertTrue(Chama("Pagamento_MBWAY", Acesso("pp", "x", "did", DEVICE, "telemovel", "912345678", "valor", "12.30")).startsWith("exp_"));
		BackOffice.definePago(true);
		String id = Chama("Pagamento_MBWAY", Acesso("pp", "x", "did", DEVICE, "telemovel", "912345678", "valor", "12.30"));
		assertFalse(id, id.startsWith("exp_"));
		assertEquals("ok", Chama("Final_Pagamento_MBWAY", Acesso("pp", "x", "did", DEVICE, "tipo", "FR1", "numero", "00000001", "ano", "2099",
				"transactionID", id)));
		assertEquals("ok", Chama("Devolucao", Acesso("pp", "x", "did", DEVICE, "valor", "12.30", "tipo_ori", "FR1", "numero_ori", "00000001",
				"ano_ori", "2099")));
		// Called with only In=x, without the access pairs, and still answered with exp_.
		assertTrue(Chama("WELIC_IsAlive", "In", "x").startsWith("exp_"));
	}

	//------------------------------------------------------------------------

	private String m_nome;

	private File Importa() throws Exception {
		// Returns a token for the export of vendedor 01, not the file itself; Descarrega turns the
		// token into the file.
		String token = Chama("SQLToSQLite_AVVendedor", "i_pp", "SERVICE_PIN", "i_ser", "localhost", "i_db", "VerbaDemo", "i_l", "avvendedor", "i_p",
				"demo2024", "vendedor", "01", "deviceid", DEVICE, "img", 1, "imgSize", 120, "ftSize", 1, "appversion", "1.0", "androidversion", "15");
		return Descarrega(token);
	}

	/** CheckFile_New until ready, then GetFileChunk_New in small chunks, as WMenu does. */
	private File Descarrega(String token) throws Exception {
		// An exp_ prefix marks a refused call, so the token must not carry it.
		assertFalse(token, token.startsWith("exp_"));
		String chk;
		// A one-character reply means not ready yet; polling every 100 ms has no upper limit.
		while ((chk = Chama("CheckFile_New", "i_pp", "YOUR_SERVICE_PASSPHRASE", "fn", token)).length() == 1)
			Thread.sleep(100);
		assertFalse(chk, chk.startsWith("exp_"));
		// A ready reply reads name|size: 'x.db|15000' gives m_nome x.db and tamanho 15000.
		m_nome = chk.substring(0, chk.indexOf('|'));
		long tamanho = Long.parseLong(chk.substring(chk.indexOf('|') + 1));
		assertEquals(String.valueOf(tamanho), Chama("GetFileSize", "db_filename", token));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// For 15000 bytes the requests are 0/7000, 7000/7000 and 14000/1000, each reply
		// Base64-decoded and appended in order.
		for (long ini = 0; ini < tamanho; ini += 7000)
			out.write(Base64.decode(Chama("GetFileChunk_New", "db_filename", m_nome, "StartIndex", ini, "Length", Math.min(7000L, tamanho - ini))));
		File f = File.createTempFile("empresa", ".db");
		f.deleteOnExit();
		Files.write(f.toPath(), out.toByteArray());
		return f;
	}

	/** KillFile then SendFileChunk in pieces, reusing one buffer as the app does. */
	private void Envia(File f, String nome) throws Exception {
		// Removes any earlier file of that name, so the upload starts from no file.
		Chama("KillFile", "db_filename", nome);
		byte[] dados = Files.readAllBytes(f.toPath());
		byte[] buffer = new byte[5000];
		for (int ini = 0; ini < dados.length; ini += buffer.length) {
			// The buffer is always sent whole with Length n. For 12000 bytes, the last chunk has
			// n=2000 while positions 2000..4999 still hold bytes 7000..9999, so only Length marks
			// where the data ends.
			int n = Math.min(buffer.length, dados.length - ini);
			System.arraycopy(dados, ini, buffer, 0, n);
			// The casts send offsets and lengths as longs, as Descarrega does; every chunk must be
			// answered with 1.
			assertEquals("1", Chama("SendFileChunk", "db_filename", nome, "StartIndex", (long) ini, "Length", (long) n, "data", buffer));
		}
	}

	private Object[] Acesso(Object... mais) {
		Object[] r = new Object[ACESSO.length + mais.length];
		System.arraycopy(ACESSO, 0, r, 0, ACESSO.length);
		System.arraycopy(mais, 0, r, ACESSO.length, mais.length);
		return r;
	}

	/**
	 * nv alternates String names and values; an odd count runs past the end of the array, and a
	 * non-String name fails the cast.
	 */
	private String Chama(String op, Object... nv) throws Exception {
		SoapObject pedido = new SoapObject("http://tempuri.org/", op);
		for (int i = 0; i < nv.length; i += 2) {
			PropertyInfo pi = new PropertyInfo();
			pi.setName((String) nv[i]);
			pi.setValue(nv[i + 1]);
			pedido.addProperty(pi);
		}
		// 110 is ksoap2's SoapEnvelope.VER11, the SOAP 1.1 envelope that StubsSoapTest names.
		SoapSerializationEnvelope env = new SoapSerializationEnvelope(110);
		env.dotNet = true;
		env.setOutputSoapObject(pedido);
		new MarshalBase64().register(env);
		// The timeout is 60 seconds; the response value is returned as text, so every operation's
		// reply is read as a string.
		new HttpTransportSE(m_url, 60000).call("http://tempuri.org/IAndroidImport/" + op, env);
		return env.getResponse().toString();
	}

	private static byte[] Hex(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	private static Connection Abre(File f) throws Exception {
		// The jdbc:sqlite driver takes the empty file from createTempFile as an empty database.
		return DriverManager.getConnection("jdbc:sqlite:" + f.getAbsolutePath());
	}

	private static String Valor(Connection c, String sql) throws Exception {
		try (Statement s = c.createStatement(); java.sql.ResultSet rs = s.executeQuery(sql)) {
			// Only the first column of the first row is read; no row and a NULL both give "", and
			// REAL values print like 123.0.
			return rs.next() && rs.getString(1) != null ? rs.getString(1) : "";
		}
	}
}
