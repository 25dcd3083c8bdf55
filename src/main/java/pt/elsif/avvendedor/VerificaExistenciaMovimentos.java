/*
 * Checks in the background whether the local company database still holds records not yet sent to
 * the server, and reports the outcome to a listener. Verifica starts an AsyncTask that shows a
 * progress dialog, runs a series of count queries, then dismisses the dialog and calls the
 * listener. The listener receives three things: whether anything unsent exists, whether an open
 * document or open order was among the findings, and a message. The outer object and the task
 * share m_lastError and the listener, which is read only when the task finishes.
 */
package pt.elsif.avvendedor;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

public class VerificaExistenciaMovimentos
{
    ProgressDialog dialog;
    private Context m_ctx;
    /**
     * Message for the last check that matched, or the exception text on failure. It is never
     * cleared between runs, so a run that finds nothing passes on the previous run's message, or
     * null on the first run.
     */
    private String m_lastError;
    public interface onVerifiedListener{
  	  /**
  	   * The first argument receives whether any unsent records were found, whatever its name says.
  	   */
  	  public abstract void onVerified(boolean changedWSIAddress,
  			  boolean temDocsAbertos, String message);
  	}
  	private onVerifiedListener onVerified= null;
  	VerificaExistenciaMovimentos thisInstance;


    public VerificaExistenciaMovimentos(Context _ctx) {
  	  super();
  	  m_ctx = _ctx;
  	  thisInstance = this;
    }
   
    public void setOnVerifiedListener(onVerifiedListener _onVerified){
  	  onVerified = _onVerified;
    }
    
    /**
     * Each call creates a new task, because an AsyncTask instance can execute only once; the
     * result arrives later through the listener.
     */
    public void Verifica(){
  		new AT_VerificaMovimentos().execute();
    }
  
    private class AT_VerificaMovimentos extends AsyncTask<Void, Void, Boolean>{
  	  /**
  	   * Set when open invoices or open orders are found, and passed as the second listener
  	   * argument.
  	   */
  	  boolean TemDocsAbertos = false;
  	  ProgressDialog dialog = new ProgressDialog(m_ctx);
  
  	  @Override
  	  protected Boolean doInBackground(Void... params) {
  		  // verifica se existem movimentos ainda não enviados ao servidor
  		  
  		  boolean existemMovimentos = false;
  		  
  		  DB_Empresa dbEmpresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
  		  try{
  			  // Open invoices are customer ('C') product movements of the associated user that are
  			  // not closed (Fechado='N') and have no server registration; a null RegistoServer
  			  // counts as 0.
  			  dbEmpresa.open();
  			  //Primeiro Verifica documentos em aberto
  			  Cursor cr = dbEmpresa.Database().rawQuery("select count(NumRegisto) as conta " +
  			  		" from MovProduto Where  MovProduto.Utilizador=? and MovProduto.CliFor='C'  " +
  			  		" and MovProduto.Fechado='N' and IFNull(MovProduto.RegistoServer,0)=0 ", 
  					  new String[]{MainMod.config_ExportVendedores.UtilAssoc});
  			  if(cr!=null){
  				  if(cr.moveToFirst()&& FuncoesDB.ci(cr, "conta")>0){
  					  m_lastError = "Tem Documentos de Faturação em Aberto";
					  this.TemDocsAbertos = true;
					  existemMovimentos = true;
  				  }
  				  cr.close();
  			  }
  			  //Verifica encomendas em aberto
  			  cr = dbEmpresa.Database().rawQuery("select count(NumRegisto) as conta " +
 			  		" from MovEncLin Where  MovEncLin.Utilizador=? and MovEncLin.CliFor='C' " +
 			  		" and Length(MovEncLin.Numero)=0 and IFNull(MovEncLin.RegistoServer,0)=0 ", 
 					  new String[]{MainMod.config_ExportVendedores.UtilAssoc});
 			  // Open orders are that user's customer order lines with an empty Numero that were
 			  // never sent.
 			  if(cr!=null){
 				  if(cr.moveToFirst()&& FuncoesDB.ci(cr, "conta")>0){
 					  m_lastError = "Tem Encomendas em Aberto";
 					  this.TemDocsAbertos = true;
 					  existemMovimentos = true;
 				  }
 				  cr.close();
 			  }
 			  //depois verifica movimentos efetuados em clientes
 			  cr = dbEmpresa.Database().rawQuery("select count(NumRegisto) as conta " +
 					" from MovCliente Where ifnull(registoserver,0)=0",
 					null);
 			  // Client movements are checked unconditionally. If an open document and a client
 			  // movement both exist, the message ends up as the client one while TemDocsAbertos
 			  // stays true.
 			  if(cr!=null){
 				  if(cr.moveToFirst()&& FuncoesDB.ci(cr, "conta")>0){
 					  m_lastError = "Tem Movimentos efectuados em Clientes";
 					  existemMovimentos = true;
 				  }
 				  cr.close();
 			  }
 			  //depois verifica movimentos efetuados em Produtos
  			  if(!existemMovimentos){
	 			 // From here on, each check runs only while nothing has been found, so the first
	 			 // matching table decides the message. For example, unsent MovCaixa and Clientes
	 			 // rows together give the cash message.
	 			 cr = dbEmpresa.Database().rawQuery("select count(NumRegisto) as conta " +
						" from MovProduto Where ifnull(registoserver,0)=0",
						null);
				  if(cr!=null){
					  if(cr.moveToFirst()&& FuncoesDB.ci(cr, "conta")>0){
						  m_lastError = "Tem Movimentos efectuados em Produtos";
						  existemMovimentos = true;
					  }
				      cr.close();
  			      }
  			  }
 			  if(!existemMovimentos){
 				 cr = dbEmpresa.Database().rawQuery("select count(NumRegisto) as conta " +
							" from MovEncLin Where ifnull(registoserver,0)=0",
							null);
					  if(cr!=null){
						  if(cr.moveToFirst()&& FuncoesDB.ci(cr, "conta")>0){
							  m_lastError = "Tem Movimentos efectuados em Encomendas";
							  existemMovimentos = true;
						  }
					      cr.close();
	  			      }
 			  }
 			  if(!existemMovimentos){
				 cr = dbEmpresa.Database().rawQuery("select count(NumRegisto) as conta " +
							" from MovEnc Where ifnull(registoserver,0)=0",
							null);
					  if(cr!=null){
						  if(cr.moveToFirst()&& FuncoesDB.ci(cr, "conta")>0){
							  m_lastError = "Tem Movimentos efectuados em Encomendas";
							  existemMovimentos = true;
						  }
					      cr.close();
	  			      }
			  }
 			  if(!existemMovimentos){
 				 cr = dbEmpresa.Database().rawQuery("select count(NumRegisto) as conta " +
							" from MovCaixa Where ifnull(registoserver,0)=0",
							null);
					  if(cr!=null){
						  if(cr.moveToFirst()&& FuncoesDB.ci(cr, "conta")>0){
							  m_lastError = "Tem Movimentos efectuados em Caixa";
							  existemMovimentos = true;
						  }
					      cr.close();
	  			      }
			  }
 			  if(!existemMovimentos){
 				 cr = dbEmpresa.Database().rawQuery("select count(NumRegisto) as conta " +
							" from Clientes Where ifnull(registoserver,0)=0 ",
							null);
					  if(cr!=null){
						  if(cr.moveToFirst()&& FuncoesDB.ci(cr, "conta")>0){
							  m_lastError = "Criou novos clientes.";
							  existemMovimentos = true;
						  }
					      cr.close();
	  			      }
			  }
 			  
  		  }catch (Exception e) {
  			  // On any error the message becomes the exception text, while existemMovimentos keeps
  			  // what earlier checks set. A failure before any match therefore reports false.
  			  m_lastError = e.getMessage();
  		  }
  		  finally{
  			  try{
	  	          // Closes the database only if it is still open; errors while closing are printed
	  	          // and leave the result unchanged.
	  	          if(dbEmpresa.Database().isOpen())
  	            	  dbEmpresa.close();
  			  }
  			  catch(Exception ex){
  				  ex.printStackTrace();
  			  }
  		  }
  		  return existemMovimentos;
  	  }
  
  	  @Override
  	  protected void onPreExecute() {
  		  // Runs on the UI thread before the background work; this indeterminate dialog replaces
  		  // the one created when the field was initialised.
  		  this.dialog = ProgressDialog.show(m_ctx, "Aguarde por Favor!",
                  "Verificando existencia de movimentos ", true);
  		  super.onPreExecute();
  	  }
  
  	  @Override
  	  protected void onPostExecute(Boolean b) {
  		  // Runs on the UI thread, so the listener can update views directly.
  		  dialog.dismiss();
  		  if(thisInstance.onVerified!=null)
  			  thisInstance.onVerified.onVerified(b, TemDocsAbertos, m_lastError);
  		  super.onPostExecute(b);
  	  }
    
    }

}
