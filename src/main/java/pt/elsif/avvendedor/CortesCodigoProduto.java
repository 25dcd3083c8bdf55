/*
 * Splits the barcode of a weighed or priced article into a product code and an amount, using the
 * prefixes, cuts and divisors in MainMod.config_ParamGeral. CheckCorte does the work with the help
 * of Prefixo and returns a CortesCodigoProdutoRet.
 */
package pt.elsif.avvendedor;

import java.io.Serializable;

/**
 * Reads the barcodes of weighed or priced articles, set up in ParamGeral. Such a code starts with
 * one of the price prefixes (Prefixo1Preco, Prefixo2Preco) or quantity prefixes (Prefixo1Quant,
 * Prefixo2Quant) and is cut at two positions counted from its start: the product code runs from
 * after the prefix to the first cut, and the amount from the first cut to the second, the rest
 * being the check digit. With prefix 21 and cuts 7 and 12, "2112345012505" is product "12345" and
 * amount 01250. The amount is divided by the divisor, so with 100 it is 12.50.
 * The cuts and the divisor of each kind (PrefixoPrecoCorte1/2 and PrefixoPrecoDivisor, or
 * PrefixoQuantCorte1/2 and PrefixoQuantDivisor) are used when set, else the general Corte1,
 * Corte2 and Divisao.
 */
public class CortesCodigoProduto {

	/**
	 * The result of CheckCorte. When Cortou is false the code was not of that kind: CodigoProduto
	 * is the code as given and Corte2 is 0.
	 */
	public static class CortesCodigoProdutoRet implements Serializable {

		private static final long serialVersionUID = -7260533791408806745L;

		boolean Cortou = false;
		String CodigoProduto = "";
		/** The amount cut from the code, already divided: a price ("P") or a quantity ("Q"). */
		double Corte2 = 0;
		/** "P" for a price prefix, "Q" for a quantity prefix, "" when not cut. */
		String tipoCorteQ_P = "";
	}

	public CortesCodigoProdutoRet CheckCorte(String codigo) {
		CortesCodigoProdutoRet ret = new CortesCodigoProdutoRet();
		ret.CodigoProduto = codigo;
		CTabParamGeral par = MainMod.config_ParamGeral;
		String s = codigo.trim();

		String tipo;
		String prefixo;
		int corte1;
		int corte2;
		double divisor;
		// Price prefixes are tried first, so a code matching both a price and a quantity prefix is
		// read as a price.
		if ((prefixo = Prefixo(s, par.Prefixo1Preco, par.Prefixo2Preco)) != null) {
			tipo = "P";
			corte1 = par.PrefixoPrecoCorte1;
			corte2 = par.PrefixoPrecoCorte2;
			divisor = par.PrefixoPrecoDivisor;
		} else if ((prefixo = Prefixo(s, par.Prefixo1Quant, par.Prefixo2Quant)) != null) {
			tipo = "Q";
			corte1 = par.PrefixoQuantCorte1;
			corte2 = par.PrefixoQuantCorte2;
			divisor = par.PrefixoQuantDivisor;
		} else {
			return ret;
		}
		// The kind's own cuts are used only as a pair: if either is 0, both come from Corte1 and
		// Corte2.
		if (corte1 == 0 || corte2 == 0) {
			corte1 = par.Corte1;
			corte2 = par.Corte2;
		}
		// For example, PrefixoPrecoDivisor 0 with Divisao 1000 turns the amount 01250 into 1.25.
		if (divisor == 0)
			divisor = par.Divisao;
		// A divisor left at 0 means the amount is taken as it is.
		if (divisor == 0)
			divisor = 1;

		// The cuts must fall inside the code, the product code after the prefix.
		if (corte1 <= prefixo.length() || corte2 <= corte1 || corte2 > s.length())
			return ret;
		// Reached only when the cuts fit the code. With prefix 21, a corte1 of 2 would leave an
		// empty product code, and a corte2 of 14 would run past the end of a 13-digit code; both
		// cases return the code uncut.
		String valor = s.substring(corte1, corte2);
		if (!valor.matches("[0-9]+"))
			return ret;

		ret.Cortou = true;
		ret.tipoCorteQ_P = tipo;
		// Product code and amount come from the trimmed code, while an uncut result keeps the code
		// untrimmed.
		ret.CodigoProduto = s.substring(prefixo.length(), corte1);
		ret.Corte2 = Double.parseDouble(valor) / divisor;
		return ret;
	}

	/**
	 * The prefix (as text) of the two set up that the all-digit code starts with, or null. A prefix
	 * of 0 is not set up.
	 */
	private static String Prefixo(String s, int prefixo1, int prefixo2) {
		// A code with any non-digit, such as a product code containing letters, is never cut.
		if (!s.matches("[0-9]+"))
			return null;
		for (int p : new int[] {prefixo1, prefixo2}) {
			// The prefix is compared as decimal text, so prefix 2 also matches codes starting
			// "21". prefixo1 is checked before prefixo2.
			if (p > 0 && s.startsWith(String.valueOf(p)))
				return String.valueOf(p);
		}
		return null;
	}
}
