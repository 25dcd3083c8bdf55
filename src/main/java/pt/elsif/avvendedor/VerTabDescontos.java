/*
 * The constructor fills the result fields once; callers read Encontrou first and then the fields
 * that PrecoValor selects. The SQL query filters and orders the candidate rows. Procura walks them
 * in that order, skips the rows whose time window NaHora rejects and takes the first one left.
 * Fields the chosen PrecoValor does not set keep their defaults, so Preco stays 0 for a
 * discount-only promotion.
 */
package pt.elsif.avvendedor;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

/**
 * Looks up, when built, the promotion (TabDescontos) that applies to a client and product on a
 * date and time for a document type. A row applies when its Cliente, Produto and TipoMov are
 * empty or equal to the ones asked for, the date falls within DataIni..DataFim and the time
 * within HoraIni..HoraFim (empty bounds are open). Of the rows that apply, the one naming the
 * client wins over a general one, then the one naming the product, then the latest DataIni.
 * PrecoValor tells what the promotion fixes: "P" the price, "D" the three discounts, "T" both.
 */
public class VerTabDescontos {

	/** "S" when a promotion applies, "N" otherwise. */
	String Encontrou = "N";
	/** "P", "D" or "T", as in TabDescontos; "" when none applies. */
	String PrecoValor = "";
	/** Price list marker for a promotional price: "P", the key the screens give promotions. */
	String Precario = "";
	/**
	 * Set only when PrecoValor is "P" or "T".
	 */
	double Preco = 0;
	/**
	 * Desc1 to Desc3 are set only when PrecoValor is "D" or "T".
	 */
	double Desc1 = 0;
	double Desc2 = 0;
	double Desc3 = 0;
	/** The promotion's period as shown beside the price list, e.g. "01-03-2024 a 31-03-2024". */
	String DataPromo = "";

	/**
	 * On a connection owned by the caller, which stays open.
	 */
	public VerTabDescontos(DB_Empresa dbe, CTabClientes cliente, CTabProdutos produto, String data, String tipo, String hora) {
		Procura(dbe, cliente, produto, data, tipo, hora);
	}

	/**
	 * Opens and closes its own connection to the database dbName.
	 */
	public VerTabDescontos(Context ctx, String dbName, CTabClientes cliente, CTabProdutos produto, String data, String tipo, String hora) {
		DB_Empresa dbe = new DB_Empresa(ctx, dbName);
		dbe.open();
		Procura(dbe, cliente, produto, data, tipo, hora);
		dbe.close();
	}

	/**
	 * A company database whose TabDescontos lacks these columns has no promotions.
	 */
	private void Procura(DB_Empresa dbe, CTabClientes cliente, CTabProdutos produto, String data, String tipo, String hora) {
		Cursor c;
		try {
			// Dates are compared as text, which orders correctly only when both sides use the same
			// year-first form. A null DataIni becomes '' and never excludes a row; a null DataFim
			// leaves the period open.
			c = dbe.Database().rawQuery("Select * from TabDescontos "
					+ " Where (IfNull(Cliente,'')='' or Cliente=?) "
					+ " and (IfNull(Produto,'')='' or Produto=?) "
					+ " and (IfNull(TipoMov,'')='' or TipoMov=?) "
					+ " and IfNull(DataIni,'')<=? and (IfNull(DataFim,'')='' or DataFim>=?) "
					+ " Order by (IfNull(Cliente,'')<>'') desc, (IfNull(Produto,'')<>'') desc, DataIni desc",
					new String[] {cliente.Codigo, produto.Codigo, tipo, data, data});
		} catch (SQLException e) {
			e.printStackTrace();
			// Returning here leaves every field at its default, so callers see Encontrou "N".
			return;
		}
		if (c == null)
			return;
		while (c.moveToNext()) {
			// The time window is checked here because of the prefix comparison NaHora makes. A row
			// that fails it lets a less specific row win.
			if (!NaHora(hora, FuncoesDB.cs(c, "HoraIni"), FuncoesDB.cs(c, "HoraFim")))
				continue;
			Encontrou = "S";
			PrecoValor = FuncoesDB.cs(c, "PrecoValor");
			if (PrecoValor.equals("P") || PrecoValor.equals("T")) {
				// Precario is set only when a price is fixed, so a discount-only promotion leaves
				// the price list marker empty.
				Precario = "P";
				Preco = FuncoesDB.cd(c, "Preco");
			}
			if (PrecoValor.equals("D") || PrecoValor.equals("T")) {
				Desc1 = FuncoesDB.cd(c, "Desconto1");
				Desc2 = FuncoesDB.cd(c, "Desconto2");
				Desc3 = FuncoesDB.cd(c, "Desconto3");
			}
			String dataIni = FuncoesDB.cs(c, "DataIni");
			String dataFim = FuncoesDB.cs(c, "DataFim");
			// With only DataFim set the text starts with " a "; with neither set it stays empty.
			if (dataIni.length() > 0)
				DataPromo = Funcoes.string_gData(dataIni);
			if (dataFim.length() > 0)
				DataPromo += " a " + Funcoes.string_gData(dataFim);
			// Only the first row that passes is used, which is the most specific one by the ORDER
			// BY.
			break;
		}
		c.close();
	}

	/**
	 * Compares digits only and to the precision of the time given: callers pass the first four
	 * characters of "HH:mm:ss", so "14:3" is within 14:30..18:00 and within 09:00..14:35.
	 */
	private static boolean NaHora(String hora, String horaIni, String horaFim) {
		// Non-digits are stripped, so "14:30" and "1430" compare alike.
		String h = hora.replaceAll("[^0-9]", "");
		String ini = horaIni.replaceAll("[^0-9]", "");
		String fim = horaFim.replaceAll("[^0-9]", "");
		// Each bound is cut to the length of h and compared as text, which works for two-digit
		// hours. E.g. h "0915" against ini "1000" compares "0915" with "1000" and fails. An empty
		// h equals the empty prefix, so it passes every window.
		if (ini.length() > 0 && h.compareTo(ini.substring(0, Math.min(h.length(), ini.length()))) < 0)
			return false;
		if (fim.length() > 0 && h.compareTo(fim.substring(0, Math.min(h.length(), fim.length()))) > 0)
			return false;
		return true;
	}
}
