/*
 * Lists client receipts from the company database and lets the user add, cancel or print the one
 * selected in the list. onCreate opens the DB_Empresa connection, wires four buttons and sets up a
 * ListViewManager over a query on MovCliente. The list and every action share m_dbe, which
 * onPause, the back key and the close button close, and which onResume opens again. Adding goes
 * through frmRecibos_Ins, after which onActivityResult reloads the list and may print the new
 * receipt as a PDF. Cancelling and printing both act on the selected row and read its Tipo, Numero
 * and Ano columns.
 */
package pt.elsif.avvendedor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class frmRecibos extends Activity  {

	Context m_ctx;
	ListViewManager m_lvwLista;
	/**
	 * Shared with the list, DelDoc and the printers through setDBEmpresa, so each of them works on
	 * the connection this activity opens and closes.
	 */
	DB_Empresa m_dbe;
    /**
     * Holds the most recent progress dialog; each print or load callback dismisses whatever dialog
     * this field holds when the callback runs.
     */
    ProgressDialog m_pgdialog;
    EButton m_butFechar,m_butAdicionar,m_butEliminar,m_butImprimir;
    boolean bigscr;

    @Override
    protected void onPause() {
        super.onPause();
        // Closed here and opened again in onResume, so the connection stays shut while the
        // activity is not in the foreground.
        FuncoesDB.DbEmp_Close(m_dbe);
    }

    @Override
    protected void onResume() {
        super.onResume();
        m_dbe.open();
    }

    @Override
    public void onBackPressed() {
        FuncoesDB.DbEmp_Close(m_dbe);
        super.onBackPressed();
    }
	
	/**
	 * Carries an empty extras bundle, since this screen reads no parameters from its intent.
	 */
	public static Intent GetBaseIntent(Context ctx){
		Intent i=new Intent(ctx, frmRecibos.class);
		Bundle b=new Bundle();
		i.putExtras(b);
		return i;

		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        m_ctx=this;
        m_dbe=new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
        // Opened before the list is configured because _setDBEmpresa and _Load below use this
        // connection.
        m_dbe.open();

        
		 setTitle("Recibos de Clientes");
		 bigscr =Funcoes.boolean_IsBigDisplay();
		 if(bigscr==true) setContentView(R.layout.frmrecibos); else setContentView(R.layout.frmrecibos);
	        
	        Intent intent=getIntent();
			@SuppressWarnings("unused")
			Bundle params=intent.getExtras();
	        
			m_butAdicionar=(EButton) findViewById(R.id.frmRecibos_butAdicionar);
			m_butAdicionar._setAutoResizeImgs(false);
			m_butAdicionar.setOnClickListener(new View.OnClickListener() {
			
		            public void onClick(View v) {
		            	
		                

		                Intent intent=frmRecibos_Ins.GetBaseIntent(m_ctx);
		                // The request code comes back in onActivityResult, which reloads the list
		                // whatever the code or result is.
		                startActivityForResult(intent, MainMod.FRMRECIBOS_INS);
		            	            	

		            				                
		            }
		        });

			m_butEliminar=(EButton) findViewById(R.id.frmRecibos_butEliminar);
			m_butEliminar._setAutoResizeImgs(false);
			m_butEliminar.setOnClickListener(new View.OnClickListener() {
			
		            public void onClick(View v) {
		            	
		                
		            	
		            	// A value of 0 in the exported salesperson configuration blocks cancelling
		            	// before any list checks run.
		            	if(MainMod.config_ExportVendedores.EliRecibos==0){
		                    new Alert(m_ctx).ShowInfoAlert("Eliminação de Documentos", "Não dispõe de permissões para eliminar recibos!", "Ok");
		            		return;
		            	}
		                
		            	if(m_lvwLista._getRecordCount()<=0){
		            		Alert al=new Alert(m_ctx);
		            		VibraSounds.Play_Fail(m_ctx);
		            		al.ShowInfoAlert("Atenção", "Não tem registos para eliminar","OK");
		            		return;
		            	}
		            	if(m_lvwLista._getSelectedRecordIndex()<0){
		            		Alert al=new Alert(m_ctx);
		            		VibraSounds.Play_Fail(m_ctx);
		            		al.ShowInfoAlert("Atenção", "Não selecionou nenhum registo para eliminar!","OK");
		            		return;
		            	}
		            				            	
		            	// Estado "A" marks a row that is already cancelled, the same value the
		            	// delete callback writes below.
		            	if(m_lvwLista._getStringColumnValue("Estado").equals("A")){
		            		Alert al=new Alert(m_ctx);
		            		VibraSounds.Play_Fail(m_ctx);
		            		al.ShowInfoAlert("Atenção", "Este documento já foi anulado!","OK");
		            		return;
		            	}
		            	
		            			            	
		                // The index is captured now because the callback runs later and must
		                // update the row that was selected when the user pressed the button.
		                final int position=m_lvwLista._getSelectedRecordIndex();
		                
		                DelDoc deldoc=new DelDoc(m_ctx);
		                deldoc.setDBEmpresa(m_dbe);
		                deldoc.DeleteDoc("CL", m_lvwLista._getStringColumnValue("Tipo"), m_lvwLista._getStringColumnValue("Numero"), m_lvwLista._getStringColumnValue("Ano"),0);
                        // On success the row stays in the list: only its Estado becomes "A" and
                        // MainMod.PoeEliminadosAVermelho restyles that row, using the Estado and
                        // Descricao columns. A failed delete leaves the row unchanged.
                        deldoc.setOnDeleteCompletedListener(new DelDoc.onDeleteCompletedListener() {
                            @Override
                            public void onDeleteCompleted(boolean ok, String tipo, String num, String ano) {
                                if(ok)
                                {
                                    m_lvwLista._setColumnValue(position, "Estado", "A");
                                    MainMod.PoeEliminadosAVermelho(position, m_lvwLista, "Estado", "Descricao");

                                }
                            }
                        });

		            				                
		            }
		        });
			
			m_butImprimir=(EButton) findViewById(R.id.frmRecibos_butImprimir);
			m_butImprimir._setAutoResizeImgs(false);
			m_butImprimir.setOnClickListener(new View.OnClickListener() {
			
		            public void onClick(View v) {
		            	if(m_lvwLista._getRecordCount()<=0){
		            		Alert al=new Alert(m_ctx);
		            		VibraSounds.Play_Fail(m_ctx);
		            		al.ShowInfoAlert("Atenção", "Não tem registos para imprimir","OK");
		            		return;
		            	}
		            	if(m_lvwLista._getSelectedRecordIndex()<0){
		            		Alert al=new Alert(m_ctx);
		            		VibraSounds.Play_Fail(m_ctx);
		            		al.ShowInfoAlert("Atenção", "Não selecionou nenhum registo para imprimir!","OK");
		            		return;
		            	}
		            				            	
		            	if(m_lvwLista._getStringColumnValue("Estado").equals("A")){
		            		Alert al=new Alert(m_ctx);
		            		VibraSounds.Play_Fail(m_ctx);
		            		al.ShowInfoAlert("Atenção", "Não pode imprimir documentos anulados!","OK");
		            		return;
		            	}
		            				                
		                String Tipo=m_lvwLista._getStringColumnValue("Tipo");
		                String Num=m_lvwLista._getStringColumnValue("Numero");
		                String Ano=m_lvwLista._getStringColumnValue("Ano");
		                
		                // Rows whose Tipo equals the DescPP document type are listed by the query
		                // but can never be printed from here.
		                if(Tipo.equals(MainMod.config_ExportVendedores.DescPP))
		                {
			                Alert al=new Alert(m_ctx);
			                al.ShowInfoAlert("Atenção", "Não pode imprimir o documento de Desconto de Pronto Pagamento!", "OK");
		                }
		                else
		                {
                            // Shown before the printer branch so both paths, and the Bluetooth
                            // check, can dismiss it.
                            m_pgdialog = ProgressDialog.show(m_ctx,"Aguarde por Favor !", "", true);
		                	if(MainMod.config_PrinterModel==BluetoothPrinter.modPDFDocument){

                                ImprimePDF impspdf=new ImprimePDF(m_ctx,m_pgdialog);
                                impspdf.setDBEmpresa(m_dbe);
                                impspdf.setOnImprimiuListener(new ImprimePDF.onImprimiuListener() {
                                    @Override
                                    public void onImprimiu(String msgerro,String path) {
                                        m_pgdialog.dismiss();
                                        // Only a blank message counts as success, so a message of
                                        // just spaces also counts as success and the PDF path goes
                                        // to the external app.
                                        if(msgerro.trim().length()>0)
                                        {
                                            VibraSounds.Play_Fail(m_ctx);
                                            Alert al=new Alert(m_ctx);
                                            al.ShowInfoAlert("Atenção",msgerro,"OK");
                                        }
                                        else
                                        {
                                            // Hands the generated file path to an external app
                                            // identified by its package name.
                                            Funcoes.void_SendPDF2App((Activity)m_ctx,"com.happy2print.premium",path);
                                        }

                                    }
                                });
                                impspdf.ImprimeRecibo(Tipo, Num, Ano,0);

		                	} else {

                                // Returns early, passing the dialog to Funcoes.TostaBluetooth, so
                                // no print job starts without Bluetooth.
                                if( ! Funcoes.CheckBluetoothEnabled((Activity)m_ctx)){
                                    Funcoes.TostaBluetooth(m_ctx,m_pgdialog);
                                    return;
                                }

		                	    ImprimeDocs imp=new ImprimeDocs(m_ctx,m_pgdialog,false);
		                	    imp.setDBEmpresa(m_dbe);
                                imp.setOnImprimiuListener(new ImprimeDocs.onImprimiuListener() {
                                    @Override
                                    public void onImprimiu(String msgerro) {
                                        m_pgdialog.dismiss();
                                        if(msgerro.trim().length()>0)
                                        {
                                            VibraSounds.Play_Fail(m_ctx);
                                            Alert al=new Alert(m_ctx);
                                            al.ShowInfoAlert("Atenção",msgerro,"OK");
                                        }
                                    }
                                });
		                	    imp.ImprimeRecibo(Tipo, Num, Ano,0);
		                	}

		                }

		            				                
		            }
		        });
			m_butFechar=(EButton) findViewById(R.id.frmRecibos_butFechar);
			m_butFechar._setAutoResizeImgs(false);
			m_butFechar.setOnClickListener(new View.OnClickListener() {
				

		            public void onClick(View v) {
			        //fechar e voltar
                        FuncoesDB.DbEmp_Close(m_dbe);
		                finish();

		                
		            }
		        });
			
	        m_lvwLista=(ListViewManager) findViewById(R.id.frmRecibos_lvwLista);
	        // Row height and text size depend on the display size: for example, a big display gets
	        // 20-point text in 50-pixel rows, otherwise 15 in 40.
	        m_lvwLista._setCabHeight(50);
	        if(bigscr==true){
	        	m_lvwLista._setTextSize(20);
	        	m_lvwLista._setRowHeight(50);
	        }else{
	        	m_lvwLista._setTextSize(15);
	        	m_lvwLista._setRowHeight(40);
	        }
	        // NumRegisto is added with zero width; it is still loaded because it serves as the
	        // record ID and the sort key.
	        ListViewColumn col1=new ListViewColumn("NumRegisto", "NR", 0, 0, 4, "", 0);
	        m_lvwLista._addColumn(col1);
	        ListViewColumn col3=new ListViewColumn("Codigo", "Cliente", 150, 0,0, "", 0);
	        m_lvwLista._addColumn(col3);
	        
	        ListViewColumn col2=new ListViewColumn("Descricao", "Nome", 350, 0,0, "", 0);
	        m_lvwLista._addColumn(col2);
	        ListViewColumn col4=new ListViewColumn("Tipo", "Tipo", 80, 0, 0, "", 0);
	        m_lvwLista._addColumn(col4);
	        
	        ListViewColumn col5=new ListViewColumn("Numero", "Número", 100, 0,0, "", 0);
	        m_lvwLista._addColumn(col5);
	        ListViewColumn col6=new ListViewColumn("Ano", "Ano", 100, 0, 0, "", 0);
	        m_lvwLista._addColumn(col6);	        
	        
	        ListViewColumn col7=new ListViewColumn("Data", "Data", 120, 0, 1, "", 0);
	        m_lvwLista._addColumn(col7);
	        
	        // The total column takes its number of decimal places from the general parameter
	        // CasaDec.
	        ListViewColumn col8=new ListViewColumn("TotalDoc", "Total", 120, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
	        m_lvwLista._addColumn(col8);
	        
	        // Estado has zero width, but the actions and the red restyling read it through
	        // _getStringColumnValue.
	        ListViewColumn col9=new ListViewColumn("Estado", "Estado", 0, 0, 0, "", 0);
	        m_lvwLista._addColumn(col9);
	        
	        
	        m_lvwLista._setPermanentSelector(true);
	        // Selection and the sorted order are keyed on NumRegisto, so the query must keep
	        // returning that column.
	        m_lvwLista._setFieldForRecordID("NumRegisto");
	        m_lvwLista._setSorted(true);
	        m_lvwLista._setSortkey("NumRegisto");
	        m_lvwLista._setCheckBoxes(false);
	        m_lvwLista._setDbName(MainMod.DB_EmpresaName);
            m_lvwLista._setDBEmpresa(m_dbe);
	        
	        
	        // The three ? placeholders match SQL_Pars in order. ifnull keeps rows whose
	        // RegistoServer is NULL as well as 0, and the descending order puts the highest
	        // NumRegisto first.
	        String SQL_CredCli="Select NumRegisto,Codigo,Descricao,Tipo,Numero,Ano,Data,TotalDoc,Estado " +
	        		" From MovCliente " +
	        		" Where (MovCliente.Tipo=? or MovCliente.Tipo=? or MovCliente.Tipo=?) and ifnull(MovCliente.RegistoServer,0)=0 " +
	                " Order by NumRegisto Desc";
	        m_lvwLista._setSQLStatement(SQL_CredCli);
	        
	        String SQL_Pars[]=new String[3];
	        SQL_Pars[0]=MainMod.config_ExportVendedores.CredCli;
	        SQL_Pars[1]=MainMod.config_ExportVendedores.CredCliB;
	        SQL_Pars[2]=MainMod.config_ExportVendedores.DescPP;
	        m_lvwLista._setSQLWherePars(SQL_Pars);
	        // Loading starts before the listener is attached; the dialog shown next is dismissed
	        // only by onLoadFinished.
	        m_lvwLista._Load();
            m_pgdialog=ProgressDialog.show(m_ctx,"Aguarde por Favor!","",true);
            m_lvwLista.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
                @Override
                public void onLoadFinished(int count) {
                    m_pgdialog.dismiss();
                    // Passes -1 rather than a row position, after every load, so rows already
                    // marked with Estado "A" are restyled.
                    MainMod.PoeEliminadosAVermelho(-1,m_lvwLista,"Estado","Descricao");
                }
            });
	        
	        super.onCreate(savedInstanceState);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Reloads on every return, including a cancelled insert, so a new receipt appears without
        // any check of resultCode.
        m_lvwLista._Load();

		if(data!=null){
			Bundle retbundle=data.getExtras();
			if(retbundle!=null){
				// TipoGerado acts as the marker that a receipt was created; NumGerado and
				// AnoGerado are read without their own checks.
				if(retbundle.containsKey("TipoGerado")){
					String NumGerado=retbundle.getString("NumGerado");
					String TipoGerado=retbundle.getString("TipoGerado");
					String AnoGerado=retbundle.getString("AnoGerado");

					if(MainMod.config_PrinterModel==BluetoothPrinter.modPDFDocument)
					{
						// Automatic printing after an insert happens only with the PDF printer
						// model and config_ImpRecibo equal to 1; the Bluetooth path never prints
						// here.
						if(MainMod.config_ImpRecibo == 1) {

                            m_pgdialog = ProgressDialog.show(m_ctx,"Imprimindo !", "", true);

                            ImprimePDF imppdf=new ImprimePDF(m_ctx,m_pgdialog);
                            imppdf.setDBEmpresa(m_dbe);
                            imppdf.setOnImprimiuListener(new ImprimePDF.onImprimiuListener() {
                                @Override
                                public void onImprimiu(String msgerro, String path) {
                                    m_pgdialog.dismiss();
                                    if (msgerro.trim().length() > 0) {
                                        VibraSounds.Play_Fail(m_ctx);
                                        Alert al = new Alert(m_ctx);
                                        al.ShowInfoAlert("Atenção", msgerro, "OK");
                                    }
                                    else
                                    {
                                        Funcoes.void_SendPDF2App((Activity)m_ctx,"com.happy2print.premium",path);
                                    }
                                }
                            });
                            // The final argument here is 1, while the print button passes 0 for
                            // the same call.
                            imppdf.ImprimeRecibo(TipoGerado, NumGerado, AnoGerado, 1);
                        }
					}

				}
			}
			
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
