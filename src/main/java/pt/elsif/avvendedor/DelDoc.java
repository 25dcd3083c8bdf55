/*
 * Checks whether a stored document, identified by type, number and year, may be removed from the
 * company database, then annuls or deletes it in two background steps. DeleteDoc records the key
 * and starts CheckDeleteClosedDoc. Its background step reads the document type's settings, the
 * owning module, the state and the attributions into instance fields. Its UI step then applies a
 * chain of rules and either shows why removal is refused or opens Dlg_AlertDelete for
 * confirmation. On confirmation, DeleteClosedDoc reads those same fields, reverses stock and, in
 * one transaction, either marks rows with Estado "A" or deletes them, depending on mEliminaMesmo.
 * The early refusals and the delete task report through onDeleteCompletedListener.
 */
package pt.elsif.avvendedor;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * @Objetivo: Eliminar Documentos
 *
 * @Parametros:
 * 
 *   1) Construtor
 *   Context ctx
 *   (Opcional) DB_Empresa através de setDBEmpresa
 *   
 *   2) Procedimento para eliminar
 *   String ModuloOrigem (CL/FC/FO/FF/CA/BA/ST)  
 *   String Tipo, String Numero, String Ano
 *   int mNumReg_ST_CA_BA - NumRegisto a excluir na contagem dos movimentos de banco com a mesma origem
 *  
 * 								
 */
public class DelDoc {
	
	/**
	 * Context used for the progress dialog, alerts, toasts, the access checks and for opening a
	 * private database.
	 */
	private Context mctx;
	/**
	 * Database supplied by the caller. When it is null, each task opens its own DB_Empresa and
	 * closes it in finally; a supplied database is used and left open.
	 */
	private DB_Empresa mDbe = null;
 
	/**
	 * Shown by CheckDeleteClosedDoc.onPreExecute and dismissed in its onPostExecute;
	 * DeleteClosedDoc shows no dialog.
	 */
	ProgressDialog m_pgdialog;
	/**
	 * Reset to empty when each task starts. Any non-blank value after doInBackground is shown as a
	 * long toast in onPostExecute.
	 */
	private String mLastErrorMsg = "";
	
	/**
	 * Key of the document to remove. It is set by DeleteDoc, used by both tasks and passed back to
	 * the listener.
	 */
	private String mTipo = "";
	private String mNumero = "";
	private String mAno = "";
		
	/**
	 * Refers to this object so the inner tasks can reach the listener field.
	 */
	private DelDoc thisInstance = null;
	
	/**
	 * Module passed by the caller, compared against CA, BA and ST to refuse reflected movements.
	 * mModulo, by contrast, comes from the document type.
	 */
	private String mModuloOrigem = "";
	/**
	 * NumRegisto of the caller's own bank row, left out when counting bank rows that share the
	 * same origin.
	 */
	private int mNumReg_ST_CA_BA= 0;
	
	/**
	 * Count of other MovBanco rows keyed by this document's bank origin. A value above zero marks
	 * the document as part of a transfer.
	 */
	private int mContaReflex = 0;
	/**
	 * Sum of RegistoServer over the five movement tables. Any positive total means the document
	 * came from the central data and blocks removal.
	 */
	private int mRegistoServer = 0;
	/**
	 * Module that owns the document type in TabTipoMov. It chooses which columns are read and
	 * which tables the delete task touches.
	 */
	private String mModulo = "";
	/**
	 * In these AfectaX values "NA" means no reflection in that area. Any other value makes the
	 * delete task also process the caixa or bank rows.
	 */
	private String mAfectaCaixa = "";
	private String mAfectaBan = "";
	private String mAfectaCli = "";
	private String mAfectaFor = "";
	/**
	 * 1 when the type is a transport guide (TabTipoMov.GuiaTransp); this enables the check for
	 * billing lines that reference the guide.
	 */
	private int mGuiaRemessa = 0;
	/**
	 * Message listing the documents this one is attributed to; it stays empty when no open
	 * attribution exists.
	 */
	private StringBuilder mListaAtrib = new StringBuilder();
	/**
	 * Number of local MovProduto lines that reference this guide through TipoGuia, NumGuia and
	 * DataGuia.
	 */
	private int mGuiaRemessaCountMovPro = 0;
	/**
	 * Caixa, bank and account of the movement, empty when no joined row exists. Non-empty values
	 * trigger the user access checks.
	 */
	private String mCaixa = "";
	private String mBanco = "";
	private String mContaBan = "";
	/**
	 * Origin key of the MovBanco row, used for the transfer count and the reflected-document
	 * check.
	 */
	private String mMovBancoNumOrigem = "";
	private String mMovBancoTipoOrigem = "";
	private String mMovBancoAnoOrigem = "";
	
	/**
	 * Classification of the type, used to detect transport documents and the invoice kinds FT, FS
	 * and FR.
	 */
	private String mTipoMovClassifica = "";
	
	/**
	 * These two TabTipoMov flags decide mEliminaMesmo: when both are zero, rows are physically
	 * deleted; otherwise they are annulled.
	 */
	private int mCopiaDocOriginal = 0;
	private int mControloHash = 0;
	
	private String mNomeEntidade = "";
	private String mData = "";
	/**
	 * State of the document. "N" is the only value that allows removal, and modules without a
	 * state column keep "N".
	 */
	private String mEstado = "";
	/**
	 * 1 when the document's CtrlTFS is set; this blocks removal.
	 */
	private int mEnviou = 0;
	/**
	 * 1 when MovCliente.AT_Enviou is set. It blocks removal of non-transport documents but is only
	 * shown as a warning for transport documents.
	 */
	private int mWebS = 0;
	private String mCliFor = "";
	/**
	 * App version stored with the document, compared as a string against a fixed threshold.
	 */
	private String mVersao = "";
	private String mATDocCodeID = "";
	private String mHashElsif = "";
	private String mEncID = "";
	/**
	 * True for physical deletion, false for marking rows annulled; computed at the end of a
	 * successful check.
	 */
	private boolean mEliminaMesmo = false;
	
	
	/**
	 * Attributions found by the check task. The delete task walks this list, so it depends on the
	 * check having run for the same document.
	 */
	private ArrayList<LinhasAtribui> mLinhasAtrib = new ArrayList<>();
	
	/**
	 * One attribution target: its key and the amount added back to its SaldoDoc.
	 */
	private class LinhasAtribui 
	{
		String Tipo = "";
		String Numero = "";
		String Ano = "";
		double Valor = 0f;
		
	}
	
	/**
	 * One MovProduto line of the document, holding what is needed to reverse its stock effect.
	 */
	private class LinhaUpdate
	{
		String Codigo = "";
		String Ref0 = "";
		String Ref1 = "";
		String RefDtValidade = "";
		double  QuantNormal = 0f;
		String AfectaStk = "";
	}

	
	
	/**
	 * Optional callback; every call site tests it for null first.
	 */
	private onDeleteCompletedListener onDeleteCompleted;
	
	

	
	/**
	 * Receives whether the document was removed, together with its key.
	 */
	public interface onDeleteCompletedListener {
	    void onDeleteCompleted (boolean result, String mTipo, String mNumero, String mAno);
	}

	
	/**
	 * Stores the context only; no database work starts until DeleteDoc.
	 */
	public DelDoc (Context ctx)
	{
		this.mctx = ctx;
		thisInstance = this;
	}
	
	
	/**
	 * When set before DeleteDoc, both tasks reuse this database and never close it.
	 */
	public void setDBEmpresa (DB_Empresa db)
	{
		mDbe = db;
	}
	
	
	public DB_Empresa getDBEmpresa ()
	{
		return mDbe;
	}

	
    public void setOnDeleteCompletedListener(onDeleteCompletedListener eventListener) 
    {
        onDeleteCompleted = eventListener;
    }

    
    /**
     * Stores the key and starts the check task, then returns at once; the rest runs
     * asynchronously. Both tasks read the shared fields, so one DelDoc handles one document at a
     * time.
     */
    public void DeleteDoc(String ModuloOrigem, String Tipo, String Numero, String Ano, int NumReg_ST_CA_BA)
    {
    	mTipo = Tipo;
    	mNumero = Numero;
		mAno = Ano;
		mModuloOrigem = ModuloOrigem;
		mNumReg_ST_CA_BA = NumReg_ST_CA_BA;
    	
		// onPreExecute shows a ProgressDialog, so this call belongs on the UI thread.
		new CheckDeleteClosedDoc().execute();
    }
    
    
	/**
	 * Loads the document data into fields in the background, then applies the removal rules on the
	 * UI thread in onPostExecute.
	 */
	private class CheckDeleteClosedDoc extends AsyncTask<Void, Void, Boolean> {


		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			// Indeterminate dialog shown while the queries run.
			m_pgdialog= ProgressDialog.show(mctx, "Aguarde por Favor !" , "Verificações em Curso.", true);
			mLastErrorMsg = "";
		}
			
		
		@Override
		protected Boolean doInBackground(Void... nada) 
		{	
			DB_Empresa db;
			
			// Opens a private database only when none was supplied; the finally block closes only
			// that one.
			if (mDbe == null) 
			{
				db = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
				db.open();
			}
			else db = mDbe;
			
			boolean result = false; 
	
			try
			{

				// Parameter order must follow the ? placeholders: five Numero/Ano pairs for the
				// five joined movement tables, then Tipo for the Where clause, 11 values in all.
				ArrayList<String> Vals = new ArrayList<String>();
				Vals.add(mNumero);
				Vals.add(mAno);
				Vals.add(mNumero);
				Vals.add(mAno);
				Vals.add(mNumero);
				Vals.add(mAno);
				Vals.add(mNumero);
				Vals.add(mAno);
				Vals.add(mNumero);
				Vals.add(mAno);
				Vals.add(mTipo);


				// Starts from the type row in TabTipoMov and left-joins each movement table on the
				// same key. A table without the document yields the IfNull defaults ('', 0 or 'N')
				// instead of dropping the row.
				String sqlPesquisa = "Select TabTipoMov.TipoMovClassifica, TabTipoMov.ControloHash, TabTipoMov.CopiaDocumentoOriginal, TabTipoMov.Modulo, TabTipoMov.AfectaCaixa, \n" +
						"\n" +
						"TabTipoMov.AfectaBan, TabTipoMov.AfectaCli, TabTipoMov.AfectaFor, IfNull(MovCliente.Descricao,'') as CliDesc, \n" +
						"\n" +
						"IfNull(MovEnc.Descricao,'') as EncCliDesc, TabTipoMov.GuiaTransp, IfNull(MovCaixa.NomeEntidade,'') as CaixaEntidade, \n" +
						"\n" +
						"IfNull(MovBanco.Ordem,'') as BancoOrdem, IfNull(Clientes.Descricao,'')  as MovProEntidade, IfNull(MovCliente.Data,'') as MovCliData, \n" +
						"\n" +
						"IfNull(MovCliente.VersaoApp,'') as MovCliVersao, IfNull(MovEnc.Data,'') as MovEncData, IfNull(MovEnc.VersaoApp,'') as MovEncVersao, \n" +
						"\n" +
						"IfNull(MovEnc.IDEnc,'') as MovEncID, IfNull(MovProduto.Data,'') as MovProData, IfNull(MovCaixa.Data,'') as MovCaixaData,  \n" +
						"\n" +
						"IfNull(MovBanco.Data,'') as MovBancoData, IfNull(MovProduto.CliFor,'') as MovProCliFor, \n" +
						"\n" +
						"IfNull(MovCliente.Estado,'N') as MovCliEstado, IfNull(MovEnc.Estado,'N') as MovEncEstado, \n" +
						"\n" +
						"IfNull(MovCliente.CtrlTFS,0) as MovCliEnviou, IfNull(MovEnc.CtrlTFS,0) as MovEncEnviou, \n" +
						"\n" +
						"IfNull(MovCliente.AT_Enviou,0) as MovCli_AT_Enviou, IfNull(MovCliente.ATDocCodeID,'') as  MovCli_ATDocCodeID, \n" +
						"\n" +
						"IfNull(MovCaixa.Caixa,'') as Caixa, IfNull(MovBanco.Banco,'') as Banco, \n" +
						"\n" +
						"IfNull(MovBanco.Conta,'') as Conta, IfNull(MovBanco.NumeroOrigem,'') as MovBancoNumeroOrigem, \n" +
						"\n" +
						"IfNull(MovBanco.TipoOrigem,'') as MovBancoTipoOrigem, IfNull(MovBanco.AnoOrigem,'') as MovBancoAnoOrigem, \n" +
						"\n" +
						"IfNull(MovCliente.Hash_Elsif, '') as MovCli_HashElsif, IfNull(MovEnc.Hash_Elsif, '') as MovEnc_HashElsif, \n" +
						"\n" +
						"IfNull(MovCliente.RegistoServer,0) as MovCliServer, IfNull(MovCaixa.RegistoServer,0) as MovCaixaServer, \n" +
						"\n" +
						"IfNull(MovEnc.RegistoServer,0) as MovEncServer, IfNull(MovBanco.RegistoServer,0) as MovBancoServer, \n" +
						"\n" +
						"IfNull(MovProduto.RegistoServer,0) as MovProdutoServer \n" +
						"\n" +
						"from TabTipoMov \n" +
						"\n" +
						"Left Outer Join MovCliente on MovCliente.Tipo = TabTipoMov.Codigo and MovCliente.Numero=? and MovCliente.Ano=? \n" +
						"\n" +
						"Left Outer Join MovCaixa on MovCaixa.Tipo = TabTipoMov.Codigo and MovCaixa.Numero=? and MovCaixa.Ano=? \n" +
						"\n" +
						"Left Outer Join MovBanco on MovBanco.Tipo = TabTipoMov.Codigo and MovBanco.Numero=? and MovBanco.Ano=? \n" +
						"\n" +
						"Left Outer Join MovEnc on MovEnc.Tipo = TabTipoMov.Codigo and MovEnc.Numero=? and MovEnc.Ano=? \n" +
						"\n" +
						"Left Outer Join MovProduto on MovProduto.Tipo = TabTipoMov.Codigo  and MovProduto.Numero=? and MovProduto.Ano=? \n" +
						"\n" +
						"Left Outer Join Clientes on Clientes.Codigo = MovProduto.Terceiro and MovProduto.CliFor='C' \n" +
						"\n" +
						"Where TabTipoMov.Codigo=? Limit 1 ";

				// With Limit 1, the loop below runs at most once. If no type row matches mTipo,
				// the fields keep their earlier values.
				Cursor cursor = db.Database().rawQuery(sqlPesquisa, (String[]) Vals.toArray(new String[Vals.size()]));


				while(cursor.moveToNext())
				{
					// Example: a document present only in MovCliente with RegistoServer 1 gives
					// 1+0+0+0+0 = 1 and is refused later.
					mRegistoServer = cursor.getInt(cursor.getColumnIndex("MovCliServer")) + cursor.getInt(cursor.getColumnIndex("MovCaixaServer")) + cursor.getInt(cursor.getColumnIndex("MovEncServer")) + cursor.getInt(cursor.getColumnIndex("MovBancoServer")) + cursor.getInt(cursor.getColumnIndex("MovProdutoServer"));
					mModulo = cursor.getString(cursor.getColumnIndex("Modulo"));
					mAfectaCaixa = cursor.getString(cursor.getColumnIndex("AfectaCaixa"));
					mAfectaBan = cursor.getString(cursor.getColumnIndex("AfectaBan"));
					mAfectaCli = cursor.getString(cursor.getColumnIndex("AfectaCli"));
					mControloHash = cursor.getInt(cursor.getColumnIndex("ControloHash"));
					mCopiaDocOriginal = cursor.getInt(cursor.getColumnIndex("CopiaDocumentoOriginal"));
					mCaixa = cursor.getString(cursor.getColumnIndex("Caixa"));
					mBanco = cursor.getString(cursor.getColumnIndex("Banco"));
					mContaBan = cursor.getString(cursor.getColumnIndex("Conta"));
					mGuiaRemessa = cursor.getInt(cursor.getColumnIndex("GuiaTransp"));
					mMovBancoTipoOrigem = cursor.getString(cursor.getColumnIndex("MovBancoTipoOrigem"));
					mMovBancoNumOrigem = cursor.getString(cursor.getColumnIndex("MovBancoNumeroOrigem"));
					mMovBancoAnoOrigem = cursor.getString(cursor.getColumnIndex("MovBancoAnoOrigem"));
					mTipoMovClassifica = cursor.getString(cursor.getColumnIndex("TipoMovClassifica"));
					// Defaults to "N", so modules with no state column here (ST, CA, BA) never
					// fail the annulled check.
					mEstado = "N";


					// Only the CL, FC, ST, CA, BA and EC modules read entity name, date and
					// related columns, each from the table that owns the document.
					if (mModulo.equals("CL") || mModulo.equals("FC")) {
						mNomeEntidade = cursor.getString(cursor.getColumnIndex("CliDesc"));
						mData = cursor.getString(cursor.getColumnIndex("MovCliData"));
						mEstado = cursor.getString(cursor.getColumnIndex("MovCliEstado"));
						mEnviou = cursor.getInt(cursor.getColumnIndex("MovCliEnviou"));
						mWebS = cursor.getInt(cursor.getColumnIndex("MovCli_AT_Enviou"));
						mCliFor = "C";
						mVersao = cursor.getString(cursor.getColumnIndex("MovCliVersao"));
						mATDocCodeID = cursor.getString(cursor.getColumnIndex("MovCli_ATDocCodeID"));
						mHashElsif = cursor.getString(cursor.getColumnIndex("MovCli_HashElsif"));

					} else if (mModulo.equals("ST")) {

						mNomeEntidade = cursor.getString(cursor.getColumnIndex("MovProEntidade"));
						mData = cursor.getString(cursor.getColumnIndex("MovProData"));
						mCliFor = cursor.getString(cursor.getColumnIndex("MovProCliFor"));

					} else if (mModulo.equals("CA")) {

						mNomeEntidade = cursor.getString(cursor.getColumnIndex("CaixaEntidade"));
						mData = cursor.getString(cursor.getColumnIndex("MovCaixaData"));
						mCliFor = "E";

					} else if (mModulo.equals("BA")) {
						mNomeEntidade = cursor.getString(cursor.getColumnIndex("BancoOrdem"));
						mData = cursor.getString(cursor.getColumnIndex("MovBancoData"));
						mCliFor = "E";

					} else if (mModulo.equals("EC")) {

						mNomeEntidade = cursor.getString(cursor.getColumnIndex("EncCliDesc"));
						mData = cursor.getString(cursor.getColumnIndex("MovEncData"));
						mEstado = cursor.getString(cursor.getColumnIndex("MovEncEstado"));
						mEnviou = cursor.getInt(cursor.getColumnIndex("MovEncEnviou"));
						mCliFor = "C";
						mVersao = cursor.getString(cursor.getColumnIndex("MovEncVersao"));
						mEncID = cursor.getString(cursor.getColumnIndex("MovEncID"));
						mHashElsif = cursor.getString(cursor.getColumnIndex("MovEnc_HashElsif"));

					}
				}

				cursor.close();


				// Contagem dos movimentos de banco com a mesma origem

				cursor = db.Database().rawQuery("Select IfNull(Count(NumRegisto),0) as Contagem from MovBanco Where Tipo=? and Numero=? and Ano=? and NumRegisto <> ?", new String[]{mMovBancoTipoOrigem, mMovBancoNumOrigem, mMovBancoAnoOrigem, String.valueOf(mNumReg_ST_CA_BA)});

				// Counts bank rows carrying the same origin key, excluding the caller's own
				// record. Example: if the origin has two bank rows and one is mNumReg_ST_CA_BA,
				// the count is 1 and the document is treated as a transfer.
				while(cursor.moveToNext())
				{
					mContaReflex = cursor.getInt(cursor.getColumnIndex("Contagem"));
				}

				cursor.close();

				cursor = null;


				// Caso seja Guia de Remessa, devemos verificar se está associado a algum documento de faturação

				if (mGuiaRemessa == 1)
				{
					// Uses mData from the first query as DataGuia, so that query must run first.
					// Only local lines (RegistoServer 0) are counted.
					cursor = db.Database().rawQuery("Select IfNull(Count(NumRegisto),0) as Contagem from MovProduto Where IfNull(RegistoServer,0) = 0 and TipoGuia=? and NumGuia=? and DataGuia=?", new String[]{mTipo, mNumero, mData});

					while(cursor.moveToNext())
					{
						mGuiaRemessaCountMovPro = cursor.getInt(cursor.getColumnIndex("Contagem"));
					}

					cursor.close();

					cursor = null;
				}


				// Pesquisar se este documento está atribuido

				mLinhasAtrib = new ArrayList<LinhasAtribui>();
				// Cleared before each check so messages from a previous document do not carry
				// over.
				mListaAtrib.setLength(0);

				// Lists only attributions whose target has no MovCliente row or has Estado "N", so
				// annulled targets are ignored.
				sqlPesquisa = "Select v_Atribui.AtribTipo, v_Atribui.AtribNum, v_Atribui.AtribAno, v_Atribui.Valor, TabTipoMov.TipoMovClassifica, IfNull(MovTerceiro.Estado,'N') " +
						" From v_Atribui " +
						" Left Outer Join TabTipoMov on TabTipoMov.Codigo = v_Atribui.AtribTipo " +
						" Left Outer Join MovCliente as MovTerceiro on MovTerceiro.Tipo = v_Atribui.AtribTipo and MovTerceiro.Numero = v_Atribui.AtribNum and MovTerceiro.Ano = v_Atribui.AtribAno " +
						" Where v_Atribui.Tipo=? and v_Atribui.Numero=? and v_Atribui.Ano=? and IfNull(MovTerceiro.Estado,'N')='N' ";

				cursor = db.Database().rawQuery(sqlPesquisa, new String[]{mTipo, mNumero, mAno});

				// The header is appended only when at least one row exists, so an empty
				// mListaAtrib means there is nothing to show or block.
				if (cursor.getCount() > 0)
				{
					mListaAtrib.append("O documento que está a tentar anular já foi atribuido aos seguintes documentos:");

					while(cursor.moveToNext())
					{
						mListaAtrib.append("\n" + cursor.getString(cursor.getColumnIndex("AtribTipo")) + " " + cursor.getString(cursor.getColumnIndex("AtribAno")) + "/" + cursor.getString(cursor.getColumnIndex("AtribNum")));

						LinhasAtribui linha = new LinhasAtribui();

						linha.Tipo = cursor.getString(cursor.getColumnIndex("AtribTipo"));
						linha.Numero = cursor.getString(cursor.getColumnIndex("AtribNum"));
						linha.Ano = cursor.getString(cursor.getColumnIndex("AtribAno"));
						linha.Valor = cursor.getDouble(cursor.getColumnIndex("Valor"));

						mLinhasAtrib.add(linha);
					}
				}

				cursor.close();


				// Example: ControloHash 1 and CopiaDocumentoOriginal 0 sum to 1, giving false, so
				// rows are annulled; 0 and 0 give true, so rows are deleted.
				mEliminaMesmo = ((mControloHash + mCopiaDocOriginal) == 0);

				result = true;
			
			} 
			
			catch (SQLException e) 
			{
				e.printStackTrace();
				mLastErrorMsg = e.getMessage();
			}
			
			finally
			{
		 		// Closes only a database this task opened itself.
		 		if (mDbe == null && db.Database().isOpen()) db.close();
			}
			
			
			return result;
		}
		
		
		@Override
		protected void onPostExecute(Boolean result)
		{
	    	super.onPostExecute(result);

	    	// Dismissed before any alert or toast so the dialog does not cover them.
	    	m_pgdialog.dismiss();
	    	
	        if (mLastErrorMsg.trim().length() != 0)
	        {
				Toast toast = Toast.makeText(mctx, "Ocorreu uma excepção na eliminação do documento\n" + mLastErrorMsg, Toast.LENGTH_LONG);
				toast.show();
	        }


	    	// No rule is evaluated after a failed query.
	    	if (!result) return;


	        //************************
    		// Préviamente Verificar se o documento pode ser eliminado
    		//************************
    		
    		boolean podeEliminar = true;
    		
			// Collects one newline-separated line per failed rule so that all reasons are shown
			// together.
			StringBuilder msgPodeEliminar = new StringBuilder();


			//************************
			// Verificar se é proveniente dos dados da sede
			//************************

			if (mRegistoServer > 0)
			{
				// This refusal and the next two blocks show their own alert, report false to the
				// listener and stop before the accumulated rules run.
				new Alert(mctx).ShowInfoAlert("Eliminação de documentos","Este documento é proveniente dos dados da sede\nNão pode anular!","Ok");

				if (thisInstance.onDeleteCompleted != null) thisInstance.onDeleteCompleted.onDeleteCompleted(false, mTipo, mNumero, mAno);

				return;
			}


    		//************************
    		// Verificar se o documento já tem estado anulado
    		//************************
			
			if (!mEstado.equals("N"))
			{
				podeEliminar = false;
				
				new Alert(mctx).ShowInfoAlert("Eliminação de documentos","O documento selecionado já se encontra anulado!","Ok");

				if (thisInstance.onDeleteCompleted != null) thisInstance.onDeleteCompleted.onDeleteCompleted(false, mTipo, mNumero, mAno);

				return;
			}
			
			// For requests coming from CA, BA or ST, every branch refuses. Only the transfer
			// branch names the origin document in its message.
			if (mModuloOrigem.equals("CA") || mModuloOrigem.equals("BA") || mModuloOrigem.equals("ST"))
			{
				if (mMovBancoTipoOrigem.equals(""))
				{
					
					new Alert(mctx).ShowInfoAlert("Eliminação de documentos","O documento selecionado não pode ser eliminado por ser uma reflexão de um documento registado noutro módulo","Ok").show();

					if (thisInstance.onDeleteCompleted != null) thisInstance.onDeleteCompleted.onDeleteCompleted(false, mTipo, mNumero, mAno);

					return;
				}

				else if (mContaReflex > 0)
				{
					new Alert(mctx).ShowInfoAlert("Eliminação de documentos","O documento indicado não pode ser eliminado por ser parte de uma transferência!\nPara eliminr este documento, elimine a sua origem\nO documento de origem é " + mMovBancoTipoOrigem + " Nº." + mMovBancoNumOrigem + " de " + mMovBancoAnoOrigem + ".","Ok").show();

					if (thisInstance.onDeleteCompleted != null) thisInstance.onDeleteCompleted.onDeleteCompleted(false, mTipo, mNumero, mAno);

					return;
				}

				else
				{
					new Alert(mctx).ShowInfoAlert("Eliminação de documentos","O documento selecionado não pode ser eliminado por ser uma reflexão de um documento registado noutro módulo","Ok").show();

					if (thisInstance.onDeleteCompleted != null) thisInstance.onDeleteCompleted.onDeleteCompleted(false, mTipo, mNumero, mAno);

					return;
				}
			}
			
			//************************
    		// Pesquisar os acessos do utilizador a Caixa/Banco
    		//************************
			
			
			String majMsg = "";
			

			// An empty result from AcessoCaixaBanco counts as no access. The caixa, bank and
			// account checks are independent, and each adds its own line.
			if (mCaixa.length() > 0 && FuncoesVerba.AcessoCaixaBanco (mctx, mCaixa, "", "", "caixa", false).equals("")) 
			{
				podeEliminar = false;
				majMsg = "Não pode eliminar movimentos para o caixa " + mCaixa + ".";
				msgPodeEliminar.append(majMsg);

			}
			
			
			if (mBanco.length() > 0 && FuncoesVerba.AcessoCaixaBanco (mctx, "", mBanco, "", "banco", false).equals("")) 
			{
				podeEliminar = false;
				majMsg = "Não pode eliminar movimentos para o banco " + mBanco + ".";

				if (msgPodeEliminar.length() > 0) msgPodeEliminar.append("\n");

				msgPodeEliminar.append(majMsg);
			}
			
			
			if (mBanco.length() > 0 && mContaBan.length() > 0 && FuncoesVerba.AcessoCaixaBanco (mctx, "", mBanco, mContaBan, "conta", false).equals("")) 
			{
				podeEliminar = false;
				majMsg = "Não pode eliminar movimentos para o banco " + mBanco +  ", conta " + mContaBan + ".";

				if (msgPodeEliminar.length() > 0) msgPodeEliminar.append("\n");

				msgPodeEliminar.append(majMsg);
			}
			
			
    		//************************
    		// Verificar se podemos ou não alterar o movimento de acordo com os limites de data
    		//************************
			
			
			RetDiversos retDiv = FuncoesVerba.VerDatas(mData);
			
			// VerDatas judges mData against the date limits, and its message is appended
			// unchanged.
			if (retDiv.boolResult == false)
			{
				podeEliminar = false;
				
				if (msgPodeEliminar.length() > 0) msgPodeEliminar.append("\n");

				msgPodeEliminar.append(retDiv.retMsg);
			}
			
    		//************************
    		// Caso seja um documento que já tenha sido reportado à AT não o deixar eliminar 
    		//************************

			
			if (mEnviou == 1)
			{
				podeEliminar = false;
				majMsg = "O documento já foi reportado à AT";
				
				if (msgPodeEliminar.length() > 0) msgPodeEliminar.append("\n");

				msgPodeEliminar.append(majMsg);
			}
			
			
			
			// A web-service send blocks removal only for non-transport documents; for transport
			// documents the return code is shown in the confirmation instead.
			if (!FuncoesVerba.IsDocTransporte(mTipoMovClassifica))
			{
				if (mWebS == 1)
				{
					podeEliminar = false;
					majMsg = "O documento já foi enviado (WebService) à AT";

					if (msgPodeEliminar.length() > 0) msgPodeEliminar.append("\n");

					msgPodeEliminar.append(majMsg);
				}
			}
			

    		//************************
    		// Caso seja uma guia de remessa e já tenha associado o seu registo de faturação, não o pode eliminar 
    		//************************
			
			
			if (mGuiaRemessa == 1)
			{
				// Applies only to remittance guides; any linked local billing line refuses
				// removal.
				if (mGuiaRemessaCountMovPro > 0)
				{
					podeEliminar = false;
					
					majMsg = "Existem documentos de faturação ligados a esta Guia de Remessa";
					if (msgPodeEliminar.length() > 0) msgPodeEliminar.append("\n");

					msgPodeEliminar.append(majMsg);
				}
			}

			
    		//************************
    		// Caso seja um documento reflectido, pesquisar a partir da Caixa/Banco para se saber se o documento está atrbuido 
    		//************************
			
			
    		if (mModulo.equals("CA") || mModulo.equals("BA"))
    		{
    			// For documents whose type module is CA or BA, the helper decides from both
    			// modules, the key and the bank origin; a false result adds its message.
    			RetDiversos retRef = FuncoesVerba.Pode_Eliminar_Documento_Reflectido (mModuloOrigem, mModulo, mTipo, mNumero, mAno, mMovBancoTipoOrigem, mMovBancoNumOrigem, mMovBancoAnoOrigem);
    			
    			if (!retRef.boolResult)
    			{
    				podeEliminar = false;
    				majMsg = retRef.retMsg;
    				
    				if (msgPodeEliminar.length() > 0) msgPodeEliminar.append("\n");

					msgPodeEliminar.append(majMsg);
    			}
    		}
    		
    		
    		
    		//************************
    		// Caso o documento não tenha hashs siginifca que foi produzido numa versão < 1.0.133
    		//************************
    		
    		
			if (!mEliminaMesmo)
			{
				// Only when rows would be annulled do CL, FC, FO and FF documents need a version
				// at or above the threshold.
				if ((mModulo.equals("CL") || mModulo.equals("FC") || mModulo.equals("FO") || mModulo.equals("FF")))
				{
					// Lexical string comparison, so versions must be stored at this fixed width.
					// For example, "000100000132" sorts below the threshold and is refused.
					if (mVersao.compareTo("000100000133") < 0)
					{
						podeEliminar = false;
						majMsg = "Não pode eliminar documentos produzidos em versões anteriores à versão 1.0.133";
						
						if (msgPodeEliminar.length() > 0) msgPodeEliminar.append("\n");

						msgPodeEliminar.append(majMsg);
					}
				}
			}

			
			// When NaoEliminaFacAtribNC is 1, FT, FS and FR documents with open attributions are
			// refused. Otherwise the attribution list is only shown as a warning below.
			if (MainMod.config_ParamGeral_Div.NaoEliminaFacAtribNC == 1 && (mTipoMovClassifica.equals("FT") || mTipoMovClassifica.equals("FS") || mTipoMovClassifica.equals("FR")))
			{
				
				if (mListaAtrib.length() > 0)
				{
					podeEliminar = false;
					
					majMsg = mListaAtrib.toString();
					if (msgPodeEliminar.length() > 0) msgPodeEliminar.append("\n");

					msgPodeEliminar.append(majMsg);
				}
			}
			
			
        	//************************
        	// Mostrar Dados ao utilizador antes da eliminação
        	//************************
    		
			StringBuilder msg = new StringBuilder();
			
			// Builds informational lines for the confirmation: caixa reflection, the web-service
			// code of transport documents, and attributions. None of them blocks removal.
			if (!mAfectaCaixa.equals("NA"))
			{
				msg.append("Documento com reflexão em Caixa!");
			}

			if (FuncoesVerba.IsDocTransporte(mTipoMovClassifica))
			{
				if (mWebS == 1)
				{
					if (msg.length() > 0) msg.append("\n");
					msg.append("O documento já foi enviado (WebService) à AT. (Código Retorno: " + mATDocCodeID + ")");			
				}
			}

			if (mListaAtrib.length() > 0)
			{
				if (msg.length() > 0) msg.append("\n");
				
				msg.append(mListaAtrib);
			}
				
			
    		//************************
    		// Caso não possa eliminar, mostrar o motivo e sair
    		//************************
			
			if (podeEliminar == false)
			{
				// Shows every collected reason at once; no delete task is started.
				Alert alert = new Alert(mctx);
				alert.ShowInfoAlert("Não é possível anular o documento", msgPodeEliminar.toString(), "Ok").show();

				return;
			}
			
			
			// The confirmation dialog returns the reason that the delete task stores in
			// Estado_Motivo when it annuls rows.
			new Dlg_AlertDelete (mctx, mTipo, mNumero, mAno, mNomeEntidade, msg.toString(), mEliminaMesmo).setOnDeleteAlertListener(new Dlg_AlertDelete.onDeleteAlertListener() {
				
					@Override
					public void onDeleteAlert(boolean result, String tipo, String numero, String ano, String mMotivo) {
						
						// Only a confirmed dialog starts the delete task, which runs with the
						// fields loaded by this check.
						if (result == true) new DeleteClosedDoc (mMotivo).execute();
			 		}
			 	});

		}

	}
	
	
	/**
	 * Applies the removal in one transaction, using the module, flags and attributions loaded by
	 * CheckDeleteClosedDoc.
	 */
	private class DeleteClosedDoc extends AsyncTask<Void, Void, Boolean> 
	{
		/**
		 * Reason from the confirmation dialog, written to Estado_Motivo on annulled rows.
		 */
		private String mMotivo = "";
		
		
		public DeleteClosedDoc(String Motivo)
		{
			mMotivo = Motivo;
		}


		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			mLastErrorMsg = "";
		}
			
		
		@Override
		protected Boolean doInBackground(Void... nada) 
		{
			DB_Empresa db;
			
			if (mDbe == null) 
			{
				db = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
				db.open();
			}
			else db = mDbe;
			
			boolean result = false;
	
			try
			{
				// Flags chosen by mModulo: FC touches client and stock rows, CL client rows, ST
				// stock rows, CA and BA their own table plus the other one when they reflect
				// there, and EC the order header and lines. Example: a BA document with
				// AfectaCaixa "NA" updates MovBanco only.
				int updCliente = 0;
				int updProduto = 0;
				int updCaixa = 0;
				int updBanco = 0;
				int updEnc = 0;
				int updEncLin = 0;
				
				if (mModulo.equals("FC"))
				{
					updCliente = 1;
					updProduto = 1;
				}
				else if (mModulo.equals("CL"))
				{
					updCliente = 1;
				}
				else if (mModulo.equals("ST"))
				{
					updProduto = 1;
				}
				else if (mModulo.equals("CA"))
				{
					if (mAfectaBan.equals("NA")) updCaixa = 1;
					else 
					{
						updCaixa = 1;
						updBanco = 1;
					}
				}
				else if (mModulo.equals("BA"))
				{
					if (mAfectaCaixa.equals("NA")) updBanco = 1;
					else 
					{
						updCaixa = 1;
						updBanco = 1;
					}
				}
				else if (mModulo.equals("EC"))
				{
					updEnc = 1;
					updEncLin = 1;
				}
				
				// Invoicing modules also process the caixa and bank movements generated from them
				// when the type reflects there.
				if (mModulo.equals("CL") || mModulo.equals("FC") || mModulo.equals("FO") || mModulo.equals("FF"))
				{
					if (!mAfectaBan.equals("NA")) updBanco = 1;
					if (!mAfectaCaixa.equals("NA")) updCaixa = 1;
				}
				
				
				// Everything from here to setTransactionSuccessful is one transaction. If it is
				// not marked successful, endTransaction in finally rolls it back.
				db.Database().beginTransaction();

				
				// The document key, reused as the selection arguments of every single-key update
				// and delete.
				String[] Vars = new String[]{mTipo, mNumero, mAno};
				

				
				//********************************************
				//	Mover os produtos 
				//********************************************
					
				
				if (updProduto != 0)
				{
				
					// Lines are loaded into a list, and the cursor is closed before any stock
					// update runs.
					ArrayList<LinhaUpdate> listLin = new ArrayList<LinhaUpdate>();
					
				
					//********************************************
					//	Obter as linhas que afectam movimentar Produtos
					//********************************************
					
					Cursor cursor = db.Database().rawQuery("Select Codigo, Ref0, Ref1, RefDtValidade, QuantNormal, AfectaStk from MovProduto Where Tipo=? and Numero=? and Ano=?", Vars);

					while(cursor.moveToNext())
					{
						LinhaUpdate linha = new LinhaUpdate();
						
						linha.Codigo = cursor.getString(cursor.getColumnIndex("Codigo"));
						linha.Ref0 = cursor.getString(cursor.getColumnIndex("Ref0"));
						linha.Ref1 = cursor.getString(cursor.getColumnIndex("Ref1"));
						linha.RefDtValidade = cursor.getString(cursor.getColumnIndex("RefDtValidade"));
						linha.QuantNormal = cursor.getDouble(cursor.getColumnIndex("QuantNormal"));
						linha.AfectaStk = cursor.getString(cursor.getColumnIndex("AfectaStk"));

						listLin.add(linha);
					}
					
					cursor.close();
					
					
					
					//********************************************
					//	Voltar atrás com os movimentos 
					//********************************************
					
					for (LinhaUpdate linha : listLin)
					{

						// Reverses each line's stock effect: S+ and E- pass the quantity as is,
						// while S- and E+ pass it negated, so an S- line of 3 passes -3. Other
						// AfectaStk values are skipped. This runs in both the annul and delete
						// paths.
						if (linha.AfectaStk.equals("S+") || linha.AfectaStk.equals("E-"))
						{
							FuncoesVerba.UpdateProdutosExistencias(db, linha.Codigo, linha.Ref0, linha.Ref1, linha.RefDtValidade, linha.QuantNormal);
						}
						else if (linha.AfectaStk.equals("S-") || linha.AfectaStk.equals("E+"))
						{
							FuncoesVerba.UpdateProdutosExistencias(db, linha.Codigo, linha.Ref0, linha.Ref1, linha.RefDtValidade, linha.QuantNormal * -1);
						}
						
					}
					
				}
				

				if (!mEliminaMesmo)
				{
					// One timestamp shared by every row marked in this run.
					java.util.GregorianCalendar calendar = new java.util.GregorianCalendar();
					ContentValues contentvaluesTemp = new ContentValues();
					// Rows are kept and marked annulled with date, user and reason.
					contentvaluesTemp.put("Estado", "A");
					contentvaluesTemp.put("Estado_DataSys", Funcoes.string_getCalendarDate(calendar, "yyyy-MM-dd HH:mm:ss"));
					contentvaluesTemp.put("Estado_Utilizador", MainMod.config_ExportVendedores.UtilAssoc);
					contentvaluesTemp.put("Estado_Motivo", mMotivo);
					
					if (updCliente != 0) 
					{
						db.Database().update("MovCliente", contentvaluesTemp, "Tipo=? and Numero=? and Ano=?", Vars);
						db.Database().update("ImpostosMovTerceiro", contentvaluesTemp, "Tipo=? and Numero=? and Ano=?", Vars);
					}

					if (updProduto != 0) 
					{
						db.Database().update("MovProduto", contentvaluesTemp, "Tipo=? and Numero=? and Ano=?", Vars);
						db.Database().update("HistoricoGuias", contentvaluesTemp, "Tipo=? and Numero=? and Ano=?", Vars);
						db.Database().update("ImpostosMovProduto", contentvaluesTemp, "Tipo=? and Numero=? and Ano=?", Vars);
					}
					
					if (updCaixa != 0) 
					{
						db.Database().update("MovCaixa", contentvaluesTemp, "Tipo=? and Numero=? and Ano=?", Vars);
					}
					
					if (updBanco != 0)
					{
						// For a bank document its own rows are marked; for other modules, the bank
						// rows created from this document are found through their origin columns.
						if (mModulo.equals("BA"))
						{
							db.Database().update("MovBanco", contentvaluesTemp, "Tipo=? and Numero=? and Ano=?", Vars);
						}
						else
						{
							// Movimentos de banco cuja origem é este documento
							db.Database().update("MovBanco", contentvaluesTemp, "TipoOrigem=? and NumeroOrigem=? and AnoOrigem=?", Vars);
						}
					}
					
					if (updEnc != 0) 
					{
						db.Database().update("MovEnc", contentvaluesTemp, "Tipo=? and Numero=? and Ano=?", Vars);
					}
					
					if (updEncLin != 0) 
					{
						db.Database().update("MovEncLin", contentvaluesTemp, "Tipo=? and Numero=? and Ano=?", Vars);
					}
					


	        		//***************************
	        		//** Se houver um documento que esteja atribuido, a atribuicao deve ser atualizada a Anulado e o SaldoDoc reposto 
	        		//***************************
					
					if (mModulo.equals("FC") || mModulo.equals("CL") || mModulo.equals("FF") || mModulo.equals("FO"))
					{
						// Updates será para Atribui com Estado igual a A
						ContentValues valuesUpdate = new ContentValues();
						valuesUpdate.put("Estado", "A");  
						valuesUpdate.put("Estado_DataSys", Funcoes.string_getCalendarDate(calendar, "yyyy-MM-dd HH:mm:ss"));
						valuesUpdate.put("Estado_Utilizador", MainMod.config_ExportVendedores.UtilAssoc);

						String[] sqlVars = new String[3];

						// mLinhasAtrib is filled by CheckDeleteClosedDoc, so that task must have
						// run first. The attribution between this document and each target is
						// annulled in both directions, and the target's SaldoDoc grows by Valor,
						// for example from 0 to 50 when Valor is 50.
						for (LinhasAtribui linha : mLinhasAtrib)
						{
							sqlVars = new String[]{mTipo, mNumero, mAno, linha.Tipo, linha.Numero, linha.Ano};
							String[] sqlVarsInv = new String[]{linha.Tipo, linha.Numero, linha.Ano, mTipo, mNumero, mAno};

							db.Database().update("Atribui", valuesUpdate, "Tipo0=? and Num0=? and Ano0=? and Tipo1=? and Num1=? and Ano1=?", sqlVars);
							db.Database().update("Atribui", valuesUpdate, "Tipo0=? and Num0=? and Ano0=? and Tipo1=? and Num1=? and Ano1=?", sqlVarsInv);

							db.Database().update("AtribuiIvaCaixa", valuesUpdate, "Tipo0=? and Num0=? and Ano0=? and Tipo1=? and Num1=? and Ano1=?", sqlVars);
							db.Database().update("AtribuiIvaCaixa", valuesUpdate, "Tipo0=? and Num0=? and Ano0=? and Tipo1=? and Num1=? and Ano1=?", sqlVarsInv);


							// Params follow the placeholders: the amount first, then the target
							// key.
							Object[] Params = new Object[]{linha.Valor, linha.Tipo, linha.Numero, linha.Ano};

							// Repor SaldoDoc se for Cliente ou Fornecedor
							if (mModulo.equals("FC") || mModulo.equals("CL"))
							{
								// CL and FC targets live in MovCliente; FO and FF targets live in
								// MovFornece.
								db.Database().execSQL("Update MovCliente Set SaldoDoc=SaldoDoc+? Where Tipo=? and Numero=? and Ano=?", Params);
							}
							else if (mModulo.equals("FO") || mModulo.equals("FF"))
							{
								db.Database().execSQL("Update MovFornece Set SaldoDoc=SaldoDoc+? Where Tipo=? and Numero=? and Ano=?", Params);
							}
						}

					}
					

					
				}
				else     // Eliminar de todo
				{
					if (updCliente != 0) 
					{
						// Rows are removed outright instead of being marked.
						db.Database().delete("MovCliente", "Tipo=? and Numero=? and Ano=?", Vars);
						db.Database().delete("ImpostosMovTerceiro", "Tipo=? and Numero=? and Ano=?", Vars);
					}
					

					if (updProduto != 0) 
					{
						db.Database().delete("MovProduto", "Tipo=? and Numero=? and Ano=?", Vars);
						db.Database().delete("ImpostosMovProduto", "Tipo=? and Numero=? and Ano=?", Vars);
					}
					
					if (updCaixa != 0)
					{
						db.Database().delete("MovCaixa", "Tipo=? and Numero=? and Ano=?", Vars);
					}
					
					if (updBanco != 0)
					{
						if (mModulo.equals("BA"))
						{
							db.Database().delete("MovBanco", "Tipo=? and Numero=? and Ano=?", Vars);
						}
						else
						{
							// Movimentos de banco cuja origem é este documento
							db.Database().delete("MovBanco", "TipoOrigem=? and NumeroOrigem=? and AnoOrigem=?", Vars);
						}
					}
					
					if (updEnc != 0) 
					{
						db.Database().delete("MovEnc", "Tipo=? and Numero=? and Ano=?", Vars);
					}
					
					if (updEncLin != 0) 
					{
						db.Database().delete("MovEncLin", "Tipo=? and Numero=? and Ano=?", Vars);
					}
					

					
	        		//***************************
	        		//** Se houver um documento que esteja atribuido, a atribuicao deve ser eliminada e o SaldoDoc reposto 
	        		//***************************
					
					if (mModulo.equals("FC") || mModulo.equals("CL") || mModulo.equals("FF") || mModulo.equals("FO"))
					{

						String[] sqlVars = new String[3];

						for (LinhasAtribui linha : mLinhasAtrib)
						{
							sqlVars = new String[]{mTipo, mNumero, mAno, linha.Tipo, linha.Numero, linha.Ano};
							String[] sqlVarsInv = new String[]{linha.Tipo, linha.Numero, linha.Ano, mTipo, mNumero, mAno};

							// Attribution rows in both directions are removed, and each target's
							// SaldoDoc is restored by Valor, as in the annul path.
							db.Database().delete("Atribui", "Tipo0=? and Num0=? and Ano0=? and Tipo1=? and Num1=? and Ano1=?", sqlVars);
							db.Database().delete("Atribui", "Tipo0=? and Num0=? and Ano0=? and Tipo1=? and Num1=? and Ano1=?", sqlVarsInv);

							db.Database().delete("AtribuiIvaCaixa", "Tipo0=? and Num0=? and Ano0=? and Tipo1=? and Num1=? and Ano1=?", sqlVars);
							db.Database().delete("AtribuiIvaCaixa", "Tipo0=? and Num0=? and Ano0=? and Tipo1=? and Num1=? and Ano1=?", sqlVarsInv);

							Object[] Params = new Object[]{linha.Valor, linha.Tipo, linha.Numero, linha.Ano};

							// Repor SaldoDoc se for Cliente ou Fornecedor
							if (mModulo.equals("FC") || mModulo.equals("CL"))
							{
								db.Database().execSQL("Update MovCliente Set SaldoDoc=SaldoDoc+? Where Tipo=? and Numero=? and Ano=?", Params);
							}
							else if (mModulo.equals("FO") || mModulo.equals("FF"))
							{
								db.Database().execSQL("Update MovFornece Set SaldoDoc=SaldoDoc+? Where Tipo=? and Numero=? and Ano=?", Params);
							}
						}

					}

					
				}
					
				

				// Removes the document's Tbc_Movimentos rows in both the annul and delete paths.
				db.Database().delete("Tbc_Movimentos", "Tipo=? and Numero=? and Ano=?", Vars);
		

		        //*********************************************************
				//** Confirmar a transação apenas se a verificação do QRCode o permitir
				//** e, nesse caso, efetuar a devolução
				//********************************************************
				
				result = FuncoesVerba.QRCode_Check(db, mTipo, mNumero, mAno, false);
				// The QRCode_Check result decides the commit. On false, nothing is marked
				// successful, so every change above is rolled back and the message is shown as a
				// toast.
				if (result)         
				{
					db.Database().setTransactionSuccessful();      

					// Runs while the transaction is still open, after it has been marked
					// successful and before endTransaction commits it.
					MainMod.Devolucao(mctx, mTipo, mNumero, mAno);
				}
				else mLastErrorMsg = "Não foi possível gerar o código QR do documento.";
				
			}
			
			catch (SQLException e) 
			{
				e.printStackTrace();
				mLastErrorMsg = e.getMessage();
			}

			catch (Exception e) 
			{
				// Other exceptions are only printed; mLastErrorMsg stays empty, so no toast
				// appears.
				e.printStackTrace();
			}
			
			finally
			{
				// Ends the transaction in every case: it commits when marked successful and
				// otherwise rolls back.
				if (db.Database().inTransaction()) db.Database().endTransaction();
				
		 		if (mDbe == null && db.Database().isOpen()) db.close();
			}
			
			
			return result;
		}
		
		
		@Override
		protected void onPostExecute(Boolean result)
		{
	    	super.onPostExecute(result);
	    
	        if (mLastErrorMsg.trim().length() != 0)
	        {
				Toast toast = Toast.makeText(mctx, "Ocorreu uma excepção na eliminação do documento\n" + mLastErrorMsg, Toast.LENGTH_LONG);
				toast.show();
	        }

	        // Reports the outcome with the document key; result holds the QRCode_Check value
	        // unless an exception came before it.
	        if (thisInstance.onDeleteCompleted != null) thisInstance.onDeleteCompleted.onDeleteCompleted(result, mTipo, mNumero, mAno);
	        
		}

	}
	
	
}
