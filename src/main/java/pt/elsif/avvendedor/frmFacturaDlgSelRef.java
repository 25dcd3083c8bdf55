/*
 * Lets the user pick a reference (Ref0, Ref1 and optionally an expiry date) for a document line's
 * product from its rows in ProdutosExistencias. The constructor builds the list and wires two
 * filter checkboxes whose states are saved in settings; each click, and the constructor's last
 * step, reload the rows through CarregaLvwReferencias1. Tapping a row runs stock and expiry
 * checks, which can refuse or ask for confirmation, and setValues then writes the reference into
 * the DocLinha, works out the available quantity and notifies the listener with true. Cancel
 * notifies with false. In mode "A" the line's original quantity and references are captured first
 * so its own quantity is counted back into its reference's stock.
 */
package pt.elsif.avvendedor;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

public class frmFacturaDlgSelRef extends Dialog {

		private Context mctx;
		private String mModo="";
		private boolean mBigDisplay=false;
		private String mTipoAfStk="";
		private onSelectListener mListener;
		private DocLinha m_linhadocumento;
		private String mDocData="";
		/**
		 * Line quantity captured in mode "A"; added to the stock shown and returned for the line's
		 * original reference.
		 */
		double m_quantinicial_altera=0;
		/**
		 * Original references, compared in setValues to decide whether the original quantity is
		 * added back.
		 */
		private String m_ref0_alteracao="";
		private String m_ref1_alteracao="";
		private String m_refdtvalidade_alteracao="";
		/**
		 * Taken from the line; when null, CarregaLvwReferencias1 opens and closes its own
		 * connection.
		 */
		private DB_Empresa mDbe;
		private ListViewManager lvwRefs;

		public frmFacturaDlgSelRef(Context context,DocLinha doclinha,String p_modo,String tipoafstk,String docData) {
			super(context);
			mctx=context;
			m_linhadocumento=doclinha;
			mDbe=m_linhadocumento.getDBEmpresa();
			mModo=p_modo;
			mBigDisplay=Funcoes.boolean_IsBigDisplay();
			mTipoAfStk=tipoafstk;
			mDocData=docData;
			
			// Captured before any selection can overwrite the line's references.
			if (mModo.equals("A"))
			{
				m_quantinicial_altera=m_linhadocumento.getQuantNormal();
				m_ref0_alteracao=m_linhadocumento.getRef0();
				m_ref1_alteracao=m_linhadocumento.getRef1();
				m_refdtvalidade_alteracao=m_linhadocumento.getRefDtValidade();
			}

			this.setTitle("Controlo de Referências");
            TextView tv = (TextView) findViewById(android.R.id.title);
            if (tv != null)
            {
            	tv.setGravity(Gravity.CENTER);
                // Both branches give 25, so the title size does not depend on the display.
                tv.setTextSize((mBigDisplay ? 25f : 25f));
            }            
            this.setContentView(R.layout.frmfacturacli1_ins_ref);
				Funcoes.void_SizeDialog_Perc(mctx,this,0.8f,1f);
			EButton butCancelar=(EButton)this.findViewById(R.id.frmFacturaCli1_Ins_Ref_butCancelar);
			
			butCancelar.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Cancel leaves the line unchanged and reports false with quantity 0.
					frmFacturaDlgSelRef.this.dismiss();
					if (mListener != null)
					{							
						mListener.onSelect(false,m_linhadocumento,0);
						
					}
				}
			});
			
			lvwRefs=(ListViewManager)this.findViewById(R.id.frmFacturaCli1_Ins_Ref_lvwReferencias);
			
			final ECheckBox chkVerSoRefValidade=(ECheckBox)this.findViewById(R.id.frmFacturaCli1_Ins_Ref_chkVerApenasComValidade);
			final ECheckBox chkVerSoRefStockPositivo=(ECheckBox)this.findViewById(R.id.frmFacturaCli1_Ins_Ref_chkVerApenasComExistencia);
			
			// States are stored as ints under fixed keys; a missing setting reads as 0, unchecked.
			chkVerSoRefValidade.setChecked(Funcoes.boolean_IntToBool(SaveSettings.getIntSetting(mctx, "chkVerSoRefValidade", 0)));
			chkVerSoRefStockPositivo.setChecked(Funcoes.boolean_IntToBool(SaveSettings.getIntSetting(mctx, "chkVerSoRefStockPositivo", 0)));
			
			chkVerSoRefStockPositivo.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ECheckBox chk=(ECheckBox)v;
					SaveSettings.setIntSetting(mctx, "chkVerSoRefStockPositivo", Funcoes.int_BoolToInt(chk.isChecked()));
					// readonly1 is true when the validity checkbox is visible, that is when the
					// product controls expiry dates.
					CarregaLvwReferencias1(lvwRefs,chk.isChecked(),chkVerSoRefValidade.isChecked(),(chkVerSoRefValidade.getVisibility()==View.VISIBLE ? true : false),m_linhadocumento.getProduto().Codigo,m_linhadocumento.getRef0(),m_linhadocumento.getRef1(),m_linhadocumento.getRefDtValidade());						
				}
			});
			
			chkVerSoRefValidade.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ECheckBox chk=(ECheckBox)v;
					SaveSettings.setIntSetting(mctx, "chkVerSoRefValidade", Funcoes.int_BoolToInt(chk.isChecked()));
					CarregaLvwReferencias1(lvwRefs,chkVerSoRefStockPositivo.isChecked(),chk.isChecked(),(chkVerSoRefValidade.getVisibility()==View.VISIBLE ? true : false),m_linhadocumento.getProduto().Codigo,m_linhadocumento.getRef0(),m_linhadocumento.getRef1(),m_linhadocumento.getRefDtValidade());						
				}
			});
			
			// The validity filter only applies to products with ControloRef_DtValidade equal to 1,
			// so the checkbox is hidden otherwise.
			if (m_linhadocumento.getProduto().ControloRef_DtValidade==1) chkVerSoRefValidade.setVisibility(View.VISIBLE);
			else chkVerSoRefValidade.setVisibility(View.GONE);			
			
			lvwRefs._setCabHeight(60);
			if (mBigDisplay)
			{
				lvwRefs._setTextSize(20);
				lvwRefs._setRowHeight(80);
			} else
			{
				lvwRefs._setTextSize(12);
				lvwRefs._setRowHeight(70);
			}
			
			lvwRefs._addColumn(new ListViewColumn("Ref0",MainMod.config_ParamGeral.DescRef0,150,0,0,"",0));
			lvwRefs._addColumn(new ListViewColumn("Ref1",MainMod.config_ParamGeral.DescRef1,150,0,0,"",0));
			// The expiry column exists only for products with expiry control, matching the
			// visibility of the checkbox.
			if (m_linhadocumento.getProduto().ControloRef_DtValidade==1) lvwRefs._addColumn(new ListViewColumn("RefDtValidade","Dt.Val.",120,0,1,"",0));
			lvwRefs._addColumn(new ListViewColumn("QuantExiste","Exist.",100,1,2,"",MainMod.config_ParamGeral.CasaDecQuant,false,true));
			
			lvwRefs._setPermanentSelector(true);
			lvwRefs._setFieldForRecordID("NumRegisto");
			lvwRefs._setSorted(true);
			lvwRefs._setSortkey("RefDtValidade");
			lvwRefs._setDbName(MainMod.DB_EmpresaName);
			String[] wherepars={m_linhadocumento.getProduto().Codigo};
			lvwRefs._setSQLStatement("Select * from ProdutosExistencias Where Codigo=?");
			lvwRefs._setSQLWherePars(wherepars);
			lvwRefs._setDBEmpresa(this.mDbe);						
			
			lvwRefs.setOnListClickListener(new ListViewManager.onListClickListener() {
				
				@Override
				public void onListClick(final int pos, long id) {
					// pos is the tapped row; all values below are read from that row, not from the
					// line.
					double quantexiste=lvwRefs._getDoubleColumnValue(pos, "QuantExiste");
					String dtvalidade="";
					
					if (m_linhadocumento.getProduto().ControloRef_DtValidade==1)
					{
						dtvalidade=lvwRefs._getStringColumnValue(pos, "RefDtValidade");
					}
					
					// The zero-stock block applies only when the product has CtrlExistencia "1"
					// and the stock-effect type is not "S-"; a row with quantity 0 or below is
					// then refused.
					if (!mTipoAfStk.equals("S-") && m_linhadocumento.getProduto().CtrlExistencia.equals("1") && quantexiste<=0)
					{
						VibraSounds.Play_Fail(mctx);
						Alert alert=new Alert(mctx);
						alert.ShowInfoAlert("Atenção", "Produto sem existência!\nNão pode selecionar.", "OK").show();
						return;
					}
					if (m_linhadocumento.getProduto().ControloRef_DtValidade==1)
					{
						// Plain string comparison: a document date greater than the expiry string
						// counts as expired.
						if (mDocData.compareTo(dtvalidade) > 0)
						{
							VibraSounds.Play_Fail(mctx);
							// A value of 0 lets the user confirm an expired reference; any other
							// value refuses it.
							if (MainMod.config_UtilConfGeral.NaoPermiteLanRefExpirada==0)
							{
								Alert alt=new Alert(mctx);						
								alt.Show2ButtonAlert("Atenção", "Produto fora da validade!\nContinuar?", "Sim", "Não");
								alt.setOnRetAlertListener(new Alert.RetAlertListener() {
									
									@Override
									public void RetAlert(Context ctx, int rbut, String tag, String val1, String val2) {
										// Button 1 is the first button, "Sim", which completes the
										// selection.
										if (rbut==1)
										{
											setValues(pos);
										}							
									}
								});
								// Returns now; the selection only completes from the alert
								// callback.
								return;
							} else
							{
								Alert alt=new Alert(mctx);						
								alt.ShowInfoAlert("Atenção", "Produto fora da validade!\nNão pode continuar!", "Ok");
								return;
							}
						}
						// Further check on the reference through FuncoesVerba; when boolResult is
						// false, its retMsg is shown and the user may continue or go back.
						RetDiversos retdiversos=FuncoesVerba.ControloDataRefNumMeses(MainMod.config_UtilConfGeral,
								lvwRefs._getStringColumnValue(pos, "Ref0"),
								lvwRefs._getStringColumnValue(pos, "Ref1"),
								lvwRefs._getStringColumnValue(pos, "RefDtValidade"));
						if (!retdiversos.boolResult)
						{
							Alert alt=new Alert(mctx);
							alt.setOnRetAlertListener(new Alert.RetAlertListener() {
								
								@Override
								public void RetAlert(Context ctx, int rbut, String tag, String val1, String val2) {
									
									if (rbut==1)
									{
										setValues(pos);
									}
									
								}
							});
							String msg=retdiversos.retMsg;							
							
							alt.Show2ButtonAlert("Atenção:", msg, "Continuar", "Voltar");
						} else
						{
							
							
							setValues(pos);
						}
					} else
					{
						
						setValues(pos);
					}
				}
			});
			
			CarregaLvwReferencias1(lvwRefs,chkVerSoRefStockPositivo.isChecked(),chkVerSoRefValidade.isChecked(),(chkVerSoRefValidade.getVisibility()==View.VISIBLE ? true : false),m_linhadocumento.getProduto().Codigo,m_linhadocumento.getRef0(),m_linhadocumento.getRef1(),m_linhadocumento.getRefDtValidade());																			
	}
		
		public interface onSelectListener
		{
			public abstract void onSelect(boolean okclick,DocLinha doclinha,double quantAltera);
			
		}
		public void SetOnSelectListener(onSelectListener listener)
		{
			mListener= listener;
		}
		/**
		 * Writes the row's references into the line and reports the available stock for them.
		 * Example in mode "A": the original line had quantity 3 and the same references are picked
		 * again with stock 10, so 10 + 3 = 13 is reported; picking another reference reports its
		 * stock alone.
		 */
		private void setValues(int pos)
		{
			m_linhadocumento.setRef0(lvwRefs._getStringColumnValue(pos, "Ref0"));
			m_linhadocumento.setRef1(lvwRefs._getStringColumnValue(pos, "Ref1"));
			m_linhadocumento.setRefDtValidade(lvwRefs._getStringColumnValue(pos, "RefDtValidade"));			
			double quantexistealterada=0;
			if (mModo.equals("A"))
			{
				quantexistealterada=(m_ref0_alteracao.equals(m_linhadocumento.getRef0()) && m_ref1_alteracao.equals(m_linhadocumento.getRef1()) && m_refdtvalidade_alteracao.equals(m_linhadocumento.getRefDtValidade())
						? m_linhadocumento.getProduto().get_Existencia(m_linhadocumento.getRef0(), m_linhadocumento.getRef1(),m_linhadocumento.getRefDtValidade())+m_quantinicial_altera
						: m_linhadocumento.getProduto().get_Existencia(m_linhadocumento.getRef0(), m_linhadocumento.getRef1(),m_linhadocumento.getRefDtValidade()));
			}
			else
			{
				quantexistealterada=m_linhadocumento.getProduto().get_Existencia(m_linhadocumento.getRef0(), m_linhadocumento.getRef1(), m_linhadocumento.getRefDtValidade());
			}
			if (mListener != null)
			{
				mListener.onSelect(true, m_linhadocumento,quantexistealterada);
			}
			// Dismissed after the listener has run, so the listener sees the updated line first.
			frmFacturaDlgSelRef.this.dismiss();
			
		}
		/**
		 * Refills the list from ProdutosExistencias for the product code. When readonly1 is true
		 * and the validity filter is on, only rows with RefDtValidade not earlier than the
		 * document date remain, and rows are then ordered by expiry; the positive-stock filter is
		 * applied per row after the quantity adjustment.
		 */
		private void CarregaLvwReferencias1(ListViewManager lvw, boolean verSoStockPositivo,boolean verSoRefComValidade,boolean readonly1,String codprod,String ref0,String ref1,String refdtvalidade)
		{
	        int idx=0;
	        // Resets the list's adapter before rows are added again.
	        lvw._InitAdapter();
	         	        
			
			DB_Empresa m_dbe=this.mDbe;
			// A local connection is opened only when the line supplied none; the finally block
			// closes it.
			if (m_dbe==null)
			{
				m_dbe=new DB_Empresa(mctx,MainMod.DB_EmpresaName);
				m_dbe.open();
			}
			
	        Cursor csr=null;
	        try	        	        	
	        {	        	
				String strsql="Select * from ProdutosExistencias Where Codigo=? ";
				ArrayList<String> lstwherepars=new ArrayList<String>();
				lstwherepars.add(codprod);
				if (readonly1)
				{
					if (verSoRefComValidade)
					{
						strsql+=" and RefDtValidade>=?";
						lstwherepars.add(mDocData);
						
					}					
					strsql+=" Order by RefDtValidade ";
				}
				double quantlinha=0;
				lvw._clearRecords();
				csr=m_dbe.Database().rawQuery(strsql, Funcoes.stringarray_ArrayList2Array(lstwherepars));
				if (csr != null)
				{
					while (csr.moveToNext())
					{
						quantlinha=FuncoesDB.cd(csr, "QuantExiste");
						// In mode "A" the row holding the line's current references gets the
						// original quantity back; example: stock 0 and original quantity 2 shows
						// 2, so the row passes the positive-stock filter.
						if (mModo.equals("A") && FuncoesDB.cs(csr, "Ref0").equals(m_linhadocumento.getRef0()) && FuncoesDB.cs(csr, "Ref1").equals(m_linhadocumento.getRef1()) && FuncoesDB.cs(csr, "RefDtValidade").equals(refdtvalidade)) quantlinha+=m_quantinicial_altera;
						if (!verSoStockPositivo || (verSoStockPositivo && quantlinha>0))
						{
							idx=lvw._addItem();
							lvw._setColumnValue(idx, "Ref0",FuncoesDB.cs(csr, "Ref0"));
							lvw._setColumnValue(idx, "Ref1",FuncoesDB.cs(csr, "Ref1"));
							lvw._setColumnValue(idx, "RefDtValidade",FuncoesDB.cs(csr, "RefDtValidade"));
							lvw._setColumnValue(idx, "QuantExiste",Double.valueOf(quantlinha));
						}						
					}
					// In mode "A" the row of the line's current references is reselected, if it
					// survived the filters.
					if (mModo.equals("A"))
					{
						int select_idx=ProcuraLvwRefs(lvw,m_linhadocumento.getRef0(),m_linhadocumento.getRef1(),m_linhadocumento.getRefDtValidade());
						if (select_idx>=0) lvw._setSelectedItemIndex(select_idx, false);
					}
					csr.close();
				}
			}
	        catch (Exception ex)
	        {
	        	
	        }	
	        finally
	        {
	        	// only close the connection opened locally
	        	if (this.mDbe==null && m_dbe.Database().isOpen()) m_dbe.close();
	        }				
		}
		/**
		 * Linear search returning the first row whose three values equal the trimmed arguments, or
		 * -1 when none match; only the arguments are trimmed, not the row values.
		 */
		private int ProcuraLvwRefs(ListViewManager lvw,String ref0,String ref1,String refdtvalidade)
		{
			for (int i=0;i<lvw._getRecordCount();i++)
			{
				String str_ref0=lvw._getStringColumnValue(i, "Ref0");
				String str_ref1=lvw._getStringColumnValue(i, "Ref1");
				String str_refdtvalidade=lvw._getStringColumnValue(i, "RefDtValidade");
				if (ref0.trim().equals(str_ref0) && ref1.trim().equals(str_ref1) && refdtvalidade.trim().equals(str_refdtvalidade))
				{
					return i;
				}
			}
			return -1;
		}

}
