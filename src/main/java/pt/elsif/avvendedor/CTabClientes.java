package pt.elsif.avvendedor;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Classe responsavel por suportar a tab Clientes da base de dados 
 */

public class CTabClientes  implements Serializable {
	//------ Campos da aplicacao ------------

	private static final long serialVersionUID = 554806459991844013L;

	int  NumRegisto               = 0; // NumRegisto oracle(AT)  Inteiro(12) R True 
	String Codigo                 = ""; // Código Alfanumerico(20)  PK True 
	String Descricao              = ""; // Descrição Alfanumerico(100) R True 
	String Situacao               = ""; // Situação Alfanumerico(60)   True 
	String Grupo                  = ""; // Grupo Alfanumerico(3)   True 
	String Familia                = ""; // Familia Alfanumerico(50)   True 
	String Diversos               = ""; // Diversos Alfanumerico(60)   True 
	String Subfamilia             = ""; // Subfamilia Alfanumerico(200)   True 
	String Deferencia             = ""; // Deferencia Alfanumerico(50)   True 
	String Morada                 = ""; // Morada Alfanumerico(50)   True 
	String Local                  = ""; // Local Alfanumerico(50)   True 
	String CodPost                = ""; // CodPost Alfanumerico(8)   True 
	String Contribuinte           = ""; // Contribuinte Alfanumerico(20)   True 
	String Telefone               = ""; // Telefone Alfanumerico(20)   True 
	String Fax                    = ""; // Fax Alfanumerico(20)   True 
	String PrecoStock             = ""; // PrecoStock Alfanumerico(50)   True 
	String Vendedor               = ""; // Vendedor Alfanumerico(20)   True 
	double LimiteCredito            = 0;  // LimiteCredito Numerico(9) R True 
	double CondPag                  = 0;  // CondPag Numerico(15)   True 
	double Desconto1                = 0;  // Desconto1 Numerico(10)   True 
	double Desconto2                = 0;  // Desconto2 Numerico(10)   True 
	double Desconto3                = 0;  // Desconto3 Numerico(10)   True 
	String Email                  = ""; // Email Alfanumerico(30)   True 
	String Site                   = ""; // Site Alfanumerico(200)   True 
	String TipoCli                = ""; // TipoCli Alfanumerico(1)   True 
	String Observa                = ""; // Observações Memo(0)   True 
	int ArreValor                 = 0;  // ArreValor Inteiro(5)   True 
	int ArreIva                   = 0;  // ArreIva Inteiro(5)   True 
	int ArreDesc                  = 0;  // ArreDesc Inteiro(5)   True 
	int ArreMerLin                = 0;  // ArreMerLin Inteiro(5)   True 
	int ArreDescLin               = 0;  // ArreDescLin Inteiro(5)   True 
	int ArreIvaLin                = 0;  // ArreIvaLin Inteiro(5)   True 
	int ArreMerGeral              = 0;  // ArreMerGeral Inteiro(5)   True 
	int ArreDescGeral             = 0;  // ArreDescGeral Inteiro(5)   True 
	int ArreIvaGeral              = 0;  // ArreIvaGeral Inteiro(5)   True 
	int ArreTotalGeral            = 0;  // ArreTotalGeral Inteiro(5)   True 
	int DecValor                  = 0;  // DecValor Inteiro(5)   True 
	int DecIva                    = 0;  // DecIva Inteiro(5)   True 
	int DecDesc                   = 0;  // DecDesc Inteiro(5)   True 
	int DecMerLin                 = 0;  // DecMerLin Inteiro(5)   True 
	int DecDescLin                = 0;  // DecDescLin Inteiro(5)   True 
	int DecIvaLin                 = 0;  // DecIvaLin Inteiro(5)   True 
	int DecMerGeral               = 0;  // DecMerGeral Inteiro(5)   True 
	int DecDescGeral              = 0;  // DecDescGeral Inteiro(5)   True 
	int DecIvaGeral               = 0;  // DecIvaGeral Inteiro(5)   True 
	int DecTotalGeral             = 0;  // DecTotalGeral Inteiro(5)   True 
	String Utilizador             = ""; // Utilizador Alfanumerico(20) R True 
	String DataSys                = ""; // DataSys Data/Hora(0)   True 
	int CliVendedor               = 0;  // CliVendedor Booleano(1)   True 
	String Vendedores             = ""; // Vendedores Memo(0)   True 
	String PagaComo               = ""; // PagaComo Alfanumerico(20)   True 
	int ClienteIRS                = 0;  // ClienteIRS Booleano(1)   True 
	String Telemovel              = ""; // Telemovel Alfanumerico(20)   True 
	int DocVencDiasControlo       = 0;  // Dias controlo para documentos vencidos Inteiro(4)   True 
	int DocVencRecebeAviso        = 0;  // Recebe mail com aviso Booleano(1)   True 
	int DocVencBloqueiaFacturas   = 0;  // Bloqueia emissão de faturas Booleano(1)   True 
	int DocVencBloqueiaDevolucoes = 0;  // Bloqueia emissão de devoluções Booleano(1)   True 
	int DocVencVPronto_NA         = 0;  // Valida vencimento Pronto-Pag/desc.Finaceira Booleano(1)   True 
	int DocVencRecebimentos       = 0;  // Bloqueia emissão de Recebimentos Booleano(1)   True 
	String DocVencUtilizador      = ""; // Utilizador que alterou Alfanumerico(20)   True 
	int FormulaIVA                = 0;  // FormulaIVA Inteiro(12)   True 
	String Impostos               = ""; // Impostos Memo(0)   True 
	String DescricaoOutra         = ""; // Descrição (nome/designação) Alfanumerico(300)   True 
	int Template                  = 0;  // Template Inteiro(12)   True 
	String TemplateDescricao      = ""; // TemplateDescricao Alfanumerico(100)   True 
	String Policia                = ""; // Policia Alfanumerico(100)   True 
	String Rua                    = ""; // Rua Alfanumerico(400)   True 
	String Distrito               = ""; // Distrito Alfanumerico(254)   True 
	String Pais                   = ""; // Pais Alfanumerico(254)   True 
	double DescontoPP               = 0;  // DescontoPP Numerico(10)   True 
	String DataCriacao            = ""; // DataCriacao Data(0)   True 
	double DescontoFinanceiroPerc   = 0;  // DescontoFinanceiroPerc Numerico(10)   True 
	double TaxaAgravamento          = 0;  // Taxa de agravamento Numerico(10)   True 
	String DescontoTabelado       = ""; // DescontoTabelado Alfanumerico(5)   True 
	String DataNascimento         = ""; // Data de Nascimento Data(0)   True 
	int DocVencBloqueiaGuias      = 0;  // Bloqueia emissão de Guias Booleano(1)   True 
	int IgnoraSendMail            = 0;  // Ignora envio emails de facturação Booleano(1)   True 
	int SujeitoPassivo            = 0;  // Sujeito a retenção Booleano(1)   True 
	String TipoRetencao           = ""; // Tipo de Retenção Alfanumerico(100)   True 
	String MotivoRetencao         = ""; // Motivo de Retenção Alfanumerico(150)   True 
	int IgnoraSendSMS             = 0;  // Ignora envio SMSs de facturação Booleano(1)   True 
	int IVACaixa                  = 0;  // IVA de Caixa Inteiro(12)   True 
	int NaoUsaPontos              = 0;  // Não usa pontos Booleano(1)   True 
	String CartaoPontos           = ""; // Cartão de pontos Alfanumerico(30)   True 
	String DataAdesaoPontos       = ""; // Data Adesão Pontos Data(0)   True 
	int RegistoServer             = 0;  // Registo Servidor Inteiro(4)   True 
	int RGPD                      = 0;  // Negação RGPD Booleano(1)   True 


	/**
	 * Construtor
	 * 
	 */
	public CTabClientes() {}





	//
	//========================================================================
	//===========================  M e t o d o s =============================
	//========================================================================


	/**
	 * Verfica se existe o Nipc em uso
	 * @param  cn         : contexto
	 * @param  NIPC       : Contribuinte
	 * @return            : se encontrou ficha (booleano)
	 */
	public boolean  LoadFromContrib(Context cn, String NIPC) {
		DB_Empresa mDB = new DB_Empresa(cn, MainMod.DB_EmpresaName); 
		mDB.open();

		boolean result = false;
		try {
			// carregar dados do cliente
			String[] strArgs = {NIPC};
			Cursor c=null;
			c = mDB.Database().rawQuery("Select * from Clientes Where Contribuinte=? ", strArgs);

			if (c != null) {
				if (c.moveToFirst()) {
					// tem registo
					result = true;
					Funcoes.void_LoadCursor2Class(this, c);
				}
				c.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (mDB.Database().isOpen()) {
				mDB.close();
			}
		}

		return result;
	}

	/**
	 * Same lookup as above, but it runs on the caller's open database and never closes it.
	 */
	public boolean LoadFromContrib(DB_Empresa mDB, String NIPC) {
		boolean result = false;
		try {
			// carregar dados do cliente
			String[] strArgs = {NIPC};
			Cursor c=null;
			c = mDB.Database().rawQuery("Select * from Clientes Where Contribuinte=? ", strArgs);

			if (c != null) {
				if (c.moveToFirst()) {
					// tem registo
					result = true;
					Funcoes.void_LoadCursor2Class(this, c);
				}
				c.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}

	/**
	 * Clientes    
	 * 
	 * Carregar
	 * @param  cn         : contexto
	 * @param  codigo     : Codigo - Campo PK da tabela
	 * @return            : se encontrou ficha (booleano)
	 */
	public boolean  LoadDB(Context cn, String codigo) {
		DB_Empresa mDB = new DB_Empresa(cn, MainMod.DB_EmpresaName);
		mDB.open();


		boolean result = false;
		try {
			result = this.LoadDB(mDB, codigo);
		}catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (mDB.Database().isOpen()) {
				mDB.close();
			}
		}

		return result;
	}

	/**
	 * Clientes    
	 * 
	 * Carregar
	 * @param  mDB        : base de dados
	 * @param  codigo     : Codigo - Campo PK da tabela
	 * @return            : se encontrou ficha (booleano)
	 */
	public boolean  LoadDB(DB_Empresa mDB, String codigo) {
		boolean Result = false;
		try {
			// carregar dados do cliente
			String[] StrArgs = {codigo};
			Cursor c = null;

			c=mDB.Database().rawQuery("Select * from Clientes Where Codigo=? ", StrArgs);
			if (c != null) {
				if (c.moveToFirst()) {
					// tem registo
					Result = true;
					Funcoes.void_LoadCursor2Class(this, c);
				}
				c.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return Result;
	}

	/**
	 * Obter o saldo devedor do cliente
	 * @param  cliente   : Cliente PK
	 * @param  dataSaldo : se vazio obtem saldo actual
	 * @return : valor do saldo devedor
	 */
	public double _getSaldo(DB_Empresa db, String cliente, String dataSaldo) {
		return _getSaldo0(db, cliente, dataSaldo);
	}

	/**
	 * Any failure is printed and returns 0, which cannot be told apart from a zero balance.
	 */
	public double _getSaldo(Context cn, String cliente, String dataSaldo) {
		DB_Empresa db = new DB_Empresa(cn, MainMod.DB_EmpresaName);
		db.open();
		try {
			return _getSaldo0(db, cliente, dataSaldo);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (db.Database().isOpen()) {
				db.close();
			}
		}

		return 0;
	}
	/**
	 * dataSaldo must not be null; an empty or blank string means no date limit. Errors in either
	 * query are printed and give 0.
	 */
	private double _getSaldo0(DB_Empresa db, String cliente, String dataSaldo) {
		double debito = 0;
		double credito = 0;

		try {
			Cursor c = null;
			ArrayList<String> arr_mStrSQL = new ArrayList<String>();
			String mStrSQL="";

			// lancar débitos
			mStrSQL = "Select sum(TotalDoc) as Deb from MovCliente Where (Afecta='D+' or Afecta='C-') and Codigo=? and Estado<>'A'  and IfNull(SoParaAtrib,0) = 0  ";
			// Arguments are added in the same order as the ? placeholders: client first, then the
			// date.
			arr_mStrSQL.add(cliente);

			if (dataSaldo.trim().length() > 0){
				// Data<=? compares the stored value with dataSaldo directly, so dataSaldo must use
				// the same format as the Data column.
				mStrSQL = mStrSQL + " and Data<=? ";
				arr_mStrSQL.add(dataSaldo);
			}

			c = db.Database().rawQuery(mStrSQL, Funcoes.stringarray_ArrayList2Array(arr_mStrSQL));
			if (c != null) {

				if (c.moveToFirst()){
					debito = FuncoesDB.cd(c, "Deb");
				}

				c.close();
			}


			// lancar créditos
			arr_mStrSQL.clear();
			// Mirror of the debit query: C+ and D- count as credit, with the same exclusions.
			mStrSQL = "Select sum(TotalDoc) as Cred from MovCliente Where (Afecta='C+' or Afecta='D-') and Codigo=? and Estado<>'A'  and IfNull(SoParaAtrib,0) = 0  ";
			arr_mStrSQL.add(cliente);


			if (dataSaldo.trim().length() > 0){
				mStrSQL = mStrSQL + " and Data<=? ";
				arr_mStrSQL.add(dataSaldo);
			}


			c = db.Database().rawQuery(mStrSQL, Funcoes.stringarray_ArrayList2Array(arr_mStrSQL));
			if (c != null) {
				if (c.moveToFirst()){
					credito = FuncoesDB.cd(c, "Cred");
				}

				c.close();
			}

			return (debito - credito);
		} catch (Exception ex) {
			ex.printStackTrace();
		} 

		return 0;
	}

	/**
	 * obter o proximo numero de cliente
	 * @return : numero do proximo cliente
	 */
	public String _getProximoCodigo(Context cn) {
		return _getProximoCodigo0(cn, null);
	}
	public String _getProximoCodigo(DB_Empresa db) {
		return _getProximoCodigo0(null, db);
	}


	/**
	 * Exactly one source is used. With db null, a database is opened from cn and closed here;
	 * otherwise the caller's db stays open.
	 */
	private String _getProximoCodigo0(Context cn, DB_Empresa db) {
		DB_Empresa mDB = null; 
		if (db == null){
			mDB = new DB_Empresa(cn, MainMod.DB_EmpresaName);
			mDB.open();
		}else{
			mDB = db;
		}
		// obtem maximo
		Cursor c=mDB.Database().rawQuery("select ifnull(max(Codigo),0) as maximo from Clientes where length(Codigo)>10 ", null);
		String MaxCod = "0";
		if (c != null){
			if ( c.moveToFirst()) {
				MaxCod = c.getString(c.getColumnIndex("maximo"));	
			}
			c.close();
		}

		// Closes only a database that this method opened itself.
		if (db==null) {
			mDB.close();
		}

		String codigo = "";
		int i = 0;
		// Example: "NOVO0000041" gives 41, then 42. That number goes to string_Zerar with width 7
		// and gets the NOVO prefix again.
		if (MaxCod.startsWith("NOVO")){
			codigo = MaxCod.replaceAll("NOVO", "");
			i = Funcoes.int_dr(codigo);
		}else {
			i = Funcoes.int_dr(MaxCod);
		}

		i++;
		codigo = String.valueOf(i);
		codigo = "NOVO" +	Funcoes.string_Zerar(codigo, 7);		


		return codigo;


	}




}
