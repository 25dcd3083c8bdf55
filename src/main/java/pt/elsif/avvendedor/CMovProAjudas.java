/*
 * Carries one document line's column values from Doc to the writers in FuncoesVerba as plain
 * package-visible fields, with no logic of its own. Every string starts as "" and every number as
 * 0, so a column Doc leaves unset is written empty or zero rather than null. The Impostos list is
 * created with the object, so it starts as an empty list rather than null when the line has no
 * extra taxes.
 */
package pt.elsif.avvendedor;

import java.util.ArrayList;

/**
 * The values of one document line as FuncoesVerba.GravaLinhaMovPro and GravaLinhaMovLinEnc save
 * them to MovProduto or MovEncLin: Doc fills one from a DocLinha, its document and its client.
 * Field names are the column names.
 */
public class CMovProAjudas {

	/**
	 * An int here, while CMovPro.NumRegisto is a long.
	 */
	int NumRegisto = 0;
	String Identifica = "";
	String Tipo = "";
	String Numero = "";
	String Data = "";
	String Descricao = "";
	String Terceiro = "";
	String CliFor = "";
	String Vendedor = "";
	String Unidade = "";
	String Localizacao = "";
	double Preco = 0;
	String PVPAplicado = "";
	double PrecoAplicado = 0;
	double QuantNormal = 0;
	String IvaTabela = "";
	double IvaTaxa = 0;
	double ValorIva = 0;
	double DescontoPer1 = 0;
	double DescontoPer2 = 0;
	double DescontoPer3 = 0;
	double DescontoPerGeral = 0;
	double ValDesconto1 = 0;
	double ValDesconto2 = 0;
	double ValDesconto3 = 0;
	double ValDescontoGeral = 0;
	double TotalDesconto = 0;
	double ValorIliq = 0;
	double TaxaIRS = 0;
	double IncidIRS = 0;
	double ValorIRS = 0;
	String Promocao = "";
	String ProdDiversos = "";
	String Ref0 = "";
	String Ref1 = "";
	String RefDtValidade = "";
	String TipoGuia = "";
	String NumGuia = "";
	String DataGuia = "";
	String NumOrdemGuias = "";
	String ObsLinha = "";
	String ObsLinhaInt = "";
	String SelecFecha = "";
	String IdentificaRelacionado = "";
	String IdentificaProPrinc = "";
	String Fechado = "";
	String DataDisposicao = "";
	String IDEnc = "";
	String IDLinhaEnc = "";
	String OutUniCod = "";
	double OutUniQuant = 0;
	int LancadoObs = 0;
	String CodigoBarras = "";
	int NumPontosTroca = 0;
	String HoraPontos = "";
	String ChaveDevolucao = "";
	String FitoFarmaceutico_Aplicador = "";
	String SAFT_SerialNumber = "";
	String SAFT_ArcNo = "";
	String SAFT_Reason = "";

	/** The line's extra taxes, saved to ImpostosMovProduto. */
	ArrayList<DocLinhaImposto> Impostos = new ArrayList<DocLinhaImposto>();
}
