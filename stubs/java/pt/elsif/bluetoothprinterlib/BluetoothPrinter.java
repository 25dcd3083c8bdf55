// Stand-in for pt.elsif.bluetoothprinterlib.BluetoothPrinter, the maker's library for a Bluetooth
// receipt printer (a device, not available here). Instead of printing, it appends what it is
// asked to print, as plain text, to <context files dir>/bluetoothprinter.txt
// (Context.getFilesDir()). Fonts and bold have no plain-text form and are not shown.
package pt.elsif.bluetoothprinterlib;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Lays out text a line at a time: L/R/C place text at columns of the current line, NewLine ends
 * it, ShowList sends the lines gathered so far to the printer (here the text file).
 */
public class BluetoothPrinter {

	/** Printer models (MainMod.config_PrinterModel). */
	private static final int modBluetooth80mm = 0;
	public static final int modSunmiV2 = 1;
	public static final int modPDFDocument = 2;

	/** Model lists for Esel ("key:name;" records). */
	public static final String ListaModeloImpressora = modBluetooth80mm + ":Bluetooth 80mm;" + modSunmiV2 + ":Sunmi V2;";
	public static final String ListaModeloImpressora_Adic1 = modPDFDocument + ":PDF;";

	/** Font id for PFont. */
	public static final int ZFONT_Warwick_P4 = 4;

	/** Told whether InitPrinter reached the printer. */
	public interface onPrinterReadyListener {
		void onPrinterReady(boolean ok, int dllReturn, String message);
	}

	private final Context m_ctx;
	private final int m_modelo;
	private final String m_endereco;
	private onPrinterReadyListener m_onPrinterReady;
	private String m_erro = "";
	private final List<String> m_linhas = new ArrayList<String>();
	private final StringBuilder m_linha = new StringBuilder();

	public BluetoothPrinter(Context ctx, int modelo, String endereco) {
		m_ctx = ctx;
		m_modelo = modelo;
		m_endereco = endereco;
	}

	public void setOnPrinterReadyListener(onPrinterReadyListener l) {
		m_onPrinterReady = l;
	}

	/**
	 * Opens the printer (the output file) and tells the listener, on the calling thread. A printer
	 * with no address can't be reached: that fails and nothing is written.
	 */
	public void InitPrinter() {
		List<String> l = new ArrayList<String>();
		l.add("=== Impressora " + m_endereco + " ===");
		String erro = m_endereco == null || m_endereco.trim().isEmpty() ? "Não foi indicado o endereço da impressora." : Grava(m_ctx, l);
		m_erro = erro == null ? "" : erro;
		if (m_onPrinterReady != null)
			m_onPrinterReady.onPrinterReady(erro == null, erro == null ? 0 : -1, m_erro);
	}

	public String getLastErrorMessage() {
		return m_erro;
	}

	public int getPrinterModel() {
		return m_modelo;
	}

	/** Characters per line: 32 on the 58 mm Sunmi V2, 48 on the others. */
	public int getPrintCols() {
		return m_modelo == modSunmiV2 ? 32 : 48;
	}

	/** Printable width in dots (203 dpi): 384 on 58 mm paper, 576 on 80 mm. */
	public float getPaperWidth() {
		return m_modelo == modSunmiV2 ? 384f : 576f;
	}

	public void PFont(int fonte, int tamanho) {
	}

	public void PFont(int tamanho) {
	}

	public void SetBold(int bold) {
	}

	/** Text at the start of the current line. */
	public void L(String texto) {
		L(texto, 0);
	}

	/** Text from column coluna; a '\n' in it goes on to the next line at the same column. */
	public void L(String texto, int coluna) {
		String[] partes = texto.split("\n", -1);
		for (int i = 0; i < partes.length; i++) {
			if (i > 0)
				NewLine();
			Coloca(partes[i], coluna);
		}
	}

	/** Text from column ini, cut to fit before column fim. */
	public void L(String texto, int ini, int fim) {
		Coloca(texto.length() > fim - ini ? texto.substring(0, Math.max(0, fim - ini)) : texto, ini);
	}

	/** Text ending at the right edge. */
	public void R(String texto) {
		R(texto, getPrintCols());
	}

	/** Text ending just before column coluna. */
	public void R(String texto, int coluna) {
		Coloca(texto, coluna - texto.length());
	}

	/** Text centred between columns ini and fim. */
	public void C(String texto, int ini, int fim) {
		Coloca(texto, ini + Math.max(0, (fim - ini - texto.length()) / 2));
	}

	public void NewLine() {
		int n = m_linha.length();
		while (n > 0 && m_linha.charAt(n - 1) == ' ')
			n--;
		m_linhas.add(m_linha.substring(0, n));
		m_linha.setLength(0);
	}

	/** Text wrapped at word boundaries to the line width, one line per row. */
	public String JustNaoCorta(String texto) {
		StringBuilder r = new StringBuilder();
		int cols = getPrintCols();
		for (String paragrafo : texto.split("\n", -1)) {
			if (r.length() > 0)
				r.append('\n');
			int tam = 0;
			for (String palavra : paragrafo.trim().split(" +")) {
				if (tam > 0 && tam + 1 + palavra.length() > cols) {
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
	public void LMultiLine(String texto, boolean novaLinha) {
		if (novaLinha)
			NewLine();
		for (String s : JustNaoCorta(texto).split("\n", -1)) {
			L(s);
			NewLine();
		}
	}

	public void printQRCode(String dados, int tamanho, String legenda) {
		FechaLinha();
		m_linhas.add("[QR-Code " + dados + "]");
		C(legenda, 0, getPrintCols());
		NewLine();
	}

	public void printBarCode1D(String dados, int tipo, int altura, float largura, boolean comTexto) {
		FechaLinha();
		m_linhas.add("[Codigo de barras " + dados + "]");
		if (comTexto) {
			C(dados, 0, getPrintCols());
			NewLine();
		}
	}

	public void PrintImage(Bitmap bmp, int alinha) {
		FechaLinha();
		m_linhas.add("[Imagem " + bmp.getWidth() + "x" + bmp.getHeight() + "]");
	}

	public void PrintImage(Bitmap bmp, int alinha, int x, int y) {
		PrintImage(bmp, alinha);
	}

	/** Prints the lines gathered so far (imprime) and cuts the paper (corta); printed lines are cleared. */
	public void ShowList(boolean imprime, boolean corta) {
		if (!imprime)
			return;
		FechaLinha();
		if (corta)
			m_linhas.add("--- corte ---");
		String erro = Grava(m_ctx, m_linhas);
		if (erro != null)
			m_erro = erro;
		m_linhas.clear();
	}

	/** Ends the print task: what is still gathered is printed and cut. */
	public void EndPrinterTask() {
		FechaLinha();
		if (!m_linhas.isEmpty())
			ShowList(true, true);
	}

	/** Opens the cash drawer attached to the printer at that address. */
	public static void OpenCaixa(Context ctx, String endereco, int modelo) {
		List<String> l = new ArrayList<String>();
		l.add("[Abrir gaveta " + endereco + " (modelo " + modelo + ")]");
		Grava(ctx, l);
	}

	// Ends the current line if it holds text.
	private void FechaLinha() {
		if (m_linha.length() > 0)
			NewLine();
	}

	// Writes texto over the current line from column coluna, padding with spaces.
	private void Coloca(String texto, int coluna) {
		coluna = Math.max(0, coluna);
		while (m_linha.length() < coluna)
			m_linha.append(' ');
		m_linha.replace(coluna, coluna + texto.length(), texto);
	}

	// Appends the lines to the output file; returns the error message, or null.
	private static String Grava(Context ctx, List<String> linhas) {
		File f = new File(ctx.getFilesDir(), "bluetoothprinter.txt");
		try (Writer w = new OutputStreamWriter(new FileOutputStream(f, true), StandardCharsets.UTF_8)) {
			for (String s : linhas)
				w.write(s + "\n");
			return null;
		} catch (IOException e) {
			return e.getMessage();
		}
	}
}
