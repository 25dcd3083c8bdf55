// Stands in for the company's back-office server (the .NET IAndroidImport SOAP service in front of
// the company's SQL database), which can't be had here: this is its database, kept in a SQLite
// file made from the company tables (empresa.sql), the back office's own tables (backoffice.sql)
// and a small data set (dados.sql).
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The back office's SQLite database: creation from the scripts, connections, the SQL credentials,
 * sellers and their registered devices, and the RSA key the back office signs documents with.
 */
public class BaseBackOffice {

	/** Parts of the signing key, in the order NK_CRY keeps them (par1..par8). */
	static final String[] PARTES_CHAVE = {"Modulo", "Expoente", "P", "Q", "DP", "DQ", "InverseQ", "D"};

	private final File m_ficheiro;
	/** Writes to the back office run one at a time. */
	final Object m_escrita = new Object();

	/** Opens the back office in pasta, creating it from the scripts on first use. */
	public BaseBackOffice(File pasta) throws Exception {
		if (!pasta.isDirectory() && !pasta.mkdirs())
			throw new IOException("Não foi possível criar a pasta " + pasta);
		m_ficheiro = new File(pasta, "backoffice.db");
		boolean novo = !m_ficheiro.exists();
		try (Connection c = Liga()) {
			if (novo) {
				c.setAutoCommit(false);
				ExecutaScript(c, "empresa.sql");
				ExecutaScript(c, "backoffice.sql");
				ExecutaScript(c, "dados.sql");
				c.commit();
				c.setAutoCommit(true);
			}
			if (Valor(c, "Select count(*) from ChaveAssinatura").equals("0"))
				GeraChave(c);
			if (novo)
				AssinaDocumentos(c);
		} catch (Exception e) {
			if (novo)
				m_ficheiro.delete();
			throw e;
		}
	}

	public File Ficheiro() {
		return m_ficheiro;
	}

	/** A new connection to the back office. */
	Connection Liga() throws SQLException {
		return LigaFicheiro(m_ficheiro);
	}

	/** A new connection to any SQLite file, waiting up to 30 s for another writer. */
	static Connection LigaFicheiro(File f) throws SQLException {
		// Registers the driver as this class loader sees it: a test host (Robolectric) loads its own
		// copy of the classes, which DriverManager does not match with a copy registered before.
		try {
			Class.forName("org.sqlite.JDBC");
		} catch (ClassNotFoundException e) {
			throw new SQLException("Falta o controlador SQLite (sqlite-jdbc).", e);
		}
		Connection c = DriverManager.getConnection("jdbc:sqlite:" + f.getAbsolutePath());
		try (Statement s = c.createStatement()) {
			s.execute("PRAGMA busy_timeout = 30000");
		}
		return c;
	}

	//========================================================================
	//  Scripts and SQL helpers
	//========================================================================

	/** Text of a script kept beside this class (stubs/server/resources/stubs/server). */
	static String LeScript(String nome) throws IOException {
		try (InputStream in = BaseBackOffice.class.getResourceAsStream(nome)) {
			if (in == null)
				throw new IOException("Falta o script " + nome);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString(StandardCharsets.UTF_8);
		}
	}

	/** Runs every statement of a script; "--" comments and ';' inside quotes are respected. */
	static void ExecutaScript(Connection c, String nome) throws Exception {
		String sql = LeScript(nome);
		StringBuilder atual = new StringBuilder();
		boolean aspas = false;
		try (Statement s = c.createStatement()) {
			for (int i = 0; i < sql.length(); i++) {
				char ch = sql.charAt(i);
				if (!aspas && ch == '-' && i + 1 < sql.length() && sql.charAt(i + 1) == '-') {
					while (i < sql.length() && sql.charAt(i) != '\n')
						i++;
					atual.append('\n');
					continue;
				}
				if (ch == '\'')
					aspas = !aspas;
				if (!aspas && ch == ';') {
					if (atual.toString().trim().length() > 0)
						s.executeUpdate(atual.toString());
					atual.setLength(0);
				} else {
					atual.append(ch);
				}
			}
			if (atual.toString().trim().length() > 0)
				s.executeUpdate(atual.toString());
		}
	}

	static PreparedStatement Prepara(Connection c, String sql, Object... args) throws SQLException {
		PreparedStatement ps = c.prepareStatement(sql);
		for (int i = 0; i < args.length; i++)
			ps.setObject(i + 1, args[i]);
		return ps;
	}

	/** Runs a statement that returns no rows; gives the number of rows changed. */
	static int Executa(Connection c, String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = Prepara(c, sql, args)) {
			return ps.executeUpdate();
		}
	}

	/** First column of the first row as text; "" when there is no row or it is NULL. */
	static String Valor(Connection c, String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = Prepara(c, sql, args); ResultSet rs = ps.executeQuery()) {
			if (rs.next()) {
				String v = rs.getString(1);
				return v == null ? "" : v;
			}
			return "";
		}
	}

	/** First column of the first row as a number; 0 when there is no row or it is NULL. */
	static double Numero(Connection c, String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = Prepara(c, sql, args); ResultSet rs = ps.executeQuery()) {
			return rs.next() ? rs.getDouble(1) : 0;
		}
	}

	/** Columns of a table of a schema (main, or an attached one), in table order. */
	static List<String> Colunas(Connection c, String esquema, String tabela) throws SQLException {
		List<String> l = new ArrayList<String>();
		try (Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("PRAGMA " + esquema + ".table_info(\"" + tabela + "\")")) {
			while (rs.next())
				l.add(rs.getString("name"));
		}
		return l;
	}

	/** True when the schema has a table of that name (any case). */
	static boolean ExisteTabela(Connection c, String esquema, String tabela) throws SQLException {
		return !Valor(c, "Select name from " + esquema + ".sqlite_master Where type='table' and name=? COLLATE NOCASE", tabela).isEmpty();
	}

	static String Agora(String formato) {
		return new SimpleDateFormat(formato, Locale.US).format(new Date());
	}

	/** Number of 8 digits, as document numbers are kept. */
	static String Zeros(long n, int largura) {
		return String.format("%0" + largura + "d", n);
	}

	//========================================================================
	//  Credentials, sellers and devices
	//========================================================================

	/**
	 * Checks the back-office SQL connection the app sends (server, database, login, password)
	 * against the company's. Returns "" when it matches, else the error as SQL Server gives it.
	 */
	String ValidaAcesso(String servidor, String baseDados, String login, String password) throws SQLException {
		// In this stub the connection details are only compared as text with the single AcessoSQL
		// row (server, login and database ignoring case, password exact) and no SQL Server is
		// reached; the messages copy the wording SQL Server uses, whereas a real server gives its
		// errors only when a connection is actually tried.
		try (Connection c = Liga();
				PreparedStatement ps = Prepara(c, "Select Servidor, BaseDados, Login, Password from AcessoSQL");
				ResultSet rs = ps.executeQuery()) {
			if (!rs.next())
				return "A empresa não tem acesso SQL configurado.";
			if (!rs.getString("Servidor").equalsIgnoreCase(Nn(servidor).trim()))
				return "O servidor SQL '" + Nn(servidor) + "' não foi encontrado ou não está acessível.";
			if (!rs.getString("Login").equalsIgnoreCase(Nn(login).trim()) || !rs.getString("Password").equals(Nn(password)))
				return "Login failed for user '" + Nn(login) + "'.";
			if (!rs.getString("BaseDados").equalsIgnoreCase(Nn(baseDados).trim()))
				return "Cannot open database \"" + Nn(baseDados) + "\" requested by the login. The login failed.";
			return "";
		}
	}

	boolean ExisteVendedor(String vendedor) throws SQLException {
		try (Connection c = Liga()) {
			return !Valor(c, "Select Vendedor from ConfiguraExportVendedores Where Vendedor=?", Nn(vendedor).trim()).isEmpty();
		}
	}

	boolean DeviceRegistado(String vendedor, String deviceid) throws SQLException {
		try (Connection c = Liga()) {
			return !Valor(c, "Select DeviceID from DispositivosVendedor Where Vendedor=? and DeviceID=?", Nn(vendedor).trim(),
					Nn(deviceid).trim()).isEmpty();
		}
	}

	/**
	 * Checks credentials, seller and device as every seller operation does. Returns "" when all
	 * is well, else the message (without prefix) and in ret[0] whether it is a refusal of the
	 * seller or device (true) or a connection error (false).
	 */
	String ValidaVendedor(String s, String db, String u, String p, String vendedor, String deviceid, boolean[] recusa) throws SQLException {
		recusa[0] = false;
		String erro = ValidaAcesso(s, db, u, p);
		if (!erro.isEmpty())
			return erro;
		recusa[0] = true;
		if (Nn(vendedor).trim().isEmpty())
			return "Não foi indicado o vendedor.";
		if (!ExisteVendedor(vendedor))
			return "O vendedor " + vendedor + " não existe na sede.";
		if (!DeviceRegistado(vendedor, deviceid))
			return "O equipamento " + Nn(deviceid) + " não está registado para o vendedor " + vendedor + ".";
		recusa[0] = false;
		return "";
	}

	/** Registers a device for a seller (the back office's admin entry). */
	public void RegistaDevice(String vendedor, String deviceid) throws Exception {
		String v = Nn(vendedor).trim();
		String d = Nn(deviceid).trim();
		if (d.isEmpty())
			throw new IllegalArgumentException("Falta o identificador do equipamento.");
		if (!ExisteVendedor(v))
			throw new IllegalArgumentException("O vendedor " + v + " não existe na sede.");
		synchronized (m_escrita) {
			try (Connection c = Liga()) {
				if (Valor(c, "Select DeviceID from DispositivosVendedor Where Vendedor=? and DeviceID=?", v, d).isEmpty())
					Executa(c, "Insert Into DispositivosVendedor (Vendedor, DeviceID, DataRegisto) Values (?,?,?)", v, d,
							Agora("yyyy-MM-dd HH:mm:ss"));
			}
		}
	}

	/** Records an operation of a seller's device (I import, R top-up, E export). */
	static void RegistaSessao(Connection c, String vendedor, String deviceid, String operacao, String ficheiro, String resultado) throws SQLException {
		Executa(c, "Insert Into SessoesVendedor (Vendedor, DeviceID, Operacao, DataSys, Ficheiro, Resultado) Values (?,?,?,?,?,?)",
				vendedor, deviceid, operacao, Agora("yyyy-MM-dd HH:mm:ss.SSS"), ficheiro, resultado);
	}

	//========================================================================
	//  Signing key
	//========================================================================

	/** Makes the back office's RSA key (1024 bits, as document signing uses) and keeps it. */
	private void GeraChave(Connection c) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		RSAPrivateCrtKey k = (RSAPrivateCrtKey) g.generateKeyPair().getPrivate();
		BigInteger[] partes = {k.getModulus(), k.getPublicExponent(), k.getPrimeP(), k.getPrimeQ(), k.getPrimeExponentP(),
				k.getPrimeExponentQ(), k.getCrtCoefficient(), k.getPrivateExponent()};
		StringBuilder cols = new StringBuilder();
		StringBuilder vals = new StringBuilder();
		Object[] args = new Object[partes.length + 1];
		for (int i = 0; i < partes.length; i++) {
			cols.append(PARTES_CHAVE[i]).append(", ");
			vals.append("?, ");
			args[i] = Base64.getEncoder().encodeToString(Magnitude(partes[i]));
		}
		args[partes.length] = Agora("yyyy-MM-dd HH:mm:ss");
		synchronized (m_escrita) {
			Executa(c, "Insert Into ChaveAssinatura (" + cols + "DataSys) Values (" + vals + "?)", args);
		}
	}

	/**
	 * Signs the data set's documents of certified types (ControloHash 1) that have no hash, each
	 * series in number order chained to the one before, as Reforco signs the guides it issues;
	 * TipoMovHash keeps the hash of the series' last number.
	 */
	private void AssinaDocumentos(Connection c) throws Exception {
		List<String[]> docs = new ArrayList<String[]>();
		try (PreparedStatement ps = Prepara(c, "Select M.Tipo, M.Numero, M.Ano, M.Data, M.DataSys, M.NumDocAT, IfNull(M.TotalDoc,0)+IfNull(M.ValorIRS,0) "
				+ "from MovCliente M Inner Join TabTipoMov T on T.Codigo=M.Tipo Where T.ControloHash=1 and IfNull(M.Hash,'')='' Order by M.Tipo, M.Ano, M.Numero");
				ResultSet rs = ps.executeQuery()) {
			while (rs.next())
				docs.add(new String[] {rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5), rs.getString(6),
						String.format(Locale.US, "%.2f", rs.getDouble(7))});
		}
		String certificacao = Valor(c, "Select Certificacao from ParamGeral");
		String serie = "", anterior = "";
		for (String[] d : docs) {
			if (!serie.equals(d[0] + "/" + d[2]))
				anterior = "";
			serie = d[0] + "/" + d[2];
			String hash = Assina(d[3] + ";" + Nn(d[4]).replace(' ', 'T') + ";" + d[5] + ";" + d[6] + ";" + anterior);
			String nota = hash.charAt(0) + "" + hash.charAt(10) + hash.charAt(20) + hash.charAt(30) + "-Processado por programa certificado n.º "
					+ certificacao + "/AT";
			Executa(c, "Update MovCliente Set Hash=?, HashControl=1, NotaCertificacao=? Where Tipo=? and Numero=? and Ano=?", hash, nota, d[0], d[1], d[2]);
			Executa(c, "Update TipoMovHash Set UltHash=? Where Tipo=? and Ano=? and UltNum=?", hash, d[0], d[2], d[1]);
			anterior = hash;
		}
	}

	/** Unsigned big-endian bytes of a positive number (no leading sign byte). */
	static byte[] Magnitude(BigInteger n) {
		byte[] b = n.toByteArray();
		if (b.length > 1 && b[0] == 0) {
			byte[] r = new byte[b.length - 1];
			System.arraycopy(b, 1, r, 0, r.length);
			return r;
		}
		return b;
	}

	/** The key parts as Base64 texts, in NK_CRY order. */
	String[] PartesChave() throws SQLException {
		String[] r = new String[PARTES_CHAVE.length];
		try (Connection c = Liga();
				PreparedStatement ps = Prepara(c, "Select * from ChaveAssinatura Order by NumRegisto Desc");
				ResultSet rs = ps.executeQuery()) {
			if (!rs.next())
				throw new SQLException("A sede não tem chave de assinatura.");
			for (int i = 0; i < r.length; i++)
				r[i] = rs.getString(PARTES_CHAVE[i]);
		}
		return r;
	}

	/**
	 * The key parts for one device: each Base64 part Blowfish-encrypted (ECB, PKCS5 padding)
	 * with the device id read as hex digits, written as hex, as the app's CryptBlowFish.decrypt
	 * reads NK_CRY.
	 */
	String[] PartesChaveDevice(String deviceid) throws Exception {
		byte[] chave = HexParaBytes(Nn(deviceid).trim());
		if (chave.length < 4 || chave.length > 56)
			throw new IllegalArgumentException("O identificador do equipamento não serve de chave.");
		Cipher ci = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
		ci.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(chave, "Blowfish"));
		String[] partes = PartesChave();
		String[] r = new String[partes.length];
		for (int i = 0; i < partes.length; i++)
			r[i] = BytesParaHex(ci.doFinal(partes[i].getBytes(StandardCharsets.UTF_8)));
		return r;
	}

	/** Signs a text (UTF-8) with the back office's key, RSA with SHA-1, in Base64. */
	String Assina(String texto) throws Exception {
		String[] p = PartesChave();
		BigInteger[] n = new BigInteger[p.length];
		for (int i = 0; i < p.length; i++)
			n[i] = new BigInteger(1, Base64.getDecoder().decode(p[i]));
		PrivateKey k = KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(n[0], n[1], n[7], n[2], n[3], n[4], n[5], n[6]));
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initSign(k);
		s.update(texto.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(s.sign());
	}

	static byte[] HexParaBytes(String hex) {
		if (hex.length() % 2 != 0)
			throw new IllegalArgumentException("O identificador do equipamento não é hexadecimal.");
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			int a = Character.digit(hex.charAt(2 * i), 16);
			int z = Character.digit(hex.charAt(2 * i + 1), 16);
			if (a < 0 || z < 0)
				throw new IllegalArgumentException("O identificador do equipamento não é hexadecimal.");
			b[i] = (byte) ((a << 4) | z);
		}
		return b;
	}

	static String BytesParaHex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02X", x & 0xFF));
		return sb.toString();
	}

	static String Nn(String s) {
		return s == null ? "" : s;
	}
}
