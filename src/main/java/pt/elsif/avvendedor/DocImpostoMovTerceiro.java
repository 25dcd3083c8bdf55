/*
 * Plain serializable holder of one tax's document totals, with public mutable fields that default
 * to zero. The Ivas map starts empty; DocIva is itself Serializable.
 */
package pt.elsif.avvendedor;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The totals of one extra tax over a whole document (one ImpostosMovTerceiro row), with its VAT
 * split by VAT code in Ivas.
 */
public class DocImpostoMovTerceiro implements Serializable {

	/**
	 * Fixed so serialized instances stay readable while the fields remain compatible.
	 */
	private static final long serialVersionUID = -4483710261937406355L;

	public String CodigoImposto = "";
	public double Incidencia = 0;
	public double Imposto = 0;
	public double ValorIva = 0;
	/** VAT summary of the tax, keyed by VAT code. */
	public HashMap<String, DocIva> Ivas = new HashMap<String, DocIva>();
}
