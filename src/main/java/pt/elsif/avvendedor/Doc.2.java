package pt.elsif.avvendedor;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A sales document held in memory: header data, totals and the list of lines. Lines are saved
 * either to MovProduto (identifica "F") or to MovEncLin (any other value).
 */
public class Doc implements Serializable {

	private  boolean mGravaAsyncTask = false;
	private  boolean mUpdateCliRGPD = false;
	private  int mCliRGPD = 0;
    public String LastErrorMsg = "";
	
	private String Data = "";
	private double TotIliq = 0d;
	private double TotDesc = 0d;
	private double TotIva = 0d;
	private double TotIRS = 0d;
	private double IncidIRS = 0d;
	private double TotDoc = 0d;
	private double TotImpostosSIva = 0d;	
	private double DescFinPer = 0d;
	private double DescFinVal = 0d;
	
	private CTabTipoMov TipoMov;
	private CTabClientes Cliente;
	private ArrayList<DocLinha> mlinhas = null;
	
	@SuppressWarnings("unused")
	private class DelDocLinha extends AsyncTask<Object, Void, Boolean> {
		private long numreg = 0;
		
	    @Override
        protected Boolean doInBackground(Object... param) {
	    	Context context = (Context)param[0];
	    	numreg = Long.valueOf(param[1].toString());
	    	String identifica = param[2].toString();
        	return DeleteDirecto(context, numreg, identifica, true);
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
             super.onPostExecute(result);    
             
         	 // Totals are recalculated before the listener is told, so it sees values without the
         	 // deleted lines.
         	 CalcValoresDoc();
             
             if (thisInstance.onDelete!=null)
            	thisInstance. onDelete.onDelete(true, result, numreg);	 
         }

         @Override
         protected void onPreExecute() {
             super.onPreExecute();
             
             if (thisInstance.onDelete!=null)
            	thisInstance. onDelete.onDelete(false, false, 0L);	 
         }        
	}

	private DB_Empresa mDbe = null;

    //adiciona a linha ao documento
	public long AddLinhaToDoc(String identifica, DocLinha linha, boolean gravaBD, boolean atualizaValores){

        long numReg = -1;
        String result  = FuncoesVerba.CheckMovimentaSoUnidade(mDbe, linha.getProduto().Codigo, linha.getUnidade(), "V", linha.getQuantNormal() );
        if (result.trim().length() > 0) {
            LastErrorMsg = result;
            return -1;
        }

        if (!FuncoesVerba.Check6Ivas(mDbe, getTipoMov().Codigo, getCliente().Codigo, linha.getIvaTab(), identifica)) {
            LastErrorMsg = "Com este lançamento, seria ultrapassado o número máximo de Códigos do IVA que são permitidos num documento (seis).\n" +
                    "Reparta os lançamentos por vários documentos.";
            return -1;
        }

        if (!FuncoesVerba.VerificaPrecos(mDbe, linha.getProduto().Codigo, linha.getPreco(), linha.getDescPer1(), linha.getDescPer2(), linha.getDescPer3(),
                                        getTipoMov().Codigo, getCliente().Codigo)){
            LastErrorMsg = "O Preço Líquido do lançamento é inferior ao Preço de Custo.";
            return -1;
        }

		// A nonzero NumRegisto means the line already has a record. In that case it is updated
		// rather than created, and it is not appended to the list again.
		boolean jaGravado = (linha.getNumRegisto()!=0);



		if (gravaBD) {
					
			//sem código de barras, usa o código alternativo do produto começado por 654321
			if (linha.getCodigoBarras().trim().length()==0) {
				
				Cursor cBarras = mDbe.Database().rawQuery("Select CodigoAlt from ProdutosChaves "
						+ "Where Codigo=? and Ref0=? and Ref1=? and RefDtValidade=? and substr(CodigoAlt,1,6)='654321' ", 
						new String[] {linha.getProduto().Codigo, linha.getRef0(), linha.getRef1(), linha.getRefDtValidade()});
				// Only the first matching alternate code is used.
				if (cBarras.moveToFirst()) {
					linha.setCodigoBarras(cBarras.getString(cBarras.getColumnIndex("CodigoAlt")));
				}
				cBarras.close();
			}										
			
			CMovProAjudas ajuda = new CMovProAjudas();
			ajuda.NumRegisto = linha.getNumRegisto();
			ajuda.Descricao = linha.getProduto().Descricao;
			ajuda.Tipo = TipoMov.Codigo;
			ajuda.Numero = "";
			ajuda.Data = Data;
						
			ajuda.Preco = linha.getPreco();
			ajuda.PVPAplicado = linha.getPVPAplicado();
			ajuda.PrecoAplicado = linha.getPrecoAplicado();
			ajuda.QuantNormal = linha.getQuantNormal();
			
			ajuda.IvaTabela = linha.getIvaTab();
			ajuda.IvaTaxa = linha.getIvaTaxa();
			ajuda.ValorIva = linha.getIvaVal();
			
			ajuda.DescontoPer1 = linha.getDescPer1();
			ajuda.DescontoPer2 = linha.getDescPer2();
			ajuda.DescontoPer3 = linha.getDescPer3();
			ajuda.DescontoPerGeral = linha.getDescPerGeral();
			ajuda.ValDescontoGeral = linha.getDescValGeral();
			
			ajuda.ValDesconto1 = linha.getDescVal1();
			ajuda.ValDesconto2 = linha.getDescVal2();
			ajuda.ValDesconto3 = linha.getDescVal3();
			ajuda.TotalDesconto = linha.getDescTotal();
			ajuda.ValorIliq = linha.getValorIliq();
			
			ajuda.TaxaIRS = linha.getIRSTaxa();
			ajuda.IncidIRS = linha.getIRSIncid(); 
			ajuda.ValorIRS = linha.getIRSVal();
			
			ajuda.Identifica = linha.getIdentifica();
			ajuda.Promocao = linha.getPromocao();
		
			ajuda.Terceiro = Cliente.Codigo;
			ajuda.CliFor = "C";
			ajuda.Vendedor = linha.getVendedor();
			ajuda.Unidade = linha.getUnidade();
			
			ajuda.TipoGuia = "";
			ajuda.NumGuia = "";
			ajuda.DataGuia = "";
			ajuda.NumOrdemGuias = "";
			
			ajuda.ObsLinha = linha.getObsLinha();
			ajuda.ObsLinhaInt = linha.getObsLinhaInt();
			ajuda.Localizacao = MainMod.config_ExportVendedores.Localizacao;
			ajuda.SelecFecha = linha.getSelecFecha();
			
			ajuda.IdentificaRelacionado = "";
			ajuda.Ref0 = linha.getRef0();
			ajuda.Ref1 = linha.getRef1();
			ajuda.RefDtValidade = linha.getRefDtValidade();
			ajuda.Fechado = "N";
			ajuda.ProdDiversos = linha.getProdDiversos();
			ajuda.DataDisposicao = linha.getDataDisposicao();
			ajuda.IDEnc = linha.getIDEnc();
			ajuda.IDLinhaEnc = linha.getIDLinhaEnc();
			ajuda.OutUniCod = linha.getOutUniCod();
			ajuda.OutUniQuant = linha.getOutUniQuant();
			ajuda.IdentificaProPrinc = linha.getIdentificaProPrinc();
			ajuda.LancadoObs = 0;
			ajuda.CodigoBarras = linha.getCodigoBarras();

			ajuda.NumPontosTroca = 0;
			ajuda.HoraPontos = Funcoes.string_getCurrentTime("HH:mm");

            ajuda.ChaveDevolucao = linha.getChaveDevolucao();

            ajuda.FitoFarmaceutico_Aplicador = linha.getFitoFarmaceutico_Aplicador();

			ajuda.Impostos = linha.getImpostos();

            ajuda.SAFT_SerialNumber = linha.getSAFT_SerialNumber();
            ajuda.SAFT_ArcNo = linha.getSAFT_ArcNo();
            ajuda.SAFT_Reason = linha.getSAFT_Reason();

			// If the save throws, numReg is still -1, so the caller gets -1 and the message.
			try {
				//grava em MovProduto ou em MovEncLin
				if (identifica.equals("F")) {
                    CMovPro reg = FuncoesVerba.GravaLinhaMovPro(mDbe, TipoMov, linha.getProduto(), ajuda, jaGravado);
                    numReg = reg.NumRegisto;
                    linha.setIdentifica(reg.Identifica);
                    // The record number is narrowed to int to fit DocLinha.
                    linha.setNumRegisto((int) numReg);
                }else {

                    CTabMovEncLin reg = FuncoesVerba.GravaLinhaMovLinEnc(mDbe, TipoMov, linha.getProduto(), ajuda, jaGravado);
                    numReg = reg.NumRegisto;
                    linha.setIdentifica(reg.Identifica);
                    linha.setNumRegisto((int) numReg);
                }
				 
			} catch (SQLException e){
                LastErrorMsg = e.getMessage();
				return  numReg;
				 
			}catch (Exception e){
                LastErrorMsg = e.getMessage();
				return  numReg;				 
			}
				
		}else{
			if (mlinhas.size()>0){
				//acerta o num registo
				int numReg_tmp = 0;
                for (int i = 0; i < mlinhas.size(); ++i) {
                    if (mlinhas.get(i).getNumRegisto()>numReg_tmp) numReg_tmp = mlinhas.get(i).getNumRegisto();
                }
				numReg = (numReg_tmp+1);
				
			}else{
				numReg = 1;
			}
				
		}

        // While mGravaAsyncTask is set, lines are not added to the list here.
        if (!jaGravado && !mGravaAsyncTask) {
            mlinhas.add(linha);
        }

        // aqui é necessário gravar os componentes
        //guarda os componentes do kit no caso de ser um kit
        if (linha.getListaProComp().ProdLanca.size()>0 && gravaBD){
            GravaLinhasComposicao(linha);
            linha.setListaProComp(new CComposicao());
        }

        if (atualizaValores){
            CalcValoresDoc();
        }

		return numReg;	

	}

    public long AddLinhaToDoc(String identifica, DocLinha linha){
        return AddLinhaToDoc(identifica, linha, true, true);
    }
	
    public CTabTipoMov getTipoMov() {
		return TipoMov;
	}

	public void setTipoMov(CTabTipoMov tipoMov) {
		TipoMov = tipoMov;
	}

	public String getData() {
		return Data;
	}

	public void setData(String data) {
		Data = data;
	}

	public double getTotIliq() {
		return TotIliq;
	}

	public void setTotIliq(double totIliq) {
		TotIliq = totIliq;
	}

	public double getTotDesc() {
		return TotDesc;
	}

	public void setTotDesc(double totDesc) {
		TotDesc = totDesc;
	}

	public double getTotIva() {
		return TotIva;
	}

	public void setTotIva(double totIva) {
		TotIva = totIva;
	}

	public double getTotIRS() {
		return TotIRS;
	}

	public void setTotIRS(double totIRS) {
		TotIRS = totIRS;
	}

	public double getIncidIRS() {
		return IncidIRS;
	}

	public void setIncidIRS(double incidIRS) {
		IncidIRS = incidIRS;
	}

	public double getTotDoc() {
		return TotDoc;
	}

	public void setTotDoc(double totDoc) {
		TotDoc = totDoc;
	}

	public CTabClientes getCliente() {
		return Cliente;
	}

	public void setCliente(CTabClientes cliente) {
		this.Cliente = cliente;
	
		// Runs after the assignment so the defaults come from the new client.
		SetClienteDefaults();
		
	}
		
	public void ChangeClienteTipo(Context context, CTabClientes cliente, CTabTipoMov tipo){
		new ChangeClienteTipoMov(context, cliente, tipo).execute();

	}
	
	public void Delete(Context context, long numreg, String identifica){
		Object[] param = new Object[] {context, numreg, identifica};	
		new DelDocLinha().execute(param);

	}
	
    /**
     * numreg 0 removes every open line of this client, type and user. Otherwise only the line with
     * that record number is removed. Returns false and sets LastErrorMsg on any exception, and the
     * whole transaction is then rolled back.
     */
    public boolean DeleteDirecto(Context context, long numreg, String identifica, boolean BD){
    	boolean bResult = true;
    	  	
    	DB_Empresa dbAux = mDbe; 
    	   
        try {
        	dbAux.Database().beginTransaction();

            if (identifica.equals("F")){
            	
            	//Repõe as quantidades
            	for (Iterator<DocLinha> iterator = mlinhas.iterator(); iterator.hasNext();) {
            	    DocLinha linha = iterator.next();
            	    
            	    // Stock is restored before the rows are deleted, because the quantities come
            	    // from the in-memory lines.
            	    boolean elimina = (numreg==0 || linha.getNumRegisto()==numreg);
            	    
            	    if (elimina){

						// S+ and E- apply the quantity as it is, and S- and E+ apply it negated.
						// Any other AfectaStk value leaves stock untouched.
						if (TipoMov.AfectaStk.equals("S+") || TipoMov.AfectaStk.equals("E-")){
                            
								FuncoesVerba.UpdateProdutosExistencias(dbAux, linha.getProduto().Codigo,
										linha.getRef0(), linha.getRef1(), linha.getRefDtValidade(), linha.getQuantNormal());

						} else if (TipoMov.AfectaStk.equals("S-") || TipoMov.AfectaStk.equals("E+")){
							FuncoesVerba.UpdateProdutosExistencias(dbAux, linha.getProduto().Codigo,
									linha.getRef0(), linha.getRef1(), linha.getRefDtValidade(), linha.getQuantNormal()*-1d);
						}
                    
            	    }
            	 }

                ArrayList<String> param = new ArrayList<String>();
                param.add(Cliente.Codigo);
                param.add(TipoMov.Codigo);
                param.add(MainMod.config_ExportVendedores.UtilAssoc );

                String Criterio = "MovProduto.terceiro=? And MovProduto.CliFor='C' and MovProduto.tipo=? and " +
                        "MovProduto.utilizador=? and MovProduto.fechado='N'";

                if (numreg != 0) {
                    Criterio += " and NumRegisto=?";
                    param.add(String.valueOf(numreg));
                }

                dbAux.Database().delete("MovProduto", Criterio, param.toArray(new String[param.size()]));
            }else{
            	
                ArrayList<String> param = new ArrayList<String>();
                param.add(Cliente.Codigo);
                param.add(TipoMov.Codigo);
                param.add(MainMod.config_ExportVendedores.UtilAssoc );

                String Criterio = "MovEncLin.terceiro=? And MovEncLin.CliFor='C' and MovEncLin.tipo=? and " +
                        "MovEncLin.utilizador=? and MovEncLin.Numero='' ";

                if (numreg != 0) {
                    Criterio += " and MovEncLin.NumRegisto=?";
                    param.add(String.valueOf(numreg));
                }

                dbAux.Database().delete("MovEncLin", Criterio, param.toArray(new String[param.size()]));
            }

            // Actualiza ImpostosMovProduto/Enc
            String sql = "";
            ArrayList<String> param = new ArrayList<String>();
            param.add(Cliente.Codigo);
            param.add(TipoMov.Codigo);
            param.add(MainMod.config_ExportVendedores.UtilAssoc);
            if (identifica.equals("F")) {
                // Removes open tax rows whose Identifica no longer has any line.
                sql = "Delete from ImpostosMovProduto Where " +
                        "ImpostosMovProduto.Terceiro=? and " +
                        "ImpostosMovProduto.CliFor='C' and " +
                        "ImpostosMovProduto.Tipo=?  and " +
                        "ImpostosMovProduto.Utilizador=?  and " +
                        "ImpostosMovProduto.Numero='' and " +
                        "(Select Count(MovProduto.NumRegisto) from MovProduto Where MovProduto.Identifica = ImpostosMovProduto.Identifica) = 0 ";
            } else {
                sql = "Delete from ImpostosMovProduto Where " +
                        "ImpostosMovProduto.Terceiro=? and " +
                        "ImpostosMovProduto.CliFor='C' and " +
                        "ImpostosMovProduto.Tipo=?  and " +
                        "ImpostosMovProduto.Utilizador=?  and " +
                        "ImpostosMovProduto.Numero='' and " +
                        "(Select Count(MovEncLin.NumRegisto) from MovEncLin Where MovEncLin.Identifica = ImpostosMovProduto.Identifica) = 0 ";
            }

            dbAux.Database().execSQL(sql, param.toArray(new String[param.size()]));

            // Actualiza MovProdutoOutrosDados
            if (identifica.equals("F")) {
                // Removes extra-data rows whose line no longer exists.
                sql = "Delete from MovProdutoOutrosDados Where (Select Count(MovProduto.NumRegisto) from MovProduto Where MovProduto.Identifica = MovProdutoOutrosDados.IdentificaMP) = 0 ";
            }

            dbAux.Database().execSQL(sql, new String[]{});


			// After this call, endTransaction commits. An exception in the list handling below
			// still leaves the database changes saved.
			dbAux.Database().setTransactionSuccessful();

            //elimina do List
            if (numreg!=0){//é para eliminar apenas uma
            	
            	int pos_num = -1;
            	// Searches from the end, so the last line with that number is the one affected.
            	for (int i= mlinhas.size()-1; i>=0;i--){
            		if (mlinhas.get(i).getNumRegisto()==numreg){
            			pos_num = i;
            			break;	
            		}
            	}
            	
            	if (pos_num!=-1){
            		if (BD) {
						mlinhas.remove(pos_num);
					}else{
						// With BD false the line stays in the list, marked with -1.
						mlinhas.get(pos_num).setNumRegisto(-1);
					}
            	}
            	
            }else{//eliminar todas as linhas (limpa a array por inteiro
            	// Clearing all lines ignores BD.
            	mlinhas.clear();
            }

        }catch (Exception e){
            LastErrorMsg = e.getMessage();
            bResult = false;

        }finally {
            // endTransaction runs only on an open database in a transaction. Without
            // setTransactionSuccessful, it rolls back.
            if (dbAux.Database().isOpen()){
                if (dbAux.Database().inTransaction()) dbAux.Database().endTransaction();
            }
        }
	
        return bResult;
    }
	
	public void FechaDoc(Context context, boolean updateClienteGPD, int idFichaGPD){
		mUpdateCliRGPD = updateClienteGPD;
		mCliRGPD = idFichaGPD;

		CloseDoc cd = new CloseDoc();		
		cd.execute(context);		
	}
	
	public String FechaDocDirecto(Context context, DB_Empresa dbe){
		CloseDoc cd = new CloseDoc();
		
		// Returns an empty string when closing fails, otherwise the document number.
		if (!cd.FechaDocDirecto(context, dbe)) return "";
		
		return cd.getNumResult();
	}

	public void PreparaDadosTransporte(Context context){
		LoadDadosTransporte ldt = new LoadDadosTransporte();
		ldt.execute(context);
	}

    /**
     * Finds the general discount percentage that brings TotDoc to valorDesejado. Taxes outside VAT
     * are kept out of the proportion. For example, with TotDoc 110, TotImpostosSIva 10 and a
     * target of 90, the start is (1-80/100)*100 = 20%. When TotDoc equals TotImpostosSIva, the
     * ratio is taken as 1 and the start is 0%. A target below the taxes gives more than 100%,
     * which is capped at 100.
     */
    private void calculaTotalDocFormula2(double valorDesejado){

        DescFinVal = 0;
        DescFinPer = 0;

        double valorAtual = TotDoc;

        //98% = (1-((45350-42568,13)/(60500-56752,18)))*100
        double novaPer = (1-((valorAtual - TotImpostosSIva)!=0 ? ((valorDesejado - TotImpostosSIva) / (valorAtual - TotImpostosSIva)) : 1))*100;

        if (novaPer > 100d) {
            novaPer = 100d;
        }

        double perInicial = Funcoes.double_Arredonda(novaPer, 4);

        // para não ficar num ciclo de 0.02,47/0.02,48/0.02,49/0.02,47/0.02,48...
        // guarda as percentagens já testadas
        ArrayList<Double> mRegistoPerc = new ArrayList<Double>();

        int iReg = CalculaOutraVez(0, novaPer);

        // Equality is exact on doubles. Between passes only CalculaOutraVez can change TotDoc
        // here, so each pass depends on that recalculation.
        while (TotDoc != valorDesejado) {

            valorAtual = TotDoc;

            double aAdicionar;
            if (valorAtual > valorDesejado) {
                // Steps of 0.0001 points. When the total is above the target, the discount rises,
                // and when it is below, the discount falls.
                aAdicionar = 0.0001; //<-- aumenta o desconto
            } else if (valorDesejado > valorAtual) {
                aAdicionar = -0.0001; //<-- diminui o desconto
            } else {
                break;
            }

            novaPer = novaPer + aAdicionar;

            // The search stops, keeping the last result, when the percentage leaves 0..100,
            // repeats, or after 21 recorded tries (at most ±0.0021 points).
            if (novaPer > 100d) {
                ActDescFin();
                return;
            }
            if (novaPer < 0d) {
                ActDescFin();
                return;
            }

            novaPer = Funcoes.double_Arredonda(novaPer, 4);

            //verifica se a percentagem já foi testada, é ciclo infinito se assim for
            for (int i = 0; i < mRegistoPerc.size(); i++) {
                // Double == double unboxes, so this compares values, not objects.
                if (mRegistoPerc.get(i) == novaPer) {
                    ActDescFin();
                    return;
                }
            }
            if (mRegistoPerc.size() > 20){
                ActDescFin();
                return;
            }

            mRegistoPerc.add(novaPer);

            // Coming back to the starting percentage ends the search without recalculating.
            if (novaPer == perInicial) break;

            CalculaOutraVez(iReg,novaPer);

        }

        ActDescFin();

    }
	
	/**
	 * DescFinVal becomes the sum of the general discount of lines whose SelecFecha is "1".
	 * DescFinPer stays as calculaTotalDocFormula2 left it, which is 0.
	 */
	private void ActDescFin(){
        double aux = 0;

        for (int iLinha = 0; iLinha<mlinhas.size(); iLinha++){
            if (mlinhas.get(iLinha).getSelecFecha().equals("1")){
                aux += mlinhas.get(iLinha).getDescValGeral();
            }
        }

        DescFinVal = aux;
    }
}
