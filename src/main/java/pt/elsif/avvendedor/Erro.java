/*
 * Holds an error number, a description and a Value that is 0 unless the three-argument constructor
 * gives one, plus a quant_dev amount read and written through its accessors.
 */
package pt.elsif.avvendedor;

public class Erro{
	
	int Number;
	String Description;
	double Value = 0;
	double quant_dev;
	
	public Erro(int Number, String Description){
		this.Number = Number;
		this.Description = Description;
		this.Value = 0;
	}
	
	public Erro(int Number, String Description, double Value){
		this.Number = Number;
		this.Description = Description;
		this.Value = Value;
	}

	public double getQuant_dev() {
		return quant_dev;
	}

	public void setQuant_dev(double quant_dev) {
		this.quant_dev = quant_dev;
	}
	
}
