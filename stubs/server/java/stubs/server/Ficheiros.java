// Stands in for the company's back-office server: its file exchange with the devices (files built
// on request and fetched in Base64 chunks, files uploaded in chunks).
package stubs.server;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Files live in one folder. A build request gets a token at once and runs in the background;
 * CheckFile answers "0" while it runs, then "name|size", or the error.
 */
public class Ficheiros {

	/** Work that writes the requested file. */
	interface Trabalho {
		void Faz(File destino) throws Exception;
	}

	private static class Pedido {
		final File ficheiro;
		volatile boolean pronto;
		volatile String erro = "";

		Pedido(File f) {
			ficheiro = f;
		}
	}

	/** Largest chunk handed out or accepted at once. */
	private static final long MAX_CHUNK = 16L * 1024 * 1024;

	private final File m_pasta;
	private final File m_actualizacoes;
	private final Map<String, Pedido> m_pedidos = new ConcurrentHashMap<String, Pedido>();
	private final AtomicLong m_seq = new AtomicLong();
	private final ExecutorService m_trabalhos = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "backoffice-ficheiro");
		t.setDaemon(true);
		return t;
	});

	Ficheiros(File pasta) throws IOException {
		m_pasta = new File(pasta, "ficheiros");
		m_actualizacoes = new File(pasta, "actualizacoes");
		if (!m_pasta.isDirectory() && !m_pasta.mkdirs())
			throw new IOException("Não foi possível criar a pasta " + m_pasta);
	}

	void Fecha() {
		m_trabalhos.shutdownNow();
	}

	/** A file of the exchange folder; names with paths or odd characters are refused. */
	File Ficheiro(String nome) {
		String n = BaseBackOffice.Nn(nome).trim();
		if (n.isEmpty() || n.startsWith(".") || !n.matches("[A-Za-z0-9._-]+"))
			throw new IllegalArgumentException("Nome de ficheiro inválido: " + nome);
		return new File(m_pasta, n);
	}

	/** Starts building a file and returns its token. */
	String NovoPedido(String prefixo, String vendedor, Trabalho trabalho) {
		String token = prefixo + "_" + vendedor.replaceAll("[^A-Za-z0-9]", "") + "_" + BaseBackOffice.Agora("yyyyMMddHHmmssSSS") + "_"
				+ m_seq.incrementAndGet();
		Pedido p = new Pedido(Ficheiro(token + ".db"));
		m_pedidos.put(token, p);
		m_trabalhos.submit(() -> {
			try {
				trabalho.Faz(p.ficheiro);
				p.pronto = true;
			} catch (Throwable e) {
				e.printStackTrace();
				p.erro = e.getMessage() == null ? e.toString() : e.getMessage();
			}
		});
		return token;
	}

	/** CheckFile_New: "0" while building, "name|size" when done, "exp_" + error otherwise. */
	String CheckFile(String token) {
		Pedido p = m_pedidos.get(BaseBackOffice.Nn(token).trim());
		if (p == null)
			return "exp_O pedido " + token + " não existe.";
		if (!p.erro.isEmpty())
			return "exp_" + p.erro;
		if (!p.pronto)
			return "0";
		if (!p.ficheiro.exists())
			return "exp_O ficheiro " + p.ficheiro.getName() + " já não existe.";
		return p.ficheiro.getName() + "|" + p.ficheiro.length();
	}

	/** GetFileSize of a token: the byte length of its file. */
	String Tamanho(String token) {
		Pedido p = m_pedidos.get(BaseBackOffice.Nn(token).trim());
		if (p == null || !p.pronto || !p.ficheiro.exists())
			return "exp_O ficheiro do pedido " + token + " não está disponível.";
		return String.valueOf(p.ficheiro.length());
	}

	/** GetFileChunk_New: Base64 of Length bytes from StartIndex (fewer only at the end). */
	String Bloco(String nome, long inicio, long tamanho) throws IOException {
		File f = Ficheiro(nome);
		if (!f.exists())
			return "exp_O ficheiro " + nome + " não existe.";
		if (inicio < 0 || tamanho <= 0 || tamanho > MAX_CHUNK || inicio >= f.length())
			return "exp_Pedido fora do ficheiro " + nome + " (" + inicio + ", " + tamanho + ").";
		try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
			byte[] b = new byte[(int) Math.min(tamanho, f.length() - inicio)];
			raf.seek(inicio);
			raf.readFully(b);
			return Base64.getEncoder().encodeToString(b);
		}
	}

	/** SendFileChunk: writes the first Length bytes of data at StartIndex. */
	String Recebe(String nome, long inicio, long tamanho, String dadosBase64) throws IOException {
		File f = Ficheiro(nome);
		byte[] dados = Base64.getMimeDecoder().decode(BaseBackOffice.Nn(dadosBase64));
		if (inicio < 0 || tamanho < 0 || tamanho > MAX_CHUNK || dados.length < tamanho)
			return "exp_Bloco inválido para " + nome + " (" + inicio + ", " + tamanho + ", " + dados.length + " bytes).";
		try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
			raf.seek(inicio);
			raf.write(dados, 0, (int) tamanho);
		}
		return "1";
	}

	/** KillFile: removes the file (and the request it came from); "1" if it existed. */
	String Apaga(String nome) {
		File f = Ficheiro(nome);
		m_pedidos.values().removeIf(p -> p.ficheiro.equals(f));
		return f.exists() && f.delete() ? "1" : "0";
	}

	/**
	 * An app update request "UPD_&lt;package&gt;_&lt;version&gt;": the newest package
	 * "&lt;package&gt;_&lt;version&gt;.apk" of the updates folder above that version is made
	 * available as "name|size"; "request|0" when there is none newer.
	 */
	String Actualizacao(String pedido) throws IOException {
		String resto = pedido.substring(4);
		int i = resto.lastIndexOf('_');
		if (i <= 0)
			return "exp_Pedido de actualização inválido: " + pedido;
		String pacote = resto.substring(0, i);
		String versao = resto.substring(i + 1);
		File melhor = null;
		String melhorVersao = versao;
		File[] fs = m_actualizacoes.listFiles();
		if (fs != null) {
			for (File f : fs) {
				String n = f.getName();
				if (!n.startsWith(pacote + "_") || !n.endsWith(".apk"))
					continue;
				String v = n.substring(pacote.length() + 1, n.length() - 4);
				if (ComparaVersoes(v, melhorVersao) > 0) {
					melhor = f;
					melhorVersao = v;
				}
			}
		}
		if (melhor == null)
			return pedido + "|0";
		Pedido p = new Pedido(Ficheiro(melhor.getName()));
		Files.copy(melhor.toPath(), p.ficheiro.toPath(), StandardCopyOption.REPLACE_EXISTING);
		p.pronto = true;
		m_pedidos.put(pedido, p);
		return p.ficheiro.getName() + "|" + p.ficheiro.length();
	}

	private static int ComparaVersoes(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long u = i < x.length ? Num(x[i]) : 0;
			long v = i < y.length ? Num(y[i]) : 0;
			if (u != v)
				return Long.compare(u, v);
		}
		return 0;
	}

	private static long Num(String s) {
		try {
			return Long.parseLong(s.replaceAll("[^0-9]", ""));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
