/*
 * Serializable record of one extra tax on a document line, with public mutable fields. It carries
 * the computed results next to a copy of the tax settings, so the figures can be read back
 * together with the settings that produced them. Text fields default to "" and numbers to zero.
 */
package pt.elsif.avvendedor;

import java.io.Serializable;

/**
 * One extra tax on a document line (ImpostosMovProduto): the tax's result and its own VAT, with
 * the cfg_ settings copied from the tax's configuration when the line was priced.
 */
public class DocLinhaImposto implements Serializable {

	/**
	 * Fixed so serialized lines stay readable while the fields remain compatible; changing it
	 * makes earlier serialized objects fail to load.
	 */
	private static final long serialVersionUID = 3368521404729960812L;

	public String CodigoImposto = "";
	public double Incidencia = 0;
	public double Imposto = 0;
	public double ValorUnitario = 0;
	public double Factor1 = 0;
	public double Factor2 = 0;
	public double Factor3 = 0;
	/** VAT on the tax; IvaTab "" means the tax is not subject to VAT. */
	public String IvaTab = "";
	public double IvaTaxa = 0;
	public double IvaVal = 0;

	// Configuration of the tax. Flags are 1 (yes) or 0 (no).
	public int cfg_ValorUnitario = 0;
	public double cfg_Factor1 = 0;
	public double cfg_Factor2 = 0;
	public double cfg_Factor3 = 0;
	public int cfg_Incid_Iliquido = 0;
	public int cfg_Incid_Desconto = 0;
	public int cfg_CalculaPrecoZero = 0;
	public int cfg_ValorResulSujeitoIva = 0;
	public int cfg_ActUPC = 0;
	public int cfg_ConvertePV1 = 0;
	public int cfg_ConvertePV2 = 0;
	public int cfg_ConvertePV3 = 0;
	public int cfg_ConvertePV4 = 0;
	public String cfg_MotivoIseIva = "";
}
