package pt.elsif.avvendedor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Builds one modal AlertDialog with up to two buttons and an optional single- or multi-choice
 * list, and reports the result through the listeners set below.
 */
public class Alert {
	/**
	 * Passed as "which" to the listeners: Button1 for the positive button, Button2 for the
	 * negative one.
	 */
	public static final int Button1 = 1; // Indica qual a ação que foi clicada no alerta
	public static final int Button2 = 2;
	
	private android.app.AlertDialog.Builder alert; // Define alerta
	
	private android.content.Context ctx;
	private boolean monmultisel = false;
	
	private String[] mchaves;
	private String[] mlista;
	private boolean[] mchecked;
	private String mselkey = "";
	private String mseltext = "";
	
	private int micon = 0;
	private Object mtag;
	
	RetAlertListener onRetAlert = null; // Define instancia de listener
	RetAlertListenerWithTag onRetAlertWithTag = null; // Define instancia de listener
	
	public void setOnRetAlertListener(RetAlertListener e) {
		// Cria listener para retorno do Alert
		onRetAlert = e;
	}
	
	public void setOnRetAlertListenerWithTag(RetAlertListenerWithTag e) {
		// Cria listener para retorno do Alert
		onRetAlertWithTag = e;
	}
	public void setIcon(int micon){
		this.micon = micon;
	}
	public int getIcon(){
		return this.micon;
	}
	public Alert(Context ctx) {
		//Construtor
	    this.ctx = ctx;
	}

	public Alert(Context ctx, Object tag) {
		//Construtor
	    this.ctx = ctx;
	    mtag = tag;
	}
	
	public AlertDialog ShowInfoAlert(String titulo, String mensagem, String buttoninfo) 
	{
		return ShowAlert0 (titulo, mensagem, buttoninfo, "", "", "", "", false);
	}
	
	public AlertDialog ShowOkCancelAlert(String titulo, String mensagem) 
	{
		return ShowAlert0 (titulo, mensagem, "Ok", "Cancelar", "", "", "", false);
	}

	public AlertDialog Show2ButtonAlert(String titulo, String mensagem, String button1,
			String button2) 
	{
		return ShowAlert0 (titulo, mensagem, button1, button2, "", "", "", false);
	}
	
	public AlertDialog ShowSingleSelDialog(String titulo, String button1,
			String button2, String listaescolhas, String escolhainicial) 
	{
		return ShowAlert0 (titulo, "", button1, button2, listaescolhas, "", escolhainicial, false);
	}
	
	public AlertDialog ShowSingleSelDialog(String titulo, String button1,
			String button2, String listaescolhas, String escolhainicial, boolean autoclickone) 
	{
		return ShowAlert0 (titulo, "", button1, button2, listaescolhas, "", escolhainicial, autoclickone);
	}
	
	public AlertDialog ShowMultiSelDialog(String titulo, String button1,
			String button2, String listaescolhas, String escolhainicial) 
	{
		return ShowAlert0 (titulo, "", button1, button2, "", listaescolhas, escolhainicial, false);
	}

	/**
	 * The public wrappers pass "" for any part to leave out, such as the message, a button or a
	 * list. Only one of listaescolhas and listaescolhasmulti is ever non-empty.
	 */
	private AlertDialog ShowAlert0(final String titulo,
								   final String mensagem,
								   final String buttonstring1NegRetId1,
								   final String buttonstring2RetId2,
								   final String listaescolhas,
								   final String listaescolhasmulti,
								   final String escolhainicial,
								   final boolean mautoclick)
	{
		//SingleSel = Seleção de uma só escolha na lista
		//MultiSel = Seleção de 1 ou + opções da lista 
		
		String[] escolha;
		
		// Reset on every call so a reused Alert doesn't report checked keys from an earlier
		// multi-select dialog.
		monmultisel = false;
		
		alert = new AlertDialog.Builder(ctx); // Define alerta
		
		if (micon != 0) alert.setIcon(micon); // Define ícone
		
		alert.setTitle(titulo); // Titulo
		
		if (mensagem != "") {
			alert.setMessage(mensagem); // Mensagem
		}

		if (buttonstring1NegRetId1 != "") {
			alert.setPositiveButton(buttonstring1NegRetId1, new DialogInterface.OnClickListener() { // Botão positivo
				public void onClick(DialogInterface dialog, int whichButton) {
					if (onRetAlert != null) {
					  // Both listeners may be set; each gets its own call, and the checked list is
					  // rebuilt for each.
					  onRetAlert.RetAlert(ctx, Alert.Button1, mselkey, mseltext, buildListaSelectedItems());
					} 

					if (onRetAlertWithTag != null) {
							onRetAlertWithTag.RetAlertWithTag(ctx, Alert.Button1, mselkey, mseltext, buildListaSelectedItems(), mtag);
					} 
				}
			});
		}
	
		if (buttonstring2RetId2 != "") {
			alert.setNegativeButton(buttonstring2RetId2, new DialogInterface.OnClickListener() { // Botão negativo
				public void onClick(DialogInterface dialog, int whichButton) {
					if (onRetAlert != null) {
					  onRetAlert.RetAlert(ctx, Alert.Button2, mselkey, mseltext, buildListaSelectedItems());
					} 
					
					if (onRetAlertWithTag != null) {
						onRetAlertWithTag.RetAlertWithTag(ctx, Alert.Button2, mselkey, mseltext, buildListaSelectedItems(),mtag);
				    }
				}
			});
		}
		
		if (listaescolhas != "") {

			// Format is "key:text;key:text", so "A:Alfa;B:Beta" gives keys {A,B} and texts
			// {Alfa,Beta}. An entry without ":" keeps its key but leaves its text null.
			escolha = listaescolhas.split(";"); // Separa as escolhas das várias opções
			mchaves = new String[escolha.length];
			mlista = new String[escolha.length];
	     
			String[] split;
			int mselid = -1; 
			mselkey = "";
			mseltext = "";
		
			for (int ii = 0; ii < escolha.length; ii++) { // Percorre o vetor de escolhas
				split = escolha[ii].split(":"); // Separa a chave, a escrita para o ecrã a restante
				try {
					mchaves[ii] = split[0];
					mlista[ii] = split[1];
					// The key match ignores case. If several keys match, the last one wins.
					if (split[0].toLowerCase().equals(escolhainicial.toLowerCase())) { // Verifica se é valor da chamada 
						// Compara com a escolha dada
						mselid = ii;
						mselkey = mchaves[ii];
						mseltext = mlista[ii];
					}
				}
				catch (Exception e) {} // durante a separação dos split ocorreu algum erro
			}
	
			if (mselkey == null) { 
				mselkey = mchaves[0];
				mseltext = mlista[0];
			}
	    
			// With no match, the first entry becomes the reported selection, but mselid stays -1,
			// so no row is shown checked.
			if (mselkey == "") {
				mselkey = mchaves[0];
				mseltext = mlista[0];
			}	    			
	    
			// With no row preselected, tapping any row, including the initial one, fires the click
			// below.
			if (mautoclick) {
				mselid = -1;
			}
			
	    	alert.setSingleChoiceItems(mlista, mselid, new DialogInterface.OnClickListener() {
	    	    public void onClick(DialogInterface dialog, int which) {
	    	        if (which >= 0) {
	    	            mselkey = mchaves[which];
	    	            mseltext = mlista[which];
	    	        }
	    	       
	    	        // Auto-click reports through onRetAlert only, as Button2 with an empty checked
	    	        // list.
	    	        if ((mautoclick) && (onRetAlert != null)) {
	    				  onRetAlert.RetAlert(ctx, Alert.Button2, mchaves[which], mlista[which],"");
	    			}
	    	    }
	        });
		}
	
		if (listaescolhasmulti != "") {
			monmultisel = true;
			escolha = listaescolhasmulti.split(";"); // Separa as escolhas das várias opções
			mchaves = new String[escolha.length];
			mlista = new String[escolha.length];
			mchecked = new boolean[escolha.length];
			
			// aux only seeds the builder; mchecked tracks the live state through the listener.
			boolean[] aux = new boolean[escolha.length];
	     
			String[] split;
			for (int ii = 0; ii < escolha.length; ii++) { // Percorre o vetor de escolhas
				split = escolha[ii].split(":"); // Separa a chave, a escrita para o ecrã a restante
				try {
					mchaves[ii] = split[0];
					mlista[ii] = split[1];
				}
				catch (Exception e) {} // durante a separação dos split ocorreu algum erro
	          
				// The initial string holds keys separated by ";", each matched whole and ignoring
				// case. An initial "a;B" checks keys "A" and "b" but not "ab".
				if (contemChave(escolhainicial, mchaves[ii])) {
					aux[ii] = true;
					mchecked[ii] = true;
				}
				else {
					aux[ii] = false;
					mchecked[ii] = false;
				}
			}
	    
			alert.setMultiChoiceItems(mlista, aux, new DialogInterface.OnMultiChoiceClickListener() {
	    	    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
	    	    	mchecked[which] = isChecked; 
	    	    }
	        });      
		}
		AlertDialog mydialog = alert.create();
		// The back key and outside taps don't dismiss it.
		mydialog.setCancelable(false);
		mydialog.show();		
		return mydialog;
	}
	
	/**
	 * Returns checked keys in list order, joined by ";". Keys {A,B,C} with {true,false,true} give
	 * "A;C". Returns "" when the dialog is not multi-select or nothing is checked.
	 */
	private String buildListaSelectedItems() {
		
		String aux = "";
		
		if (!monmultisel)
			return "";
		
 	    // concatenar o mchecked para uma string
		for (int ii = 0; ii < mchecked.length; ii++) {
			if (mchecked[ii])
				aux = aux.concat(mchaves[ii]).concat(";");
        }
		
		if (aux.endsWith(";")) // retirar o último ";"
			aux = aux.substring(0,aux.length() - 1);
			
		return aux; 
	}

	private static boolean contemChave(String lista, String chave) {
		for (String s : lista.split(";")) {
			if (s.equalsIgnoreCase(chave)) return true;
		}
		return false;
	}

	public interface RetAlertListener { // Interface para definir o OnRetAlert
		public void RetAlert(Context ctx,int which, String seloption, String seltext, String mselchecked);
	}

	public interface RetAlertListenerWithTag { // Interface para definir o OnRetAlertWithTag
		public void RetAlertWithTag(Context ctx,int which, String seloption, String seltext, String mselchecked, Object mtag);
	}
}
