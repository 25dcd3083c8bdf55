/*
 * Holds one customer document as public fields: header data, totals, taxes, discounts, payment,
 * certification hash, tax-authority status and state. The class has no behaviour; code elsewhere
 * fills and reads the fields directly. String fields start as "" and numeric fields as 0, so a new
 * instance can be used without null checks, except for the two calendar fields.
 */
package pt.elsif.avvendedor;

import java.util.GregorianCalendar;

public class CMovCliente {
	/**
	 * Every String field starts at "" rather than null, so string comparisons on a fresh instance
	 * are valid without null checks.
	 */
	public String Codigo = "";
	public String Descricao = "";
	public String Morada = "";
	public String Local = "";
	public String CodPostal = "";
	public String Deferencia = "";
	public String Contribuinte = "";
	public String Data = "";
	public String Tipo = "";
	public String Numero = "";
	public String Ano = "";
	public String Vendedor = "";
	public int CondPag = 0;
	public String DataVenc = "";
	public double DescFinPer = 0;
	public double DescFinVal = 0;
	public double Valor = 0;				
	public double Iva = 0;				
	public double TotalDoc = 0;
	public double SaldoDoc = 0;
	public double Entregou = 0;
	public String Afecta = "";
	public String Modulo = "";
	public String PagaComo = "";
	/**
	 * Values, discounts, tax amounts, tax rates, tax tables, intra-community tax and exemption
	 * reasons each come in six numbered slots, 1 to 6. A seventh slot means new fields, since
	 * there is no array.
	 */
	public double Valor1 = 0;
	public double Valor2 = 0;
	public double Valor3 = 0;
	public double Valor4 = 0;
	public double Valor5 = 0;
	public double Valor6 = 0;				
	public double Desconto1 = 0;
	public double Desconto2 = 0;
	public double Desconto3 = 0;
	public double Desconto4 = 0;
	public double Desconto5 = 0;
	public double Desconto6 = 0;
	public double ValIva1 = 0;
	public double ValIva2 = 0;
	public double ValIva3 = 0;
	public double ValIva4 = 0;
	public double ValIva5 = 0;
	public double ValIva6 = 0;
	public double TaxIva1 = 0;
	public double TaxIva2 = 0;
	public double TaxIva3 = 0;
	public double TaxIva4 = 0;
	public double TaxIva5 = 0;
	public double TaxIva6 = 0;
	public String TabIva1 = "";
	public String TabIva2 = "";
	public String TabIva3 = "";
	public String TabIva4 = "";
	public String TabIva5 = "";
	public String TabIva6 = "";
	public String ObservaExt = "";
	public String Observa = "";
	public String Cambio = "";
	public double ValCambio = 0;
	public String Utilizador = "";
	/**
	 * DataSys and Estado_DataSys are the only fields that start as null. Check them before use.
	 */
	public GregorianCalendar DataSys = null;
	public double Desconto = 0;
	public double Portes = 0;
	public String DataVencComb = "";  
	public String ObsVencComb = "";
	public String Matricula = "";
	public double IncidIRS = 0;
	public double ValorIRS = 0;
	public String Caixa = "";
	public double IvaIntra1 = 0;
	public double IvaIntra2 = 0;
	public double IvaIntra3 = 0;
	public double IvaIntra4 = 0;
	public double IvaIntra5 = 0;
	public double IvaIntra6 = 0;
	/**
	 * CodigoMorada is the only text field with a non-empty default, "000", so a test for "" will
	 * not detect that it is unset.
	 */
	public String CodigoMorada = "000";
	public String Expedicao = "";
	public String Pais = "";
	public double DescontoPP = 0;
	public double DescontoFinanceiroPerc = 0;
	public double DescontoFinanceiro = 0;
	public String Hash = "";
	public int HashControl = 0;
	public String NotaCertificacao = "";
	public String VersaoApp = "";
	public String HashElsif = "";
	public double ValorVencComb = 0;
	public String NumeroRecuperado = "";
	public String CustomerID = "";
	public String SerieRecuperado = "";
	public int Exportou = 0;
	public String TabIva1MotivoIse = "";
	public String TabIva2MotivoIse = "";
	public String TabIva3MotivoIse = "";
	public String TabIva4MotivoIse = "";
	public String TabIva5MotivoIse = "";
	public String TabIva6MotivoIse = "";
	public int EnviouAT = 0;
	public int RetornoAT = 0;
	public int SujeitoPassivo = 0;
	public String Atribuicoes = "";
	public int AT_Enviou = 0;
	public int AT_RetError = 0;
	public String AT_RetMsg = "";
	public String FormCaption = "";
	public String TipoRetencao = "";
	public String MotivoRetencao = "";
	public String ATDocCodeID = "";
	public String CAE = "";
	public String ModeloFact = "";	
	public String ModeloFactDocID = "";
	public String Saft_IvaIseRegiao = "";
	public String IvaCaixa_DataVenc = "";
	public int CtrlFTS = 0;
	public String Estado = "";
	public GregorianCalendar Estado_DataSys = null;
	public String Estado_Utilizador = "";
	public String Estado_Motivo = "";
	public String ReferenciaMB = "";
		
    /**
     * The constructor does nothing. All defaults come from the field initializers above.
     */
    public CMovCliente() {
    }
}
