// Stands in for the company's back-office server (SQLToSQLite_AVVendedor_Reforco): a stock top-up
// of a seller's van from what the device says it sold, with the transfer file the app merges.
package stubs.server;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Reads ProdutosVendas of the uploaded sales file, replaces in the van what was sold and not yet
 * replaced (as far as the central warehouse has it) with a new transport guide from the central
 * warehouse to the van, and
 * builds the transfer file: the guide (MovCliente, MovProduto, DadosTransporte), the seller's
 * ConfiguraExportVendedores with the new guide, and the van's new initial quantities
 * (ProdutosExistencias.QuantIni) of the products topped up.
 */
public class Reforco {

	/** Tables of the transfer file the app copies into the company database. */
	private static final String[] TABELAS_TRANSF = {"MovCliente", "MovProduto", "DadosTransporte", "MovProdutoOutrosDados", "ImpostosMovProduto",
			"ImpostosMovTerceiro"};

	/** The answer when nothing sold can be topped up. */
	private static final String SEM_VENDAS = "Não há quantidades vendidas que o armazém central possa repor.";

	/** Builds the transfer file; vendas null is a top-up with no sales file, so with nothing sold. */
	static void Constroi(BaseBackOffice base, File vendas, File destino, String vendedor, String deviceid) throws Exception {
		if (vendas == null)
			throw new Exception(SEM_VENDAS);
		if (destino.exists() && !destino.delete())
			throw new Exception("Não foi possível substituir " + destino.getName());
		try (Connection t = BaseBackOffice.LigaFicheiro(destino)) {
			t.setAutoCommit(false);
			BaseBackOffice.ExecutaScript(t, "empresa.sql");
			t.commit();
		}
		// The guide and the transfer file are written in one transaction.
		try {
			synchronized (base.m_escrita) {
				try (Connection c = base.Liga()) {
					BaseBackOffice.Executa(c, "ATTACH DATABASE ? AS up", vendas.getAbsolutePath());
					BaseBackOffice.Executa(c, "ATTACH DATABASE ? AS trf", destino.getAbsolutePath());
					try {
						if (!BaseBackOffice.ExisteTabela(c, "up", "ProdutosVendas"))
							throw new Exception("O ficheiro " + vendas.getName() + " não tem as vendas do vendedor.");
						c.setAutoCommit(false);
						try {
							String[] guia = CriaGuia(base, c, vendedor);
							String localizacao = BaseBackOffice.Valor(c, "Select Localizacao from ConfiguraExportVendedores Where Vendedor=?", vendedor);
							Copia(c, "ConfiguraExportVendedores", "Vendedor=?", vendedor);
							for (String tab : TABELAS_TRANSF)
								Copia(c, tab, "Tipo=? and Numero=? and Ano=?", (Object[]) guia);
							Copia(c, "ProdutosExistencias", "Localizacao=? and Exists (Select 1 from main.MovProduto M Where M.Tipo=? and M.Numero=? "
									+ "and M.Ano=? and M.Codigo=T.Codigo and M.Ref0=T.Ref0 and M.Ref1=T.Ref1 and M.RefDtValidade=T.RefDtValidade)",
									localizacao, guia[0], guia[1], guia[2]);
							BaseBackOffice.RegistaSessao(c, vendedor, deviceid, "R", vendas.getName(), guia[0] + " " + guia[2] + "/" + guia[1]);
							c.commit();
						} catch (Exception e) {
							c.rollback();
							throw e;
						} finally {
							c.setAutoCommit(true);
						}
					} finally {
						BaseBackOffice.Executa(c, "DETACH DATABASE trf");
						BaseBackOffice.Executa(c, "DETACH DATABASE up");
					}
				}
			}
		} catch (Exception e) {
			destino.delete();
			throw e;
		}
		vendas.delete();
	}

	/** Copies rows of the back office (alias T in filtro) into the transfer file. */
	private static void Copia(Connection c, String tabela, String filtro, Object... args) throws Exception {
		String cols = String.join(", ", BaseBackOffice.Colunas(c, "trf", tabela));
		BaseBackOffice.Executa(c, "Insert Into trf." + tabela + " (" + cols + ") Select " + cols + " from main." + tabela + " T Where " + filtro, args);
	}

	/**
	 * Issues the guide of the top-up in the back office and moves the stock. Returns its type,
	 * number and year.
	 */
	private static String[] CriaGuia(BaseBackOffice base, Connection c, String vendedor) throws Exception {
		String tipo = BaseBackOffice.Valor(c, "Select TipoGuia from ConfiguraExportVendedores Where Vendedor=?", vendedor);
		String terceiro = BaseBackOffice.Valor(c, "Select ClienteGuia from ConfiguraExportVendedores Where Vendedor=?", vendedor);
		String van = BaseBackOffice.Valor(c, "Select Localizacao from ConfiguraExportVendedores Where Vendedor=?", vendedor);
		String central = BaseBackOffice.Valor(c, "Select LocalizacaoDefault from ParamGeral");
		if (tipo.isEmpty() || BaseBackOffice.Valor(c, "Select Codigo from TabTipoMov Where Codigo=?", tipo).isEmpty())
			throw new Exception("O vendedor " + vendedor + " não tem tipo de guia de transporte configurado na sede.");
		if (van.isEmpty() || van.equalsIgnoreCase(central))
			throw new Exception("O vendedor " + vendedor + " não tem viatura (localização) configurada na sede.");

		// What to top up: the quantity sold less what the seller's earlier top-ups already replaced
		// (the device keeps counting QuantIni - QuantExiste, which a top-up leaves as it was), as
		// far as the central warehouse has it.
		List<Object[]> linhas = new ArrayList<Object[]>();
		try (PreparedStatement ps = c.prepareStatement("Select V.Codigo, IfNull(V.Ref0,''), IfNull(V.Ref1,''), IfNull(V.RefDtValidade,''), "
				+ "Sum(V.QuantVendida), P.Descricao, P.PrecoVenda1, P.IvaTabVenda, P.IvaTaxaVenda, P.UnidadeVenda, "
				+ "IfNull((Select E.QuantExiste from ProdutosExistencias E Where E.Codigo=V.Codigo and E.Localizacao=? and E.Ref0=IfNull(V.Ref0,'') "
				+ "and E.Ref1=IfNull(V.Ref1,'') and E.RefDtValidade=IfNull(V.RefDtValidade,'')),0), "
				+ "IfNull((Select Sum(M.QuantNormal) from MovProduto M Inner Join MovCliente C on C.Tipo=M.Tipo and C.Numero=M.Numero and C.Ano=M.Ano "
				+ "Where C.NumDocAT in (Select S.Resultado from SessoesVendedor S Where S.Vendedor=? and S.Operacao='R') and M.Localizacao=? "
				+ "and M.Codigo=V.Codigo and M.Ref0=IfNull(V.Ref0,'') and M.Ref1=IfNull(V.Ref1,'') and M.RefDtValidade=IfNull(V.RefDtValidade,'')),0) "
				+ "from up.ProdutosVendas V Inner Join Produtos P on P.Codigo=V.Codigo "
				+ "Group by V.Codigo, IfNull(V.Ref0,''), IfNull(V.Ref1,''), IfNull(V.RefDtValidade,'') Order by V.Codigo")) {
			ps.setString(1, central);
			ps.setString(2, vendedor);
			ps.setString(3, van);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					double q = Math.min(rs.getDouble(5) - rs.getDouble(12), rs.getDouble(11));
					if (q <= 0)
						continue;
					linhas.add(new Object[] {rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), q, rs.getString(6), rs.getDouble(7),
							rs.getString(8), rs.getDouble(9), rs.getString(10)});
				}
			}
		}
		if (linhas.isEmpty())
			throw new Exception(SEM_VENDAS);

		Date agora = new Date();
		String data = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(agora);
		String dataSys = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(agora);
		String hora = new SimpleDateFormat("HH:mm", Locale.US).format(agora);
		String ano = data.substring(0, 4);
		long ult = Math.max((long) BaseBackOffice.Numero(c, "Select Max(Cast(Numero as Integer)) from MovCliente Where Tipo=? and Ano=?", tipo, ano),
				(long) BaseBackOffice.Numero(c, "Select Cast(UltNum as Integer) from TipoMovHash Where Tipo=? and Ano=?", tipo, ano));
		String numero = BaseBackOffice.Zeros(ult + 1, 8);
		String numDocAT = tipo + " " + ano + "/" + numero;
		String modulo = BaseBackOffice.Valor(c, "Select Modulo from TabTipoMov Where Codigo=?", tipo);
		String afectaStk = BaseBackOffice.Valor(c, "Select AfectaStk from TabTipoMov Where Codigo=?", tipo);
		String classifica = BaseBackOffice.Valor(c, "Select TipoMovClassifica from TabTipoMov Where Codigo=?", tipo);

		double total = 0;
		int n = 0;
		for (Object[] l : linhas) {
			n++;
			double q = (Double) l[4];
			double preco = (Double) l[6];
			double valor = Math.round(q * preco * 100) / 100.0;
			total += valor;
			BaseBackOffice.Executa(c, "Insert Into MovProduto (Tipo, Numero, Ano, Data, DataSys, Codigo, Descricao, Terceiro, CliFor, QuantNormal, Preco, "
					+ "PrecoAplicado, IvaTabela, IvaTaxa, ValorIliq, Unidade, Localizacao, Vendedor, Estado, Estado_DataSys, Estado_Utilizador, Fechado, "
					+ "AfectaSTK, AfectaCli, Aplic, Identifica, Ref0, Ref1, RefDtValidade, Utilizador, RegistoServer) "
					+ "Values (?,?,?,?,?,?,?,?,'C',?,?,?,?,?,?,?,?,?,'N',?,'SEDE','S',?,'NA',?,?,?,?,?,'SEDE',1)",
					tipo, numero, ano, data, dataSys, l[0], l[5], terceiro, q, preco, preco, l[7], l[8], valor, l[9], van, vendedor, dataSys,
					afectaStk, modulo, tipo + "-" + ano + "-" + numero + "-" + n, l[1], l[2], l[3]);

			// Stock leaves the central warehouse for the van; the van's initial quantity grows
			// by the same amount, which is what the device adds.
			Object[] chave = {l[0], l[1], l[2], l[3]};
			Move(c, central, -q, false, chave);
			Move(c, van, q, true, chave);
		}
		total = Math.round(total * 100) / 100.0;

		String ultHash = BaseBackOffice.Valor(c, "Select UltHash from TipoMovHash Where Tipo=? and Ano=?", tipo, ano);
		String dataHash = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(agora);
		String hash = base.Assina(data + ";" + dataHash + ";" + numDocAT + ";" + String.format(Locale.US, "%.2f", total) + ";" + ultHash);
		String validacao = BaseBackOffice.Valor(c, "Select CodigoValidacao from TabTipoMovSeriesAT Where Tipo=? and Ano=?", tipo, ano);
		String atcud = validacao.isEmpty() ? "" : validacao + "-" + (ult + 1);
		String certificacao = BaseBackOffice.Valor(c, "Select Certificacao from ParamGeral");
		String nota = hash.charAt(0) + "" + hash.charAt(10) + hash.charAt(20) + hash.charAt(30) + "-Processado por programa certificado n.º "
				+ certificacao + "/AT";

		try (PreparedStatement ps = BaseBackOffice.Prepara(c, "Select Descricao, Morada, Local, CodPost, Contribuinte, Pais from Clientes Where Codigo=?", terceiro);
				ResultSet rs = ps.executeQuery()) {
			boolean existe = rs.next();
			BaseBackOffice.Executa(c, "Insert Into MovCliente (Tipo, Numero, Ano, Data, DataSys, DataVenc, Codigo, Descricao, Morada, Local, CodPostal, "
					+ "Contribuinte, Pais, Afecta, Modulo, TipoMovClassifica, Estado, Estado_DataSys, Estado_Utilizador, Carga, Descarga, Vendedor, "
					+ "Utilizador, Valor, Valor1, TotalDoc, TotalDocPrint, SaldoDoc, NumDocAT, ATCUD, Hash, HashControl, NotaCertificacao, RegistoServer) "
					+ "Values (?,?,?,?,?,?,?,?,?,?,?,?,?,'NA',?,?,'N',?,'SEDE',?,?,?,'SEDE',?,?,?,?,0,?,?,?,1,?,1)",
					tipo, numero, ano, data, dataSys, data, terceiro, existe ? rs.getString(1) : "", existe ? rs.getString(2) : "",
					existe ? rs.getString(3) : "", existe ? rs.getString(4) : "", existe ? rs.getString(5) : "", existe ? rs.getString(6) : "", modulo,
					classifica, dataSys, "Armazém " + central, "Viatura " + van, vendedor, total, total, total, total, numDocAT, atcud, hash, nota);
		}
		BaseBackOffice.Executa(c, "Insert Into DadosTransporte (Tipo, Numero, Ano, CliFor, Terceiro, Carga_Localizacao, Carga_ArmazemDescricao, "
				+ "Carga_Morada, Carga_Localidade, Carga_CodPostal, Carga_Pais, Descarga_Localizacao, Descarga_ArmazemDescricao, Data_Inicio, Hora_Inicio, "
				+ "RegistoServer) Select ?, ?, ?, 'C', ?, ?, 'Armazém ' || ?, MoradaEmpresa, LocalidadeEmpresa, CodPostEmpresa, PaisEmpresa, ?, "
				+ "'Viatura ' || ?, ?, ?, 1 from ParamGeral", tipo, numero, ano, terceiro, central, central, van, van, data, hora);

		if (BaseBackOffice.Executa(c, "Update TipoMovHash Set UltNum=?, UltData=?, UltHash=? Where Tipo=? and Ano=?", numero, data, hash, tipo, ano) == 0)
			BaseBackOffice.Executa(c, "Insert Into TipoMovHash (Tipo, Ano, UltNum, UltData, UltHash) Values (?,?,?,?,?)", tipo, ano, numero, data, hash);
		BaseBackOffice.Executa(c, "Update ConfiguraExportVendedores Set LastGuiaTipo=?, LastGuiaNum=?, LastGuiaAno=?, LastGuiaATDocCodeID='' "
				+ "Where Vendedor=?", tipo, numero, ano, vendedor);
		return new String[] {tipo, numero, ano};
	}

	/** Adds q to the stock of a warehouse; inicial also to its initial quantity. */
	private static void Move(Connection c, String localizacao, double q, boolean inicial, Object[] chave) throws Exception {
		String set = inicial ? "QuantExiste=Round(QuantExiste+?,4), QuantIni=Round(QuantIni+?,4)" : "QuantExiste=Round(QuantExiste+?,4)";
		Object[] args = inicial ? new Object[] {q, q, chave[0], localizacao, chave[1], chave[2], chave[3]}
				: new Object[] {q, chave[0], localizacao, chave[1], chave[2], chave[3]};
		if (BaseBackOffice.Executa(c, "Update ProdutosExistencias Set " + set + " Where Codigo=? and Localizacao=? and Ref0=? and Ref1=? and RefDtValidade=?",
				args) == 0)
			BaseBackOffice.Executa(c, "Insert Into ProdutosExistencias (Codigo, Localizacao, Ref0, Ref1, RefDtValidade, QuantExiste, QuantIni) "
					+ "Values (?,?,?,?,?,?,?)", chave[0], localizacao, chave[1], chave[2], chave[3], q, inicial ? q : 0);
	}
}
