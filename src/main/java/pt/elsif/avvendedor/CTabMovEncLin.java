/*
 * Holds the data for one line of a movement and has no methods of its own. All fields are
 * package-visible, so any filling or reading happens from outside the class. Strings start empty
 * and numbers start at zero, except the two GregorianCalendar fields, which start null.
 */
package pt.elsif.avvendedor;

import java.io.Serializable;
import java.util.GregorianCalendar;

public class CTabMovEncLin implements Serializable {

	private static final long serialVersionUID = -2578403106386695424L;

	/**
	 * NumRegisto is a long here, whereas the table classes alongside it declare it as int.
	 */
	long NumRegisto = 0;                       
	String IDEnc = "";  
	String Codigo = "";    
	String Descricao = "";    
	String Tipo = "";    
	String Numero = "";    
	String Ano = "";    
	String Data = "";                      
	double Preco = 0;                      
	double QuantNormal = 0;                
	String IvaTabela = "";                 
	double IvaTaxa = 0;                    
	double ValorIva = 0;                   
	/**
	 * DescontoPer1 to DescontoPer3 and DescontoPerGeral each have a matching ValDesconto field
	 * below. TotalDesconto sits alongside them.
	 */
	double DescontoPer1 = 0;               
	double DescontoPer2 = 0;               
	double DescontoPer3 = 0;               
	double DescontoPerGeral = 0;           
	double ValDescontoGeral = 0;           
	double ValDesconto1 = 0;               
	double ValDesconto2 = 0;               
	double ValDesconto3 = 0;               
	double TotalDesconto = 0;              
	String PVPAplicado = "";               
	double PrecoAplicado = 0;              
	String Terceiro = "";                  
	String CliFor = "";                    
	String Unidade = "";                   
	String Vendedor = "";                  
	String ProdDiversos = "";              
	String Localizacao = "";               
	String Cambio = "";                    
	double ValCambio = 0;                  
	double ValorIliq = 0;                  
	double TaxaIRS = 0;                    
	double IncidIRS = 0;                   
	double ValorIRS = 0;                   
	String Identifica = "";                
	String IdentificaRelacionado = "";     
	String CodObsLinha = "";               
	String Promocao = "";                  
	double Promocao_DescValUnitario = 0;   
	String RestNumeroPedido = "";          
	String Ref0 = "";                      
	String Ref1 = "";                      
	int Sinal = 0;                         
	String FTipo = "";                     
	String FNumero = "";                   
	String FAno = "";                      
	String FIdentifica = "";               
	String ObsLinha = "";                  
	String ObsLinhaInt = "";               
	int Cancelada = 0;                     
	String Utilizador = "";                
	int Exportou = 0;                      
	String RefDtValidade = "";             
	/**
	 * DataSys and Estado_DataSys are the only fields without an initializer. They stay null until
	 * assigned, so any code that formats or compares them must handle null.
	 */
	GregorianCalendar DataSys; 
	String Estado = "";
	String Estado_Utilizador = "";
	String Estado_Motivo = "";
	GregorianCalendar Estado_DataSys;
	
}
