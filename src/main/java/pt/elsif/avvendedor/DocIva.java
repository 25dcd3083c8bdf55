/*
 * Plain serializable holder with public fields. Every field defaults to an empty string or zero,
 * which is exactly how an unused entry among the six looks.
 */
package pt.elsif.avvendedor;

import java.io.Serializable;

/**
 * One VAT rate of a document's VAT summary: its base (Incidencia), discount and VAT, plus the
 * inherent VAT (ValIntra, from TaxaInerente). A document always keeps six of these; the unused
 * ones stay empty.
 */
public class DocIva implements Serializable {

	/**
	 * Changing this makes instances serialized earlier fail to load.
	 */
	private static final long serialVersionUID = -1913208564720471739L;

	/** VAT table code (TabIva.Codigo); "" in an unused entry. */
	public String Codigo = "";
	public double Taxa = 0;
	/** 1 when the line prices include VAT (TabIva.Incluido). */
	public int Incluido = 0;
	public double TaxaInerente = 0;
	public double Incidencia = 0;
	public double Desconto = 0;
	public double ValIva = 0;
	public double ValIntra = 0;
	/** Exemption reason code (TabMotivosIseIva.Codigo) for a zero rate. */
	public String MotivoIse = "";
}
