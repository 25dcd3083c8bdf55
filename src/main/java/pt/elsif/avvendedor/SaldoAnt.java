/*
 * Plain holder of three public doubles, all starting at zero.
 */
package pt.elsif.avvendedor;

/**
 * A client's balance before a period: Saldo is the balance, DA the debits and CA the credits
 * that make it up.
 */
public class SaldoAnt {

	public double Saldo = 0;

	public double DA = 0;

	public double CA = 0;
}
