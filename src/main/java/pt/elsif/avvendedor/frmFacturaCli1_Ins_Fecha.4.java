package pt.elsif.avvendedor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Form for closing a client invoice, including the simplified-invoice limit dialog.
 */
public class frmFacturaCli1_Ins_Fecha extends Activity{
		
	Context m_ctx;
	DB_Empresa m_dbe;
	CTabClientes m_Cliente;
	CTabTipoMov m_TipoMov;
	Doc m_documento;
	boolean bigscr;
	
	Esel m_eselSujPassivo;
	ETextBox m_txtContribuinte;
	ETextBox m_txtDeferencia;
	ETextBox m_txtNome;
	ETextBox m_txtMorada;
	ETextBox m_txtLocal;
	CTabPesqPostal m_ctabPesqCodPostal;
	CTabPesqDefault m_ctabPesqPais;
	
	/**
	 * Closes the document, first checking the simplified-invoice (FS) limit. If the limit check
	 * returns a message, a dialog lets the user convert the sale and register the receipt before
	 * closing.
	 */
	private void FechaDocumento0() {
		// Returns ("S-") to a Portuguese customer with the generic taxpayer number 999999990 need
		// confirmation. "Sim" (index 1) goes straight to FechaDocumento and skips the
		// simplified-invoice limit check below.
		if(m_documento.getTipoMov().AfectaStk.equals("S-") && m_ctabPesqPais._getConteudo().Codigo.equals("PT") && m_txtContribuinte.getText().toString().equals("999999990")) {
			Alert alert = new Alert(m_ctx);
    		
    		alert.Show2ButtonAlert("Atenção!", "Não deve efetuar uma devolução para um contribuinte 999999990!\nContinuar?", "Sim", "Não");
    		
    		alert.setOnRetAlertListener(new Alert.RetAlertListener()
    		{
				public void RetAlert(final Context context,final int indexButtonPressed, String returnString,String sParamsString,String extraString)
				{
					if (indexButtonPressed == 1) {
						FechaDocumento();
						return;
					}else {
						return;
					}
				}});
    		return;
		}
		
		String chave= m_eselSujPassivo._getChave();
		String iva1="";
		String iva2="";
		String iva3="";
		String iva4="";
		String iva5="";
		String iva6="";
		// Up to six VAT codes are passed to the limit check. Slots beyond the list size stay
		// empty, and codes past the sixth are ignored.
		if(m_documento.getResIva().size()>0) {
			iva1 = m_documento.getResIva().get(0).Codigo;
			if(m_documento.getResIva().size()>1) {
				iva2 = m_documento.getResIva().get(1).Codigo;
				if(m_documento.getResIva().size()>2) {
					iva3 = m_documento.getResIva().get(2).Codigo;
					if(m_documento.getResIva().size()>3) {
						iva4 = m_documento.getResIva().get(3).Codigo;
						if(m_documento.getResIva().size()>4) {
							iva5 = m_documento.getResIva().get(4).Codigo;
							if(m_documento.getResIva().size()>5) {
								iva6 = m_documento.getResIva().get(5).Codigo;
							}
						}
					}
				}
			}
		}
		// Reset so a receipt flag from an earlier, cancelled attempt cannot carry into this close.
		m_documento.setProcessaFSRecibo(false, "");
		String msg = FuncoesVerba.CheckLimiteFS(m_dbe, m_TipoMov, m_Cliente, iva1, iva2, iva3, iva4, iva5, iva6, m_documento.getTotDoc(), m_documento.getTotIva(), chave);
		// An empty message means no limit is exceeded and the document closes directly.
		if(msg.trim().length()>0) {
			m_dialog_FS = new Dialog(m_ctx);
			m_dialog_FS.setTitle("Controlo de Faturas Simplificadas");
			
			// Centrar e aumentar o título do dialog
			TextView tvTitle = (TextView) m_dialog_FS.findViewById(android.R.id.title);
			// The title view may not exist, depending on the dialog theme.
			if (tvTitle != null)
			{
				tvTitle.setGravity(Gravity.CENTER);
				tvTitle.setTextSize(25.0f);
			}
			
			m_dialog_FS.setContentView(R.layout.frmfacturacli1_ins_fsalteratipo);
			
			// Width and height fractions: 75% by 90% on large screens, 95% by 100% otherwise.
			if(this.bigscr) {
			
				Funcoes.void_SizeDialog_Perc(m_ctx, m_dialog_FS, 0.75f, 0.9f);
			}
			else {
				
				Funcoes.void_SizeDialog_Perc(m_ctx, m_dialog_FS, 0.95f, 1f);
			}    
			
			m_vsbFS = (VerticalScrollView) m_dialog_FS.findViewById(R.id.frmFacturaCli1_Ins_FSAlteraTipo_vsb);
			m_vsbFS._setScrollableListviews(false);
			txtMsg_FS = (TextView) m_dialog_FS.findViewById(R.id.frmFacturaCli1_Ins_FSAlteraTipo_txtMsg);
			
			txtContribuinte_FS = (ETextBox) m_dialog_FS.findViewById(R.id.frmFacturaCli1_Ins_FSAlteraTipo_txtContribuinte);
			
			txtContribuinte_FS.addTextChangedListener(new TextWatcher() {
			     public void afterTextChanged(Editable s) {
			    	 if(!txtContribuinte_FS.isEnabled()) {
			    		 return;
			    	 }
			    	 // Lookup runs only for a generic client ("Diversos" = "1") and a number other
			    	 // than 999999990.
			    	 if(m_documento.getCliente().Diversos.equals("1") && !s.toString().equals("999999990")) {
					   		
					   	      DB_Empresa dbe = m_dbe;
						      // Procurar cliente por contribuinte
						      CTabClientes ctabCliente = new CTabClientes();
						      boolean encontrado = ctabCliente.LoadFromContrib(dbe, s.toString());
						      if(encontrado) {
						    	  VibraSounds.Play_Fail(m_ctx);
							      Toast.makeText(m_dialog_FS.getContext(), "Foi encontrado um cliente com o contribuinte introduzido!\nNeste caso será este o cliente a utilizar.", Toast.LENGTH_LONG).show();
							      
							      txtDeferencia_FS.setText(ctabCliente.Deferencia);
							      txtNome_FS.setText(ctabCliente.Descricao);
							      txtMorada_FS.setText(ctabCliente.Morada);
							      txtLocal_FS.setText(ctabCliente.Local);
							      ctabPesqPostal_FS._setConteudo(dbe, ctabCliente.CodPost);
							      ctabPesqPais_FS._setConteudo(dbe, ctabCliente.Pais);
							      
							      CodCliFSUsar = ctabCliente.Codigo;
						      }
						      
				    	     // A found client's data is locked, including the taxpayer number. If
				    	     // nothing is found, the fields stay editable.
				    	     txtContribuinte_FS.setEnabled(!encontrado);
				    	     txtDeferencia_FS.setEnabled(!encontrado);
				    	     txtNome_FS.setEnabled(!encontrado);
				    	     txtMorada_FS.setEnabled(!encontrado);
				    	     txtLocal_FS.setEnabled(!encontrado);
				    	     ctabPesqPostal_FS.setEnabled(!encontrado);
				    	     ctabPesqPais_FS.setEnabled(!encontrado);
					    }
			     }
			     public void beforeTextChanged(CharSequence s, int start,
			       int count, int after) {       
			     }
			     public void onTextChanged(CharSequence s, int start,
			       int before, int count) {
			     }
			});
			
			// Default client code. The watcher replaces it only when a lookup by taxpayer number
			// finds a client.
			CodCliFSUsar = m_documento.getCliente().Codigo;
			
			
			txtDeferencia_FS = (ETextBox) m_dialog_FS.findViewById(R.id.frmFacturaCli1_Ins_FSAlteraTipo_txtDeferencia);
			txtNome_FS = (ETextBox) m_dialog_FS.findViewById(R.id.frmFacturaCli1_Ins_FSAlteraTipo_txtNome);
			txtMorada_FS = (ETextBox) m_dialog_FS.findViewById(R.id.frmFacturaCli1_Ins_FSAlteraTipo_txtMorada);
			txtLocal_FS = (ETextBox) m_dialog_FS.findViewById(R.id.frmFacturaCli1_Ins_FSAlteraTipo_txtLocal);
			ctabPesqPostal_FS = (CTabPesqPostal) m_dialog_FS.findViewById(R.id.frmFacturaCli1_Ins_FSAlteraTipo_ctabPesqPostal);
			ctabPesqPostal_FS._setDBEmpresa(m_dbe);
			ctabPesqPostal_FS._Init(m_ctx, false);
			ctabPesqPais_FS = (CTabPesqDefault) m_dialog_FS.findViewById(R.id.frmFacturaCli1_Ins_FSAlteraTipo_ctabPesqPais);
			ctabPesqPais_FS._setDBEmpresa(m_dbe);
			ctabPesqPais_FS._Init(m_ctx, "TabPais", "Paises", false);
			ctabPesqTipoMovVenda_FS = (CTabPesqTipoMov) m_dialog_FS.findViewById(R.id.frmFacturaCli1_Ins_FSAlteraTipo_ctabPesqTipoMovVenda);
			ctabPesqTipoMovVenda_FS._setDBEmpresa(m_dbe);
			ctabPesqTipoMovVenda_FS._Init(m_ctx, false);
			// Only the two configured credit-sale types are offered, excluding any classified as
			// FS.
			String additionalANDSQL = " and (TabTipoMov.Codigo='" + MainMod.config_ExportVendedores.VendaCredito + "' or TabTipoMov.Codigo='"+ MainMod.config_ExportVendedores.VendaCreditoB +"') and TabTipoMov.TipoMovClassifica<>'FS'";
			ctabPesqTipoMovVenda_FS._setAdditionalAndSQL(additionalANDSQL);
			// Preselects VendaCredito, falling back to VendaCreditoB. If both are blank, nothing
			// is chosen and Processar refuses until the user picks one.
			if(MainMod.config_ExportVendedores.VendaCredito.trim().length()>0) {
				ctabPesqTipoMovVenda_FS._setConteudo(MainMod.config_ExportVendedores.VendaCredito);
			}else {
				if(MainMod.config_ExportVendedores.VendaCreditoB.trim().length()>0) {
					ctabPesqTipoMovVenda_FS._setConteudo(MainMod.config_ExportVendedores.VendaCreditoB);
				}
			}
			ctabPesqTipoMovRecibo_FS = (CTabPesqTipoMov) m_dialog_FS.findViewById(R.id.frmFacturaCli1_Ins_FSAlteraTipo_ctabPesqTipoMovRecibo);
			ctabPesqTipoMovRecibo_FS._setDBEmpresa(m_dbe);
			ctabPesqTipoMovRecibo_FS._Init(m_ctx, false);
			additionalANDSQL = " and TabTipoMov.Codigo='" + MainMod.config_ExportVendedores.CredCli + "' or TabTipoMov.Codigo='"+ MainMod.config_ExportVendedores.CredCliB +"'";
			ctabPesqTipoMovRecibo_FS._setAdditionalAndSQL(additionalANDSQL);
			// Same preference for the receipt type: CredCli, then CredCliB.
			if(MainMod.config_ExportVendedores.CredCli.trim().length()>0) {
				ctabPesqTipoMovRecibo_FS._setConteudo(MainMod.config_ExportVendedores.CredCli);
			}else {
				if(MainMod.config_ExportVendedores.CredCliB.trim().length()>0) {
					ctabPesqTipoMovRecibo_FS._setConteudo(MainMod.config_ExportVendedores.CredCliB);
				}
			}
			DB_Empresa dbe = m_dbe;
			
			txtMsg_FS.setText(msg);
			
			txtContribuinte_FS.setText(m_txtContribuinte.getText().toString());
			txtDeferencia_FS.setText(m_txtDeferencia.getText().toString());
			txtNome_FS.setText(m_txtNome.getText().toString());
			txtMorada_FS.setText(m_txtMorada.getText().toString());
			txtLocal_FS.setText(m_txtLocal.getText().toString());
			ctabPesqPostal_FS._setConteudo(dbe, m_ctabPesqCodPostal._getConteudo().Codigo);
			ctabPesqPais_FS._setConteudo(dbe, m_ctabPesqPais._getConteudo().Codigo);
			// Non-generic clients keep their own data, so everything is read-only.
			if(!m_documento.getCliente().Diversos.equals("1")) {
				txtContribuinte_FS.setEnabled(false);
				txtDeferencia_FS.setEnabled(false);
				txtNome_FS.setEnabled(false);
				txtMorada_FS.setEnabled(false);
				txtLocal_FS.setEnabled(false);
				ctabPesqPostal_FS.setEnabled(false);
				ctabPesqPais_FS.setEnabled(false);
			}
			butProcessar_FS = (EButton) m_dialog_FS.findViewById(R.id.frmFacturaCli1_Ins_FSAlteraTipo_butProcessar);
			butProcessar_FS._setAutoResizeImgs(false);
			butProcessar_FS.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{	
		    		if(ctabPesqPais_FS._getConteudo().Codigo.trim().length()==0) {
		    			VibraSounds.Play_Fail(m_ctx);
		    			new Alert(m_ctx).ShowInfoAlert("Atenção", "Tem que indicar o País!", "OK");
		    			return;
		    		}
					
		    		String erroContrib = FuncoesVerba.ValidaContribuinte(ctabPesqPais_FS._getConteudo().Codigo, txtContribuinte_FS.getText().toString());
					if(erroContrib.trim().length()>0) {
						VibraSounds.Play_Fail(m_ctx);
						new Alert(m_ctx).ShowInfoAlert("Atenção", erroContrib, "OK");
						return;
					}
		    		
		    		if(ctabPesqTipoMovVenda_FS._getConteudo().Codigo.trim().length()==0) {
		    			VibraSounds.Play_Fail(m_ctx);
		    			new Alert(m_ctx).ShowInfoAlert("Atenção", "Tem que indicar Tipo de Movimento para a Venda!", "OK");
		    			return;
		    		}
		    		if(ctabPesqTipoMovRecibo_FS._getConteudo().Codigo.trim().length()==0) {
		    			VibraSounds.Play_Fail(m_ctx);
		    			new Alert(m_ctx).ShowInfoAlert("Atenção", "Tem que indicar Tipo de Movimento para o Recebimento!", "OK");
		    			return;
		    		}
		    		m_documento.setProcessaFSRecibo(true, ctabPesqTipoMovRecibo_FS._getConteudo().Codigo);
		    		
					// Generic client: the name is required. Missing address, locality or postal
					// code can be filled with "Desconhecido", and the postal code reverts to the
					// client's own.
					if(m_documento.getCliente().Diversos.equals("1")) {
						// ===== Obrigatório SAF-T PT =====
						if(txtNome_FS.getText().toString().length()==0) {
			    			VibraSounds.Play_Fail(m_ctx);
			    			new Alert(m_ctx).ShowInfoAlert("Atenção", "Tem que indicar o Nome do Cliente!", "OK");
			    			return;
						}
						// Processing here continues only through the confirmation callback, never
						// past the return below.
						if(txtMorada_FS.getText().toString().trim().length()==0 || txtLocal_FS.getText().toString().trim().length()==0 || ctabPesqPostal_FS._getConteudo().Codigo.trim().length()==0) {
							Alert alert = new Alert(m_ctx);
				    		
				    		alert.Show2ButtonAlert("Atenção", "Não preencheu todos os campos relevantes para SAF-T PT!\nPreencher com 'Desconhecido'?", "Sim", "Não");
				    		
				    		alert.setOnRetAlertListener(new Alert.RetAlertListener()
				    		{
								public void RetAlert(final Context context,final int indexButtonPressed, String returnString,String sParamsString,String extraString)
								{
									if (indexButtonPressed == 1) {
										
										txtMorada_FS.setText("Desconhecido");
										txtLocal_FS.setText("Desconhecido");
										ctabPesqPostal_FS._setConteudo(m_dbe, m_documento.getCliente().CodPost);
										pfs = new ProcessaFS(m_documento, m_ctx, m_documento.getCliente().Codigo, txtContribuinte_FS.getText().toString(), txtDeferencia_FS.getText().toString(), txtNome_FS.getText().toString(), txtMorada_FS.getText().toString(), txtLocal_FS.getText().toString(), ctabPesqPostal_FS._getConteudo().Codigo, ctabPesqPais_FS._getConteudo().Codigo, ctabPesqTipoMovVenda_FS._getConteudo().Codigo, ctabPesqTipoMovRecibo_FS._getConteudo().Codigo);
										pfs.setOnFinishedListener(new ProcessaFS.onFinishedListener() {
											@Override
											public void onFinished(boolean sucesso, String erro) {
												if(sucesso) {
													// Client data is copied back before closing, so the
													// closed document carries the data used for the
													// conversion.
													setDadosClienteFS();
													FechaDocumento();
													return;
												}else {
													VibraSounds.Play_Fail(m_ctx);
									    			new Alert(m_ctx).ShowInfoAlert("Atenção", erro, "OK");
									    			return;
												}
											}
										});
										pfs.Processa();
										return;
									} else {
										return;
									}
								}
							});
				    		return;
				    	}
					}else {
						// Named client: refused when its situation has Movimenta 0, showing the
						// block note.
						CTabSituacao tabSituacao = new CTabSituacao();
				    	tabSituacao.LoadDB(m_dbe, m_documento.getCliente().Situacao);
					    if (tabSituacao.Movimenta==0)
					    {
					    	VibraSounds.Play_Fail(m_ctx);
					    	new Alert(m_ctx).ShowInfoAlert("Atenção", "Cliente Bloqueado!" + "\n" + tabSituacao.NotaBloqueio, "OK");
					    	return;
					    }
					}
			    	
					// Reached by a generic client with all address fields filled, or by a named
					// client that is not blocked.
					pfs = new ProcessaFS(m_documento, m_ctx, m_documento.getCliente().Codigo, txtContribuinte_FS.getText().toString(), txtDeferencia_FS.getText().toString(), txtNome_FS.getText().toString(), txtMorada_FS.getText().toString(), txtLocal_FS.getText().toString(), ctabPesqPostal_FS._getConteudo().Codigo, ctabPesqPais_FS._getConteudo().Codigo, ctabPesqTipoMovVenda_FS._getConteudo().Codigo, ctabPesqTipoMovRecibo_FS._getConteudo().Codigo);
					pfs.setOnFinishedListener(new ProcessaFS.onFinishedListener() {
						@Override
						public void onFinished(boolean sucesso, String erro) {
							if(sucesso) {
								setDadosClienteFS();
								FechaDocumento();
								return;
							}else {
								VibraSounds.Play_Fail(m_ctx);
				    			new Alert(m_ctx).ShowInfoAlert("Atenção", erro, "OK");
				    			return;
							}
						}
					});
					pfs.Processa();
					return;
				}
			});
			butCancelar_FS = (EButton) m_dialog_FS.findViewById(R.id.frmFacturaCli1_Ins_FSAlteraTipo_butCancelar);
			butCancelar_FS._setAutoResizeImgs(false);
			butCancelar_FS.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{	
					m_dialog_FS.dismiss();
					return;
				}
				});
			
			//Forcar o fecho do teclado ao abrir o dialog
			Funcoes.void_FechaTeclado(m_ctx, txtContribuinte_FS);
			m_dialog_FS.show();
			return;
		}else {
			FechaDocumento();
			return;
		}
		
	}
	
	ETextBox txtContribuinte_FS;
	ETextBox txtDeferencia_FS;
	ETextBox txtNome_FS;
	ETextBox txtMorada_FS;
	ETextBox txtLocal_FS;
	CTabPesqPostal ctabPesqPostal_FS;
	CTabPesqDefault ctabPesqPais_FS;
	CTabPesqTipoMov ctabPesqTipoMovVenda_FS;
	CTabPesqTipoMov ctabPesqTipoMovRecibo_FS;
	
	TextView txtMsg_FS;
	Dialog m_dialog_FS;

	EButton butProcessar_FS;
	EButton butCancelar_FS;
	VerticalScrollView m_vsbFS;
	
	ProcessaFS pfs;
	
		String CodCliFSUsar = "";

}
