/*
 * Holds three discount values, each starting at zero, that are read and written only through
 * getters and setters.
 */
package pt.elsif.avvendedor;

public class C3Descontos {

	private double Desconto1 = 0;
	private double Desconto2 = 0;
	private double Desconto3 = 0;
	
	/**
	 * With the no-argument constructor all three discounts stay at zero. The three-argument form
	 * sets them in order 1, 2, 3.
	 */
	public C3Descontos() {
	}

	public C3Descontos(double Desconto1, double Desconto2, double Desconto3) {
		this.Desconto1 = Desconto1;
		this.Desconto2 = Desconto2;
		this.Desconto3 = Desconto3;
	}

	public double getDesconto1() {
		return Desconto1;
	}

	public void setDesconto1(double desconto1) {
		Desconto1 = desconto1;
	}

	public double getDesconto2() {
		return Desconto2;
	}

	public void setDesconto2(double desconto2) {
		Desconto2 = desconto2;
	}

	public double getDesconto3() {
		return Desconto3;
	}

	public void setDesconto3(double desconto3) {
		Desconto3 = desconto3;
	}
}
