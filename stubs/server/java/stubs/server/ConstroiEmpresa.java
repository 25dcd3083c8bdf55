// Stands in for the company's back-office server (SQLToSQLite_AVVendedor): builds, for one seller,
// the plain SQLite company file the app downloads at a full import.
package stubs.server;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The seller's company file: every company table (empresa.sql), filled from the back office with
 * what this seller works with. Every shipped row carries RegistoServer=1, so the device neither
 * counts it as pending nor sends it back.
 */
public class ConstroiEmpresa {

	/** Movement tables that travel only for the documents listed in temp.DocsEnvio. */
	private static final String[] TABELAS_DOCS = {"MovCliente", "MovProduto", "DadosTransporte", "ImpostosMovProduto", "ImpostosMovTerceiro",
			"MovProdutoOutrosDados"};
	/** Movement tables that stay empty: the device starts them. */
	private static final String[] TABELAS_VAZIAS = {"Atribui", "AtribuiIvaCaixa", "AtribuiPP", "HistoricoGuias", "ImgAux", "ImpDocImpostosMovProduto",
			"LinRec", "MovBanco", "MovCaixa", "MovEnc", "MovEncLin", "MovFornece", "MovProduto_Ligacoes", "Tbc_Movimentos",
			"ECU4_EPagamentos_Transactions"};

	/**
	 * Builds the company file of vendedor into destino. imagens asks for product pictures of
	 * imgSize pixels, their text scaled by ftSize (1-10).
	 */
	static void Constroi(BaseBackOffice base, File destino, String vendedor, String deviceid, boolean imagens, int imgSize, int ftSize) throws Exception {
		if (destino.exists() && !destino.delete())
			throw new Exception("Não foi possível substituir " + destino.getName());
		String localizacao;
		try (Connection bo = base.Liga()) {
			localizacao = BaseBackOffice.Valor(bo, "Select Localizacao from ConfiguraExportVendedores Where Vendedor=?", vendedor);
			// The series the seller will issue this year must have their AT validation code.
			synchronized (base.m_escrita) {
				GaranteSeries(bo, vendedor, BaseBackOffice.Agora("yyyy"));
			}
		}

		try (Connection c = BaseBackOffice.LigaFicheiro(destino)) {
			c.setAutoCommit(false);
			BaseBackOffice.ExecutaScript(c, "empresa.sql");
			c.commit();
			c.setAutoCommit(true);
			BaseBackOffice.Executa(c, "ATTACH DATABASE ? AS bo", base.Ficheiro().getAbsolutePath());
			c.setAutoCommit(false);

			// Documents the seller takes: his current transport guide and the open documents of
			// his clients (for receipts).
			BaseBackOffice.Executa(c, "Create Temp Table DocsEnvio (Tipo TEXT COLLATE NOCASE, Numero TEXT COLLATE NOCASE, Ano TEXT COLLATE NOCASE)");
			BaseBackOffice.Executa(c, "Insert Into temp.DocsEnvio (Tipo, Numero, Ano) Select LastGuiaTipo, LastGuiaNum, LastGuiaAno "
					+ "from bo.ConfiguraExportVendedores Where Vendedor=? and IfNull(LastGuiaTipo,'')<>''", vendedor);
			BaseBackOffice.Executa(c, "Insert Into temp.DocsEnvio (Tipo, Numero, Ano) Select M.Tipo, M.Numero, M.Ano from bo.MovCliente M "
					+ "Inner Join bo.Clientes C on C.Codigo=M.Codigo Where (IfNull(C.Vendedor,'')='' or C.Vendedor=?) "
					+ "and M.Afecta in ('D+','D-','C+','C-') and IfNull(M.Estado,'N')<>'A' and Round(M.SaldoDoc,4)>0", vendedor);

			Map<String, String> filtros = new LinkedHashMap<String, String>();
			filtros.put("ConfiguraExportVendedores", "Vendedor=?");
			filtros.put("TabVendedorTipos", "Vendedor=?");
			filtros.put("Clientes", "(IfNull(Vendedor,'')='' or Vendedor=?)");
			filtros.put("ProdutosExistencias", "Localizacao=?");
			filtros.put("TipoMovHash", "Tipo in (Select Tipo from bo.TabVendedorTipos Where Vendedor=?)");
			filtros.put("MovCliente", "Exists (Select 1 from temp.DocsEnvio D Where D.Tipo=T.Tipo and D.Numero=T.Numero and D.Ano=T.Ano)");
			// Only the lines of the guide: the open invoices travel as headers, for receipts.
			String soGuia = "Exists (Select 1 from bo.ConfiguraExportVendedores V Where V.Vendedor=? and V.LastGuiaTipo=T.Tipo "
					+ "and V.LastGuiaNum=T.Numero and V.LastGuiaAno=T.Ano)";
			for (String t : TABELAS_DOCS)
				if (!filtros.containsKey(t))
					filtros.put(t, soGuia);

			List<String> tabelas = new ArrayList<String>();
			try (Statement s = c.createStatement();
					ResultSet rs = s.executeQuery("Select name from main.sqlite_master Where type='table' and name not like 'sqlite_%' Order by name")) {
				while (rs.next())
					tabelas.add(rs.getString(1));
			}
			for (String t : tabelas) {
				if (Contem(TABELAS_VAZIAS, t) || !BaseBackOffice.ExisteTabela(c, "bo", t))
					continue;
				List<String> cols = BaseBackOffice.Colunas(c, "main", t);
				String lista = String.join(", ", cols);
				String sql = "Insert Into main." + t + " (" + lista + ") Select " + lista + " from bo." + t + " T";
				String filtro = filtros.get(t);
				if (filtro == null) {
					BaseBackOffice.Executa(c, sql);
				} else if (filtro.equals("Localizacao=?")) {
					BaseBackOffice.Executa(c, sql + " Where " + filtro, localizacao);
				} else if (filtro.contains("?")) {
					BaseBackOffice.Executa(c, sql + " Where " + filtro, vendedor);
				} else {
					BaseBackOffice.Executa(c, sql + " Where " + filtro);
				}
				if (cols.contains("RegistoServer"))
					BaseBackOffice.Executa(c, "Update main." + t + " Set RegistoServer=1");
			}

			// "Importado em": the day and time this file was made.
			BaseBackOffice.Executa(c, "Update main.ConfiguraExportVendedores Set DataUltExport=?, HoraUltExport=?",
					BaseBackOffice.Agora("yyyy-MM-dd"), BaseBackOffice.Agora("HH:mm:ss"));
			if (imagens)
				GeraImagens(c, imgSize, ftSize);
			else
				BaseBackOffice.Executa(c, "Update main.Produtos Set Img=x'', ImgHi=x'', TemImagem=0");
			c.commit();
			c.setAutoCommit(true);
			BaseBackOffice.Executa(c, "DETACH DATABASE bo");
			try (Statement s = c.createStatement()) {
				s.execute("VACUUM");
			}
		} catch (Exception e) {
			destino.delete();
			throw e;
		}

		// The van's stock as shipped is the initial stock of the new session: a top-up measures
		// what was sold from it.
		synchronized (base.m_escrita) {
			try (Connection bo = base.Liga()) {
				bo.setAutoCommit(false);
				BaseBackOffice.Executa(bo, "Update ProdutosExistencias Set QuantIni=QuantExiste Where Localizacao=?", localizacao);
				BaseBackOffice.Executa(bo, "Update ConfiguraExportVendedores Set DataUltExport=?, HoraUltExport=? Where Vendedor=?",
						BaseBackOffice.Agora("yyyy-MM-dd"), BaseBackOffice.Agora("HH:mm:ss"), vendedor);
				BaseBackOffice.RegistaSessao(bo, vendedor, deviceid, "I", destino.getName(), "ok");
				bo.commit();
			}
		}
	}

	/**
	 * Gives every document type of the seller, for that year, the validation code of its series
	 * (as AT would on communicating it), when it has none yet.
	 */
	static void GaranteSeries(Connection bo, String vendedor, String ano) throws Exception {
		List<String> tipos = new ArrayList<String>();
		try (PreparedStatement ps = BaseBackOffice.Prepara(bo, "Select V.Tipo from TabVendedorTipos V Inner Join TabTipoMov T on T.Codigo=V.Tipo "
				+ "Where V.Vendedor=? and T.ControloHash=1", vendedor); ResultSet rs = ps.executeQuery()) {
			while (rs.next())
				tipos.add(rs.getString(1));
		}
		for (String tipo : tipos) {
			if (!BaseBackOffice.Valor(bo, "Select Tipo from TabTipoMovSeriesAT Where Tipo=? and Ano=?", tipo, ano).isEmpty())
				continue;
			// In this stub the validation code is made up here from a SHA-256 of type, year and
			// company tax number, so it is always the same for those three values; AT itself
			// assigns the code when the series is communicated to it, and does not derive it from
			// these data.
			java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
			byte[] h = md.digest((tipo + "/" + ano + "/" + BaseBackOffice.Valor(bo, "Select ContribuinteEmpresa from ParamGeral")).getBytes("UTF-8"));
			String alfabeto = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
			StringBuilder codigo = new StringBuilder();
			for (int i = 0; i < 8; i++)
				codigo.append(alfabeto.charAt((h[i] & 0xFF) % alfabeto.length()));
			BaseBackOffice.Executa(bo, "Insert Into TabTipoMovSeriesAT (Tipo, Ano, CodigoValidacao) Values (?,?,?)", tipo, ano, codigo.toString());
		}
	}

	/** Product pictures: a tile with the short description (normal) and a darker one (pressed). */
	private static void GeraImagens(Connection c, int imgSize, int ftSize) throws Exception {
		System.setProperty("java.awt.headless", "true");
		int lado = Math.max(120, Math.min(480, imgSize <= 0 ? 120 : imgSize));
		int escala = Math.max(1, Math.min(10, ftSize <= 0 ? 1 : ftSize));
		List<String[]> produtos = new ArrayList<String[]>();
		try (Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("Select Codigo, Case When IfNull(DescricaoAgeMar,'')<>'' Then DescricaoAgeMar Else Descricao End from main.Produtos")) {
			while (rs.next())
				produtos.add(new String[] {rs.getString(1), rs.getString(2)});
		}
		for (String[] p : produtos) {
			BaseBackOffice.Executa(c, "Update main.Produtos Set Img=?, ImgHi=?, TemImagem=1 Where Codigo=?",
					Imagem(p[1], lado, escala, false), Imagem(p[1], lado, escala, true), p[0]);
		}
		// The touch screens' buttons: groups and families of products and clients, and the
		// blank picture (ImgAux '') the product screen fills empty places with.
		for (String t : new String[] {"TabGrupoPro", "TabFamPro", "TabGrupoCli", "TabFamCli"}) {
			List<String[]> linhas = new ArrayList<String[]>();
			try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("Select Codigo, Descricao from main." + t)) {
				while (rs.next())
					linhas.add(new String[] {rs.getString(1), rs.getString(2)});
			}
			for (String[] l : linhas)
				BaseBackOffice.Executa(c, "Update main." + t + " Set Img=?, ImgHi=? Where Codigo=?",
						Imagem(l[1], lado, escala, false), Imagem(l[1], lado, escala, true), l[0]);
		}
		BaseBackOffice.Executa(c, "Insert Into main.ImgAux (Chave, Img, ImgHi) Values ('', ?, ?)", Imagem("", lado, escala, false), Imagem("", lado, escala, true));
	}

	private static byte[] Imagem(String texto, int lado, int escala, boolean premido) throws Exception {
		BufferedImage img = new BufferedImage(lado, lado, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(premido ? new Color(0x1F, 0x4E, 0x79) : new Color(0x5B, 0x9B, 0xD5));
		g.fillRect(0, 0, lado, lado);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, lado / 10 + escala));
		FontMetrics fm = g.getFontMetrics();
		// The text wrapped word by word, centred.
		List<String> linhas = new ArrayList<String>();
		StringBuilder l = new StringBuilder();
		for (String palavra : texto.split(" ")) {
			if (l.length() > 0 && fm.stringWidth(l + " " + palavra) > lado - 8) {
				linhas.add(l.toString());
				l.setLength(0);
			}
			if (l.length() > 0)
				l.append(' ');
			l.append(palavra);
		}
		if (l.length() > 0)
			linhas.add(l.toString());
		int y = (lado - linhas.size() * fm.getHeight()) / 2 + fm.getAscent();
		for (String linha : linhas) {
			g.drawString(linha, (lado - fm.stringWidth(linha)) / 2, y);
			y += fm.getHeight();
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	static boolean Contem(String[] lista, String nome) {
		for (String s : lista)
			if (s.equalsIgnoreCase(nome))
				return true;
		return false;
	}
}
