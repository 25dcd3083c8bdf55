/*
 * Plain serializable data holder with no logic: three text fields, a quantity range from QuantIni
 * to QuantFim and three percentage fields, all public and defaulting to empty or zero.
 */
package pt.elsif.avvendedor;

import java.io.Serializable;

public class CTabDescProQuant implements Serializable {

    public static final long serialVersionUID = -8873887587761630451L;
    public String ChaveDescricao = "";
    public String TipoReg = "";
    public String Agrup = "";
    public double QuantIni = 0;
    public double QuantFim = 0;
    public double PerDesc1 = 0;
    public double PerDesc2 = 0;
    public double PerDesc3 = 0;

    public CTabDescProQuant() {
    }
}
