package pt.elsif.avvendedor;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class ImprimeDocs {

	private BluetoothPrinter zprinter;
	private DB_Empresa mDbe=null;
	private String m_lastError="";
	String m_dataini = "";
	String m_datafim = "";
	String m_grupo = "";
	String m_familia = "";
	String m_subfamilia = "";
	String m_ordenacao = "";
	String m_produto = "";
	Context m_ctx;
	int m_portes,m_servicos;			

	/**
	 * Prints the movements journal. It uses mDbe when set, otherwise opens its own connection and
	 * closes it in finally. It returns true only when the cursor had at least one row.
	 */
	private boolean ImprimeDiario58mm() {

		DB_Empresa mDbEmpresa = mDbe;
		if (mDbe == null) {
			mDbEmpresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			mDbEmpresa.open();
		}
		boolean result = false;
		try {

			CTotalizador totais = new CTotalizador();

			// A null cursor prints nothing and leaves result false.
			Cursor c = getDiarioCursorSQL(mDbEmpresa);
			if (c != null) {
				result = c.moveToFirst();
				if (result) {

					if (MainMod.config_ParamGeral.DocCliRapidImpLogo == 1) {
						PrintLogo();
					}

					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1); // font p4
					zprinter.SetBold(2); // bold index 2
					// A non-blank commercial name is printed first in bold, with NomeEmpresa on
					// the next line. Otherwise only NomeEmpresa is printed.
					if (MainMod.config_ParamGeral.DesignaComercial.trim()
							.length() > 0) {
						zprinter.L(zprinter.JustNaoCorta(Funcoes
								.string_TiraAcentos(MainMod.config_ParamGeral.DesignaComercial)));
						zprinter.NewLine();
						zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1); // font p4
						zprinter.SetBold(0); // bold index 0
						zprinter.L(zprinter.JustNaoCorta(Funcoes
								.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
					} else {
						zprinter.L(zprinter.JustNaoCorta(Funcoes
								.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
					}
					zprinter.NewLine();
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0); // font p4
					zprinter.SetBold(0); // bold index 0
					zprinter.L(Funcoes.string_getString("=",
							zprinter.getPrintCols()));
					zprinter.NewLine();
					zprinter.SetBold(1); // bold index 1
					zprinter.L("Diario de Movimentos ");
					zprinter.NewLine();
					zprinter.SetBold(0); // bold index 0
					zprinter.L("De " + Funcoes.string_gData(m_dataini) + " ate "
							+ Funcoes.string_gData(m_datafim));
					zprinter.NewLine();
					zprinter.L("Emissao a: ["
							+ Funcoes.string_getCurrentDateTime() + "]");
					zprinter.NewLine();
					zprinter.L(Funcoes.string_getString("=",
							zprinter.getPrintCols()));
					zprinter.NewLine();
					zprinter.L("Data");
					// Column offsets 10 and 14 must match the ones used for each row below, or the
					// header and data misalign.
					zprinter.L("Tipo", 10);
					zprinter.L("Numero", 14);
					zprinter.R("Total");
					zprinter.NewLine();
					zprinter.L(Funcoes.string_getString("=",
							zprinter.getPrintCols()));

					do {
						zprinter.NewLine();

						zprinter.L(Funcoes.string_gDataAno2(FuncoesDB.cs(c, "Data")));
						zprinter.L(FuncoesDB.cs(c, "Tipo"), 10);
						zprinter.L(FuncoesDB.cs(c, "Numero"), 14);

						double valor = c.getDouble(c.getColumnIndex("TotalDoc"));
						// Documents with Estado "A" print a zero amount on their row.
						if (FuncoesDB.cs(c, "Estado").equals("A")) {
							valor = 0;
						}
						zprinter.R(Funcoes.string_FDNum(valor,
								MainMod.config_ParamGeral.CasaDec));

						// Totals are grouped by Tipo, and the description shown in the totals
						// block is built from Tipo and TipoDesc.
						totais.setValue(
								c.getString(c.getColumnIndex("Tipo")),
								"TOTAL ("
										+ c.getString(c
												.getColumnIndex("Tipo"))
										+ ") "
										+ c.getString(c
												.getColumnIndex("TipoDesc")),
								c.getDouble(c.getColumnIndex("TotalDoc")),
								"total");

					} while (c.moveToNext());

					zprinter.NewLine();
					zprinter.L(Funcoes.string_getString("=",
							zprinter.getPrintCols()));
					zprinter.SetBold(1); // bold index 1
					zprinter.NewLine();

					// Totais
					Set<Map.Entry<String, Map<String, Double>>> mValues = totais.values().entrySet();

					Iterator<Map.Entry<String, Map<String, Double>>> mValuesIterator = mValues.iterator();

					while (mValuesIterator.hasNext()) {
						Map.Entry<String, Map<String, Double>> e = mValuesIterator.next();
						zprinter.L(totais.getDesc(e.getKey()));
						zprinter.NewLine();
						zprinter.R(Funcoes.string_FDNum(e.getValue().get(
								"total"),
								MainMod.config_ParamGeral.CasaDec));
						zprinter.NewLine();
					}

				}

				// The cursor is closed before the feed lines. The feed is only printed when at
				// least one row was printed.
				c.close();
				if (result) {
					zprinter.NewLine();
					zprinter.SetBold(0);
					zprinter.NewLine();
					zprinter.NewLine();
					zprinter.NewLine();
					zprinter.NewLine();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			m_lastError = e.getMessage();

		} finally {

			// Only a connection opened by this method is closed. A caller-supplied mDbe stays
			// open.
			if (mDbe == null) {
				if (mDbEmpresa.Database().isOpen()) {
					mDbEmpresa.close();
				}
			}

		}

		return result;
	}

	/**
	 * Prints the last transfer report saved in the UltRelAtrib settings. This differs from the
	 * 58mm version only in the emission-date label.
	 */
	private boolean ImprimeRelAtrib80mm(String cabecalho) {

		DB_Empresa mDbEmpresa = mDbe;
		if (mDbe == null) {
			mDbEmpresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			mDbEmpresa.open();
		}
		boolean result = false;
		try {

			String ultRelAtrib = SaveSettings.getStringSetting(m_ctx, "UltRelAtrib", "");
			String ultReAAtribData = SaveSettings.getStringSetting(m_ctx, "UltRelAtribData", "");

			// Set before printing starts, so the method still returns true if printing throws. The
			// message is then left in m_lastError.
			result = true;

			if (MainMod.config_ParamGeral.DocCliRapidImpLogo == 1) {
				PrintLogo();
			}

			zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1); // font p4
			zprinter.SetBold(2); // bold index 2

			zprinter.L(zprinter.JustNaoCorta(Funcoes
					.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));

			zprinter.NewLine();
			zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0); // font p4
			zprinter.SetBold(0); // bold index 0
			zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
			zprinter.NewLine();
			zprinter.SetBold(1); // bold index 1
			zprinter.L("Relatorio de Transferencia de atribuições incompletas ");
			zprinter.NewLine();
			zprinter.SetBold(0); // bold index 0
			zprinter.L("De " + ultReAAtribData);
			zprinter.NewLine();
			zprinter.L("Data de emissao :[" + Funcoes.string_getCurrentDateTime() + "]");
			zprinter.NewLine();
			zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));


			// Each ";"-separated entry goes on its own line. An empty setting still gives one
			// blank line, and trailing separators add nothing: "a;b;" prints two lines.
			for (String e : ultRelAtrib.split(";")) {

				zprinter.NewLine();
				zprinter.L(e);
			}

			zprinter.NewLine();
			zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
			zprinter.SetBold(1); // bold index 1
			zprinter.NewLine();

			zprinter.NewLine();
			zprinter.SetBold(0);
			zprinter.NewLine();
			zprinter.NewLine();
			zprinter.NewLine();
			zprinter.NewLine();


		} catch (Exception e) {
			e.printStackTrace();
			m_lastError = e.getMessage();

		} finally {

			if (mDbe == null) {
				if (mDbEmpresa.Database().isOpen()) {
					mDbEmpresa.close();
				}
			}

		}

		return result;
	}

	private boolean ImprimeRelAtrib58mm(String cabecalho) {

		DB_Empresa mDbEmpresa = mDbe;
		if (mDbe == null) {
			mDbEmpresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			mDbEmpresa.open();
		}
		boolean result = false;
		try {

			String ultRelAtrib = SaveSettings.getStringSetting(m_ctx, "UltRelAtrib", "");
			String ultReAAtribData = SaveSettings.getStringSetting(m_ctx, "UltRelAtribData", "");

			result = true;

			if (MainMod.config_ParamGeral.DocCliRapidImpLogo == 1) {
				PrintLogo();
			}

			zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1); // font p4
			zprinter.SetBold(2); // bold index 2

			zprinter.L(zprinter.JustNaoCorta(Funcoes
							.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));

			zprinter.NewLine();
			zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0); // font p4
			zprinter.SetBold(0); // bold index 0
			zprinter.L(Funcoes.string_getString("=",
					zprinter.getPrintCols()));
			zprinter.NewLine();
			zprinter.SetBold(1); // bold index 1
			zprinter.L("Relatorio de Transferencia de atribuições incompletas ");
			zprinter.NewLine();
			zprinter.SetBold(0); // bold index 0
			zprinter.L("De " + ultReAAtribData);
			zprinter.NewLine();
			zprinter.L("Emissao [" + Funcoes.string_getCurrentDateTime() + "]");
			zprinter.NewLine();
			zprinter.L(Funcoes.string_getString("=",
					zprinter.getPrintCols()));

			// Same splitting as the 80mm report: an empty setting prints one blank line.
			for (String e : ultRelAtrib.split(";")) {

				zprinter.NewLine();
				zprinter.L(e);
			}

			zprinter.NewLine();
			zprinter.L(Funcoes.string_getString("=",
					zprinter.getPrintCols()));
			zprinter.SetBold(1); // bold index 1
			zprinter.NewLine();

			zprinter.NewLine();
			zprinter.SetBold(0);
			zprinter.NewLine();
			zprinter.NewLine();
			zprinter.NewLine();
			zprinter.NewLine();


		} catch (Exception e) {
			e.printStackTrace();
			m_lastError = e.getMessage();

		} finally {

			if (mDbe == null) {
				if (mDbEmpresa.Database().isOpen()) {
					mDbEmpresa.close();
				}
			}

		}

		return result;
	}

	/**
	 * Builds the stock query from the optional filters. Blank filters are skipped.
	 */
	private Cursor getExistenciasCursorSQL(DB_Empresa db) {

		ArrayList<String> args = new ArrayList<String>();
		StringBuilder sql = new StringBuilder(
				" Select ProdutosExistencias.*, Produtos.Descricao from ProdutosExistencias Inner Join Produtos on Produtos.Codigo=ProdutosExistencias.Codigo Where ProdutosExistencias.NumRegisto>0 ");
		// Each bound value is added in the same order as its "?" is appended, so the args list
		// lines up with the placeholders.
		if (m_produto.trim().length() > 0) {
			args.add(m_produto);
			sql.append(" and ProdutosExistencias.Codigo=? ");
		}

		if (m_grupo.trim().length() > 0) {
			args.add(m_grupo);
			sql.append(" and Produtos.Grupo=? ");
		}

		if (m_familia.trim().length() > 0) {
			args.add(m_familia);
			sql.append(" and Produtos.Familia=? ");
		}

		if (m_subfamilia.trim().length() > 0) {
			args.add(m_subfamilia);
			sql.append(" and Produtos.SubFamilia=? ");
		}

		// Zero excludes products flagged as Portes, and a NULL flag counts as '0'. Any other value
		// keeps them.
		if (m_portes==0) {
			sql.append(" and ifnull(Produtos.Portes,'0')='0' ");
		}

		if (m_servicos==0) {
			sql.append(" and ifnull(Produtos.Servico,'0')='0' ");
		}

		// m_ordenacao is appended unbound, so it must hold a non-empty column list or the SQL is
		// invalid.
		sql.append(" Order by " + m_ordenacao);
		return db.Database().rawQuery(sql.toString(),
				Funcoes.stringarray_ArrayList2Array(args));
	}


}
