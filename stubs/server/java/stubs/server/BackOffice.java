// Stands in for the company's back-office server: the .NET SOAP 1.1 service (contract
// IAndroidImport, namespace http://tempuri.org/) in front of the company's SQL database, which the
// app calls for import, stock top-up, export, device checks and payments. It can't be had here;
// this program answers the same operations on 127.0.0.1 from its own SQLite back office.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The back-office service at http://127.0.0.1:&lt;port&gt;/AndroidImportService.
 * <p>
 * Start: {@code BackOffice <port> <folder>} (the back office is made in the folder on first start).
 * Register a device for a seller: {@code BackOffice regista <seller> <device id> <folder>}.
 */
public class BackOffice {

	private static final String NS_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String CAMINHO = "/AndroidImportService";

	private static HttpServer m_servidor;
	private static ExecutorService m_pedidos;
	private static BaseBackOffice m_base;
	private static Ficheiros m_ficheiros;
	private static File m_pasta;
	/** The folder was made by start(port) and goes away at stop(). */
	private static boolean m_pastaTemporaria;
	private static boolean m_log;
	/** Billing stand-in: payments are refused unless a test sets this. */
	private static volatile boolean m_pago;
	private static final AtomicLong m_transacoes = new AtomicLong();

	//========================================================================
	//  Start, stop and admin
	//========================================================================

	/** Starts on a loopback port (0 = any free one) with a new back office in a temporary folder. */
	public static synchronized int start(int porta) throws Exception {
		int p = start(porta, Files.createTempDirectory("backoffice").toFile());
		m_pastaTemporaria = true;
		return p;
	}

	/** Starts on a loopback port (0 = any free one) with the back office of pasta; gives the port. */
	public static synchronized int start(int porta, File pasta) throws Exception {
		if (m_servidor != null)
			throw new IllegalStateException("O servidor já está a correr na porta " + m_servidor.getAddress().getPort());
		m_base = new BaseBackOffice(pasta);
		m_ficheiros = new Ficheiros(pasta);
		m_pasta = pasta;
		m_pastaTemporaria = false;
		m_pago = false;
		// Small replies would otherwise wait for the delayed ACK (about 40 ms per call).
		System.setProperty("sun.net.httpserver.nodelay", "true");
		HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 50);
		s.createContext("/", BackOffice::Atende);
		m_pedidos = Executors.newCachedThreadPool();
		s.setExecutor(m_pedidos);
		s.start();
		m_servidor = s;
		return s.getAddress().getPort();
	}

	public static synchronized void stop() {
		if (m_servidor == null)
			return;
		m_servidor.stop(0);
		m_pedidos.shutdownNow();
		m_ficheiros.Fecha();
		m_servidor = null;
		m_base = null;
		if (m_pastaTemporaria)
			Apaga(m_pasta);
	}

	private static void Apaga(File f) {
		File[] filhos = f.listFiles();
		if (filhos != null)
			for (File x : filhos)
				Apaga(x);
		f.delete();
	}

	/** Folder of the running back office (its database is backoffice.db). */
	public static File pasta() {
		return m_pasta;
	}

	/** Admin entry: registers a device for a seller in the running back office. */
	public static void registaDevice(String vendedor, String deviceid) throws Exception {
		if (m_base == null)
			throw new IllegalStateException("O servidor não está a correr.");
		m_base.RegistaDevice(vendedor, deviceid);
	}

	/** For tests only: the billing service accepts (true) or refuses (false) payments. */
	public static void definePago(boolean pago) {
		m_pago = pago;
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 4 && args[0].equals("regista")) {
			new BaseBackOffice(new File(args[3])).RegistaDevice(args[1], args[2]);
			System.out.println("Equipamento " + args[2] + " registado para o vendedor " + args[1] + ".");
			return;
		}
		if (args.length != 2) {
			System.err.println("Uso: BackOffice <porta> <pasta>  |  BackOffice regista <vendedor> <deviceid> <pasta>");
			System.exit(2);
		}
		m_log = true;
		int porta = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Back office em http://127.0.0.1:" + porta + CAMINHO + " (dados em " + new File(args[1]).getAbsolutePath() + ")");
		Thread.currentThread().join();
	}

	//========================================================================
	//  SOAP
	//========================================================================

	private static void Atende(HttpExchange ex) throws IOException {
		try {
			// Like the .NET service, the address is not case sensitive.
			String caminho = ex.getRequestURI().getPath().replaceAll("/+$", "");
			if (!caminho.equalsIgnoreCase(CAMINHO)) {
				Responde(ex, 404, "text/plain; charset=utf-8", "Não existe o serviço " + caminho);
				return;
			}
			if (!ex.getRequestMethod().equals("POST")) {
				Responde(ex, 405, "text/plain; charset=utf-8", "Serviço IAndroidImport: use SOAP 1.1 por POST.");
				return;
			}
			byte[] corpo;
			try (InputStream in = ex.getRequestBody()) {
				corpo = in.readAllBytes();
			}
			String operacao;
			Map<String, String> par = new HashMap<String, String>();
			try {
				operacao = LePedido(new String(corpo, StandardCharsets.UTF_8), par);
			} catch (Exception e) {
				Falha(ex, "s:Client", "Pedido SOAP inválido: " + e.getMessage());
				return;
			}
			String resultado;
			try {
				resultado = Executa(operacao, par);
			} catch (UnsupportedOperationException e) {
				Falha(ex, "s:Client", e.getMessage());
				return;
			} catch (Exception e) {
				e.printStackTrace();
				resultado = "exp_" + (e.getMessage() == null ? e.toString() : e.getMessage());
			}
			if (m_log)
				System.out.println(operacao + " -> " + (resultado.length() > 80 ? resultado.substring(0, 80) + "..." : resultado));
			Responde(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"" + NS_ENV + "\"><s:Body>"
					+ "<" + operacao + "Response xmlns=\"http://tempuri.org/\"><" + operacao + "Result>" + Escapa(resultado) + "</" + operacao
					+ "Result></" + operacao + "Response></s:Body></s:Envelope>");
		} finally {
			ex.close();
		}
	}

	private static void Falha(HttpExchange ex, String codigo, String texto) throws IOException {
		if (m_log)
			System.out.println("Falha SOAP: " + texto);
		Responde(ex, 500, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"" + NS_ENV + "\"><s:Body><s:Fault>"
				+ "<faultcode>" + codigo + "</faultcode><faultstring>" + Escapa(texto) + "</faultstring></s:Fault></s:Body></s:Envelope>");
	}

	private static void Responde(HttpExchange ex, int estado, String tipo, String texto) throws IOException {
		byte[] b = texto.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", tipo);
		ex.sendResponseHeaders(estado, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}

	/**
	 * Reads a SOAP 1.1 request: returns the operation (the first element in Body) and puts its
	 * parameters in par by local name. Read by hand rather than with javax.xml, whose classes the
	 * android-all jar on the test class path replaces when Maven runs this program.
	 */
	static String LePedido(String xml, Map<String, String> par) {
		int nivelBody = -1;
		int nivel = 0;
		String operacao = null;
		String parametro = null;
		StringBuilder texto = new StringBuilder();
		int i = 0;
		while (i < xml.length()) {
			int lt = xml.indexOf('<', i);
			if (lt < 0)
				break;
			if (parametro != null)
				texto.append(Entidades(xml.substring(i, lt)));
			if (xml.startsWith("<?", lt)) {
				i = Fim(xml, "?>", lt);
			} else if (xml.startsWith("<!--", lt)) {
				i = Fim(xml, "-->", lt);
			} else if (xml.startsWith("<![CDATA[", lt)) {
				int f = Fim(xml, "]]>", lt);
				if (parametro != null)
					texto.append(xml, lt + 9, f - 3);
				i = f;
			} else if (xml.startsWith("<!", lt)) {
				throw new IllegalArgumentException("DTD não aceite.");
			} else {
				// A tag; quoted attribute values may hold '>'.
				int f = lt + 1;
				char aspa = 0;
				while (f < xml.length() && (aspa != 0 || xml.charAt(f) != '>')) {
					char ch = xml.charAt(f);
					if (aspa == 0 && (ch == '"' || ch == '\''))
						aspa = ch;
					else if (aspa == ch)
						aspa = 0;
					f++;
				}
				if (f >= xml.length())
					throw new IllegalArgumentException("Elemento por fechar.");
				String tag = xml.substring(lt + 1, f);
				i = f + 1;
				boolean fecha = tag.startsWith("/");
				boolean vazio = !fecha && tag.endsWith("/");
				String nome = tag.replaceFirst("^/", "").replaceFirst("/$", "").trim().split("\\s+")[0];
				String local = nome.substring(nome.indexOf(':') + 1);
				if (fecha) {
					nivel--;
					if (parametro != null && nivel == nivelBody + 2) {
						par.put(parametro, texto.toString());
						parametro = null;
					}
					continue;
				}
				if (nivelBody < 0 && local.equals("Body"))
					nivelBody = nivel;
				else if (nivelBody >= 0 && nivel == nivelBody + 1 && operacao == null)
					operacao = local;
				else if (operacao != null && nivel == nivelBody + 2) {
					parametro = local;
					texto.setLength(0);
					if (vazio) {
						par.put(parametro, "");
						parametro = null;
					}
				}
				if (!vazio)
					nivel++;
			}
		}
		if (operacao == null)
			throw new IllegalArgumentException("Pedido SOAP sem operação.");
		return operacao;
	}

	private static int Fim(String xml, String fim, int de) {
		int f = xml.indexOf(fim, de);
		if (f < 0)
			throw new IllegalArgumentException("Pedido SOAP incompleto.");
		return f + fim.length();
	}

	/** Text with its XML entities and character references replaced. */
	private static String Entidades(String s) {
		if (s.indexOf('&') < 0)
			return s;
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < s.length()) {
			char ch = s.charAt(i);
			int f = ch == '&' ? s.indexOf(';', i) : -1;
			if (f < 0) {
				sb.append(ch);
				i++;
				continue;
			}
			String e = s.substring(i + 1, f);
			if (e.equals("amp"))
				sb.append('&');
			else if (e.equals("lt"))
				sb.append('<');
			else if (e.equals("gt"))
				sb.append('>');
			else if (e.equals("quot"))
				sb.append('"');
			else if (e.equals("apos"))
				sb.append('\'');
			else if (e.startsWith("#x") || e.startsWith("#X"))
				sb.appendCodePoint(Integer.parseInt(e.substring(2), 16));
			else if (e.startsWith("#"))
				sb.appendCodePoint(Integer.parseInt(e.substring(1)));
			else
				throw new IllegalArgumentException("Entidade desconhecida: &" + e + ";");
			i = f + 1;
		}
		return sb.toString();
	}

	private static String Escapa(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	//========================================================================
	//  Operations
	//========================================================================

	/** The result text of an operation; an unknown operation is a SOAP fault. */
	static String Executa(String op, Map<String, String> p) throws Exception {
		boolean[] recusa = new boolean[1];
		String erro;
		switch (op) {
		case "Teste":
			try (Connection c = m_base.Liga()) {
				BaseBackOffice.Valor(c, "Select count(*) from AcessoSQL");
			}
			return BaseBackOffice.Nn(p.get("aa"));

		case "CheckPassword":
			erro = m_base.ValidaAcesso(p.get("sqlServer"), p.get("dbName"), p.get("uid"), p.get("pwd"));
			return erro.isEmpty() ? "ok" : erro;

		case "AVVendedor_DeviceRegistado":
			erro = m_base.ValidaVendedor(p.get("s"), p.get("db"), p.get("u"), p.get("p"), p.get("vendedor"), p.get("deviceid"), recusa);
			return erro.isEmpty() ? "ok" : (recusa[0] ? "ex0_" : "exp_") + erro;

		case "AVVendedor_GetDevK":
			erro = m_base.ValidaVendedor(p.get("s"), p.get("db"), p.get("u"), p.get("p"), p.get("vendedor"), p.get("deviceid"), recusa);
			if (!erro.isEmpty())
				return (recusa[0] ? "ex0_" : "exp_") + erro;
			return String.join(";", m_base.PartesChaveDevice(p.get("deviceid")));

		case "AVVendedor_PodeImportar":
			erro = m_base.ValidaVendedor(p.get("s"), p.get("db"), p.get("u"), p.get("p"), p.get("vendedor"), p.get("deviceid"), recusa);
			if (!erro.isEmpty())
				return (recusa[0] ? "ex0_" : "exp_") + erro;
			erro = OutroEquipamentoPendente(p.get("vendedor"), p.get("deviceid"));
			return erro.isEmpty() ? "ok" : "ex1_" + erro;

		case "SQLToSQLite_AVVendedor": {
			erro = m_base.ValidaVendedor(p.get("i_ser"), p.get("i_db"), p.get("i_l"), p.get("i_p"), p.get("vendedor"), p.get("deviceid"), recusa);
			if (!erro.isEmpty())
				return "exp_" + erro;
			String vendedor = p.get("vendedor").trim();
			String deviceid = p.get("deviceid").trim();
			boolean img = Inteiro(p.get("img")) == 1;
			int imgSize = Inteiro(p.get("imgSize"));
			int ftSize = Inteiro(p.get("ftSize"));
			return m_ficheiros.NovoPedido("AVV", vendedor, f -> ConstroiEmpresa.Constroi(m_base, f, vendedor, deviceid, img, imgSize, ftSize));
		}

		case "SQLToSQLite_AVVendedor_Reforco": {
			erro = m_base.ValidaVendedor(p.get("i_ser"), p.get("i_db"), p.get("i_l"), p.get("i_p"), p.get("vendedor"), p.get("deviceid"), recusa);
			if (!erro.isEmpty())
				return "exp_" + erro;
			String vendedor = p.get("vendedor").trim();
			String deviceid = p.get("deviceid").trim();
			// Without a sales file name (the app sends none after an ex1_ warning) nothing was sold.
			File vendas = BaseBackOffice.Nn(p.get("dbvendasname")).trim().isEmpty() ? null : m_ficheiros.Ficheiro(p.get("dbvendasname"));
			if (vendas != null && !vendas.exists())
				return "exp_O ficheiro de vendas " + p.get("dbvendasname") + " não foi recebido.";
			return m_ficheiros.NovoPedido("TRF", vendedor, f -> Reforco.Constroi(m_base, vendas, f, vendedor, deviceid));
		}

		case "CheckFile_New": {
			String fn = BaseBackOffice.Nn(p.get("fn")).trim();
			return fn.startsWith("UPD_") ? m_ficheiros.Actualizacao(fn) : m_ficheiros.CheckFile(fn);
		}
		case "GetFileSize":
			return m_ficheiros.Tamanho(p.get("db_filename"));
		case "GetFileChunk_New":
			return m_ficheiros.Bloco(p.get("db_filename"), Longo(p.get("StartIndex")), Longo(p.get("Length")));
		case "SendFileChunk":
			return m_ficheiros.Recebe(p.get("db_filename"), Longo(p.get("StartIndex")), Longo(p.get("Length")), p.get("data"));
		case "KillFile":
			return m_ficheiros.Apaga(p.get("db_filename"));

		case "AVVendedor_DeviceToSQL": {
			erro = m_base.ValidaVendedor(p.get("s"), p.get("db"), p.get("u"), p.get("p"), p.get("vendedor"), p.get("deviceid"), recusa);
			if (!erro.isEmpty())
				return "exp_" + erro;
			File f = m_ficheiros.Ficheiro(p.get("db_filename"));
			if (!f.exists() || f.length() == 0)
				return "exp_O ficheiro " + p.get("db_filename") + " não foi recebido.";
			return IntegraMovimentos.Integra(m_base, f, p.get("vendedor").trim(), p.get("deviceid").trim());
		}

		case "Pagamento_MBWAY":
			return PagamentoMBWAY(p);
		case "Final_Pagamento_MBWAY":
			return FinalPagamentoMBWAY(p);
		case "Devolucao":
			return Devolucao(p);
		case "Referencia_MB":
			return ReferenciaMB(p);

		// The licence service refuses every terminal.
		case "WELIC_Init":
			return "-1";
		case "WELIC_IsAlive":
		case "WELIC_LicCheckIn":
		case "WELIC_LicLogoff":
			return "exp_Licença recusada: este terminal não tem licença.";

		default:
			throw new UnsupportedOperationException("Operação desconhecida: " + op);
		}
	}

	/**
	 * Warning for an import: the seller's last import was on another registered device that has
	 * not sent its movements since. "" when there is nothing to warn about.
	 */
	private static String OutroEquipamentoPendente(String vendedor, String deviceid) throws Exception {
		try (Connection c = m_base.Liga();
				PreparedStatement ps = BaseBackOffice.Prepara(c, "Select DeviceID, DataSys from SessoesVendedor Where Vendedor=? and Operacao='I' "
						+ "Order by NumRegisto Desc Limit 1", vendedor.trim());
				ResultSet rs = ps.executeQuery()) {
			if (!rs.next() || rs.getString(1).equalsIgnoreCase(deviceid.trim()))
				return "";
			String outro = rs.getString(1);
			String data = rs.getString(2);
			if (!BaseBackOffice.Valor(c, "Select NumRegisto from SessoesVendedor Where Vendedor=? and DeviceID=? and Operacao='E' and DataSys>?",
					vendedor.trim(), outro, data).isEmpty())
				return "";
			return "Os dados do vendedor " + vendedor.trim() + " foram importados em " + data.substring(0, 16) + " no equipamento " + outro
					+ ", que ainda não enviou movimentos. Se continuar, os documentos desse equipamento não enviados deixam de poder ser integrados.";
		}
	}

	//========================================================================
	//  Payments (billing service: refused unless definePago(true))
	//========================================================================

	private static String PagamentoMBWAY(Map<String, String> p) throws Exception {
		String erro = m_base.ValidaAcesso(p.get("s"), p.get("db"), p.get("u"), p.get("p"));
		if (!erro.isEmpty())
			return "exp_" + erro;
		String telemovel = BaseBackOffice.Nn(p.get("telemovel")).replaceAll("\\s", "");
		double valor = Decimal(p.get("valor"));
		if (!telemovel.matches("(\\+?351)?9\\d{8}"))
			return "exp_O número de telemóvel " + telemovel + " não é válido para MB WAY.";
		if (valor <= 0)
			return "exp_O valor a pagar tem de ser positivo.";
		if (!m_pago)
			return "exp_O pagamento MB WAY de " + String.format(java.util.Locale.US, "%.2f", valor) + " EUR não foi autorizado pelo cliente.";
		String id = "MBW" + BaseBackOffice.Agora("yyyyMMddHHmmss") + BaseBackOffice.Zeros(m_transacoes.incrementAndGet(), 4);
		synchronized (m_base.m_escrita) {
			try (Connection c = m_base.Liga()) {
				BaseBackOffice.Executa(c, "Insert Into PagamentosMBWAY (TransactionID, DeviceID, Telemovel, Valor, Estado, DataSys) Values (?,?,?,?,'P',?)", id,
						BaseBackOffice.Nn(p.get("did")), telemovel, valor, BaseBackOffice.Agora("yyyy-MM-dd HH:mm:ss"));
			}
		}
		return id;
	}

	private static String FinalPagamentoMBWAY(Map<String, String> p) throws Exception {
		String erro = m_base.ValidaAcesso(p.get("s"), p.get("db"), p.get("u"), p.get("p"));
		if (!erro.isEmpty())
			return "exp_" + erro;
		synchronized (m_base.m_escrita) {
			try (Connection c = m_base.Liga()) {
				int n = BaseBackOffice.Executa(c, "Update PagamentosMBWAY Set Tipo=?, Numero=?, Ano=? Where TransactionID=? and Estado='P' and IfNull(Tipo,'')=''",
						p.get("tipo"), p.get("numero"), p.get("ano"), BaseBackOffice.Nn(p.get("transactionID")).trim());
				return n > 0 ? "ok" : "exp_A transacção MB WAY " + p.get("transactionID") + " não existe, não foi paga ou já pertence a outro documento.";
			}
		}
	}

	private static String Devolucao(Map<String, String> p) throws Exception {
		String erro = m_base.ValidaAcesso(p.get("s"), p.get("db"), p.get("u"), p.get("p"));
		if (!erro.isEmpty())
			return "exp_" + erro;
		double valor = Decimal(p.get("valor"));
		synchronized (m_base.m_escrita) {
			try (Connection c = m_base.Liga()) {
				String id = BaseBackOffice.Valor(c, "Select TransactionID from PagamentosMBWAY Where Tipo=? and Numero=? and Ano=? and Estado='P' "
						+ "and Abs(Valor-?)<0.005 Order by NumRegisto Limit 1", p.get("tipo_ori"), p.get("numero_ori"), p.get("ano_ori"), valor);
				if (id.isEmpty())
					return "exp_Não há pagamento MB WAY de " + String.format(java.util.Locale.US, "%.2f", valor) + " EUR do documento " + p.get("tipo_ori")
							+ " " + p.get("ano_ori") + "/" + p.get("numero_ori") + " por devolver.";
				BaseBackOffice.Executa(c, "Update PagamentosMBWAY Set Estado='D' Where TransactionID=?", id);
				return "ok";
			}
		}
	}

	/** "entidade|referencia": the company's entity (ConfigSIBS) and a reference with check digits. */
	private static String ReferenciaMB(Map<String, String> p) throws Exception {
		String erro = m_base.ValidaAcesso(p.get("s"), p.get("db"), p.get("u"), p.get("p"));
		if (!erro.isEmpty())
			return "exp_" + erro;
		double valor = Decimal(p.get("valor"));
		if (valor <= 0)
			return "exp_O valor do documento tem de ser positivo.";
		if (!m_pago)
			return "exp_O serviço de pagamentos não emitiu a referência Multibanco.";
		synchronized (m_base.m_escrita) {
			try (Connection c = m_base.Liga()) {
				String entidade = BaseBackOffice.Valor(c, "Select Entidade from ConfigSIBS");
				String sub = BaseBackOffice.Valor(c, "Select SubEntidade from ConfigSIBS");
				if (!entidade.matches("\\d{5}"))
					return "exp_A empresa não tem entidade Multibanco configurada.";
				long seq = (long) BaseBackOffice.Numero(c, "Select count(*) from ReferenciasMB") + 1;
				String base7 = (sub.replaceAll("\\D", "") + BaseBackOffice.Zeros(seq, 7));
				base7 = base7.substring(base7.length() - 7);
				String referencia = base7 + ControloMB(entidade, base7, valor);
				BaseBackOffice.Executa(c, "Insert Into ReferenciasMB (DeviceID, Tipo, Numero, DataDoc, DataValidade, Valor, Entidade, Referencia, DataSys) "
						+ "Values (?,?,?,?,?,?,?,?,?)", BaseBackOffice.Nn(p.get("did")), p.get("tipo"), p.get("numero"), p.get("datadoc"),
						p.get("datavalidade"), valor, entidade, referencia, BaseBackOffice.Agora("yyyy-MM-dd HH:mm:ss"));
				return entidade + "|" + referencia;
			}
		}
	}

	/** The two check digits of a Multibanco reference (entity, 7 digits, amount in cents). */
	private static String ControloMB(String entidade, String base7, double valor) {
		String montante = BaseBackOffice.Zeros(Math.round(valor * 100), 8);
		String digitos = entidade + base7 + montante;
		int[] pesos = {51, 73, 17, 89, 38, 62, 45, 53, 15, 50, 5, 49, 34, 81, 76, 27, 90, 9, 30, 3};
		long soma = 0;
		for (int i = 0; i < 20; i++)
			soma += (digitos.charAt(i) - '0') * pesos[i];
		return BaseBackOffice.Zeros(98 - soma % 97, 2);
	}

	private static int Inteiro(String s) {
		try {
			return Integer.parseInt(BaseBackOffice.Nn(s).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static long Longo(String s) {
		return Long.parseLong(BaseBackOffice.Nn(s).trim());
	}

	private static double Decimal(String s) {
		try {
			return Double.parseDouble(BaseBackOffice.Nn(s).trim().replace(',', '.'));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
