/*
 * Writes the output of ImprimeDocs to a PDF file instead of a receipt printer. Each public
 * Imprime* method checks, where it can, that the document exists, and gets from NovaImpressao an
 * ImprimeDocs bound to a fresh ImpressoraPDF. ImpressoraPDF builds each line in a 48-column buffer
 * with a parallel bold mask, groups finished lines and bitmaps into pages at each cut, and draws
 * them with PDFBox in EndPrinterTask. When ImprimeDocs reports the end, Terminou combines its
 * message with the printer's error and written flag, then hands the listener either the error or
 * the file path. setDBEmpresa and setOnImprimiuListener only affect prints started after they are
 * called.
 */
package pt.elsif.avvendedor;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

/**
 * Prints documents and reports as PDF files, for the PDF printer model
 * (BluetoothPrinter.modPDFDocument). The content is the one ImprimeDocs prints on a receipt
 * printer: ImprimeDocs runs as usual (same queries, checks, copies and AsyncTasks with the given
 * ProgressDialog), but on an ImpressoraPDF, which lays its text out in a PDF page 80 mm wide, one
 * page per paper cut. The file goes to the PDF folder of the app's files dir; the listener gets
 * its full path, or the error message and no file.
 */
public class ImprimePDF {

	/** Folder, under the app's files dir, that holds the PDF files. */
	private static final String PastaPDF = "PDF";

	private Context m_ctx;
	private ProgressDialog pgPrint;
	/** When set, ImprimeDocs reads through this connection and leaves it open. */
	private DB_Empresa mDbe = null;
	/**
	 * May stay null; every report to it checks first, so prints then run without telling anyone.
	 */
	private onImprimiuListener onImprimiu = null;

	public interface onImprimiuListener { public void onImprimiu(String erro, String fileName); }

	public ImprimePDF(Context ctx, ProgressDialog progressDialog) {
		m_ctx = ctx;
		pgPrint = progressDialog;
		// PDFBox needs its resource loader set up before it loads fonts, so every print of this
		// instance can use PDType1Font.
		PDFBoxResourceLoader.init(ctx.getApplicationContext());
	}

	public void setDBEmpresa(DB_Empresa mdbe) { mDbe = mdbe; }

	public void setOnImprimiuListener(onImprimiuListener onImprimiu) { this.onImprimiu = onImprimiu; }

	/**
	 * A sales document; with recTipo/recNum/recAno filled (simplified invoice paid on closing) its
	 * receipt follows in the same file. via 1 prints every copy of the type, any other value asks
	 * Original or 2ª via, as on the receipt printer.
	 */
	public void ImprimeFatura(String Tipo, String Numero, String Ano, int via, String recTipo, String recNumero, String recAno) {
		// ExisteDoc has already sent the error to the listener, so a missing document just stops
		// here.
		if (!ExisteDoc("MovCliente", Tipo, Numero, Ano))
			return;
		// The file name comes from the key, e.g. Tipo "FS", Ano "24", Numero "15" gives
		// Fatura_FS_24_15.pdf. A reprint of the same document therefore writes to the same path.
		NovaImpressao("Fatura", Tipo, Ano, Numero).ImprimeFaturacao(Tipo, Numero, Ano, via, recTipo, recNumero, recAno);
	}

	public void ImprimeEncomenda(String Tipo, String Numero, String Ano, int via) {
		if (!ExisteDoc("MovEnc", Tipo, Numero, Ano))
			return;
		NovaImpressao("Encomenda", Tipo, Ano, Numero).ImprimeEncomenda(Tipo, Numero, Ano, via);
	}

	public void ImprimeRecibo(String Tipo, String Numero, String Ano, int via) {
		if (!ExisteDoc("MovCliente", Tipo, Numero, Ano))
			return;
		NovaImpressao("Recibo", Tipo, Ano, Numero).ImprimeRecibo(Tipo, Numero, Ano, via);
	}

	public void ImprimeExtrato(String cliente, String vendedor, String dataini, String datafim, boolean impsaldoperiodo, String sqlexcvendpront) {
		// Extrato, Existencias, Diario and PrestacaoContas are not checked beforehand; an empty
		// result is reported by Terminou as no records.
		NovaImpressao("Extrato", cliente, dataini, datafim).ImprimeExtrato(cliente, vendedor, dataini, datafim, impsaldoperiodo, sqlexcvendpront);
	}

	public void ImprimeExistencias(String datafim, String produto, String grupo, String familia, String subfamilia, String vendedor, String ordenacao, int portes, int servicos) {
		NovaImpressao("Existencias", datafim).ImprimeExistencias(datafim, produto, grupo, familia, subfamilia, vendedor, ordenacao, portes, servicos);
	}

	public void ImprimeDiario(String dataini, String datafim, String tipo) {
		NovaImpressao("Diario", dataini, datafim).ImprimeDiario(dataini, datafim, tipo);
	}

	public void ImprimePrestacaoContas(String dataini, String datafim, String grupo, String familia, String subfamilia) {
		NovaImpressao("PrestacaoContas", dataini, datafim).ImprimePrestacaoContas(dataini, datafim, grupo, familia, subfamilia);
	}

	/**
	 * The last report of incomplete attribution transfers (settings UltRelAtrib / UltRelAtribData,
	 * which ImprimeDocs reads); with no report saved the listener gets an error.
	 */
	public void ImprimeRelAtrib(String UltRelAtrib, String UltRelAtribData) {
		// Only a blank report name is refused; the report text itself is read by ImprimeDocs.
		if (UltRelAtrib.trim().length() == 0) {
			if (onImprimiu != null)
				onImprimiu.onImprimiu("Não existe relatório de transferência de atribuições a imprimir!", "");
			return;
		}
		NovaImpressao("RelAtrib", UltRelAtribData).ImprimeRelAtrib();
	}

	public void ImprimeTesteQRCode() {
		NovaImpressao("TesteQRCode").ImprimirTesteQRCode();
	}

	/**
	 * Whether the document is in tabela (MovCliente or MovEnc); if not, the listener gets the
	 * error (ImprimeDocs would print an empty receipt).
	 */
	private boolean ExisteDoc(String tabela, String Tipo, String Numero, String Ano) {
		// A shared connection is used as it is and left open for its owner. Otherwise a private
		// one is opened and closed in the finally block, even when Conta throws.
		DB_Empresa db = mDbe;
		if (db == null) {
			db = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			db.open();
		}
		long n;
		try {
			n = db.Conta(tabela, "Tipo=? and Numero=? and Ano=?", new String[] {Tipo, Numero, Ano});
		} finally {
			if (mDbe == null)
				db.close();
		}
		if (n > 0)
			return true;
		if (onImprimiu != null)
			onImprimiu.onImprimiu("O documento " + Tipo + " " + Ano + "/" + Numero + " não existe!", "");
		return false;
	}

	/**
	 * An ImprimeDocs that prints on a new ImpressoraPDF writing the file named from nome and
	 * partes, and passes its outcome to the listener.
	 */
	private ImprimeDocs NovaImpressao(String nome, String... partes) {
		// Null parts count as empty. E.g. ("Extrato", "C 1", null, "x/y") gives "Extrato_C
		// 1__x/y", then "Extrato_C_1__x_y.pdf" once every character outside letters, digits, '_'
		// and '-' becomes '_'.
		StringBuilder sb = new StringBuilder(nome);
		for (String p : partes)
			sb.append('_').append(p == null ? "" : p.trim());
		String nomeFicheiro = sb.toString().replaceAll("[^A-Za-z0-9_-]", "_") + ".pdf";

		final ImpressoraPDF impressora = new ImpressoraPDF(m_ctx,
				new File(new File(m_ctx.getFilesDir(), PastaPDF), nomeFicheiro));
		ImprimeDocs docs = new ImprimeDocs(m_ctx, pgPrint, false, impressora);
		docs.setDBEmpresa(mDbe);
		docs.setOnImprimiuListener(new ImprimeDocs.onImprimiuListener() {
			@Override
			public void onImprimiu(String msg) {
				// The captured printer is the one this ImprimeDocs writes on, so Terminou reads
				// the error and written state of this print only.
				Terminou(impressora, msg);
			}
		});
		return docs;
	}

	/**
	 * Called by ImprimeDocs when its printing ends; msg is its last error ("" when none, null when
	 * an exception had no message).
	 */
	private void Terminou(ImpressoraPDF impressora, String msg) {
		String erro;
		// Errors are taken in this order: ImprimeDocs' message, then the printer's own error, then
		// the written flag. E.g. "", "", not written and nothing printed gives "Não existem
		// registos a imprimir!".
		if (msg == null)
			erro = "Não foi possível imprimir o documento!";
		else
			erro = msg.trim();
		if (erro.length() == 0)
			erro = impressora.getLastErrorMessage().trim();
		if (erro.length() == 0 && !impressora.Gravou()) {
			// Content that never reached EndPrinterTask means the printing stopped on an error.
			erro = impressora.TemConteudo() ? "Não foi possível imprimir o documento!" : "Não existem registos a imprimir!";
		}

		if (erro.length() > 0) {
			// A failed print never leaves a file for the listener: any file already at the path,
			// even one from an earlier print, is deleted. Deleting a file that is not there does
			// nothing.
			impressora.getFicheiro().delete();
			if (onImprimiu != null)
				onImprimiu.onImprimiu(erro, "");
		} else if (onImprimiu != null) {
			onImprimiu.onImprimiu("", impressora.getFicheiro().getAbsolutePath());
		}
	}

	/**
	 * The printer ImprimeDocs prints on for the PDF model: the same text layout as the receipt
	 * printer (getPrintCols() columns, L/R/C place text at columns of the current line, NewLine
	 * ends it), drawn in Courier on pages 80 mm wide. Each cut (ShowList with corta) ends a page,
	 * whose height follows its lines; EndPrinterTask writes the file. Bold is kept; font sizes
	 * are not. QR codes are drawn; bar codes are written as their text.
	 */
	private static class ImpressoraPDF extends BluetoothPrinter {

		private static final int COLUNAS = 48;
		/** Width in dots of the 80 mm receipt printer (PrintImage bitmaps are sized for it). */
		private static final float PONTOS = 576f;
		/**
		 * 80 mm in PDF points (1/72 inch), about 226.8 pt.
		 */
		private static final float LARGURA = 80f * 72f / 25.4f;
		private static final float MARGEM = 8f;
		/**
		 * Courier glyphs are 0.6 em wide, so this size makes 48 characters fill the width between
		 * the margins: 210.8 / 28.8 is about 7.32 pt. ENTRELINHA is then about 9.15 pt.
		 */
		private static final float TAMANHO = (LARGURA - 2 * MARGEM) / (COLUNAS * 0.6f);
		private static final float ENTRELINHA = TAMANHO * 1.25f;
		/** Pages stay under the 200-inch limit of PDF readers. */
		private static final float ALTURA_MAX = 14000f;

		/** One printed line: its text and, at each position, 'B' where it is bold. */
		private static class Linha {
			String texto;
			/**
			 * Always the same length as texto; Coloca and NewLine change both together.
			 */
			String negrito;
			Linha(String texto, String negrito) { this.texto = texto; this.negrito = negrito; }
		}

		private final File m_ficheiro;
		private onPrinterReadyListener m_onPrinterReady;
		private String m_erro = "";
		private boolean m_negrito = false;
		private final StringBuilder m_linha = new StringBuilder();
		/**
		 * Invariant: same length as m_linha at all times. DesenhaLinha reads both with the same
		 * indices.
		 */
		private final StringBuilder m_linhaNegrito = new StringBuilder();
		/** Lines (Linha) and images (Bitmap) since the last cut. */
		private List<Object> m_pagina = new ArrayList<Object>();
		private final List<List<Object>> m_paginas = new ArrayList<List<Object>>();
		/**
		 * Lets EndPrinterTask skip writing again when no page was cut since the last write.
		 */
		private int m_paginasGravadas = 0;
		private boolean m_gravou = false;
		/**
		 * Caches, per character, whether Courier can encode it, so each character is tried only
		 * once per printer.
		 */
		private final HashMap<Character, Boolean> m_codificaveis = new HashMap<Character, Boolean>();

		ImpressoraPDF(Context ctx, File ficheiro) {
			super(ctx, BluetoothPrinter.modPDFDocument, "");
			m_ficheiro = ficheiro;
		}

		File getFicheiro() { return m_ficheiro; }

		/** Whether EndPrinterTask wrote the file. */
		boolean Gravou() { return m_gravou; }

		/** Whether any text or image was printed. */
		boolean TemConteudo() {
			// An unfinished page or line counts, even if it holds only blank lines.
			if (!m_pagina.isEmpty() || m_linha.toString().trim().length() > 0)
				return true;
			return !m_paginas.isEmpty();
		}

		@Override
		public void setOnPrinterReadyListener(onPrinterReadyListener l) {
			m_onPrinterReady = l;
		}

		/** Makes the PDF folder; the listener is told on the calling thread. */
		@Override
		public void InitPrinter() {
			File pasta = m_ficheiro.getParentFile();
			// mkdirs also creates the files dir's missing parents; an existing folder is accepted
			// as it is.
			boolean ok = pasta.isDirectory() || pasta.mkdirs();
			m_erro = ok ? "" : "Não foi possível criar a pasta " + pasta.getAbsolutePath();
			if (m_onPrinterReady != null)
				m_onPrinterReady.onPrinterReady(ok, ok ? 0 : -1, m_erro);
		}

		@Override
		public String getLastErrorMessage() { return m_erro; }

		@Override
		public int getPrinterModel() { return BluetoothPrinter.modPDFDocument; }

		@Override
		public int getPrintCols() { return COLUNAS; }

		@Override
		public float getPaperWidth() { return PONTOS; }

		@Override
		public void PFont(int fonte, int tamanho) {
		}

		@Override
		public void PFont(int tamanho) {
		}

		@Override
		public void SetBold(int bold) { m_negrito = bold > 0; }

		@Override
		public void L(String texto) { L(texto, 0); }

		/** Text from column coluna; a '\n' in it goes on to the next line at the same column. */
		@Override
		public void L(String texto, int coluna) {
			// For example, "a\nb" at column 5 puts "a" at column 5, ends the line, then puts "b"
			// at column 5. A trailing '\n' leaves a new, empty line.
			String[] partes = texto.split("\n", -1);
			for (int i = 0; i < partes.length; i++) {
				if (i > 0)
					NewLine();
				Coloca(partes[i], coluna);
			}
		}

		/** Text from column ini, cut to fit before column fim. */
		@Override
		public void L(String texto, int ini, int fim) {
			// E.g. "abcdef" from 10 to 14 becomes "abcd" at column 10. If fim is before ini, the
			// text is cut to nothing.
			Coloca(texto.length() > fim - ini ? texto.substring(0, Math.max(0, fim - ini)) : texto, ini);
		}

		@Override
		public void R(String texto) { R(texto, getPrintCols()); }

		/** Text ending just before column coluna. */
		@Override
		public void R(String texto, int coluna) { Coloca(texto, coluna - texto.length()); }

		/** Text centred between columns ini and fim. */
		@Override
		public void C(String texto, int ini, int fim) {
			// E.g. "AB" between 0 and 48 starts at 0 + 46/2 = 23. Text wider than the range starts
			// at ini.
			Coloca(texto, ini + Math.max(0, (fim - ini - texto.length()) / 2));
		}

		@Override
		public void NewLine() {
			// Trailing blanks are cut from the text and the mask at the same point. An all-blank
			// line becomes an empty Linha, which still takes one row.
			int n = m_linha.length();
			while (n > 0 && m_linha.charAt(n - 1) == ' ')
				n--;
			m_pagina.add(new Linha(m_linha.substring(0, n), m_linhaNegrito.substring(0, n)));
			m_linha.setLength(0);
			m_linhaNegrito.setLength(0);
		}

		/** Text wrapped at word boundaries to the line width, one line per row. */
		@Override
		public String JustNaoCorta(String texto) {
			StringBuilder r = new StringBuilder();
			for (String paragrafo : texto.split("\n", -1)) {
				if (r.length() > 0)
					r.append('\n');
				int tam = 0;
				// A blank paragraph yields one empty word, so the empty row is kept. A word longer
				// than 48 goes on its own row unbroken, and DesenhaPagina later splits it every 48
				// characters. E.g. with 45 used, "abc" needs 45+1+3 = 49 > 48 and starts a new
				// row.
				for (String palavra : paragrafo.trim().split(" +")) {
					if (tam > 0 && tam + 1 + palavra.length() > COLUNAS) {
						r.append('\n');
						tam = 0;
					} else if (tam > 0) {
						r.append(' ');
						tam++;
					}
					r.append(palavra);
					tam += palavra.length();
				}
			}
			return r.toString();
		}

		/** Wrapped text, each row ended; novaLinha ends the current line first. */
		@Override
		public void LMultiLine(String texto, boolean novaLinha) {
			if (novaLinha)
				NewLine();
			for (String s : JustNaoCorta(texto).split("\n", -1)) {
				L(s);
				NewLine();
			}
		}

		/** The QR code of dados, tamanho mm wide (at most the paper's width), then its caption centred. */
		@Override
		public void printQRCode(String dados, int tamanho, String legenda) {
			// The side is in bitmap dots and capped at the paper width, e.g. tamanho 30 gives 30 ×
			// 576 / 72 = 240.
			int lado = (int) Math.min(PONTOS, tamanho * PONTOS / 72f);
			try {
				// The matrix's own width and height are used below instead of lado, since the
				// writer may return a different size.
				BitMatrix m = new QRCodeWriter().encode(dados, BarcodeFormat.QR_CODE, lado, lado);
				int[] pixels = new int[m.getWidth() * m.getHeight()];
				for (int y = 0; y < m.getHeight(); y++)
					for (int x = 0; x < m.getWidth(); x++)
						pixels[y * m.getWidth() + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
				PrintImage(Bitmap.createBitmap(pixels, m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888), 1);
			} catch (WriterException e) {
				e.printStackTrace();
				// The caption is still printed after a failure. Terminou shows this message only
				// when ImprimeDocs reports none of its own.
				m_erro = "Não foi possível gerar o QR-Code: " + e.getMessage();
			}
			C(legenda, 0, COLUNAS);
			NewLine();
		}

		/** The bar code's text, centred. */
		@Override
		public void printBarCode1D(String dados, int tipo, int altura, float largura, boolean comTexto) {
			// Type, height and width are ignored; only the data is shown.
			FechaLinha();
			C(dados, 0, COLUNAS);
			NewLine();
		}

		@Override
		public void PrintImage(Bitmap bmp, int alinha) {
			// The pending line is ended first, so the text before the image stays above it.
			FechaLinha();
			m_pagina.add(bmp);
		}

		@Override
		public void PrintImage(Bitmap bmp, int alinha, int x, int y) {
			PrintImage(bmp, alinha);
		}

		/** With corta, what was printed since the last cut becomes a page. */
		@Override
		public void ShowList(boolean imprime, boolean corta) {
			// Without imprime, nothing happens, and the pending line stays in the buffer.
			if (!imprime)
				return;
			FechaLinha();
			if (corta)
				Corta();
		}

		/** Ends the print: the last page is cut and the file written with every page. */
		@Override
		public void EndPrinterTask() {
			FechaLinha();
			Corta();
			// Nothing new to write, e.g. a print with no content, leaves m_gravou false, so
			// Terminou reports that there are no records.
			if (m_paginas.size() == m_paginasGravadas)
				return;
			try {
				Grava();
				// m_paginas keeps every cut, so a later write saves all pages again, not only the
				// new ones.
				m_paginasGravadas = m_paginas.size();
				m_gravou = true;
			} catch (Exception e) {
				e.printStackTrace();
				m_erro = "Não foi possível gravar o PDF: " + e.getMessage();
				m_gravou = false;
			}
		}

		// Ends the current line if it holds text.
		private void FechaLinha() {
			if (m_linha.length() > 0)
				NewLine();
		}

		// Closes the current page when it has something printed on it.
		private void Corta() {
			boolean temTexto = false;
			for (Object o : m_pagina) {
				// A cut holding only blank lines is dropped, but the buffer is reset in any case,
				// so those lines are lost.
				if (o instanceof Bitmap || ((Linha) o).texto.trim().length() > 0) {
					temTexto = true;
					break;
				}
			}
			if (temTexto)
				m_paginas.add(m_pagina);
			m_pagina = new ArrayList<Object>();
		}

		// Writes texto over the current line from column coluna, padding with spaces.
		private void Coloca(String texto, int coluna) {
			coluna = Math.max(0, coluna);
			while (m_linha.length() < coluna) {
				m_linha.append(' ');
				m_linhaNegrito.append(' ');
			}
			// Overwrites and extends the line, e.g. "abcdef" with Coloca("XY", 2) becomes
			// "abXYef".
			m_linha.replace(coluna, coluna + texto.length(), texto);
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < texto.length(); i++)
				b.append(m_negrito ? 'B' : ' ');
			m_linhaNegrito.replace(coluna, coluna + texto.length(), b.toString());
		}

		// Writes every page to the file.
		private void Grava() throws IOException {
			PDDocument doc = new PDDocument();
			try {
				for (List<Object> pagina : m_paginas)
					DesenhaPagina(doc, pagina);
				doc.save(m_ficheiro);
			} finally {
				// The document is closed even when saving fails; the exception goes on to
				// EndPrinterTask.
				doc.close();
			}
		}

		// Height on the page of a line (lines longer than the width go on below) or an image.
		private float Altura(Object o) {
			if (o instanceof Bitmap)
				return ((Bitmap) o).getHeight() * (LARGURA - 2 * MARGEM) / PONTOS + ENTRELINHA / 2;
			int n = ((Linha) o).texto.length();
			// One row per 48 characters, rounded up, and at least one: e.g. 50 characters take 2
			// rows, about 18.3 pt.
			return ENTRELINHA * Math.max(1, (n + COLUNAS - 1) / COLUNAS);
		}

		// Draws one cut's lines, over several pages when they are longer than ALTURA_MAX.
		private void DesenhaPagina(PDDocument doc, List<Object> itens) throws IOException {
			int ini = 0;
			while (ini < itens.size()) {
				float altura = 0;
				int fim = ini;
				// The first item is always taken, so an item taller than ALTURA_MAX gets a page to
				// itself and the loop still moves on.
				while (fim < itens.size() && (fim == ini || altura + Altura(itens.get(fim)) <= ALTURA_MAX)) {
					altura += Altura(itens.get(fim));
					fim++;
				}
				// Each page is as tall as its contents plus both margins, so page heights vary.
				PDPage page = new PDPage(new PDRectangle(LARGURA, altura + 2 * MARGEM));
				doc.addPage(page);
				PDPageContentStream cs = new PDPageContentStream(doc, page);
				try {
					// PDF y grows upwards, so drawing starts at the top and y moves down.
					float y = altura + MARGEM;
					for (int i = ini; i < fim; i++) {
						Object o = itens.get(i);
						if (o instanceof Bitmap) {
							Bitmap bmp = (Bitmap) o;
							float esc = (LARGURA - 2 * MARGEM) / PONTOS;
							float w = bmp.getWidth() * esc;
							float h = bmp.getHeight() * esc;
							PDImageXObject img = LosslessFactory.createFromImage(doc, bmp);
							// The image is centred horizontally. An image wider than the paper
							// keeps its size, with its left edge held at the margin.
							cs.drawImage(img, MARGEM + Math.max(0, (LARGURA - 2 * MARGEM - w) / 2), y - h, w, h);
							y -= Altura(o);
						} else {
							Linha l = (Linha) o;
							// An empty line still moves down one row, since the loop below does
							// not run for it.
							if (l.texto.length() == 0)
								y -= ENTRELINHA;
							for (int p = 0; p < l.texto.length(); p += COLUNAS) {
								int q = Math.min(l.texto.length(), p + COLUNAS);
								// The baseline sits TAMANHO below the top of the row.
								DesenhaLinha(cs, l.texto.substring(p, q), l.negrito.substring(p, q), y - TAMANHO);
								y -= ENTRELINHA;
							}
						}
					}
				} finally {
					cs.close();
				}
				ini = fim;
			}
		}

		// Draws a line at baseline y, one run per stretch of the same weight; blanks are skipped.
		private void DesenhaLinha(PDPageContentStream cs, String texto, String negrito, float y) throws IOException {
			// Each run starts at its own column, i × 0.6 em, so bold and normal runs stay aligned
			// in the monospaced grid.
			float larguraCar = TAMANHO * 0.6f;
			int i = 0;
			while (i < texto.length()) {
				int j = i;
				boolean b = negrito.charAt(i) == 'B';
				// For example, "Total 10" with mask "BBBBB   " is drawn as "Total" in bold at
				// column 0, then " 10" in plain text at column 5.
				while (j < texto.length() && (negrito.charAt(j) == 'B') == b)
					j++;
				String parte = Codificavel(texto.substring(i, j));
				if (parte.trim().length() > 0) {
					cs.beginText();
					cs.setFont(b ? PDType1Font.COURIER_BOLD : PDType1Font.COURIER, TAMANHO);
					cs.newLineAtOffset(MARGEM + i * larguraCar, y);
					cs.showText(parte);
					cs.endText();
				}
				i = j;
			}
		}

		// The text with control characters as blanks and characters WinAnsi cannot encode as '?'.
		private String Codificavel(String texto) {
			StringBuilder sb = new StringBuilder(texto.length());
			for (int i = 0; i < texto.length(); i++) {
				char c = texto.charAt(i);
				// Control characters become blanks, not nothing, so the columns after them keep
				// their places.
				if (c < ' ') {
					sb.append(' ');
					continue;
				}
				Boolean ok = m_codificaveis.get(c);
				if (ok == null) {
					try {
						// encode throws for a character the font's encoding lacks; the result is
						// cached in m_codificaveis.
						PDType1Font.COURIER.encode(String.valueOf(c));
						ok = true;
					} catch (Exception e) {
						ok = false;
					}
					m_codificaveis.put(c, ok);
				}
				sb.append(ok ? c : '?');
			}
			return sb.toString();
		}
	}
}
