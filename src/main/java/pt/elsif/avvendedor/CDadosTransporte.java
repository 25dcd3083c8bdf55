/*
 * Public-field holder for a transport document's number and dates, plus its load and unload
 * addresses.
 */
package pt.elsif.avvendedor;

public class CDadosTransporte {
	/**
	 * Dates and times are kept as plain strings. Nothing here parses or checks their format, so
	 * every field defaults to "" rather than null.
	 */
	public String Tipo = "";
	public String Numero = "";
	public String Ano = "";
	public String Terceiro = "";
	public String CliFor = "";
	public String Data_Inicio = "";
	public String Hora_Inicio = "";
	public String Data_Fim = "";
	public String Hora_Fim = "";
	public String Data_Recepcao = "";
	public String Data_Entrega = "";
	
	/**
	 * The Carga_ and Descarga_ groups mirror each other field for field, so a change to one group
	 * usually needs the same change in the other.
	 */
	public String Carga_EntregaID = "";
	public String Carga_ArmazemDescricao = "";
	public String Carga_Localizacao = "";
	public String Carga_CodPostal = "";
	public String Carga_Rua = "";
	public String Carga_Policia = "";
	public String Carga_Morada = "";
	public String Carga_Localidade = "";
	public String Carga_Distrito = "";
	public String Carga_Pais = "";
	
	public String Descarga_EntregaID = "";
	public String Descarga_ArmazemDescricao = "";
	public String Descarga_Localizacao = "";
	public String Descarga_CodPostal = "";
	public String Descarga_Rua = "";
	public String Descarga_Policia = "";
	public String Descarga_Morada = "";
	public String Descarga_Localidade = "";
	public String Descarga_Distrito = "";
	public String Descarga_Pais = "";
	
}
