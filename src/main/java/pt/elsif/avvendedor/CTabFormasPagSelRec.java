/*
 * A Serializable pair whose code is fixed at construction while its amount can change later
 * through setValor; the fixed serialVersionUID keeps stored or passed copies readable.
 */
package pt.elsif.avvendedor;

import java.io.Serializable;

/**
 * One payment method chosen for a document or receipt (PagaComo code) and the amount paid with
 * it.
 */
public class CTabFormasPagSelRec implements Serializable {

	private static final long serialVersionUID = 6020857613440329186L;

	private String m_codigo;
	private double m_valor;

	public CTabFormasPagSelRec(String codigo, double valor) {
		m_codigo = codigo;
		m_valor = valor;
	}

	public String getCodigo() {
		return m_codigo;
	}

	public double getValor() {
		return m_valor;
	}

	public void setValor(double valor) {
		m_valor = valor;
	}
}
