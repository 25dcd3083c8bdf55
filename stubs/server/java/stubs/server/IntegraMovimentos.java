// Stands in for the company's back-office server (AVVendedor_DeviceToSQL): integrates the
// movements a seller's device uploaded (its company database, trimmed to the unsent rows) into the
// back office.
package stubs.server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Everything left in the uploaded file's movement tables is new. New clients get their definitive
 * codes (renamed through the file before it is copied); documents, receipts and settlements,
 * orders, cash and bank moves and tobacco readings are stored; stock of the van and balances of
 * settled documents are updated; the numbering of each series follows the device.
 */
public class IntegraMovimentos {

	/** Tables the device sends, with the columns naming the document each row belongs to. */
	private static final String[][] TABELAS = {
			{"MovCliente", "Tipo", "Numero", "Ano"},
			{"MovProduto", "Tipo", "Numero", "Ano"},
			{"ImpostosMovProduto", "Tipo", "Numero", "Ano"},
			{"ImpostosMovTerceiro", "Tipo", "Numero", "Ano"},
			{"DadosTransporte", "Tipo", "Numero", "Ano"},
			{"MovProdutoOutrosDados", "Tipo", "Numero", "Ano"},
			{"HistoricoGuias", "Tipo", "Numero", "Ano"},
			{"MovCaixa", "Tipo", "Numero", "Ano"},
			{"MovBanco", "Tipo", "Numero", "Ano"},
			{"MovEnc", "Tipo", "Numero", "Ano"},
			{"MovEncLin", "Tipo", "Numero", "Ano"},
			{"LinRec", "TipoRec", "NumRec", "AnoRec"},
			{"Atribui", "Tipo0", "Num0", "Ano0"},
			{"AtribuiPP", "Rec_Tipo", "Rec_Num", "Rec_Ano"},
			{"Tbc_Movimentos", "Tipo", "Numero", "Ano"},
			{"ECU4_EPagamentos_Transactions", "Tipo", "Numero", "Ano"},
			{"MovProduto_Ligacoes"}};

	/** Columns holding a client code; the second name, when given, is the client/supplier flag. */
	private static final String[][] CODIGOS_CLIENTE = {
			{"Clientes", "Codigo", ""}, {"MovCliente", "Codigo", ""}, {"MovEnc", "Codigo", "Clifor"}, {"Atribui", "Terceiro", "CliFor"},
			{"DadosTransporte", "Terceiro", "CliFor"}, {"HistoricoGuias", "Terceiro", "CliFor"}, {"ImpostosMovProduto", "Terceiro", "CliFor"},
			{"ImpostosMovTerceiro", "Terceiro", "CliFor"}, {"MovBanco", "Terceiro", "CliFor"}, {"MovEncLin", "Terceiro", "CliFor"},
			{"MovProduto", "Terceiro", "CliFor"}, {"LinRec", "Terceiro", "CliFor"}, {"ClienteProdutoValores", "Cliente", ""},
			{"ClientesMoradas", "Cliente", ""}};

	/**
	 * Integrates the uploaded file of vendedor. Returns the reply of AVVendedor_DeviceToSQL: "ok",
	 * or "clientes" + Base64("old,new;...") and/or "atribuic" + Base64(report lines split by ';').
	 */
	static String Integra(BaseBackOffice base, File ficheiro, String vendedor, String deviceid) throws Exception {
		Map<String, String> novos;
		List<String> relatorio;
		synchronized (base.m_escrita) {
			try (Connection c = base.Liga()) {
				BaseBackOffice.Executa(c, "ATTACH DATABASE ? AS up", ficheiro.getAbsolutePath());
				try {
					if (!BaseBackOffice.ExisteTabela(c, "up", "ConfiguraExportVendedores") || !BaseBackOffice.ExisteTabela(c, "up", "MovCliente"))
						throw new Exception("O ficheiro " + ficheiro.getName() + " não é uma base de dados de vendedor.");
					String doFicheiro = BaseBackOffice.Valor(c, "Select Vendedor from up.ConfiguraExportVendedores");
					if (!doFicheiro.equalsIgnoreCase(vendedor))
						throw new Exception("O ficheiro enviado é do vendedor " + doFicheiro + " e não do vendedor " + vendedor + ".");
					String localizacao = BaseBackOffice.Valor(c, "Select Localizacao from ConfiguraExportVendedores Where Vendedor=?", vendedor);

					c.setAutoCommit(false);
					try {
						novos = NovosClientes(c, deviceid);
						BaseBackOffice.Executa(c, "Insert Into main.TabPostal (" + ColunasComuns(c, "TabPostal", false) + ") Select "
								+ ColunasComuns(c, "TabPostal", true) + " from up.TabPostal U "
								+ "Where Not Exists (Select 1 from main.TabPostal P Where P.Codigo=U.Codigo)");
						MarcaIgnorados(c);
						relatorio = Atribuicoes(c);
						Existencias(c, localizacao);
						int docs = 0;
						for (String[] t : TABELAS)
							docs += Copia(c, t);
						ClienteProdutoValores(c);
						Numeracao(c);
						BaseBackOffice.RegistaSessao(c, vendedor, deviceid, "E", ficheiro.getName(),
								docs + " registos, " + novos.size() + " clientes novos, " + relatorio.size() + " falhas de atribuição");
						c.commit();
					} catch (Exception e) {
						c.rollback();
						throw e;
					} finally {
						c.setAutoCommit(true);
					}
				} finally {
					BaseBackOffice.Executa(c, "Drop Table If Exists temp.Ignorar");
					BaseBackOffice.Executa(c, "DETACH DATABASE up");
				}
			}
		}
		ficheiro.delete();

		if (novos.isEmpty() && relatorio.isEmpty())
			return "ok";
		StringBuilder r = new StringBuilder();
		if (!novos.isEmpty()) {
			StringBuilder lista = new StringBuilder();
			for (Map.Entry<String, String> e : novos.entrySet())
				lista.append(e.getKey()).append(',').append(e.getValue()).append(';');
			String b64 = Base64.getEncoder().encodeToString(lista.toString().getBytes(StandardCharsets.UTF_8));
			// The app splits the reply on "atribuic": the list must not contain it.
			while (b64.contains("atribuic")) {
				lista.append(';');
				b64 = Base64.getEncoder().encodeToString(lista.toString().getBytes(StandardCharsets.UTF_8));
			}
			r.append("clientes").append(b64);
		}
		if (!relatorio.isEmpty())
			r.append("atribuic").append(Base64.getEncoder().encodeToString(String.join(";", relatorio).getBytes(StandardCharsets.UTF_8)));
		return r.toString();
	}

	/**
	 * Clients of the file: known ones update the back office's record, the others get the next
	 * free code, are renamed through the whole file and stored. Returns device code -> new code.
	 */
	private static Map<String, String> NovosClientes(Connection c, String deviceid) throws Exception {
		Map<String, String> novos = new LinkedHashMap<String, String>();
		List<String> codigos = new ArrayList<String>();
		try (PreparedStatement ps = c.prepareStatement("Select Codigo from up.Clientes U Where" + PorEnviar(c, "Clientes") + "Order by NumRegisto");
				ResultSet rs = ps.executeQuery()) {
			while (rs.next())
				codigos.add(BaseBackOffice.Nn(rs.getString(1)));
		}
		for (String codigo : codigos) {
			if (!BaseBackOffice.Valor(c, "Select Codigo from main.Clientes Where Codigo=?", codigo).isEmpty()) {
				StringBuilder set = new StringBuilder();
				for (String col : BaseBackOffice.Colunas(c, "up", "Clientes")) {
					if (col.equalsIgnoreCase("NumRegisto") || col.equalsIgnoreCase("Codigo") || col.equalsIgnoreCase("RegistoServer")
							|| !Tem(BaseBackOffice.Colunas(c, "main", "Clientes"), col))
						continue;
					set.append(set.length() > 0 ? ", " : "").append(col).append("=(Select U.").append(col).append(" from up.Clientes U Where U.Codigo=?)");
				}
				int n = set.toString().split("\\?", -1).length - 1;
				Object[] args = new Object[n + 1];
				for (int i = 0; i <= n; i++)
					args[i] = codigo;
				BaseBackOffice.Executa(c, "Update main.Clientes Set " + set + " Where Codigo=?", args);
				continue;
			}
			String novo = ProximoCodigo(c);
			for (String[] r : CODIGOS_CLIENTE) {
				if (!BaseBackOffice.ExisteTabela(c, "up", r[0]) || !Tem(BaseBackOffice.Colunas(c, "up", r[0]), r[1]))
					continue;
				String sql = "Update up." + r[0] + " Set " + r[1] + "=? Where " + r[1] + "=?";
				if (!r[2].isEmpty() && Tem(BaseBackOffice.Colunas(c, "up", r[0]), r[2]))
					sql += " and IfNull(" + r[2] + ",'') in ('C','')";
				BaseBackOffice.Executa(c, sql, novo, codigo);
			}
			BaseBackOffice.Executa(c, "Insert Into main.Clientes (" + ColunasComuns(c, "Clientes", false) + ") Select "
					+ ColunasComuns(c, "Clientes", true) + " from up.Clientes U Where U.Codigo=?", novo);
			BaseBackOffice.Executa(c, "Insert Into ClientesNovosDevice (DeviceID, CodigoDevice, Codigo, DataSys) Values (?,?,?,?)", deviceid, codigo,
					novo, BaseBackOffice.Agora("yyyy-MM-dd HH:mm:ss"));
			novos.put(codigo, novo);
		}
		return novos;
	}

	/** The next client code: one above the highest numeric code of the back office and the file. */
	private static String ProximoCodigo(Connection c) throws Exception {
		long n = (long) Math.max(
				BaseBackOffice.Numero(c, "Select Max(Cast(Codigo as Integer)) from main.Clientes Where Codigo<>'' and Codigo Not Glob '*[^0-9]*'"),
				BaseBackOffice.Numero(c, "Select Max(Cast(Codigo as Integer)) from up.Clientes Where Codigo<>'' and Codigo Not Glob '*[^0-9]*'"));
		return String.valueOf(n + 1);
	}

	/** Documents of the file the back office already has (an export sent twice) are skipped. */
	private static void MarcaIgnorados(Connection c) throws Exception {
		BaseBackOffice.Executa(c, "Create Temp Table If Not Exists Ignorar (Tipo TEXT COLLATE NOCASE, Numero TEXT COLLATE NOCASE, Ano TEXT COLLATE NOCASE)");
		BaseBackOffice.Executa(c, "Delete from temp.Ignorar");
		for (String t : new String[] {"MovCliente", "MovEnc"}) {
			if (BaseBackOffice.ExisteTabela(c, "up", t))
				BaseBackOffice.Executa(c, "Insert Into temp.Ignorar (Tipo, Numero, Ano) Select U.Tipo, U.Numero, U.Ano from up." + t + " U "
						+ "Where Exists (Select 1 from main." + t + " M Where M.Tipo=U.Tipo and M.Numero=U.Numero and M.Ano=U.Ano)");
		}
	}

	private static String NaoIgnorado(String tipo, String numero, String ano) {
		return " Not Exists (Select 1 from temp.Ignorar I Where I.Tipo=U." + tipo + " and I.Numero=U." + numero + " and I.Ano=U." + ano + ") ";
	}

	/** Copies the new rows of one table; they are stored as sent (RegistoServer=1). */
	private static int Copia(Connection c, String[] t) throws Exception {
		if (!BaseBackOffice.ExisteTabela(c, "up", t[0]) || !BaseBackOffice.ExisteTabela(c, "main", t[0]))
			return 0;
		String sql = "Insert Into main." + t[0] + " (" + ColunasComuns(c, t[0], false) + ") Select " + ColunasComuns(c, t[0], true)
				+ " from up." + t[0] + " U Where " + PorEnviar(c, t[0]);
		if (t.length == 4 && Tem(BaseBackOffice.Colunas(c, "up", t[0]), t[1]))
			sql += " and" + NaoIgnorado(t[1], t[2], t[3]);
		return BaseBackOffice.Executa(c, sql);
	}

	/**
	 * Condition on alias U for the rows of the file not sent before. The export keeps the sent
	 * rows of some tables (Atribui) and whole tables without RegistoServer (AtribuiPP, MB WAY
	 * transactions): those rows count only when the back office has no identical one.
	 */
	private static String PorEnviar(Connection c, String tabela) throws Exception {
		List<String> cols = BaseBackOffice.Colunas(c, "up", tabela);
		if (Tem(cols, "RegistoServer"))
			return " IfNull(U.RegistoServer,0)<>1 ";
		StringBuilder sb = new StringBuilder(" Not Exists (Select 1 from main." + tabela + " M Where 1=1");
		List<String> principal = BaseBackOffice.Colunas(c, "main", tabela);
		for (String col : cols)
			if (!col.equalsIgnoreCase("NumRegisto") && Tem(principal, col))
				sb.append(" and M.").append(col).append(" IS U.").append(col);
		return sb.append(") ").toString();
	}

	/** Client prices of the file replace the back office's for the same client and product. */
	private static void ClienteProdutoValores(Connection c) throws Exception {
		if (!BaseBackOffice.ExisteTabela(c, "up", "ClienteProdutoValores"))
			return;
		BaseBackOffice.Executa(c, "Delete from main.ClienteProdutoValores Where Exists (Select 1 from up.ClienteProdutoValores U "
				+ "Where U.Cliente=main.ClienteProdutoValores.Cliente and U.Produto=main.ClienteProdutoValores.Produto and" + PorEnviar(c, "ClienteProdutoValores")
				+ ")");
		BaseBackOffice.Executa(c, "Insert Into main.ClienteProdutoValores (" + ColunasComuns(c, "ClienteProdutoValores", false) + ") Select "
				+ ColunasComuns(c, "ClienteProdutoValores", true) + " from up.ClienteProdutoValores U Where" + PorEnviar(c, "ClienteProdutoValores"));
	}

	/**
	 * Settlements of the file against documents the back office already had: their balance goes
	 * down by the amount settled, or the settlement is reported when the document is missing or its
	 * balance is short. Documents issued on the device come with their balance already settled.
	 */
	private static List<String> Atribuicoes(Connection c) throws Exception {
		List<String> relatorio = new ArrayList<String>();
		if (!BaseBackOffice.ExisteTabela(c, "up", "Atribui"))
			return relatorio;
		List<String[]> linhas = new ArrayList<String[]>();
		try (PreparedStatement ps = c.prepareStatement("Select Tipo0, Num0, Ano0, Tipo1, Num1, Ano1, Avalor from up.Atribui U "
				+ "Where IfNull(U.Estado,'N')<>'A' and" + PorEnviar(c, "Atribui") + "and" + NaoIgnorado("Tipo0", "Num0", "Ano0") + "Order by U.NumRegisto");
				ResultSet rs = ps.executeQuery()) {
			while (rs.next())
				linhas.add(new String[] {rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5), rs.getString(6),
						String.valueOf(rs.getDouble(7))});
		}
		for (String[] l : linhas) {
			double valor = Double.parseDouble(l[6]);
			for (int lado = 0; lado < 2; lado++) {
				String tipo = l[lado * 3], numero = l[lado * 3 + 1], ano = l[lado * 3 + 2];
				if (!BaseBackOffice.Valor(c, "Select Tipo from up.MovCliente Where Tipo=? and Numero=? and Ano=?", tipo, numero, ano).isEmpty())
					continue;
				String doc = tipo + " " + ano + "/" + numero;
				String origem = l[0] + " " + l[2] + "/" + l[1];
				String saldo = BaseBackOffice.Valor(c, "Select Round(SaldoDoc,2) from main.MovCliente Where Tipo=? and Numero=? and Ano=? "
						+ "and IfNull(Estado,'N')<>'A'", tipo, numero, ano);
				if (saldo.isEmpty()) {
					relatorio.add(origem + ": o documento " + doc + " não existe na sede");
				} else if (Double.parseDouble(saldo) + 0.005 < Math.round(valor * 100) / 100.0) {
					relatorio.add(origem + ": " + doc + " tem saldo " + String.format(java.util.Locale.US, "%.2f", Double.parseDouble(saldo))
							+ " inferior ao atribuído " + String.format(java.util.Locale.US, "%.2f", valor));
				} else {
					BaseBackOffice.Executa(c, "Update main.MovCliente Set SaldoDoc=Round(SaldoDoc-?,4) Where Tipo=? and Numero=? and Ano=?", valor,
							tipo, numero, ano);
				}
			}
		}
		return relatorio;
	}

	/** Stock moves of the new lines, on the line's warehouse (the van when it has none). */
	private static void Existencias(Connection c, String localizacao) throws Exception {
		List<Object[]> moves = new ArrayList<Object[]>();
		try (PreparedStatement ps = c.prepareStatement("Select U.Codigo, U.Localizacao, U.Ref0, U.Ref1, U.RefDtValidade, U.QuantNormal, "
				+ "Case When IfNull(U.AfectaSTK,'')<>'' Then U.AfectaSTK Else IfNull(T.AfectaStk,'') End "
				+ "from up.MovProduto U Left Outer Join main.TabTipoMov T on T.Codigo=U.Tipo "
				+ "Where IfNull(U.Estado,'N')<>'A' and" + PorEnviar(c, "MovProduto") + "and" + NaoIgnorado("Tipo", "Numero", "Ano"));
				ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				String afecta = BaseBackOffice.Nn(rs.getString(7));
				double q = rs.getDouble(6);
				double delta = afecta.equals("S+") || afecta.equals("E-") ? -q : afecta.equals("S-") || afecta.equals("E+") ? q : 0;
				if (delta == 0)
					continue;
				String loc = BaseBackOffice.Nn(rs.getString(2)).trim();
				moves.add(new Object[] {delta, BaseBackOffice.Nn(rs.getString(1)), loc.isEmpty() ? localizacao : loc, BaseBackOffice.Nn(rs.getString(3)),
						BaseBackOffice.Nn(rs.getString(4)), BaseBackOffice.Nn(rs.getString(5))});
			}
		}
		for (Object[] m : moves) {
			if (BaseBackOffice.Executa(c, "Update main.ProdutosExistencias Set QuantExiste=Round(QuantExiste+?,4) Where Codigo=? and Localizacao=? "
					+ "and Ref0=? and Ref1=? and RefDtValidade=?", m) == 0)
				BaseBackOffice.Executa(c, "Insert Into main.ProdutosExistencias (QuantExiste, Codigo, Localizacao, Ref0, Ref1, RefDtValidade, QuantIni) "
						+ "Values (?,?,?,?,?,?,0)", m);
		}
	}

	/** The last number, date and hash of each series go forward to what the device issued. */
	private static void Numeracao(Connection c) throws Exception {
		if (!BaseBackOffice.ExisteTabela(c, "up", "TipoMovHash"))
			return;
		List<String[]> l = new ArrayList<String[]>();
		try (PreparedStatement ps = c.prepareStatement("Select Tipo, Ano, UltNum, UltData, UltHash from up.TipoMovHash"); ResultSet rs = ps.executeQuery()) {
			while (rs.next())
				l.add(new String[] {rs.getString(1), rs.getString(2), BaseBackOffice.Nn(rs.getString(3)), BaseBackOffice.Nn(rs.getString(4)),
						BaseBackOffice.Nn(rs.getString(5))});
		}
		for (String[] h : l) {
			String atual = BaseBackOffice.Valor(c, "Select UltNum from main.TipoMovHash Where Tipo=? and Ano=?", h[0], h[1]);
			if (atual.isEmpty())
				BaseBackOffice.Executa(c, "Insert Into main.TipoMovHash (Tipo, Ano, UltNum, UltData, UltHash) Values (?,?,?,?,?)", (Object[]) h);
			else if (Num(h[2]) >= Num(atual))
				BaseBackOffice.Executa(c, "Update main.TipoMovHash Set UltNum=?, UltData=?, UltHash=? Where Tipo=? and Ano=?", h[2], h[3], h[4], h[0], h[1]);
		}
	}

	/**
	 * Columns both the back office's and the file's table have, without NumRegisto; as the
	 * select list (conU) RegistoServer becomes 1 and the others are read from alias U.
	 */
	static String ColunasComuns(Connection c, String tabela, boolean seleccao) throws Exception {
		List<String> principal = BaseBackOffice.Colunas(c, "main", tabela);
		StringBuilder sb = new StringBuilder();
		for (String col : BaseBackOffice.Colunas(c, "up", tabela)) {
			if (col.equalsIgnoreCase("NumRegisto") || !Tem(principal, col))
				continue;
			if (sb.length() > 0)
				sb.append(", ");
			if (seleccao)
				sb.append(col.equalsIgnoreCase("RegistoServer") ? "1" : "U." + col);
			else
				sb.append(col);
		}
		return sb.toString();
	}

	static boolean Tem(List<String> l, String nome) {
		for (String s : l)
			if (s.equalsIgnoreCase(nome))
				return true;
		return false;
	}

	private static long Num(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
