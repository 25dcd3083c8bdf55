package pt.elsif.avvendedor;

import android.content.Context;
import android.database.Cursor;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

/**
 * Classe para impressão de documentos.
 */
public class ImprimeDocs {
	private BluetoothPrinter zprinter;
	private DB_Empresa mDbe=null;
	private String m_lastError="";
	String m_datafim="";
	String m_grupo="";
	String m_familia="";
	String m_subfamilia="";
	String m_produto="";
	Context m_ctx;
	
	/**
	 * Prints the stock report on an 80 mm printer. Returns true when the cursor had at least one
	 * row; errors go to m_lastError instead of being thrown.
	 */
	private boolean ImprimeExistencias80mm(){
	  try{
	    DB_Empresa lDbe=mDbe;
		
	    if (lDbe==null){
	    	lDbe=new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
	    	lDbe.open();	       
	    }

    	boolean Processou=false;
    	try{
		    Cursor C = getExistenciasCursorSQL(lDbe);
		    // This return still passes through the finally block, so a connection opened here is
		    // closed.
		    if (C == null)
		        return Processou;
		
		    if ( C.moveToFirst()==true){
		    	Processou=true;
		
				if(MainMod.config_ParamGeral.DocCliRapidImpLogo==1){
					PrintLogo();
				}
				zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
				zprinter.SetBold(2);
		    	// If the commercial name is set, it is printed first and the company name goes
		    	// below it without bold.
		    	if (MainMod.config_ParamGeral.DesignaComercial.trim().length()>0){
		    		zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.DesignaComercial)));
		    		zprinter.NewLine();	    		
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
					zprinter.SetBold(0);
		    		zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
		    	}else{
		    		zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
		    	}
				zprinter.NewLine();
				zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
				zprinter.SetBold(0);
				zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
				zprinter.NewLine();
				zprinter.SetBold(1);
				zprinter.L("Existencias em Stock ");
				zprinter.NewLine();
				zprinter.SetBold(0);
				zprinter.L("Vendas ate "+Funcoes.string_gData(m_datafim));
				zprinter.NewLine();
				if (m_produto.trim().length()!=0){
			        CTabProdutos lTabProdutos=new CTabProdutos();
			        lTabProdutos.LoadDB(lDbe, m_produto);
					zprinter.L("Produto:"+lTabProdutos.Descricao);
				}else{
					zprinter.L("Todos os Produtos");
				}
				zprinter.NewLine();
				if (m_grupo.trim().length()!=0){
			        CTabDefault ctpDef=new CTabDefault();
		    		ctpDef._LoadDB(lDbe,"TabGrupoPro",m_grupo);
					zprinter.L("Grupo:"+ctpDef.Descricao);
				}else{
					zprinter.L("Todos os Grupos");
				}
				zprinter.NewLine();
				if (m_familia.trim().length()!=0){
			        CTabDefault ctpDef=new CTabDefault();
			        ctpDef._LoadDB(lDbe,"TabFamPro",m_familia);
					zprinter.L("Familia:"+ctpDef.Descricao);
				}else{
					zprinter.L("Todas as Familias");
				}
				zprinter.NewLine();
				if (m_subfamilia.trim().length()!=0){
			        CTabDefault ctpDef=new CTabDefault();
			        ctpDef._LoadDB(lDbe,"TabSubFamPro",m_subfamilia);
					zprinter.L("Subfamilia:"+ctpDef.Descricao);
				}else{
					zprinter.L("Todas as Subfamilias");
				}

				zprinter.NewLine();		        
		        zprinter.L("Data de emissao :["+Funcoes.string_getCurrentDateTime()+"]");
				zprinter.NewLine();
				zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
				zprinter.NewLine();
				zprinter.L("Codigo");
				// Description and reference lines share column 17 so they line up under the
				// header.
				zprinter.L("Descricao",17);
				zprinter.NewLine();
				// The three figures are right-aligned to end at cols-20, cols-10 and the last
				// column, e.g. 28, 38 and 48 on a 48-column printer.
				zprinter.R("Entradas",zprinter.getPrintCols()-20);
				zprinter.R("Saidas",zprinter.getPrintCols()-10);				
				zprinter.R("Exist.");				
				zprinter.NewLine();				
				zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
		    	do{
		            String Codigo=FuncoesDB.cs(C,"Codigo");
		            // This is computed before the filter below, which needs it to decide whether
		            // the row is printed.
		            double VerbaEmprestada=FuncoesVerba.CalcSaidasAteData(lDbe,Codigo,m_datafim,FuncoesDB.cs(C,"Ref0"),FuncoesDB.cs(C,"Ref1"),FuncoesDB.cs(C,"RefDtValidade"));
		            
		    		// Ignora os produtos sem existencia e sem saidas
		    		if ((FuncoesDB.cd(C,"QuantExiste")!=0)||(VerbaEmprestada!=0)){

			    		zprinter.NewLine();
						zprinter.L(Codigo);				    		
			    		String lDescricao=Funcoes.string_TiraAcentos(FuncoesDB.cs(C,"Descricao"));
						zprinter.L(lDescricao, 17);

			    		if (FuncoesDB.ci(C,"ControloRef")==1){
				    		if (FuncoesDB.cs(C,"Ref0").trim().length()>0){
					    		zprinter.NewLine();
								zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.DescRef0+": "+FuncoesDB.cs(C,"Ref0")), 17);
				    		}
				    		if (FuncoesDB.cs(C,"Ref1").trim().length()>0){
					    		zprinter.NewLine();
								zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.DescRef1+": "+FuncoesDB.cs(C,"Ref1")), 17);
				    		}
				    		if (FuncoesDB.cs(C,"RefDtValidade").trim().length()>0){
					    		zprinter.NewLine();
								zprinter.L("Dt. Validade:"+Funcoes.string_gData(FuncoesDB.cs(C,"RefDtValidade")), 17);
				    		}
			    		}

			    		zprinter.NewLine();
						
			            double QuantIni=FuncoesDB.cd(C,"QuantIni");

			    		zprinter.R(Funcoes.string_FDNum(QuantIni,MainMod.config_ParamGeral.CasaDecQuant),zprinter.getPrintCols()-20);
			    		zprinter.R(Funcoes.string_FDNum(VerbaEmprestada,MainMod.config_ParamGeral.CasaDecQuant),zprinter.getPrintCols()-10);
			    		// Existence is opening quantity minus outflows up to m_datafim, e.g. 10 -
			    		// 3 prints 7.
			    		zprinter.R(Funcoes.string_FDNum((QuantIni-VerbaEmprestada),MainMod.config_ParamGeral.CasaDecQuant));
						zprinter.NewLine();
						// The dash separator is left off after the cursor's last row, where the
						// closing "=" line follows.
						if (!C.isLast()){
							zprinter.L(Funcoes.string_getString("-",zprinter.getPrintCols()));
						}
		    		}
		    	}while (C.moveToNext()); 
				zprinter.NewLine();
				zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
				zprinter.SetBold(1);
				zprinter.NewLine();
		    }
		    C.close();    	
		    // Paper feed is added only when something was printed.
		    if (Processou){
				zprinter.NewLine();
				zprinter.SetBold(0);
				zprinter.NewLine();
				zprinter.NewLine();
				zprinter.NewLine();
				zprinter.NewLine();
		    }
    	}catch (Exception e) { 
    		e.printStackTrace(); 
    		// Processou stays true if the failure came after the first row, so the caller can see
    		// true with a partial printout.
    		m_lastError=e.getMessage();
    	}finally{
	    	// mDbe still null means lDbe was created and opened above, so only that connection is
	    	// closed here.
	    	if ((mDbe==null)&&(lDbe.Database().isOpen()))
	    		lDbe.close(); // Fecha a base de dados apenas se foi aberta neste metodo
    	}
    	return Processou;
	  }catch (Throwable thrown){
		throw rethrow$(thrown);
	  }
	}
	
}
