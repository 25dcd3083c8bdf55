/*
 * Shows a dialog listing open customer documents ('C', not closed, not yet registered on the
 * server) of the configured user, one row per distinct type, customer, user and year. The
 * constructor opens a company database connection and gives it to the list, which runs the query
 * itself. Selecting a row starts a background lookup that reads the date of one matching document
 * line and hands customer, type and that date to the registered listener. The connection is closed
 * either by Cancel or when the lookup finishes, so the listener should be set before the user
 * picks a row.
 */
package pt.elsif.avvendedor;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

public class frmFacturaDlgDocAberto extends Dialog {
		
		ListViewManager m_lvwDocsAbertos;
		private onSelectListener mListener;
		/**
		 * Opened in the constructor and shared by the list and the background lookup; closed by
		 * Cancel or by onPostExecute, never by a plain dismiss.
		 */
		DB_Empresa m_dbe;
		private boolean bigscr;
		private Context mctx;
		/**
		 * Fallback date handed to the listener when the lookup finds no non-empty date.
		 */
		private String mdata="";
		public frmFacturaDlgDocAberto(Context context,String data) {
			super(context);
			mctx=context;
			m_dbe=new DB_Empresa(mctx,MainMod.DB_EmpresaName);
			m_dbe.open();
			bigscr=Funcoes.boolean_IsBigDisplay();
			mdata=data;
			this.setTitle("Documentos em Aberto");
            // When the platform title view is found, it is centred and enlarged; otherwise the
            // default title is left as is.
            TextView tv = (TextView) findViewById(android.R.id.title);
            if (tv != null)
            {
            	tv.setGravity(Gravity.CENTER);
            	tv.setTextSize(20f);
            }            
			this.setContentView(R.layout.frmfacturacli0_verdocabertos);
			Funcoes.void_SizeDialog_Perc(mctx,this,0.6f,0.95f);
			m_lvwDocsAbertos=(ListViewManager)this.findViewById(R.id.frmfacturacli0_verdocabertos_lvwLista);
			EButton butSelecionar=(EButton)this.findViewById(R.id.frmfacturacli0_verdocabertos_butSelecionar);
			butSelecionar.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A negative index means no row is selected, so nothing is dismissed and the
					// lookup does not start.
					if (m_lvwDocsAbertos._getSelectedRecordIndex()<0)
					{
						//Nao Selecionou nenhum registo
						VibraSounds.Play_Fail(mctx);
						Alert alert=new Alert(mctx);
						alert.ShowInfoAlert("Atenção", "Não selecionou nenhum documento!","OK");
						return;
					}
					// The dialog closes before the lookup runs; the connection stays open until
					// onPostExecute closes it.
					frmFacturaDlgDocAberto.this.dismiss();
					// These three columns are the key the lookup matches against MovProduto,
					// together with the user code.
					String tipo=m_lvwDocsAbertos._getStringColumnValue("Tipo");
					String terceiro=m_lvwDocsAbertos._getStringColumnValue("Terceiro");
					String ano=m_lvwDocsAbertos._getStringColumnValue("Ano");

					GetDataLancamentoDocAberto t=new GetDataLancamentoDocAberto(tipo,ano,terceiro);
					t.execute();
					
					
				}
			});
			butSelecionar._setAutoResizeImgs(false);
			
			EButton butCancelar=(EButton)this.findViewById(R.id.frmfacturacli0_verdocabertos_butCancelar);
			butCancelar.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					FuncoesDB.DbEmp_Close(m_dbe);
					frmFacturaDlgDocAberto.this.dismiss();
				}
			});
			butCancelar._setAutoResizeImgs(false);
			m_lvwDocsAbertos._setCabHeight(50);
			if (bigscr)
			{
				m_lvwDocsAbertos._setTextSize(20);
				m_lvwDocsAbertos._setRowHeight(50);
			} else
			{
				m_lvwDocsAbertos._setTextSize(15);
				m_lvwDocsAbertos._setRowHeight(40);
			}
			ListViewColumn col = new ListViewColumn("Tipo","Tipo",150,0,0,"",0);
			m_lvwDocsAbertos._addColumn(col);
			col=new ListViewColumn("TipoDesc","Tipo Descrição",250,0,0,"",0);
			m_lvwDocsAbertos._addColumn(col);
			col=new ListViewColumn("Ano","Ano",130,0,0,"",0);
			m_lvwDocsAbertos._addColumn(col);
			col=new ListViewColumn("Terceiro","Cliente",150,0,0,"",0);
			m_lvwDocsAbertos._addColumn(col);
			col=new ListViewColumn("CliNome","Cliente Descrição",250,0,0,"",0);
			m_lvwDocsAbertos._addColumn(col);
			
			m_lvwDocsAbertos._setPermanentSelector(true);
			m_lvwDocsAbertos._setSorted(false);
			m_lvwDocsAbertos._setCheckBoxes(false);
			

			
			m_lvwDocsAbertos._setFieldForRecordID("Tipo");
			
			m_lvwDocsAbertos._setSortkey("Terceiro");			

			// Ano is the first four characters of Data, so lines of one type and customer in
			// different years appear as separate rows; left joins keep rows with no matching
			// client or type description, and a null RegistoServer counts as 0.
			String strsql="select distinct " +
					"MovProduto.Tipo as Tipo," +
					"TabTipoMov.Descricao as TipoDesc," +
					"MovProduto.Terceiro as Terceiro " +
					",MovProduto.Utilizador as Utilizador" +
					",substr(MovProduto.Data,1,4) as Ano" +
					",Clientes.Descricao as CliNome " +
					
					"from MovProduto " +
					"left outer join Clientes on Clientes.Codigo=MovProduto.Terceiro " +
					"left outer join TabTipoMov on TabTipoMov.Codigo=MovProduto.Tipo " +
					"where MovProduto.Fechado='N' and MovProduto.Utilizador=? " +
					"and MovProduto.CliFor='C' " +
					"and IFNull(MovProduto.RegistoServer,0)=0 " +
					" order by MovProduto.Terceiro";

			m_lvwDocsAbertos._setSQLStatement(strsql);
			// Only one placeholder is bound, the user code compared with Utilizador.
			m_lvwDocsAbertos._setSQLWherePars(new String[] {MainMod.config_ExportVendedores.UtilAssoc});
			m_lvwDocsAbertos._setDbName(MainMod.DB_EmpresaName);
			m_lvwDocsAbertos._setDBEmpresa(m_dbe);
			m_lvwDocsAbertos._Load();
	}
		public interface onSelectListener
		{
			public abstract void onSelect(String terceiro,String tipoDoc,String anoDoc);
			
		}
		public void SetOnSelectListener(onSelectListener listener)
		{
			mListener= listener;
		}
		
		/**
		 * Runs the date lookup off the UI thread; the result string reaches onPostExecute on the
		 * UI thread.
		 */
		private class GetDataLancamentoDocAberto extends AsyncTask<Void, Void, String> {

			String m_tipo="";
			String m_ano="";
			String m_terceiro="";
			
			public GetDataLancamentoDocAberto(String p_tipo,String p_ano,String p_terceiro)
			{
				super();
				m_tipo=p_tipo;
				m_ano=p_ano;
				m_terceiro=p_terceiro;
			}
			
			@Override
		    protected void onPostExecute(String result) {
		        super.onPostExecute(result);
		        FuncoesDB.DbEmp_Close(m_dbe);
		        // An empty result keeps the date given to the constructor.
		        if (result.trim().length()>0)
		        {
		        	mdata=result;
		        }
		        if (mListener != null)
				{
					// The third argument passed here is the date string, either the looked-up one
					// or the constructor's.
					mListener.onSelect(m_terceiro,m_tipo,mdata);
				}
		    }
			
			@Override
			protected String doInBackground(Void... params) {
				String data="";

				
				Cursor csr=null;
				ArrayList<String> lstwherepars=new ArrayList<String>();
				
				try
				{
					String strsql="";
					// Length(Data)>0 skips lines with an empty date, and Limit 1 returns a single
					// row; with no ORDER BY, which matching row is used is not fixed by the query.
					strsql="Select Data from MovProduto " +
							"Where Tipo=? and substr(Data,1,4)=? and Terceiro=? and CliFor='C' and Fechado='N' and Utilizador=? " +
							"and IFNull(RegistoServer,0)=0 and Length(Data)>0 Limit 1";
					lstwherepars.clear();
					// Values are added in the order of the placeholders: type, year, customer,
					// user.
					lstwherepars.add(this.m_tipo);
					lstwherepars.add(this.m_ano);
					lstwherepars.add(this.m_terceiro);
					lstwherepars.add(MainMod.config_ExportVendedores.UtilAssoc);
					csr=m_dbe.Database().rawQuery(strsql, Funcoes.stringarray_ArrayList2Array(lstwherepars));
					if (csr != null)
					{
						if (csr.moveToFirst())
						{
							data=FuncoesDB.cs(csr, "Data");
						}
						csr.close();
					}
				}
				catch (Exception ex)
				{
					
				}
				// Any exception leaves data as "", so onPostExecute falls back to the
				// constructor's date.
				return data;
			}
			
		}
	}
