/*
 * Holds the business rules that the sales screens call. Everything works on a DB_Empresa
 * connection: either the caller's own, so the work joins the caller's transaction, or one that the
 * Context overloads open through AbreDB and close in finally. Saving a line writes MovProduto or
 * MovEncLin and their ImpostosMovProduto rows, and for invoices it adjusts ProdutosExistencias
 * through MovimentaStock, all inside one transaction. The pricing helpers choose the price list,
 * discounts and extra taxes, and round with the client's rules. The validators return a
 * RetDiversos or a message string, where "" means accepted. The certification helpers build the
 * signed text, note, ATCUD and QR text from stored rows and read MainMod's static configuration,
 * so that configuration must be loaded before any call.
 */
package pt.elsif.avvendedor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.UUID;

/**
 * Business rules of the sales documents: saving lines, prices, discounts, taxes and rounding per
 * client, stock, the checks made before a document is issued or deleted, and the fiscal
 * certification of each document (hash chain, certification note, ATCUD, QR code).
 */
public class FuncoesVerba {

	//========================================================================
	//  Gravação das linhas
	//========================================================================

	/**
	 * Saves an invoice line in MovProduto with its taxes (ImpostosMovProduto) and its SAF-T data
	 * (MovProdutoOutrosDados), and moves the stock as the type's AfectaStk says. A line already
	 * saved (jaGravado) is rewritten in place: its old stock effect is undone first. Everything
	 * runs in one transaction, so a failure leaves nothing behind and is thrown to the caller.
	 */
	public static CMovPro GravaLinhaMovPro(DB_Empresa db, CTabTipoMov tipoMov, CTabProdutos produto, CMovProAjudas ajuda, boolean jaGravado) throws Exception {
		CMovPro reg = new CMovPro();
		String identifica = ajuda.Identifica;
		// A new line gets a random UUID as Identifica. This key, not NumRegisto, ties the line to
		// its ImpostosMovProduto and MovProdutoOutrosDados rows.
		if (identifica == null || identifica.trim().length() == 0) identifica = UUID.randomUUID().toString();
		// Ano is taken from the first four characters of Data, so the date is expected in
		// yyyy-MM-dd form.
		String ano = AnoDe(ajuda.Data);
		// One moment, agora, stamps DataSys, Estado_DataSys and the tax rows alike.
		GregorianCalendar agora = new GregorianCalendar();
		String dataSys = DataHora(agora);
		// The user written on the line and on every status field is always the device's associated
		// user; no user is passed in.
		String utilizador = MainMod.config_ExportVendedores.UtilAssoc;

		ContentValues values = new ContentValues();
		values.put("Tipo", tipoMov.Codigo);
		values.put("Numero", ajuda.Numero);
		values.put("Ano", ano);
		values.put("Data", ajuda.Data);
		values.put("DataSys", dataSys);
		values.put("Aplic", tipoMov.Modulo);
		values.put("AfectaCli", tipoMov.AfectaCli);
		values.put("AfectaSTK", tipoMov.AfectaStk);
		values.put("Caixa", tipoMov.AfectaCaixa);
		// EntradaSaida is the first letter of AfectaStk and Sinal is its second character as +1 or
		// -1. For "S+" that gives "S" and 1; for an empty AfectaStk it gives "" and 0.
		values.put("EntradaSaida", tipoMov.AfectaStk.length() > 0 ? tipoMov.AfectaStk.substring(0, 1) : "");
		values.put("Sinal", SinalAfecta(tipoMov.AfectaStk));
		values.put("Codigo", produto.Codigo);
		values.put("Descricao", ajuda.Descricao);
		values.put("Terceiro", ajuda.Terceiro);
		values.put("CliFor", ajuda.CliFor);
		values.put("Vendedor", ajuda.Vendedor);
		values.put("Utilizador", utilizador);
		values.put("Unidade", ajuda.Unidade);
		values.put("QuantNormal", ajuda.QuantNormal);
		values.put("Preco", ajuda.Preco);
		values.put("PrecoAplicado", ajuda.PrecoAplicado);
		values.put("PVPAplicado", ajuda.PVPAplicado);
		values.put("IvaTabela", ajuda.IvaTabela);
		values.put("IvaTaxa", ajuda.IvaTaxa);
		values.put("ValorIva", ajuda.ValorIva);
		values.put("DescontoPer1", ajuda.DescontoPer1);
		values.put("DescontoPer2", ajuda.DescontoPer2);
		values.put("DescontoPer3", ajuda.DescontoPer3);
		values.put("DescontoPerGeral", ajuda.DescontoPerGeral);
		values.put("ValDesconto1", ajuda.ValDesconto1);
		values.put("ValDesconto2", ajuda.ValDesconto2);
		values.put("ValDesconto3", ajuda.ValDesconto3);
		values.put("ValDescontoGeral", ajuda.ValDescontoGeral);
		values.put("TotalDesconto", ajuda.TotalDesconto);
		values.put("ValorIliq", ajuda.ValorIliq);
		values.put("TaxaIRS", ajuda.TaxaIRS);
		values.put("IncidIRS", ajuda.IncidIRS);
		values.put("ValorIRS", ajuda.ValorIRS);
		values.put("Identifica", identifica);
		values.put("IdentificaRelacionado", ajuda.IdentificaRelacionado);
		values.put("Promocao", ajuda.Promocao);
		values.put("TipoGuia", ajuda.TipoGuia);
		values.put("NumGuia", ajuda.NumGuia);
		values.put("DataGuia", ajuda.DataGuia);
		// GuiaRef joins the guide type and number. trim makes it "" when both are empty, and
		// CheckGuiasDocumento skips such values.
		values.put("GuiaRef", (ajuda.TipoGuia + " " + ajuda.NumGuia).trim());
		values.put("NumOrdemGuias", ajuda.NumOrdemGuias);
		values.put("ObsLinha", ajuda.ObsLinha);
		values.put("ObsLinhaInt", ajuda.ObsLinhaInt);
		values.put("Localizacao", ajuda.Localizacao);
		values.put("SelecFecha", ajuda.SelecFecha);
		values.put("Ref0", ajuda.Ref0);
		values.put("Ref1", ajuda.Ref1);
		values.put("RefDtValidade", ajuda.RefDtValidade);
		values.put("Fechado", ajuda.Fechado);
		values.put("ProdDiversos", ajuda.ProdDiversos);
		values.put("DataDisposicao", ajuda.DataDisposicao);
		values.put("IDEnc", ajuda.IDEnc);
		values.put("IDLinhaEnc", ajuda.IDLinhaEnc);
		values.put("OutUniCod", ajuda.OutUniCod);
		values.put("OutUniQuant", ajuda.OutUniQuant);
		values.put("IdentificaProPrinc", ajuda.IdentificaProPrinc);
		values.put("LancadoObs", ajuda.LancadoObs);
		values.put("CodigoBarras", ajuda.CodigoBarras);
		values.put("NumPontosTroca", ajuda.NumPontosTroca);
		values.put("HoraPontos", ajuda.HoraPontos);
		values.put("ChaveDevolucao", ajuda.ChaveDevolucao);
		values.put("FitoFarmaceutico_Aplicador", ajuda.FitoFarmaceutico_Aplicador);
		values.put("RestDataPedido", "");
		values.put("RestHoraPedido", "");
		values.put("RestNumeroPedido", "");
		values.put("Estado", "N");
		values.put("Estado_DataSys", dataSys);
		values.put("Estado_Utilizador", utilizador);
		values.put("Estado_Motivo", "");
		// RegistoServer 0 marks the line as made on the device; CalcSaidasAteData counts only
		// lines marked this way.
		values.put("RegistoServer", 0);
		// Columns the company file lacks are dropped here, before the transaction, so an older
		// schema does not make insertOrThrow fail.
		SoColunasDaTabela(db, "MovProduto", values);

		// From here on every write belongs to one transaction. Undoing the earlier version's stock
		// effect and applying the new one therefore commit or roll back together.
		db.Database().beginTransaction();
		try {
			long numReg;
			if (jaGravado) {
				// O efeito em stock da versão anterior da linha é desfeito antes de aplicar o novo.
				Cursor c = db.Database().rawQuery("Select Codigo, Ref0, Ref1, RefDtValidade, QuantNormal, AfectaSTK, Identifica from MovProduto Where NumRegisto=?",
						new String[]{String.valueOf(ajuda.NumRegisto)});
				// The stored row, not ajuda, decides what is undone: its own AfectaSTK, product,
				// references and quantity.
				if (c.moveToFirst()) {
					String velhaIdent = cs(c, "Identifica");
					// Keeping the stored Identifica lets the deletes of the old tax and SAF-T rows
					// below find them, even when ajuda brought a different key.
					if (velhaIdent.length() > 0) {
						identifica = velhaIdent;
						values.put("Identifica", identifica);
					}
					// desfaz reverses the stored effect. A stored S+ line of 5 puts 5 back before
					// the new line takes its own quantity out.
					MovimentaStock(db, cs(c, "AfectaSTK"), cs(c, "Codigo"), cs(c, "Ref0"), cs(c, "Ref1"), cs(c, "RefDtValidade"), cd(c, "QuantNormal"), true);
				}
				c.close();
				// The row is rewritten by NumRegisto. update returns no key, so the known
				// NumRegisto is reused as the result.
				db.Database().update("MovProduto", values, "NumRegisto=?", new String[]{String.valueOf(ajuda.NumRegisto)});
				numReg = ajuda.NumRegisto;
			} else {
				// insertOrThrow throws on failure. The transaction is then never marked
				// successful, and endTransaction rolls back.
				numReg = db.Database().insertOrThrow("MovProduto", null, values);
			}

			// The new effect is applied to new and rewritten lines alike, using the movement type
			// given now, which may differ from the stored one.
			MovimentaStock(db, tipoMov.AfectaStk, produto.Codigo, ajuda.Ref0, ajuda.Ref1, ajuda.RefDtValidade, ajuda.QuantNormal, false);

			// Impostos da linha: os anteriores são substituídos pelos da linha actual.
			db.Database().delete("ImpostosMovProduto", "Identifica=?", new String[]{identifica});
			// Because the old rows were deleted just above, saving the same line twice still
			// leaves a single set of tax rows.
			if (ajuda.Impostos != null && ajuda.Impostos.size() > 0)
				SaveImpostosMovProduto(db, tipoMov.Codigo, ajuda.Numero, ano, ajuda.CliFor, ajuda.Terceiro, produto.Codigo, identifica, ajuda.Impostos, agora, utilizador, false);

			// Dados SAF-T da linha
			db.Database().delete("MovProdutoOutrosDados", "IdentificaMP=?", new String[]{identifica});
			// The SAF-T data follows the same rule: exactly one MovProdutoOutrosDados row per line
			// Identifica.
			ContentValues outros = new ContentValues();
			outros.put("IdentificaMP", identifica);
			outros.put("Tipo", tipoMov.Codigo);
			outros.put("Numero", ajuda.Numero);
			outros.put("Ano", ano);
			outros.put("Utilizador", utilizador);
			outros.put("DataSys", dataSys);
			outros.put("SAFT_SerialNumber", ajuda.SAFT_SerialNumber);
			outros.put("SAFT_ArcNo", ajuda.SAFT_ArcNo);
			outros.put("SAFT_Reason", ajuda.SAFT_Reason);
			outros.put("RegistoServer", 0);
			// These values are not passed through SoColunasDaTabela, so every column put above
			// must exist in MovProdutoOutrosDados.
			db.Database().insertOrThrow("MovProdutoOutrosDados", null, outros);

			db.Database().setTransactionSuccessful();

			// The returned keys are filled only after success is marked; on an exception the
			// caller gets the throw and no result.
			reg.NumRegisto = numReg;
			reg.Identifica = identifica;
		} finally {
			db.Database().endTransaction();
		}
		return reg;
	}

	/**
	 * Saves an order line in MovEncLin (still without number) with its taxes and returns the row
	 * as saved. Orders do not move stock. A line already saved is rewritten in place.
	 */
	public static CTabMovEncLin GravaLinhaMovLinEnc(DB_Empresa db, CTabTipoMov tipoMov, CTabProdutos produto, CMovProAjudas ajuda, boolean jaGravado) throws Exception {
		CTabMovEncLin reg = new CTabMovEncLin();
		reg.Identifica = ajuda.Identifica;
		// As with invoice lines, a missing Identifica gets a UUID here, and a rewritten line later
		// takes back the one stored.
		if (reg.Identifica == null || reg.Identifica.trim().length() == 0) reg.Identifica = UUID.randomUUID().toString();
		GregorianCalendar agora = new GregorianCalendar();
		String utilizador = MainMod.config_ExportVendedores.UtilAssoc;

		reg.IDEnc = ajuda.IDEnc;
		reg.Codigo = produto.Codigo;
		reg.Descricao = ajuda.Descricao;
		reg.Tipo = tipoMov.Codigo;
		reg.Numero = ajuda.Numero;
		reg.Ano = AnoDe(ajuda.Data);
		reg.Data = ajuda.Data;
		reg.Preco = ajuda.Preco;
		reg.QuantNormal = ajuda.QuantNormal;
		reg.IvaTabela = ajuda.IvaTabela;
		reg.IvaTaxa = ajuda.IvaTaxa;
		reg.ValorIva = ajuda.ValorIva;
		reg.DescontoPer1 = ajuda.DescontoPer1;
		reg.DescontoPer2 = ajuda.DescontoPer2;
		reg.DescontoPer3 = ajuda.DescontoPer3;
		reg.DescontoPerGeral = ajuda.DescontoPerGeral;
		reg.ValDescontoGeral = ajuda.ValDescontoGeral;
		reg.ValDesconto1 = ajuda.ValDesconto1;
		reg.ValDesconto2 = ajuda.ValDesconto2;
		reg.ValDesconto3 = ajuda.ValDesconto3;
		reg.TotalDesconto = ajuda.TotalDesconto;
		reg.PVPAplicado = ajuda.PVPAplicado;
		reg.PrecoAplicado = ajuda.PrecoAplicado;
		reg.Terceiro = ajuda.Terceiro;
		reg.CliFor = ajuda.CliFor;
		reg.Unidade = ajuda.Unidade;
		reg.Vendedor = ajuda.Vendedor;
		reg.ProdDiversos = ajuda.ProdDiversos;
		reg.Localizacao = ajuda.Localizacao;
		reg.ValorIliq = ajuda.ValorIliq;
		reg.TaxaIRS = ajuda.TaxaIRS;
		reg.IncidIRS = ajuda.IncidIRS;
		reg.ValorIRS = ajuda.ValorIRS;
		reg.IdentificaRelacionado = ajuda.IdentificaRelacionado;
		reg.Promocao = ajuda.Promocao;
		reg.Ref0 = ajuda.Ref0;
		reg.Ref1 = ajuda.Ref1;
		reg.RefDtValidade = ajuda.RefDtValidade;
		// As linhas de encomenda são impressas só com Sinal 1.
		reg.Sinal = 1;
		reg.ObsLinha = ajuda.ObsLinha;
		reg.ObsLinhaInt = ajuda.ObsLinhaInt;
		reg.Cancelada = 0;
		reg.Utilizador = utilizador;
		// The same calendar stamps DataSys and Estado_DataSys: as formatted text in the row and as
		// a calendar in reg.
		reg.DataSys = agora;
		reg.Estado = "N";
		reg.Estado_Utilizador = utilizador;
		reg.Estado_Motivo = "";
		reg.Estado_DataSys = agora;

		ContentValues values = new ContentValues();
		values.put("IDEnc", reg.IDEnc);
		values.put("Codigo", reg.Codigo);
		values.put("Descricao", reg.Descricao);
		values.put("Tipo", reg.Tipo);
		values.put("Numero", reg.Numero);
		values.put("Ano", reg.Ano);
		values.put("Data", reg.Data);
		values.put("Preco", reg.Preco);
		values.put("QuantNormal", reg.QuantNormal);
		values.put("IvaTabela", reg.IvaTabela);
		values.put("IvaTaxa", reg.IvaTaxa);
		values.put("ValorIva", reg.ValorIva);
		values.put("DescontoPer1", reg.DescontoPer1);
		values.put("DescontoPer2", reg.DescontoPer2);
		values.put("DescontoPer3", reg.DescontoPer3);
		values.put("DescontoPerGeral", reg.DescontoPerGeral);
		values.put("ValDescontoGeral", reg.ValDescontoGeral);
		values.put("ValDesconto1", reg.ValDesconto1);
		values.put("ValDesconto2", reg.ValDesconto2);
		values.put("ValDesconto3", reg.ValDesconto3);
		values.put("TotalDesconto", reg.TotalDesconto);
		values.put("PVPAplicado", reg.PVPAplicado);
		values.put("PrecoAplicado", reg.PrecoAplicado);
		values.put("Terceiro", reg.Terceiro);
		values.put("CliFor", reg.CliFor);
		values.put("Unidade", reg.Unidade);
		values.put("Vendedor", reg.Vendedor);
		values.put("ProdDiversos", reg.ProdDiversos);
		values.put("Localizacao", reg.Localizacao);
		values.put("ValorIliq", reg.ValorIliq);
		values.put("TaxaIRS", reg.TaxaIRS);
		values.put("IncidIRS", reg.IncidIRS);
		values.put("ValorIRS", reg.ValorIRS);
		values.put("Identifica", reg.Identifica);
		values.put("IdentificaRelacionado", reg.IdentificaRelacionado);
		values.put("Promocao", reg.Promocao);
		values.put("Ref0", reg.Ref0);
		values.put("Ref1", reg.Ref1);
		values.put("RefDtValidade", reg.RefDtValidade);
		values.put("Sinal", reg.Sinal);
		values.put("ObsLinha", reg.ObsLinha);
		values.put("ObsLinhaInt", reg.ObsLinhaInt);
		values.put("Cancelada", reg.Cancelada);
		values.put("Fechado", ajuda.Fechado);
		values.put("Utilizador", reg.Utilizador);
		values.put("DataSys", DataHora(agora));
		values.put("Estado", reg.Estado);
		values.put("Estado_DataSys", DataHora(agora));
		values.put("Estado_Utilizador", reg.Estado_Utilizador);
		values.put("Estado_Motivo", reg.Estado_Motivo);
		values.put("RegistoServer", 0);
		// Unknown columns are dropped as for MovProduto, so the same values work on older company
		// files.
		SoColunasDaTabela(db, "MovEncLin", values);

		db.Database().beginTransaction();
		try {
			if (jaGravado) {
				Cursor c = db.Database().rawQuery("Select Identifica from MovEncLin Where NumRegisto=?", new String[]{String.valueOf(ajuda.NumRegisto)});
				// When the stored Identifica is empty, the new UUID is kept and the update then
				// writes it into the row.
				if (c.moveToFirst() && cs(c, "Identifica").length() > 0) {
					reg.Identifica = cs(c, "Identifica");
					values.put("Identifica", reg.Identifica);
				}
				c.close();
				db.Database().update("MovEncLin", values, "NumRegisto=?", new String[]{String.valueOf(ajuda.NumRegisto)});
				reg.NumRegisto = ajuda.NumRegisto;
			} else {
				reg.NumRegisto = db.Database().insertOrThrow("MovEncLin", null, values);
			}

			// Order lines share ImpostosMovProduto with invoice lines; the line's Identifica is
			// what keeps their tax rows apart.
			db.Database().delete("ImpostosMovProduto", "Identifica=?", new String[]{reg.Identifica});
			if (ajuda.Impostos != null && ajuda.Impostos.size() > 0)
				SaveImpostosMovProduto(db, reg.Tipo, reg.Numero, reg.Ano, reg.CliFor, reg.Terceiro, reg.Codigo, reg.Identifica, ajuda.Impostos, agora, utilizador, true);

			db.Database().setTransactionSuccessful();
		} finally {
			db.Database().endTransaction();
		}
		return reg;
	}

	/**
	 * Writes one ImpostosMovProduto row per tax of a line, tied to the line by identifica. The
	 * caller removes the line's previous rows first. Orders (encomenda) use the same table.
	 */
	public static void SaveImpostosMovProduto(DB_Empresa db, String tipo, String numero, String ano, String cliFor, String terceiro, String produto, String identifica, ArrayList<DocLinhaImposto> impostos, GregorianCalendar cal, String utilizador, boolean encomenda) {
		// All rows written by one call share the same stamp, which is formatted once.
		String dataSys = DataHora(cal);
		for (DocLinhaImposto imp : impostos) {
			ContentValues values = new ContentValues();
			values.put("Tipo", tipo);
			values.put("Numero", numero);
			values.put("Ano", ano);
			values.put("CliFor", cliFor);
			values.put("Terceiro", terceiro);
			values.put("Produto", produto);
			values.put("Identifica", identifica);
			values.put("CodigoImposto", imp.CodigoImposto);
			values.put("Imposto", imp.Imposto);
			values.put("TabIVA", imp.IvaTab);
			values.put("TaxaIVA", imp.IvaTaxa);
			values.put("ValorIVA", imp.IvaVal);
			// UltValorComIva is the tax plus its own VAT: a tax of 2.00 with VAT of 0.46 stores
			// 2.46.
			values.put("UltValorComIva", imp.Imposto + imp.IvaVal);
			values.put("Utilizador", utilizador);
			values.put("Estado", "N");
			values.put("Estado_DataSys", dataSys);
			values.put("Estado_Utilizador", utilizador);
			values.put("Estado_Motivo", "");
			values.put("RegistoServer", 0);
			// The column filter runs once per row, so the table's column list is read again for
			// each tax.
			SoColunasDaTabela(db, "ImpostosMovProduto", values);
			// A failing row throws out of the loop, and the caller's transaction then rolls back
			// every row already written.
			db.Database().insertOrThrow("ImpostosMovProduto", null, values);
		}
	}

	/**
	 * Adds quant to the stock (QuantExiste) of one product reference. A sale removes stock, so
	 * its callers pass the quantity negated; undoing a sale passes it as it is.
	 */
	public static void UpdateProdutosExistencias(DB_Empresa db, String codigo, String ref0, String ref1, String refDtValidade, double quant) {
		// Only an existing row for the exact Codigo and references changes; no row is created when
		// none matches. NULL references match an empty argument through IfNull, and a NULL
		// QuantExiste counts as 0.
		db.Database().execSQL("Update ProdutosExistencias Set QuantExiste=IfNull(QuantExiste,0)+? Where Codigo=? and IfNull(Ref0,'')=? and IfNull(Ref1,'')=? and IfNull(RefDtValidade,'')=?",
				new Object[]{quant, codigo, NaoNulo(ref0), NaoNulo(ref1), NaoNulo(refDtValidade)});
	}

	/**
	 * Applies (or, with desfaz, undoes) the stock effect of a line: S+ and E- take the quantity
	 * out, S- and E+ put it in, any other AfectaStk leaves stock alone.
	 */
	private static void MovimentaStock(DB_Empresa db, String afectaStk, String codigo, String ref0, String ref1, String refDtValidade, double quant, boolean desfaz) {
		double q;
		// Example: S- with quant 2 gives +2, putting stock back; with desfaz it becomes -2. An
		// empty or any other AfectaStk returns before stock is touched.
		if (afectaStk.equals("S+") || afectaStk.equals("E-")) q = -quant;
		else if (afectaStk.equals("S-") || afectaStk.equals("E+")) q = quant;
		else return;
		if (desfaz) q = -q;
		UpdateProdutosExistencias(db, codigo, ref0, ref1, refDtValidade, q);
	}

	//========================================================================
	//  Preços, descontos, impostos e arredondamentos
	//========================================================================

	/**
	 * The price of the product in the client's price list (PrecoStock "1" to "4"). strResult is
	 * the list used; a list without price for this product falls back to list 1.
	 */
	public static RetDiversos GetPrecosProdutos_CliPreco(CTabClientes cliente, CTabProdutos produto) {
		String lista = GetPrecosProdutos_CliPrecario(cliente, produto);
		double preco = PrecoDaLista(produto, lista);
		// The fallback applies only when the chosen list gives exactly 0. A client on list 3 whose
		// product has PrecoVenda3 at 0 is priced from PrecoVenda1, and strResult becomes "1".
		// boolResult is false when list 1 is also 0.
		if (preco == 0 && !lista.equals("1")) {
			lista = "1";
			preco = produto.PrecoVenda1;
		}
		RetDiversos ret = new RetDiversos();
		ret.boolResult = preco != 0;
		ret.retMsg = "";
		ret.strResult = lista;
		ret.dblResult = preco;
		return ret;
	}

	/**
	 * The client's price list ("1" to "4"); an empty or unknown PrecoStock means list 1.
	 */
	public static String GetPrecosProdutos_CliPrecario(CTabClientes cliente, CTabProdutos produto) {
		// The value is trimmed first, so " 2" selects list 2. Anything else, "5" or null included,
		// selects list 1.
		String lista = NaoNulo(cliente.PrecoStock).trim();
		if (lista.equals("1") || lista.equals("2") || lista.equals("3") || lista.equals("4")) return lista;
		return "1";
	}

	private static double PrecoDaLista(CTabProdutos produto, String lista) {
		if (lista.equals("2")) return produto.PrecoVenda2;
		if (lista.equals("3")) return produto.PrecoVenda3;
		if (lista.equals("4")) return produto.PrecoVenda4;
		return produto.PrecoVenda1;
	}

	/**
	 * The three line discounts for this client and product, from the most specific source: the
	 * product's discount table, the client's discount table, the client's own discounts and
	 * last the product's sale discounts.
	 */
	public static C3Descontos GetDescontosProdutos_Cli(DB_Empresa db, CTabClientes cliente, CTabProdutos produto) {
		CTabDescontoTabelado tab = new CTabDescontoTabelado();
		// The first source that applies wins, even when all its discounts are zero. A product
		// whose discount table loads ignores every client discount.
		if (NaoNulo(produto.DescontoTabelado).trim().length() > 0 && tab.LoadDB(db, produto.DescontoTabelado))
			return new C3Descontos(tab.Desconto1, tab.Desconto2, tab.Desconto3);
		// The same tab object is loaded again with the client's table code.
		if (NaoNulo(cliente.DescontoTabelado).trim().length() > 0 && tab.LoadDB(db, cliente.DescontoTabelado))
			return new C3Descontos(tab.Desconto1, tab.Desconto2, tab.Desconto3);
		// The client's own discounts are used only when at least one of them is non-zero;
		// otherwise the product's sale discounts apply.
		if (cliente.Desconto1 != 0 || cliente.Desconto2 != 0 || cliente.Desconto3 != 0)
			return new C3Descontos(cliente.Desconto1, cliente.Desconto2, cliente.Desconto3);
		return new C3Descontos(produto.DescontoVenda1, produto.DescontoVenda2, produto.DescontoVenda3);
	}

	/**
	 * The other taxes (besides VAT) of a product that apply to the entity: the product's taxes in
	 * ProdutosImpostos whose code is in the entity's list (codes separated by "§"), with the
	 * settings of ImpostosConfig. Values are not yet calculated (see calculaImpostosCli). A company
	 * file without those tables or columns has no such taxes.
	 */
	public static ArrayList<DocLinhaImposto> getImpostosProduto(DB_Empresa db, CTabProdutos produto, String listaImpostos, String tipoEntidade) {
		ArrayList<DocLinhaImposto> lista = new ArrayList<DocLinhaImposto>();
		HashSet<String> codigos = new HashSet<String>();
		// Example: "A§B§ " gives the codes A and B. Empty pieces and spaces are dropped, and an
		// empty list returns at once without touching the database.
		for (String s : NaoNulo(listaImpostos).split("§")) {
			if (s.trim().length() > 0) codigos.add(s.trim());
		}
		if (codigos.isEmpty()) return lista;
		// The columns are checked before querying, so a company file without ProdutosImpostos
		// returns an empty list instead of throwing.
		if (!TemColunas(db, "ProdutosImpostos", "Codigo", "CodigoImposto")) return lista;

		Cursor c = db.Database().rawQuery("Select * from ProdutosImpostos Where Codigo=? Order By NumRegisto", new String[]{produto.Codigo});
		while (c.moveToNext()) {
			String codImp = cs(c, "CodigoImposto");
			// A product tax whose code the entity does not list is skipped. The kept taxes stay in
			// NumRegisto order.
			if (!codigos.contains(codImp)) continue;
			DocLinhaImposto imp = new DocLinhaImposto();
			imp.CodigoImposto = codImp;
			imp.ValorUnitario = cd(c, "Valor");
			imp.Factor1 = cd(c, "Factor1");
			imp.Factor2 = cd(c, "Factor2");
			imp.Factor3 = cd(c, "Factor3");
			// The computed fields start at zero; calculaImpostosCli fills them later.
			imp.Imposto = 0;
			imp.Incidencia = 0;
			imp.IvaTab = "";
			imp.IvaTaxa = 0;
			imp.IvaVal = 0;
			// There is one ImpostosConfig lookup per matching tax. Without a config row, the cfg_
			// fields keep the values DocLinhaImposto was created with.
			Cursor cfg = db.Database().rawQuery("Select * from ImpostosConfig Where Codigo=?", new String[]{codImp});
			if (cfg.moveToFirst()) {
				imp.cfg_ValorUnitario = ci(cfg, "ValorUnitario");
				imp.cfg_Incid_Iliquido = ci(cfg, "Incid_Iliquido");
				imp.cfg_Incid_Desconto = ci(cfg, "Incid_Desconto");
				imp.cfg_Factor1 = cd(cfg, "Factor1");
				imp.cfg_Factor2 = cd(cfg, "Factor2");
				imp.cfg_Factor3 = cd(cfg, "Factor3");
				imp.cfg_ValorResulSujeitoIva = ci(cfg, "ValorResulSujeitoIva");
				imp.cfg_MotivoIseIva = cs(cfg, "MotivoIseIva");
				imp.cfg_CalculaPrecoZero = ci(cfg, "CalculaPrecoZero");
				imp.cfg_ActUPC = ci(cfg, "ActUPC");
				imp.cfg_ConvertePV1 = ci(cfg, "ConvertePV1");
				imp.cfg_ConvertePV2 = ci(cfg, "ConvertePV2");
				imp.cfg_ConvertePV3 = ci(cfg, "ConvertePV3");
				imp.cfg_ConvertePV4 = ci(cfg, "ConvertePV4");
			}
			cfg.close();
			lista.add(imp);
		}
		c.close();
		return lista;
	}

	/**
	 * Calculates each tax of a line for the client. A per-unit tax is the quantity times its
	 * value; any other is a percentage of the gross value, or of the value after discounts when
	 * the tax says so. Factors, when set, multiply the tax. A line with price zero has no tax
	 * unless the tax is calculated at price zero. A tax subject to VAT takes the line's VAT rate.
	 * Values are rounded with the client's line rules.
	 */
	public static ArrayList<DocLinhaImposto> calculaImpostosCli(ArrayList<DocLinhaImposto> impostos, CTabClientes cliente, double quant, double preco, double valorIliq, double descTotal, String ivaTab, double ivaTaxa) {
		if (impostos == null) return new ArrayList<DocLinhaImposto>();
		for (DocLinhaImposto imp : impostos) {
			double factor = 1;
			// A factor on the product row overrides the configured one, and zero means unset.
			// Unset factors leave the product unchanged: Factor1 2 with cfg_Factor2 1.5 gives a
			// factor of 3.
			double f1 = imp.Factor1 != 0 ? imp.Factor1 : imp.cfg_Factor1;
			double f2 = imp.Factor2 != 0 ? imp.Factor2 : imp.cfg_Factor2;
			double f3 = imp.Factor3 != 0 ? imp.Factor3 : imp.cfg_Factor3;
			if (f1 != 0) factor *= f1;
			if (f2 != 0) factor *= f2;
			if (f3 != 0) factor *= f3;

			double valor;
			// Per-unit example: quant 3, ValorUnitario 0.50 and factor 2 give an incidence of 3
			// and a tax of 3.00.
			if (imp.cfg_ValorUnitario == 1) {
				imp.Incidencia = quant;
				valor = quant * imp.ValorUnitario * factor;
			} else {
				// Percentage example: ValorUnitario 10, valorIliq 200 and descTotal 20. With
				// cfg_Incid_Desconto 1 the incidence is 180 and the tax 18; otherwise they are 200
				// and 20.
				imp.Incidencia = (imp.cfg_Incid_Desconto == 1) ? valorIliq - descTotal : valorIliq;
				valor = imp.Incidencia * (imp.ValorUnitario / 100) * factor;
			}
			// Incidencia stays set even when the price-zero rule zeroes the tax.
			if (preco == 0 && imp.cfg_CalculaPrecoZero != 1) valor = 0;
			// The tax is rounded as a line value (kind 4), and its VAT below as line VAT (kind 6).
			imp.Imposto = ArredondaValores_Cli(cliente, valor, 4, false);

			if (imp.cfg_ValorResulSujeitoIva == 1) {
				imp.IvaTab = ivaTab;
				imp.IvaTaxa = ivaTaxa;
				// Example: a tax of 18.00 at ivaTaxa 23 gives VAT of 4.14.
				imp.IvaVal = ArredondaValores_Cli(cliente, imp.Imposto * (ivaTaxa / 100), 6, false);
			} else {
				imp.IvaTab = "";
				imp.IvaTaxa = 0;
				imp.IvaVal = 0;
			}
		}
		// The list is changed in place and returned as the same object; a null input gives a new
		// empty list instead.
		return impostos;
	}

	/**
	 * Rounds a value with the client's rule for that kind of value: 1 incidence, 2 discount,
	 * 3 VAT (per rate), 4 line value, 5 line discount, 6 line VAT, 7 total value, 8 total
	 * discount, 9 total VAT, 10 document total. The client gives the decimals (Dec*) and the mode
	 * (Arre*, as MainMod.Lista_TipoArred: 0 normal, 1 by excess, 2 by defect). normal forces
	 * rounding to the nearest, so that parts rebuilt from a VAT-inclusive price still add up.
	 */
	public static double ArredondaValores_Cli(CTabClientes cliente, double valor, int tipo, boolean normal) {
		int dec;
		int modo;
		if (cliente == null) {
			CTabParamGeral p = MainMod.config_ParamGeral;
			// Without a client the general parameters are used. Both arrays are ordered by the
			// kinds 1 to 10.
			int[] d = {p.CliDecValor, p.CliDecDesc, p.CliDecIva, p.CliDecMerLin, p.CliDecDescLin, p.CliDecIvaLin, p.CliDecMerGeral, p.CliDecDescGeral, p.CliDecIvaGeral, p.CliDecTotalGeral};
			int[] a = {p.CliArreValor, p.CliArreDesc, p.CliArreIva, p.CliArreMerLin, p.CliArreDescLin, p.CliArreIvaLin, p.CliArreMerGeral, p.CliArreDescGeral, p.CliArreIvaGeral, p.CliArreTotalGeral};
			// The kind is clamped into 1..10: 0 or below uses the incidence rule, and 11 or above
			// the document-total rule.
			int i = Math.max(1, Math.min(10, tipo)) - 1;
			dec = d[i];
			modo = a[i];
		} else {
			// With a client, any kind outside 1..9 falls through to the document-total rule.
			switch (tipo) {
				case 1: dec = cliente.DecValor; modo = cliente.ArreValor; break;
				case 2: dec = cliente.DecDesc; modo = cliente.ArreDesc; break;
				case 3: dec = cliente.DecIva; modo = cliente.ArreIva; break;
				case 4: dec = cliente.DecMerLin; modo = cliente.ArreMerLin; break;
				case 5: dec = cliente.DecDescLin; modo = cliente.ArreDescLin; break;
				case 6: dec = cliente.DecIvaLin; modo = cliente.ArreIvaLin; break;
				case 7: dec = cliente.DecMerGeral; modo = cliente.ArreMerGeral; break;
				case 8: dec = cliente.DecDescGeral; modo = cliente.ArreDescGeral; break;
				case 9: dec = cliente.DecIvaGeral; modo = cliente.ArreIvaGeral; break;
				default: dec = cliente.DecTotalGeral; modo = cliente.ArreTotalGeral; break;
			}
		}
		// normal passes mode 0 whatever the configured mode is.
		return Funcoes.double_Arredonda(valor, dec, normal ? 0 : modo);
	}

	/**
	 * Checks the discounts a user gives against the user's limits (only when LimitaDescontos is
	 * 1). Returns the message for the first discount over its limit, or "".
	 */
	public static String UtilizadorDescontos(Context ctx, double desc1, double desc2, double desc3, int descFinanceiro) {
		// The limits are checked in the order 1, 2, 3, financial, so only the first breach is
		// reported. The three line limits apply even when they are 0; the financial limit applies
		// only when it is above 0.
		if (MainMod.config_UtilConfGeral.LimitaDescontos != 1) return "";
		if (desc1 > MainMod.config_UtilConfGeral.LimitDesc1)
			return "O desconto 1 não pode ser superior a " + FDNum(MainMod.config_UtilConfGeral.LimitDesc1) + "%!";
		if (desc2 > MainMod.config_UtilConfGeral.LimitDesc2)
			return "O desconto 2 não pode ser superior a " + FDNum(MainMod.config_UtilConfGeral.LimitDesc2) + "%!";
		if (desc3 > MainMod.config_UtilConfGeral.LimitDesc3)
			return "O desconto 3 não pode ser superior a " + FDNum(MainMod.config_UtilConfGeral.LimitDesc3) + "%!";
		if (MainMod.config_UtilConfGeral.LimitDescFinanc > 0 && descFinanceiro > MainMod.config_UtilConfGeral.LimitDescFinanc)
			return "O desconto financeiro não pode ser superior a " + FDNum(MainMod.config_UtilConfGeral.LimitDescFinanc) + "%!";
		return "";
	}

	/**
	 * With the margin control on (ParamGeral.MargemControlo_Activa), the net price of a sale
	 * (price less its three cascading discounts) may not be under the product's cost plus the
	 * margin. The cost is the average cost when MargemControlo_Precario names it ("PMC"), else the
	 * last cost. Returns false when the price is too low.
	 */
	public static boolean VerificaPrecos(DB_Empresa db, String produto, double preco, double desc1, double desc2, double desc3, String tipo, String cliente) {
		String activa = NaoNulo(MainMod.config_ParamGeral.MargemControlo_Activa).trim();
		// The control is on when the parameter is "1" or "S", in any case; otherwise every price
		// passes.
		if (!(activa.equals("1") || activa.equalsIgnoreCase("S"))) return true;
		if (preco <= 0) return true;

		CTabTipoMov tipoMov = new CTabTipoMov();
		// Only types that take goods out (S+) are checked. When LoadDB fails the method does not
		// return here, so the price is still checked.
		if (tipoMov.LoadDB(db, tipo) && !tipoMov.AfectaStk.equals("S+")) return true;

		CTabProdutos pro = new CTabProdutos();
		// An unknown product, or a cost of 0 or less, also passes, because there is nothing to
		// compare with.
		if (!pro.LoadDB(db, produto)) return true;
		double custo = NaoNulo(MainMod.config_ParamGeral.MargemControlo_Precario).trim().equalsIgnoreCase("PMC") ? pro.PrecoMedioCusto : pro.UltPrecoCusto;
		if (custo <= 0) return true;

		// Example: price 10 with discounts of 10, 5 and 0 gives 10 × 0.9 × 0.95 = 8.55. Cost 8
		// with a margin of 5 gives a minimum of 8.40, so the price passes.
		double liquido = preco * (1 - desc1 / 100) * (1 - desc2 / 100) * (1 - desc3 / 100);
		double minimo = custo * (1 + MainMod.config_ParamGeral.MargemControlo_Margem / 100);
		// Both sides are rounded HALF_UP to four decimals, so binary-fraction noise cannot make a
		// price equal to the minimum fail.
		return BigDecimal.valueOf(liquido).setScale(4, RoundingMode.HALF_UP).doubleValue() >= BigDecimal.valueOf(minimo).setScale(4, RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * A document may carry at most six VAT codes. Counts the codes of the open document (this
	 * client, type and user) plus the new one.
	 */
	public static boolean Check6Ivas(DB_Empresa db, String tipo, String cliente, String ivaTab, String identifica) {
		String sql;
		// identifica "F" counts the open invoice lines (Fechado 'N') in MovProduto. Any other
		// value counts the unnumbered order lines in MovEncLin.
		if (identifica.equals("F"))
			sql = "Select Distinct IvaTabela from MovProduto Where Terceiro=? and CliFor='C' and Tipo=? and Utilizador=? and Fechado='N'";
		else
			sql = "Select Distinct IvaTabela from MovEncLin Where Terceiro=? and CliFor='C' and Tipo=? and Utilizador=? and Numero=''";
		HashSet<String> ivas = new HashSet<String>();
		Cursor c = db.Database().rawQuery(sql, new String[]{cliente, tipo, MainMod.config_ExportVendedores.UtilAssoc});
		while (c.moveToNext()) ivas.add(cs(c, "IvaTabela"));
		c.close();
		// The new code joins the set, so a code already on the document does not raise the count.
		// With six codes present, a seventh makes the count 7 and the check fails.
		ivas.add(NaoNulo(ivaTab));
		return ivas.size() <= 6;
	}

	/**
	 * Same as the other overload, on a connection of its own.
	 */
	public static boolean Check6Ivas(Context ctx, String tipo, String cliente, String ivaTab, String identifica) {
		DB_Empresa db = AbreDB(ctx);
		// The connection opened here is closed in finally, even when the query throws.
		try {
			return Check6Ivas(db, tipo, cliente, ivaTab, identifica);
		} finally {
			db.close();
		}
	}

	/**
	 * A product without unit conversion or other units moves only in its own unit: the sale unit
	 * for sales ("V"), the purchase unit otherwise. Returns the message when another unit is used,
	 * or "".
	 */
	public static String CheckMovimentaSoUnidade(DB_Empresa db, String produto, String unidade, String vendaCompra, double quant) {
		// There is nothing to check for a zero quantity, a blank unit or an unknown product.
		if (quant == 0 || NaoNulo(unidade).trim().length() == 0) return "";
		CTabProdutos pro = new CTabProdutos();
		if (!pro.LoadDB(db, produto)) return "";
		if (pro.ConverteUnidade == 1 || pro.OutUnidades == 1) return "";
		String unidadePro = vendaCompra.equals("V") ? pro.UnidadeVenda : pro.UnidadeCompra;
		// A product without a unit of its own accepts any unit. The comparison ignores case and
		// surrounding spaces.
		if (NaoNulo(unidadePro).trim().length() == 0 || unidadePro.trim().equalsIgnoreCase(unidade.trim())) return "";
		return "O produto " + produto + " só pode ser movimentado na unidade " + unidadePro.trim() + ".";
	}

	/**
	 * "S" when the product is one of the company's miscellaneous products (ParamGeral.ProdDiversos
	 * to ProdDiversos8), whose description may be changed on the line; "N" otherwise.
	 */
	public static String CheckProdutoDiversos(String produto) {
		CTabParamGeral p = MainMod.config_ParamGeral;
		String[] diversos = {p.ProdDiversos, p.ProdDiversos2, p.ProdDiversos3, p.ProdDiversos4, p.ProdDiversos5, p.ProdDiversos6, p.ProdDiversos7, p.ProdDiversos8};
		for (String d : diversos) {
			// Both sides are trimmed, and empty parameter slots are skipped, so a blank produto
			// never matches.
			if (d != null && d.trim().length() > 0 && d.trim().equals(NaoNulo(produto).trim())) return "S";
		}
		return "N";
	}

	//========================================================================
	//  Certificação
	//========================================================================

	/**
	 * The document's signature: Date;SystemEntryDate;DocNo;GrossTotal;PreviousHash signed with
	 * the device's RSA key (SHA-1, Base64). The previous hash is the last one of the same type and
	 * year, so every document is chained to the one before. GrossTotal is the total before the
	 * IRS withholding. Throws when there is no usable key, so the close rolls back.
	 */
	public static String GeraHash(Context ctx, String tipoMovClassifica, String tipo, String numDoc, String data, GregorianCalendar cal, double total, double irs, String ultHash) throws Exception {
		// MensagemHash formats the system time in the calendar's own time zone, so the signed text
		// matches the calendar the document is stamped with.
		String mensagem = MensagemHash(tipoMovClassifica, tipo, numDoc, data, cal, total, irs, ultHash);
		String hash = new CEncripta(ctx).Assina(mensagem);
		// A null or blank signature is turned into an exception and is never returned as a hash.
		if (hash == null || hash.trim().length() == 0) throw new Exception("Não foi possível assinar o documento " + tipo + " " + numDoc + ".");
		return hash;
	}

	/**
	 * The text GeraHash signs.
	 */
	static String MensagemHash(String tipoMovClassifica, String tipo, String numDoc, String data, GregorianCalendar cal, double total, double irs, String ultHash) {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		fmt.setTimeZone(cal.getTimeZone());
		// Example: total 88.50 with irs 11.50 gives the amount "100.00". A null ultHash gives an
		// empty last field, and the year in the document number is taken from data.
		return data + ";" + fmt.format(cal.getTime()) + ";" + GetNumDocAT(tipoMovClassifica, tipo, numDoc, AnoDe(data)) + ";"
				+ NumHash(total + irs) + ";" + NaoNulo(ultHash);
	}

	/**
	 * The certification note printed on the document: the 1st, 11th, 21st and 31st characters of
	 * the hash and the software certificate number (ParamGeral.Certificacao unless one is given).
	 * Any extra text is appended.
	 */
	public static String GeraNotaCert(CTabTipoMov tipoMov, String hash, String textoAdicional, String certificado) {
		// At least 31 characters are required because index 30 is read.
		if (hash == null || hash.length() < 31) throw new IllegalArgumentException("Assinatura inválida do documento " + tipoMov.Codigo + ".");
		String cert = NaoNulo(certificado).trim();
		// An explicit certificado wins over the company parameter.
		if (cert.length() == 0) cert = NaoNulo(MainMod.config_ParamGeral.Certificacao).trim();
		String nota = "" + hash.charAt(0) + hash.charAt(10) + hash.charAt(20) + hash.charAt(30)
				+ "-Processado por programa certificado n.º " + cert + "/AT";
		if (NaoNulo(textoAdicional).trim().length() > 0) nota += " " + textoAdicional.trim();
		return nota;
	}

	/**
	 * The company's own seal over the document content (doc, client, transport, version, the six
	 * VAT rows and the totals), signed with the device's key. Throws when there is no usable key.
	 */
	public static String GeraHashElsif(Context ctx, String tipo, String numDoc, String notaCert, String cliente, String nome, String contribuinte,
									   String morada, String local, String codPost, String pais, String afectaCli, String modulo, String utilizador,
									   String matricula, String carga, String descarga, String notaCert2, String versaoApp,
									   String tabIva1, String tabIva2, String tabIva3, String tabIva4, String tabIva5, String tabIva6,
									   double taxa1, double taxa2, double taxa3, double taxa4, double taxa5, double taxa6,
									   double incid1, double incid2, double incid3, double incid4, double incid5, double incid6,
									   double desc1, double desc2, double desc3, double desc4, double desc5, double desc6,
									   double valIva1, double valIva2, double valIva3, double valIva4, double valIva5, double valIva6,
									   double outrosImpostos, double incidIRS, double valorIRS, double descFinPer, double descFinVal, double descontoPP,
									   double valor1, double valor2, double totIliq, double totIva, double totDesc, double totDoc) throws Exception {
		StringBuilder sb = new StringBuilder();
		String[] textos = {tipo, numDoc, notaCert, cliente, nome, contribuinte, morada, local, codPost, pais, afectaCli, modulo, utilizador,
				matricula, carga, descarga, notaCert2, versaoApp, tabIva1, tabIva2, tabIva3, tabIva4, tabIva5, tabIva6};
		// Text fields are trimmed, nulls become empty, and each field is followed by ";", the last
		// one included, so the numbers start right after it.
		for (String s : textos) sb.append(NaoNulo(s).trim()).append(';');
		double[] valores = {taxa1, taxa2, taxa3, taxa4, taxa5, taxa6, incid1, incid2, incid3, incid4, incid5, incid6,
				desc1, desc2, desc3, desc4, desc5, desc6, valIva1, valIva2, valIva3, valIva4, valIva5, valIva6,
				outrosImpostos, incidIRS, valorIRS, descFinPer, descFinVal, descontoPP, valor1, valor2, totIliq, totIva, totDesc, totDoc};
		// Each of the 36 numbers is written with two decimals and separated by ";", with no
		// trailing separator. Changing their order or count changes every seal.
		for (int i = 0; i < valores.length; i++) {
			sb.append(NumHash(valores[i]));
			if (i < valores.length - 1) sb.append(';');
		}
		String selo = new CEncripta(ctx).Assina(sb.toString());
		if (selo == null || selo.trim().length() == 0) throw new Exception("Não foi possível selar o documento " + tipo + " " + numDoc + ".");
		return selo;
	}

	/**
	 * Receipts and discount documents carry no other-taxes value; same seal as the 61-argument
	 * form with that value at zero.
	 */
	public static String GeraHashElsif(Context ctx, String tipo, String numDoc, String notaCert, String cliente, String nome, String contribuinte,
									   String morada, String local, String codPost, String pais, String afectaCli, String modulo, String utilizador,
									   String matricula, String carga, String descarga, String notaCert2, String versaoApp,
									   String tabIva1, String tabIva2, String tabIva3, String tabIva4, String tabIva5, String tabIva6,
									   double taxa1, double taxa2, double taxa3, double taxa4, double taxa5, double taxa6,
									   double incid1, double incid2, double incid3, double incid4, double incid5, double incid6,
									   double desc1, double desc2, double desc3, double desc4, double desc5, double desc6,
									   double valIva1, double valIva2, double valIva3, double valIva4, double valIva5, double valIva6,
									   double incidIRS, double valorIRS, double descFinPer, double descFinVal, double descontoPP,
									   double valor1, double valor2, double totIliq, double totIva, double totDesc, double totDoc) throws Exception {
		// Passing 0.0 as outrosImpostos writes "0.00" in its place, so the sealed text keeps the
		// same field count as the full form.
		return GeraHashElsif(ctx, tipo, numDoc, notaCert, cliente, nome, contribuinte, morada, local, codPost, pais, afectaCli, modulo, utilizador,
				matricula, carga, descarga, notaCert2, versaoApp, tabIva1, tabIva2, tabIva3, tabIva4, tabIva5, tabIva6,
				taxa1, taxa2, taxa3, taxa4, taxa5, taxa6, incid1, incid2, incid3, incid4, incid5, incid6,
				desc1, desc2, desc3, desc4, desc5, desc6, valIva1, valIva2, valIva3, valIva4, valIva5, valIva6,
				0.0, incidIRS, valorIRS, descFinPer, descFinVal, descontoPP, valor1, valor2, totIliq, totIva, totDesc, totDoc);
	}

	/**
	 * The document number as reported to AT: type, series (the year) and number, as in
	 * "FT 2024/00000012". The number is kept as stored, as in the DB's own NumDocAT.
	 */
	public static String GetNumDocAT(String tipoMovClassifica, String tipo, String numDoc, String ano) {
		return NaoNulo(tipo).trim() + " " + NaoNulo(ano).trim() + "/" + NaoNulo(numDoc).trim();
	}

	/**
	 * The document's ATCUD: the validation code AT gave to the series (TabTipoMovSeriesAT, column
	 * CodigoValidacao, for the type and year) and the sequential number. "" when the series has no
	 * code. data may be a full date or just the year.
	 */
	public static String GetATCUD(DB_Empresa db, String tipo, String numDoc, String data) {
		// AnoDe keeps the first four characters, so a full date and a bare year select the same
		// series.
		String codigo = CodigoValidacaoSerie(db, tipo, AnoDe(data));
		if (codigo.length() == 0) return "";
		// Example: a validation code "ABCD1234" and number "00012" give "ABCD1234-12".
		return codigo + "-" + NumeroSequencial(numDoc);
	}

	private static String CodigoValidacaoSerie(DB_Empresa db, String tipo, String ano) {
		String codigo = "";
		// Only the first matching row is read; a missing row or a NULL column yields "".
		Cursor c = db.Database().rawQuery("Select * from TabTipoMovSeriesAT Where Tipo=? and Ano=?", new String[]{tipo, ano});
		if (c.moveToFirst()) codigo = cs(c, "CodigoValidacao").trim();
		c.close();
		return codigo;
	}

	private static String NumeroSequencial(String numDoc) {
		// Leading zeros are stripped, but the lookahead keeps at least one character: "00012"
		// gives "12", "000" gives "0", and an empty number also gives "0".
		String s = NaoNulo(numDoc).trim().replaceFirst("^0+(?=.)", "");
		return s.length() == 0 ? "0" : s;
	}

	/**
	 * A document may only be printed (or its deletion kept) when it has its QR code. The code is
	 * built from the stored document (AT's QR code rules) when it is missing, or always with
	 * regenera, and saved with the document. Documents of years before
	 * ParamGeralDiv.QRCode_AnoIniQRCode need none. Returns false when the document lacks what
	 * the code needs: the company's tax number, or the hash of a certified type.
	 */
	public static boolean QRCode_Check(Context ctx, String tipo, String numero, String ano, boolean regenera) {
		DB_Empresa db = AbreDB(ctx);
		try {
			return QRCode_Check(db, tipo, numero, ano, regenera);
		} finally {
			db.close();
		}
	}

	/** As QRCode_Check(Context, ...), on the caller's open database (and its transaction). */
	public static boolean QRCode_Check(DB_Empresa db, String tipo, String numero, String ano, boolean regenera) {
		try {
			// Years are compared as strings, which holds for four-digit years. With no start year
			// set, every document is checked.
			String anoIni = NaoNulo(MainMod.config_ParamGeral_Div.QRCode_AnoIniQRCode).trim();
			if (anoIni.length() > 0 && NaoNulo(ano).compareTo(anoIni) < 0) return true;

			String tabela = "MovCliente";
			// The document is looked for in MovCliente first and then in MovEnc. tabela remembers
			// which one, so the update writes back to the same table.
			Cursor c = db.Database().rawQuery("Select * from MovCliente Where Tipo=? and Numero=? and Ano=?", new String[]{tipo, numero, ano});
			if (!c.moveToFirst()) {
				c.close();
				tabela = "MovEnc";
				c = db.Database().rawQuery("Select * from MovEnc Where Tipo=? and Numero=? and Ano=?", new String[]{tipo, numero, ano});
				if (!c.moveToFirst()) {
					c.close();
					// Sem documento (eliminado fisicamente) não há código a verificar.
					return true;
				}
			}
			String qr = cs(c, "QRCode");
			String estado = cs(c, "Estado").trim();
			// A stored code is reused only when its E: field matches the current Estado, with
			// empty meaning "N". Once Estado changes, the stored code no longer contains it and is
			// rebuilt.
			if (qr.trim().length() > 0 && !regenera && qr.contains("*E:" + (estado.length() == 0 ? "N" : estado) + "*")) {
				c.close();
				return true;
			}
			// The type tells MontaQRCode whether a hash is required, and supplies the
			// classification when the row has none.
			CTabTipoMov tipoMov = new CTabTipoMov();
			tipoMov.LoadDB(db, tipo);
			qr = MontaQRCode(db, c, tipoMov);
			c.close();
			// An empty code means a required value is missing. Nothing is written and the check
			// fails.
			if (qr.length() == 0) return false;
			try {
				ContentValues v = new ContentValues();
				v.put("QRCode", qr);
				db.Database().update(tabela, v, "Tipo=? and Numero=? and Ano=?", new String[]{tipo, numero, ano});
			} catch (Exception e) {
				// The code is built again when the document is next printed.
				e.printStackTrace();
			}
			return true;
		} catch (Exception e) {
			// Any other failure, such as a query on a table the company file lacks, is reported as
			// false.
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The QR code text of a document row (MovCliente or MovEnc), or "" when it cannot be made.
	 */
	private static String MontaQRCode(DB_Empresa db, Cursor c, CTabTipoMov tipoMov) {
		// Only letters and digits are kept, so spaces, dots and dashes in the taxpayer number
		// disappear.
		String nifEmp = NaoNulo(MainMod.config_ParamGeral.ContribuinteEmpresa).replaceAll("[^0-9A-Za-z]", "");
		if (nifEmp.length() == 0) return "";
		String hash = cs(c, "Hash");
		// A certified type (ControloHash 1) needs a full signature. Other types may have none, and
		// then get "0" in field Q.
		if (tipoMov.ControloHash == 1 && hash.length() < 31) return "";

		String nifCli = cs(c, "Contribuinte").replaceAll("[^0-9A-Za-z]", "");
		if (nifCli.length() == 0) nifCli = "999999990";
		String pais = cs(c, "Pais").trim();
		if (pais.length() == 0) pais = "PT";
		String classifica = cs(c, "TipoMovClassifica").trim();
		if (classifica.length() == 0) classifica = tipoMov.TipoMovClassifica;
		String estado = cs(c, "Estado").trim();
		if (estado.length() == 0) estado = "N";
		String numDocAT = cs(c, "NumDocAT").trim();
		// A stored NumDocAT wins; otherwise the number is rebuilt from type, number and year, as
		// in the signed text.
		if (numDocAT.length() == 0) numDocAT = GetNumDocAT(classifica, cs(c, "Tipo"), cs(c, "Numero"), cs(c, "Ano"));
		String atcud = cs(c, "ATCUD").trim();
		if (atcud.length() == 0) atcud = "0";

		StringBuilder qr = new StringBuilder();
		qr.append("A:").append(nifEmp);
		qr.append("*B:").append(nifCli);
		qr.append("*C:").append(pais);
		qr.append("*D:").append(classifica);
		qr.append("*E:").append(estado);
		// Dashes are removed, so a yyyy-MM-dd date is written as yyyyMMdd.
		qr.append("*F:").append(cs(c, "Data").replace("-", ""));
		qr.append("*G:").append(numDocAT);
		qr.append("*H:").append(atcud);

		// Bases e IVA por espaço fiscal (I = PT, J = Açores, K = Madeira) e por tipo de taxa.
		LinkedHashMap<String, double[]> espacos = new LinkedHashMap<String, double[]>();
		// The row's six VAT slots are summed per region. A slot's base is Valor minus Desconto,
		// and a slot with no code, no base and no VAT is skipped.
		for (int i = 1; i <= 6; i++) {
			String tab = cs(c, "TabIva" + i).trim();
			double base = cd(c, "Valor" + i) - cd(c, "Desconto" + i);
			double iva = cd(c, "ValIva" + i);
			if (tab.length() == 0 && base == 0 && iva == 0) continue;
			double taxa = cd(c, "TaxIva" + i);
			CTabIva tabIva = new CTabIva();
			String regiao = "PT";
			String codTaxa = "";
			// Region and rate code come from the VAT table's SAF-T fields when LoadDB finds the
			// code; the region otherwise stays PT.
			if (tab.length() > 0 && tabIva.LoadDB(db, tab)) {
				if (NaoNulo(tabIva.Saft_TaxCountryRegion).trim().length() > 0) regiao = tabIva.Saft_TaxCountryRegion.trim().toUpperCase(Locale.US);
				codTaxa = NaoNulo(tabIva.Saft_TaxCode).trim().toUpperCase(Locale.US);
			}
			// Without a SAF-T code the rate decides: 0 gives ISE, 6 gives RED, 13 gives INT and
			// 13.5 gives NOR.
			if (codTaxa.length() == 0) codTaxa = CodigoTaxa(taxa);
			double[] v = espacos.get(regiao);
			if (v == null) {
				v = new double[7];
				espacos.put(regiao, v);
			}
			// Per region, v holds: [0] the base of any other code (ISE included); [1]-[2] the RED
			// base and VAT; [3]-[4] the INT base and VAT; [5]-[6] the NOR base and VAT.
			if (codTaxa.equals("RED")) { v[1] += base; v[2] += iva; }
			else if (codTaxa.equals("INT")) { v[3] += base; v[4] += iva; }
			else if (codTaxa.equals("NOR")) { v[5] += base; v[6] += iva; }
			else v[0] += base;
		}
		if (espacos.isEmpty()) {
			// A document with no VAT slot at all still carries field I1 with "0".
			qr.append("*I1:0");
		} else {
			for (String regiao : espacos.keySet()) {
				// Regions PT-AC and PT-MA write the letters J and K; every other region writes I.
				String letra = regiao.equals("PT-AC") ? "J" : regiao.equals("PT-MA") ? "K" : "I";
				double[] v = espacos.get(regiao);
				qr.append("*").append(letra).append("1:").append(regiao);
				for (int i = 0; i < 7; i++) {
					// Zero amounts are left out. Index i is written as field number i+2, so v[0]
					// becomes I2 and v[6] becomes I8.
					if (v[i] != 0) qr.append("*").append(letra).append(i + 2).append(":").append(NumHash(v[i]));
				}
			}
		}
		qr.append("*N:").append(NumHash(cd(c, "Iva")));
		qr.append("*O:").append(NumHash(cd(c, "TotalDoc")));
		// Field P appears only when there is a withholding, while fields N and O are always
		// written.
		if (cd(c, "ValorIRS") != 0) qr.append("*P:").append(NumHash(cd(c, "ValorIRS")));
		// Field Q repeats the four characters of the certification note; without a full hash it is
		// "0".
		qr.append("*Q:").append(hash.length() >= 31 ? "" + hash.charAt(0) + hash.charAt(10) + hash.charAt(20) + hash.charAt(30) : "0");
		String cert = NaoNulo(MainMod.config_ParamGeral.Certificacao).trim();
		qr.append("*R:").append(cert.length() > 0 ? cert : "0");
		return qr.toString();
	}

	private static String CodigoTaxa(double taxa) {
		if (taxa == 0) return "ISE";
		if (taxa <= 6) return "RED";
		if (taxa <= 13) return "INT";
		return "NOR";
	}

	/**
	 * The Multibanco reference of a document, from the company's SIBS entity and sub-entity
	 * (ConfigSIBS): sub-entity, an id made of the last CortaAno digits of the year and the last
	 * digits of the number, and the two check digits over entity, sub-entity, id and amount. ""
	 * when no entity is set up or the amount does not fit.
	 */
	public static String GetReferenciaMultibanco(String numDoc, double valor, String ano) {
		CTabConfigSIBS sibs = MainMod.config_SIBS;
		if (sibs == null) return "";
		String entidade = NaoNulo(sibs.Entidade).replaceAll("[^0-9]", "");
		String subEntidade = NaoNulo(sibs.SubEntidade).replaceAll("[^0-9]", "");
		// After non-digits are stripped, the entity may have up to five digits and the sub-entity
		// up to three; otherwise no reference is produced.
		if (entidade.length() == 0 || entidade.length() > 5 || subEntidade.length() == 0 || subEntidade.length() > 3) return "";
		long centimos = Math.round(valor * 100);
		// The amount goes into eight digits of cents, so it must lie between 0.01 and 999999.99.
		if (centimos <= 0 || centimos > 99999999L) return "";

		// The id fills the seven digits left after the sub-entity, so a three-digit sub-entity
		// leaves four.
		int espaco = 7 - subEntidade.length();
		// Example with four places, CortaAno 1 and CortaNumero 0: a year ending in 7 gives "7" and
		// leaves three places for the number. "00045" then gives "045", and the id is "7045".
		String anoDig = Direita(NaoNulo(ano).replaceAll("[^0-9]", ""), Math.max(0, Math.min(espaco, sibs.CortaAno)));
		int paraNumero = espaco - anoDig.length();
		if (sibs.CortaNumero > 0) paraNumero = Math.min(paraNumero, sibs.CortaNumero);
		String numDig = Direita(NaoNulo(numDoc).replaceAll("[^0-9]", ""), paraNumero);
		String id = anoDig + numDig;
		while (id.length() < espaco) id = "0" + id;

		// The entity padded to 5, the sub-entity and id together making 7, and the cents padded to
		// 8 always add up to 20 digits, which the weighted sum reads one by one.
		String base = Zeros(entidade, 5) + subEntidade + id + Zeros(String.valueOf(centimos), 8);
		int[] pesos = {51, 73, 17, 89, 38, 62, 45, 53, 15, 50, 5, 49, 34, 81, 76, 27, 90, 9, 30, 3};
		int soma = 0;
		for (int i = 0; i < 20; i++) soma += (base.charAt(i) - '0') * pesos[i];
		// The check digits are 98 minus the weighted sum modulo 97. A remainder of 10 gives 88; a
		// remainder of 95 gives 3, padded to "03".
		int controlo = 98 - (soma % 97);
		// The entity is part of the check but not of the returned reference.
		return subEntidade + id + Zeros(String.valueOf(controlo), 2);
	}

	//========================================================================
	//  Validações
	//========================================================================

	/**
	 * Checks a taxpayer number for the country. A Portuguese number (country PT or empty) must
	 * have nine digits, a valid first digit and the mod-11 check digit. Returns the reason it is
	 * refused, or "" when it is accepted. Numbers of other countries are not checked here.
	 */
	public static String ValidaContribuinte(String pais, String contribuinte) {
		String p = NaoNulo(pais).trim().toUpperCase(Locale.US);
		String nif = NaoNulo(contribuinte).trim();
		// Only Portugal is checked (PT, PRT, PORTUGAL or blank, in any case); other countries
		// return "" at once.
		if (!(p.length() == 0 || p.equals("PT") || p.equals("PRT") || p.equals("PORTUGAL"))) return "";
		// A "PT" prefix on the number is removed before checking.
		if (nif.toUpperCase(Locale.US).startsWith("PT")) nif = nif.substring(2).trim();
		if (nif.length() == 0) return "Não preencheu o número de contribuinte!";
		if (!nif.matches("[0-9]{9}")) return "O número de contribuinte " + nif + " é inválido: deve ter 9 dígitos.";
		// The first digit must be one of 1, 2, 3, 5, 6, 8 or 9, or the first two digits must form
		// one of the listed pairs.
		if ("1235689".indexOf(nif.charAt(0)) < 0 && !nif.startsWith("45") && !nif.startsWith("70") && !nif.startsWith("71")
				&& !nif.startsWith("72") && !nif.startsWith("74") && !nif.startsWith("75") && !nif.startsWith("77") && !nif.startsWith("79"))
			return "O número de contribuinte " + nif + " é inválido.";
		int soma = 0;
		// The first eight digits are weighted 9 down to 2. For 123456789 the sum is 156 and 156
		// mod 11 is 2, so the check digit is 11 − 2 = 9 and the number passes.
		for (int i = 0; i < 8; i++) soma += (nif.charAt(i) - '0') * (9 - i);
		int resto = soma % 11;
		// A remainder of 0 or 1 gives check digit 0.
		int controlo = (resto < 2) ? 0 : 11 - resto;
		if (controlo != nif.charAt(8) - '0') return "O número de contribuinte " + nif + " é inválido (dígito de controlo).";
		return "";
	}

	/**
	 * A movement date must be a valid date, not of a year before ParamGeral.AnoCalculo and not
	 * before ParamGeral.DataEmAberto (the periods before it are closed).
	 */
	public static RetDiversos VerDatas(String data) {
		String d = NaoNulo(data).trim();
		// Only the date part of a date-time is checked.
		if (d.length() >= 10) d = d.substring(0, 10);
		if (ParseData(d) == null) return Ret(false, "Data inválida!");
		String anoCalculo = NaoNulo(MainMod.config_ParamGeral.AnoCalculo).trim();
		// yyyy-MM-dd text compares correctly as a string: by year, then month, then day.
		if (anoCalculo.length() > 0 && d.substring(0, 4).compareTo(anoCalculo) < 0)
			return Ret(false, "O Ano da data não pode ser inferior a " + anoCalculo + "!");
		String aberto = NaoNulo(MainMod.config_ParamGeral.DataEmAberto).trim();
		if (aberto.length() >= 10) aberto = aberto.substring(0, 10);
		// An empty or invalid DataEmAberto sets no limit, and a date equal to it is allowed.
		if (ParseData(aberto) != null && d.compareTo(aberto) < 0)
			return Ret(false, "Não pode movimentar com data anterior a " + DataDMA(aberto) + ", o período anterior está fechado!");
		return Ret(true, "");
	}

	/**
	 * A series (type and year) of a certified type must have been communicated to AT, that is,
	 * have its validation code in TabTipoMovSeriesAT, from the year
	 * ParamGeralDiv.QRCode_AnoIniValidaSeries on. Types that do not exist are refused.
	 */
	public static RetDiversos ValidaSeriesTabTipoMov(Context ctx, String tipo, String data, boolean soAviso) {
		DB_Empresa db = AbreDB(ctx);
		try {
			CTabTipoMov tipoMov = new CTabTipoMov();
			if (!tipoMov.LoadDB(db, tipo)) return Ret(false, "O tipo de movimento " + tipo + " não existe!");
			String ano = AnoDe(data);
			String anoIni = NaoNulo(MainMod.config_ParamGeral_Div.QRCode_AnoIniValidaSeries).trim();
			// No series code is needed for types without hash control, for years before the start
			// year, or when no start year is set.
			if (tipoMov.ControloHash != 1 || anoIni.length() == 0 || ano.compareTo(anoIni) < 0) return Ret(true, "");
			if (CodigoValidacaoSerie(db, tipo, ano).length() > 0) return Ret(true, "");
			String msg = "A série " + tipo + " " + ano + " não foi comunicada à AT (sem código de validação).\nNão pode emitir documentos desta série.";
			// With soAviso the same message comes back with boolResult true, as a warning instead
			// of a refusal.
			return Ret(soAviso, msg);
		} finally {
			db.close();
		}
	}

	/**
	 * The movement type must suit the entity: client types for clients ("C"), supplier types for
	 * suppliers ("F"). Documents that move the current account can't be issued to the
	 * miscellaneous client.
	 */
	public static RetDiversos TipoEntidade_TipoMov(Context ctx, String tipoEntidade, String entidade, String tipo) {
		DB_Empresa db = AbreDB(ctx);
		try {
			CTabTipoMov tipoMov = new CTabTipoMov();
			if (!tipoMov.LoadDB(db, tipo)) return Ret(false, "O tipo de movimento " + tipo + " não existe!");
			// Modules FO and FF are the supplier types; every other module counts as a client
			// type.
			boolean deFornecedor = tipoMov.Modulo.equals("FO") || tipoMov.Modulo.equals("FF");
			if (tipoEntidade.equals("C")) {
				if (deFornecedor) return Ret(false, "O tipo de movimento " + tipo + " não pode ser usado com clientes!");
				CTabClientes cli = new CTabClientes();
				if (!cli.LoadDB(db, entidade)) return Ret(false, "O cliente " + entidade + " não existe!");
				// The client counts as miscellaneous either by its own Diversos flag or by being
				// the company's CliDiversos code.
				boolean diversos = cli.Diversos.equals("1") || entidade.equals(NaoNulo(MainMod.config_ParamGeral.CliDiversos).trim());
				// For such a client, any AfectaCli starting with D or C is refused; types such as
				// NA or S ones are allowed.
				if (diversos && (tipoMov.AfectaCli.startsWith("D") || tipoMov.AfectaCli.startsWith("C")))
					return Ret(false, "O tipo de movimento " + tipo + " movimenta a conta corrente e não pode ser usado com o cliente diversos " + entidade + "!");
			} else if (tipoEntidade.equals("F")) {
				// Entity kinds other than C and F pass without checks.
				if (!deFornecedor) return Ret(false, "O tipo de movimento " + tipo + " não pode ser usado com fornecedores!");
			}
			return Ret(true, "");
		} finally {
			db.close();
		}
	}

	/**
	 * A date more than ParamGeralDiv.DiasEmissao days before today: refused when
	 * DiasEmissaoBloqueia is 1, otherwise a warning to confirm.
	 */
	public static RetDiversos CheckDiasEmissaoBloqueia(String data) {
		int dias = MainMod.config_ParamGeral_Div.DiasEmissao;
		GregorianCalendar dt = ParseData(NaoNulo(data).length() >= 10 ? data.substring(0, 10) : data);
		// DiasEmissao of 0 or less, or an unreadable date, disables the check.
		if (dias <= 0 || dt == null) return Ret(true, "");
		GregorianCalendar limite = Hoje();
		limite.add(Calendar.DAY_OF_MONTH, -dias);
		// With DiasEmissao 30, a date 30 days ago equals the limit and passes, while 31 days ago
		// is before it.
		if (!dt.before(limite)) return Ret(true, "");
		if (MainMod.config_ParamGeral_Div.DiasEmissaoBloqueia == 1)
			return Ret(false, "Não pode emitir documentos com data anterior a " + dias + " dias da data actual!");
		// A warning comes back as boolResult true with a non-empty message; the message is what
		// tells it apart from plain success.
		return Ret(true, "A data do documento é anterior em mais de " + dias + " dias à data actual.\nPretende continuar?");
	}

	/**
	 * Overdue documents of the client: open debits (SaldoDoc) due more than DocVencDiasControlo
	 * days ago. The message lists them; the document is refused when the client blocks that kind
	 * of document (invoices, returns, receipts, guides; cash sales only with DocVencVPronto_NA).
	 */
	public static RetDiversos Controlo_Doc_Vencidos(DB_Empresa db, String cliente, String tipo) {
		CTabClientes cli = new CTabClientes();
		if (!cli.LoadDB(db, cliente) || cli.DocVencDiasControlo <= 0) return Ret(true, "");
		CTabTipoMov tipoMov = new CTabTipoMov();
		tipoMov.LoadDB(db, tipo);

		GregorianCalendar limite = Hoje();
		limite.add(Calendar.DAY_OF_MONTH, -cli.DocVencDiasControlo);
		// The query counts the client's open D+ or C- documents that are not annulled, have
		// SoParaAtrib 0, have a positive SaldoDoc and are due strictly before the limit. The limit
		// is midnight today minus the control days.
		Cursor c = db.Database().rawQuery("Select Count(NumRegisto) as Conta, IfNull(Sum(SaldoDoc),0) as Valor from MovCliente Where Codigo=? and (Afecta='D+' or Afecta='C-') and IfNull(Estado,'N')<>'A' and IfNull(SoParaAtrib,0)=0 and SaldoDoc>0 and IfNull(DataVenc,'')<>'' and DataVenc<?",
				new String[]{cliente, DataAMD(limite)});
		int conta = 0;
		double valor = 0;
		if (c.moveToFirst()) {
			conta = ci(c, "Conta");
			valor = cd(c, "Valor");
		}
		c.close();
		if (conta == 0) return Ret(true, "");

		String classifica = tipoMov.TipoMovClassifica;
		boolean bloqueia;
		// The first matching rule picks the blocking flag: receipts first, then transport guides,
		// then NC and C+ documents, then S and NA types (which also need the invoice flag), then
		// everything else under the invoice flag.
		if (tipoMov.Recibo == 1 || classifica.equals("RC") || classifica.equals("RG")) bloqueia = cli.DocVencRecebimentos == 1;
		else if (tipoMov.GuiaTransp == 1 || IsDocTransporte(classifica)) bloqueia = cli.DocVencBloqueiaGuias == 1;
		else if (classifica.equals("NC") || tipoMov.AfectaCli.equals("C+")) bloqueia = cli.DocVencBloqueiaDevolucoes == 1;
		else if (tipoMov.AfectaCli.startsWith("S") || tipoMov.AfectaCli.equals("NA")) bloqueia = cli.DocVencVPronto_NA == 1 && cli.DocVencBloqueiaFacturas == 1;
		else bloqueia = cli.DocVencBloqueiaFacturas == 1;

		String msg = "O cliente tem " + conta + " documento(s) vencido(s) há mais de " + cli.DocVencDiasControlo + " dias, no valor de " + FDNum(valor) + ".";
		if (bloqueia) msg += "\nNão pode emitir este documento.";
		// When the document is not blocked, the message still comes back with boolResult true, as
		// a warning.
		return Ret(!bloqueia, msg);
	}

	/**
	 * Warns when a reference's expiry date falls within the number of months set in
	 * UtilConfGeral.ControloDataRefNumMeses (none when it is 0).
	 */
	public static RetDiversos ControloDataRefNumMeses(CTabUtilConfGeral config, String ref0, String ref1, String refDtValidade) {
		int meses = config.ControloDataRefNumMeses;
		GregorianCalendar validade = ParseData(NaoNulo(refDtValidade).length() >= 10 ? refDtValidade.substring(0, 10) : refDtValidade);
		if (meses <= 0 || validade == null) return Ret(true, "");
		GregorianCalendar limite = Hoje();
		// With 3 months, any reference expiring before today plus three months gets the warning,
		// including one already expired.
		limite.add(Calendar.MONTH, meses);
		if (!validade.before(limite)) return Ret(true, "");
		String ref = (NaoNulo(ref0) + " " + NaoNulo(ref1)).trim();
		// boolResult false here means the user is asked to confirm, as the message ends with a
		// question.
		return Ret(false, "A referência " + ref + " tem validade até " + DataDMA(DataAMD(validade)) + ", a menos de " + meses + " meses.\nPretende continuar?");
	}

	/**
	 * For documents that raise the client's debit (AfectaCli D+): when the client has a credit
	 * limit and UtilConfGeral.BloqueiaCliente is on, the current balance plus this document may
	 * not exceed it. Returns the message that stops the close, or "".
	 */
	public static String LimiteDebito_Cliente_bln(DB_Empresa db, String cliente, String tipo, double totDoc) {
		CTabTipoMov tipoMov = new CTabTipoMov();
		if (!tipoMov.LoadDB(db, tipo) || !tipoMov.AfectaCli.equals("D+")) return "";
		CTabClientes cli = new CTabClientes();
		if (!cli.LoadDB(db, cliente) || cli.LimiteCredito <= 0) return "";
		if (MainMod.config_UtilConfGeral.BloqueiaCliente != 1) return "";
		// Example: a balance of 800 and a document of 300 against a limit of 1000 give 1100, which
		// is over, so the message is returned. Exactly 1000 passes.
		double saldo = cli._getSaldo(db, cliente, "");
		if (saldo + totDoc <= cli.LimiteCredito) return "";
		return "O limite de crédito do cliente (" + FDNum(cli.LimiteCredito) + ") seria ultrapassado.\nSaldo actual: " + FDNum(saldo)
				+ "\nValor do documento: " + FDNum(totDoc);
	}

	/**
	 * Simplified invoices (FS) have value limits when ParamGeral.FS_AplicaLimites is 1: goods
	 * sold by a retailer to a non-taxable client up to FS_LimiteBens, anything else up to
	 * FS_LimiteBensServicos, with or without VAT as each limit says. Returns the message when the
	 * document is over its limit, or "".
	 */
	public static String CheckLimiteFS(DB_Empresa db, CTabTipoMov tipoMov, CTabClientes cliente, String iva1, String iva2, String iva3, String iva4, String iva5, String iva6, double totDoc, double totIva, String sujeitoPassivo) {
		CTabParamGeral p = MainMod.config_ParamGeral;
		if (!tipoMov.TipoMovClassifica.equals("FS") || p.FS_AplicaLimites != 1) return "";

		boolean temServicos = false;
		// A service is any product on the open FS lines whose Servico is not '0', 'N', empty or
		// NULL. A single service moves the document to the goods-and-services limit.
		Cursor c = db.Database().rawQuery("Select Count(MovProduto.NumRegisto) as Conta from MovProduto Inner Join Produtos on Produtos.Codigo=MovProduto.Codigo Where MovProduto.Terceiro=? and MovProduto.CliFor='C' and MovProduto.Tipo=? and MovProduto.Utilizador=? and MovProduto.Fechado='N' and MovProduto.SelecFecha=1 and IfNull(Produtos.Servico,'0') not in ('0','N','')",
				new String[]{cliente.Codigo, tipoMov.Codigo, MainMod.config_ExportVendedores.UtilAssoc});
		if (c.moveToFirst()) temServicos = ci(c, "Conta") > 0;
		c.close();

		// sujeitoPassivo "0" or "1" overrides the client's record. Any other value uses the
		// client's SujeitoPassivo, where 0 means not taxable.
		boolean naoSujeito = sujeitoPassivo.equals("0") || (!sujeitoPassivo.equals("1") && cliente.SujeitoPassivo == 0);
		double limite;
		boolean ivaIncluido;
		if (p.Retalhista == 1 && naoSujeito && !temServicos) {
			limite = p.FS_LimiteBens;
			ivaIncluido = p.FS_LimiteBensIvaInc == 1;
		} else {
			limite = p.FS_LimiteBensServicos;
			ivaIncluido = p.FS_LimiteBensServicosIvaInc == 1;
		}
		// A limit of 0 or less means there is no limit.
		if (limite <= 0) return "";
		// Example: a total of 1200 with VAT of 200, against a 1000 limit without VAT, compares
		// 1000 and passes.
		double valor = ivaIncluido ? totDoc : totDoc - totIva;
		if (valor <= limite) return "";
		return "O valor do documento (" + FDNum(valor) + (ivaIncluido ? " com IVA" : " sem IVA") + ") ultrapassa o limite das faturas simplificadas ("
				+ FDNum(limite) + ").";
	}

	/**
	 * Whether the client's taxable-person status is known: from the client's record, or else
	 * from the last document issued to it. false when it is still unknown.
	 */
	public static boolean CheckSujeitoPassivo(DB_Empresa db, String cliente) {
		CTabClientes cli = new CTabClientes();
		// -1 marks an unknown state, both in the client record and in MovCliente, where a NULL
		// also counts as -1.
		if (cli.LoadDB(db, cliente) && cli.SujeitoPassivo != -1) return true;
		boolean conhecido = false;
		Cursor c = db.Database().rawQuery("Select SujeitoPassivo from MovCliente Where Codigo=? and IfNull(SujeitoPassivo,-1)<>-1 Order By NumRegisto Desc Limit 1", new String[]{cliente});
		if (c.moveToFirst()) conhecido = true;
		c.close();
		return conhecido;
	}

	/**
	 * For an issued document (numero given): its lines' guide references, so each line is printed
	 * with its own. For the open document of the user (numero empty): the products that are not
	 * in the last transport guide registered on the device. Codes separated by ", "; "" when none.
	 */
	public static String CheckGuiasDocumento(DB_Empresa db, String tipo, String numero, String ano, String cliente, String utilizador) {
		LinkedHashSet<String> lista = new LinkedHashSet<String>();
		if (NaoNulo(numero).trim().length() > 0) {
			// The LinkedHashSet keeps the lines' order and drops repeated references.
			Cursor c = db.Database().rawQuery("Select Distinct GuiaRef from MovProduto Where Tipo=? and Numero=? and Ano=? and IfNull(GuiaRef,'')<>'' Order By NumRegisto",
					new String[]{tipo, numero, ano});
			while (c.moveToNext()) lista.add(cs(c, "GuiaRef").trim());
			c.close();
		} else {
			String gTipo = NaoNulo(MainMod.config_ExportVendedores.LastGuiaTipo).trim();
			String gNum = NaoNulo(MainMod.config_ExportVendedores.LastGuiaNum).trim();
			String gAno = NaoNulo(MainMod.config_ExportVendedores.LastGuiaAno).trim();
			// With no last guide registered on the device there is nothing to compare against, so
			// "" is returned.
			if (gTipo.length() == 0 || gNum.length() == 0) return "";
			// Selects open, unnumbered lines of this client, type and user whose product appears
			// neither in the guide's HistoricoGuias rows nor in its MovProduto lines.
			Cursor c = db.Database().rawQuery("Select Distinct Codigo from MovProduto Where Terceiro=? and CliFor='C' and Tipo=? and Utilizador=? and Fechado='N' and Numero='' "
							+ " and Codigo not in (Select Codigo from HistoricoGuias Where Tipo=? and Numero=? and Ano=? "
							+ " Union Select Codigo from MovProduto Where Tipo=? and Numero=? and Ano=?) Order By Codigo",
					new String[]{cliente, tipo, utilizador, gTipo, gNum, gAno, gTipo, gNum, gAno});
			while (c.moveToNext()) lista.add(cs(c, "Codigo").trim());
			c.close();
		}
		return Junta(lista, ", ");
	}

	/**
	 * Whether the client is blocked for orders (ConfigEncBloqCli). With avisa the reason is shown
	 * to the user.
	 */
	public static boolean isClienteBloqueadoEncomendas(DB_Empresa db, Context ctx, String cliente, boolean avisa) {
		boolean bloqueado = false;
		String obs = "";
		// Any row for the client blocks it; only the first row's ObsBloqueio is shown.
		Cursor c = db.Database().rawQuery("Select * from ConfigEncBloqCli Where CTabClientes=?", new String[]{cliente});
		if (c.moveToFirst()) {
			bloqueado = true;
			obs = cs(c, "ObsBloqueio").trim();
		}
		c.close();
		// The sound and the alert come only with avisa; the result is the same either way.
		if (bloqueado && avisa) {
			VibraSounds.Play_Fail(ctx);
			new Alert(ctx).ShowInfoAlert("Atenção", "O cliente " + cliente + " está bloqueado para encomendas!" + (obs.length() > 0 ? "\n" + obs : ""), "Ok");
		}
		return bloqueado;
	}

	/**
	 * Whether the client already has documents in its current account.
	 */
	public static boolean ClienteComMovCliente(DB_Empresa db, String cliente) {
		// Every document counts, annulled ones included.
		Cursor c = db.Database().rawQuery("Select Count(NumRegisto) as Conta from MovCliente Where Codigo=?", new String[]{cliente});
		boolean tem = c.moveToFirst() && ci(c, "Conta") > 0;
		c.close();
		return tem;
	}

	/**
	 * A return of a product may not exceed what the source document sold of it less what was
	 * already returned against it (lines whose ChaveDevolucao is "tipo/numero/ano").
	 */
	public static boolean VerControloDevolucao(DB_Empresa db, String cliente, String tipo, String numero, String ano, String produto, double quant) {
		double vendido = 0;
		// Annulled lines count neither as sold nor as returned.
		Cursor c = db.Database().rawQuery("Select IfNull(Sum(QuantNormal),0) as Quant from MovProduto Where Tipo=? and Numero=? and Ano=? and Codigo=? and Terceiro=? and IfNull(Estado,'N')<>'A'",
				new String[]{tipo, numero, ano, produto, cliente});
		if (c.moveToFirst()) vendido = cd(c, "Quant");
		c.close();
		double devolvido = 0;
		// Returned quantities are summed over every line of the client whose ChaveDevolucao names
		// the source document, across all return documents.
		c = db.Database().rawQuery("Select IfNull(Sum(QuantNormal),0) as Quant from MovProduto Where ChaveDevolucao=? and Codigo=? and Terceiro=? and IfNull(Estado,'N')<>'A'",
				new String[]{tipo + "/" + numero + "/" + ano, produto, cliente});
		if (c.moveToFirst()) devolvido = cd(c, "Quant");
		c.close();
		// The small tolerance absorbs errors in floating-point sums. Sold 10 and returned 7, a new
		// 3 passes and a new 3.5 does not.
		return devolvido + quant <= vendido + 0.0000001;
	}

	/**
	 * A cash or bank movement that reflects another document (its origin) is deleted through that
	 * document, not on its own.
	 */
	public static RetDiversos Pode_Eliminar_Documento_Reflectido(String moduloOrigem, String modulo, String tipo, String numero, String ano, String tipoOrigem, String numeroOrigem, String anoOrigem) {
		String tOri = NaoNulo(tipoOrigem).trim();
		// A movement with no origin is its own document and may be deleted.
		if (tOri.length() == 0) return Ret(true, "");
		boolean mesmo = tOri.equals(NaoNulo(tipo).trim()) && NaoNulo(numeroOrigem).trim().equals(NaoNulo(numero).trim()) && NaoNulo(anoOrigem).trim().equals(NaoNulo(ano).trim());
		// Deletion is also allowed when the origin is the document itself.
		if (mesmo) return Ret(true, "");
		// Any module other than BA is described as cash.
		String onde = modulo.equals("BA") ? "em Banco" : "em Caixa";
		return Ret(false, "O documento " + tipo + " Nº." + numero + " de " + ano + " é a reflexão " + onde + " do documento " + tOri + " Nº." + numeroOrigem + " de " + anoOrigem
				+ ".\nPara o eliminar, elimine o documento de origem.");
	}

	/**
	 * The device user moves only the cash box set in UtilConfGeral.Caixa; banks are kept by the
	 * head office. Returns the code the user may move, or "" when access is denied (or on error).
	 */
	public static String AcessoCaixaBanco(Context ctx, String caixa, String banco, String conta, String tipoAcesso, boolean opcao) {
		try {
			// Only tipoAcesso "caixa" can grant access; every other kind, banks included, returns
			// "".
			if (tipoAcesso.equals("caixa")) {
				// Example: a configured box 2 and caixa " 2" match after trimming, so "2" is
				// returned.
				String minha = String.valueOf(MainMod.config_UtilConfGeral.Caixa).trim();
				if (minha.length() > 0 && minha.equals(NaoNulo(caixa).trim())) return minha;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Transport documents: remittance, transport, asset, consignment and return guides.
	 */
	public static boolean IsDocTransporte(String tipoMovClassifica) {
		String c = NaoNulo(tipoMovClassifica).trim();
		return c.equals("GR") || c.equals("GT") || c.equals("GA") || c.equals("GC") || c.equals("GD");
	}

	/**
	 * Cash-basis VAT (IVACaixa): the VAT falls due at the latest on the last day of the month
	 * NumMesesLiquidacao months after the document. "" for other types.
	 */
	public static String IvaCaixa_DataVenc(CTabParamGeral_IvaCaixa ivaCaixa, CTabTipoMov tipoMov, String data) {
		GregorianCalendar d = ParseData(NaoNulo(data).length() >= 10 ? data.substring(0, 10) : data);
		// Types without IVACaixa, a missing setting, 0 months or an unreadable date all give "".
		if (tipoMov.IVACaixa != 1 || ivaCaixa == null || ivaCaixa.NumMesesLiquidacao <= 0 || d == null) return "";
		// Moving to the 1st before adding months keeps the result inside the target month before
		// its last day is taken. A document dated the 31st with one month therefore gives the last
		// day of the following month.
		d.set(Calendar.DAY_OF_MONTH, 1);
		d.add(Calendar.MONTH, ivaCaixa.NumMesesLiquidacao);
		d.set(Calendar.DAY_OF_MONTH, d.getActualMaximum(Calendar.DAY_OF_MONTH));
		return DataAMD(d);
	}

	//========================================================================
	//  Listas e saldos
	//========================================================================

	/**
	 * The documents a document's lines refer to (returns, through ChaveDevolucao), as
	 * "TTT YYYY/NNNNNNNN", separated by ", ".
	 */
	public static String GetListaAtribuicoes(DB_Empresa db, String tipo, String numero, String ano) {
		ArrayList<String[]> origens = Origens(db, tipo, numero, ano);
		LinkedHashSet<String> lista = new LinkedHashSet<String>();
		// Each origin is formatted from the key's own parts, with no lookup.
		for (String[] o : origens) lista.add(GetNumDocAT("", o[0], o[1], o[2]));
		return Junta(lista, ", ");
	}

	/**
	 * Same documents, each by its AT number (MovCliente.NumDocAT) when it has one; this is what
	 * the document stores and prints as "Referente a".
	 */
	public static String GetListaAtribuicoesNova(DB_Empresa db, String tipo, String numero, String ano) {
		ArrayList<String[]> origens = Origens(db, tipo, numero, ano);
		LinkedHashSet<String> lista = new LinkedHashSet<String>();
		for (String[] o : origens) {
			String numAT = "";
			// The origin triple itself is passed as the bind arguments, in the tipo, numero, ano
			// order that the query expects.
			Cursor c = db.Database().rawQuery("Select IfNull(NumDocAT,'') as NumDocAT from MovCliente Where Tipo=? and Numero=? and Ano=?", o);
			if (c.moveToFirst()) numAT = cs(c, "NumDocAT").trim();
			c.close();
			// Origins with no MovCliente row or no NumDocAT fall back to the built number, and
			// repeated names appear only once.
			lista.add(numAT.length() > 0 ? numAT : GetNumDocAT("", o[0], o[1], o[2]));
		}
		return Junta(lista, ", ");
	}

	/**
	 * How many documents a document's lines refer to.
	 */
	public static int ContaListaAtribuicoes(DB_Empresa db, String tipo, String numero, String ano) {
		// Counts the distinct ChaveDevolucao keys that split into three parts.
		return Origens(db, tipo, numero, ano).size();
	}

	private static ArrayList<String[]> Origens(DB_Empresa db, String tipo, String numero, String ano) {
		ArrayList<String[]> origens = new ArrayList<String[]>();
		Cursor c = db.Database().rawQuery("Select Distinct ChaveDevolucao from MovProduto Where Tipo=? and Numero=? and Ano=? and IfNull(ChaveDevolucao,'')<>''",
				new String[]{tipo, numero, ano});
		while (c.moveToNext()) {
			String[] partes = cs(c, "ChaveDevolucao").split("/");
			// Keys that do not split into exactly three parts on "/" are ignored.
			if (partes.length == 3) origens.add(new String[]{partes[0].trim(), partes[1].trim(), partes[2].trim()});
		}
		c.close();
		return origens;
	}

	/**
	 * The client's balance before dataIni, with the same rules as the statement: D debits, C
	 * credits, S both; "+" adds, "-" subtracts; annulled documents count zero. filtro is the
	 * statement's own extra condition (raw SQL starting with " and").
	 */
	public static SaldoAnt CalcSaldoAnt(Context ctx, String cliente, String dataIni, String dataFim, String filtro) {
		SaldoAnt saldo = new SaldoAnt();
		DB_Empresa db = AbreDB(ctx);
		try {
			// filtro is appended to the SQL text as it is, so it must be a complete condition
			// beginning with " and"; null adds nothing.
			Cursor c = db.Database().rawQuery("Select MovCliente.Estado, MovCliente.TotalDoc, MovCliente.Afecta from MovCliente Where MovCliente.Codigo=? and MovCliente.Data<? and MovCliente.Afecta<>'NA' and IFNull(MovCliente.SoParaAtrib,0)=0 "
					+ NaoNulo(filtro), new String[]{cliente, dataIni});
			while (c.moveToNext()) {
				double total = cd(c, "TotalDoc");
				if (cs(c, "Estado").equals("A")) total = 0;
				String afecta = cs(c, "Afecta");
				// The sign comes from Afecta: "+" keeps the total, "-" negates it, and anything
				// else zeroes it.
				if (afecta.endsWith("+")) total = total * 1;
				else if (afecta.endsWith("-")) total = total * -1;
				else total = 0;
				// Examples: D+ 100 adds 100 to DA and Saldo. C+ 50 adds 50 to CA and takes 50 from
				// Saldo. D- 30 takes 30 from both DA and Saldo. S+ 20 adds 20 to DA and CA and
				// leaves Saldo unchanged.
				if (afecta.startsWith("D")) {
					saldo.DA += total;
					saldo.Saldo += total;
				} else if (afecta.startsWith("C")) {
					saldo.CA += total;
					saldo.Saldo -= total;
				} else if (afecta.startsWith("S")) {
					saldo.DA += total;
					saldo.CA += total;
				}
			}
			c.close();
		} finally {
			db.close();
		}
		return saldo;
	}

	/**
	 * The quantity of a product reference that left the seller's stock on this device up to
	 * dataFim: S+ and E- count out, S- and E+ count back; annulled lines and lines received from
	 * the head office (already in QuantIni) do not count.
	 */
	public static double CalcSaidasAteData(DB_Empresa db, String produto, String dataFim, String ref0, String ref1, String refDtValidade) {
		double saidas = 0;
		// A positive result is the net quantity out: S+ 5 followed by S- 2 gives 3. Data<=?
		// compares text, so dataFim must use the stored date format.
		Cursor c = db.Database().rawQuery("Select IfNull(Sum(Case When AfectaSTK in ('S+','E-') Then QuantNormal When AfectaSTK in ('S-','E+') Then -QuantNormal Else 0 End),0) as Saidas "
						+ "from MovProduto Where Codigo=? and IfNull(Ref0,'')=? and IfNull(Ref1,'')=? and IfNull(RefDtValidade,'')=? and Data<=? and IfNull(Estado,'N')<>'A' and IfNull(RegistoServer,0)=0",
				new String[]{produto, NaoNulo(ref0), NaoNulo(ref1), NaoNulo(refDtValidade), dataFim});
		if (c.moveToFirst()) saidas = cd(c, "Saidas");
		c.close();
		return saidas;
	}

	//========================================================================
	//  Auxiliares
	//========================================================================

	private static DB_Empresa AbreDB(Context ctx) {
		// Each call opens a fresh connection to the current company database, and callers close it
		// in finally.
		DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
		db.open();
		return db;
	}

	/**
	 * strResult and dblResult are reset, so a validation result carries only the flag and the
	 * message.
	 */
	private static RetDiversos Ret(boolean ok, String msg) {
		RetDiversos r = new RetDiversos();
		r.boolResult = ok;
		r.retMsg = msg;
		r.strResult = "";
		r.dblResult = 0;
		return r;
	}

	/**
	 * Drops the values whose column the table does not have, so one insert serves every version
	 * of the company file (as Doc does for HistoricoGuias).
	 */
	private static void SoColunasDaTabela(DB_Empresa db, String tabela, ContentValues values) {
		// Limit 0 returns the column names without reading any row.
		Cursor c = db.Database().rawQuery("Select * from " + tabela + " Limit 0", null);
		HashSet<String> colunas = new HashSet<String>();
		for (String col : c.getColumnNames()) colunas.add(col.toLowerCase(Locale.US));
		c.close();
		// The loop iterates a copy of the key set, because values is changed inside it; names are
		// compared ignoring case.
		for (String chave : new ArrayList<String>(values.keySet())) {
			if (!colunas.contains(chave.toLowerCase(Locale.US))) values.remove(chave);
		}
	}

	private static boolean TemColunas(DB_Empresa db, String tabela, String... colunas) {
		Cursor c;
		try {
			// A missing table throws here and counts as lacking the columns.
			c = db.Database().rawQuery("Select * from " + tabela + " Limit 0", null);
		} catch (android.database.SQLException e) {
			return false;
		}
		boolean tem = true;
		for (String col : colunas) if (c.getColumnIndex(col) < 0) tem = false;
		c.close();
		return tem;
	}

	private static String cs(Cursor c, String col) {
		return FuncoesDB.cs(c, col);
	}

	private static double cd(Cursor c, String col) {
		return FuncoesDB.cd(c, col);
	}

	private static int ci(Cursor c, String col) {
		return FuncoesDB.ci(c, col);
	}

	private static String NaoNulo(String s) {
		return s == null ? "" : s;
	}

	private static int SinalAfecta(String afecta) {
		// Example: "S+" gives 1, "E-" gives -1, and "NA" or "" gives 0.
		if (afecta.length() < 2) return 0;
		if (afecta.charAt(1) == '+') return 1;
		if (afecta.charAt(1) == '-') return -1;
		return 0;
	}

	private static String AnoDe(String data) {
		String d = NaoNulo(data).trim();
		// Strings shorter than four characters come back trimmed but whole.
		return d.length() >= 4 ? d.substring(0, 4) : d;
	}

	/** Amount with two decimals and a dot, as hashes and QR codes take it. */
	private static String NumHash(double v) {
		// BigDecimal.valueOf works from the double's shortest decimal text, so 12.345 rounds
		// HALF_UP to "12.35" instead of losing the 5 to binary error. Negative values round away
		// from zero.
		return BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	private static String FDNum(double v) {
		// The German locale gives dot thousands and comma decimals, so 1234.5 prints as
		// "1.234,50".
		return String.format(Locale.GERMANY, "%,.2f", v);
	}

	private static String DataHora(GregorianCalendar cal) {
		// The text is formatted in the calendar's own time zone, so it matches the calendar's
		// fields.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		f.setTimeZone(cal.getTimeZone());
		return f.format(cal.getTime());
	}

	private static String DataAMD(GregorianCalendar cal) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		f.setTimeZone(cal.getTimeZone());
		return f.format(cal.getTime());
	}

	private static String DataDMA(String amd) {
		// Turns yyyy-MM-dd into dd/MM/yyyy; shorter input comes back unchanged.
		return amd.length() >= 10 ? amd.substring(8, 10) + "/" + amd.substring(5, 7) + "/" + amd.substring(0, 4) : amd;
	}

	private static GregorianCalendar Hoje() {
		// Set to midnight so that comparisons with parsed dates, which are also at midnight, count
		// whole days.
		GregorianCalendar h = new GregorianCalendar();
		h.set(Calendar.HOUR_OF_DAY, 0);
		h.set(Calendar.MINUTE, 0);
		h.set(Calendar.SECOND, 0);
		h.set(Calendar.MILLISECOND, 0);
		return h;
	}

	private static GregorianCalendar ParseData(String amd) {
		// The pattern is checked first because parse alone would accept trailing text after the
		// date.
		if (amd == null || !amd.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) return null;
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		// Non-lenient parsing makes a day 30 in a 28-day month throw, and so give null, instead of
		// rolling into the next month.
		f.setLenient(false);
		try {
			GregorianCalendar g = new GregorianCalendar();
			g.setTime(f.parse(amd));
			return g;
		} catch (ParseException e) {
			return null;
		}
	}

	private static String Direita(String s, int n) {
		if (n <= 0) return "";
		// Returns the last n characters: ("12345", 3) gives "345", and n of 0 or less gives "".
		return s.length() <= n ? s : s.substring(s.length() - n);
	}

	private static String Zeros(String s, int n) {
		// Left-pads with zeros up to n: ("45", 5) gives "00045", and longer strings are kept
		// whole.
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < n) sb.insert(0, '0');
		return sb.toString();
	}

	private static String Junta(Iterable<String> lista, String sep) {
		StringBuilder sb = new StringBuilder();
		for (String s : lista) {
			// Empty items are skipped, so separators never appear doubled.
			if (s.length() == 0) continue;
			if (sb.length() > 0) sb.append(sep);
			sb.append(s);
		}
		return sb.toString();
	}
}
