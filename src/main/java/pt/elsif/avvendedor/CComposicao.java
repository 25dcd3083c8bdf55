/*
 * Groups a product with its price setting, final value and a list of component product lines.
 */
package pt.elsif.avvendedor;

import java.util.ArrayList;

public class CComposicao {

	public String Produto = "";
	public int PrecoVigora = 0;
	public double ValorFinal = 0;
	public ArrayList<CComposicaoProd> ProdLanca;

	public CComposicao() {
		// The list is created here, so ProdLanca is never null on a fresh instance.
		ProdLanca = new ArrayList<CComposicaoProd>();
	}
}
