/*
 * One component line: product, price setting, price text, price value, quantity and flag.
 */
package pt.elsif.avvendedor;

public class CComposicaoProd {

	public String Produto = "";
	public int PrecoVigora = 0;
	public String Preco = "";
	public double PrecoValor = 0;
	public double Quantidade = 0;
	public int Lanca = 0;
	
	public CComposicaoProd() {
	}
}
