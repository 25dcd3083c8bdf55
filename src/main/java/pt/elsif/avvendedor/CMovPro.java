/*
 * A plain holder whose two fields stay 0 and empty until the writer fills them.
 */
package pt.elsif.avvendedor;

/**
 * What FuncoesVerba.GravaLinhaMovPro returns for the MovProduto line it wrote: its record number
 * and its Identifica key.
 */
public class CMovPro {

	long NumRegisto = 0;

	String Identifica = "";
}
