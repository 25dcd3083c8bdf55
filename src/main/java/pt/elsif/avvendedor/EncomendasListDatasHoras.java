/*
 * Shows a scrollable strip of seven day buttons and, under it, a strip of time-slot buttons for
 * the selected day. _Init inflates the layout, wires the previous, next and today buttons and
 * loads the week starting today. LoadIniDatas builds the day records, and LoadBotoesData turns
 * them into buttons and calls LoadHoras. LoadHoras builds the slots from the configured work
 * periods for that weekday, and LoadBotoesHoras picks a slot and notifies the listener. Both lists
 * are replaced on each reload, and each record keeps its button so a selection change can recolor
 * it in place. _Init must run before the other public methods, since it creates the day list and
 * finds the views.
 */
package pt.elsif.avvendedor;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class EncomendasListDatasHoras extends LinearLayout{
	EncomendasListDatasHoras thisInstance;
	Context m_ctx;
	boolean m_bigscr;
	Dialog m_dlgcalendario;

	private LinearLayout m_lo_Main, m_lo_MainHoras;
	private HorizontalScrollView m_hsv,m_hsv1;
	private ArrayList<Registo> m_registos, m_registosHoras;
	private Button m_butMenos, m_butMais,m_butToday;
	private onClicouListener onClicou=null;
	/**
	 * Background colors passed to setBackgroundColor; the setters below replace them and affect
	 * only buttons built or recolored afterwards.
	 */
	private int m_colorSelected = -256;
	private int m_colorUnselected = -3355444;
	private int m_minwidth = 120;
	private float m_textsize = 18;
	private int m_margin = 10;

	public interface onClicouListener {
		/**
		 * pos is the selected day's index (-1 if none) and KeyHora the selected slot key ("" if
		 * none); bHoras carries the SelectToday flag of the load, and it is false after a direct
		 * slot click.
		 */
		public void onClicou(int pos, String KeyData,String KeyHora, boolean bHoras);
	}
	
	/**
	 * One button entry: Key is the day key, an "HH:mm" slot, or "" for a rest entry; Descricao is
	 * the button text; but stays null until its button is built.
	 */
	public class Registo {
		public Registo() {
			Key="";
			Descricao = "";
			sel = false;
		}
		String Key,Descricao;
		boolean sel;
		EButton but;
	}

	public void _setColorSelected(int cor){
		m_colorSelected = cor;
	}
	
	public void _setColorUnSelected(int cor){
		m_colorUnselected = cor;
	}
	
	public void PerformTodayClick(){
		m_butToday.performClick();
	}
	public EncomendasListDatasHoras(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_ctx = context;
		DesignView();
	}

	public EncomendasListDatasHoras(Context context) {
		super(context);
		m_ctx = context;
		DesignView();
	}

	public void setonClicouListener(onClicouListener tmp) {
		onClicou = tmp;
	}

	/**
	 * Only the layout editor gets a placeholder; at runtime the view stays empty until _Init
	 * inflates it.
	 */
	private void DesignView(){
		if (isInEditMode()) {
			Button but = new Button(m_ctx);
			but.setText("EncomendasListDatas " + getId() + " " + getTag());
			addView(but, new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT));
		}
	}

	public void _Init(Context context, boolean createPaintButtons) {
		m_ctx = context;
		thisInstance = this;
		m_bigscr = Funcoes.boolean_IsBigDisplay();
		inflate(m_ctx, R.layout.enclistdatashoras, this);

		m_lo_Main = (LinearLayout) findViewById(R.id.enclistdatas_loMain);
		m_lo_MainHoras = (LinearLayout) findViewById(R.id.enclistdatas_loMainHoras);
		m_hsv = (HorizontalScrollView) findViewById(R.id.enclistdatas_hsv);
		m_hsv1 = (HorizontalScrollView) findViewById(R.id.enclistdatas_hsv1);

		m_butMenos = (Button) findViewById(R.id.enclistdatas_butMenos);
		m_butMenos.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Steps back seven days from the first day shown, so the strip shows the previous
				// week.
				GregorianCalendar oinimenos = Funcoes.gregoriancalendar_DateAdd("d", -7, m_registos.get(0).Key);
				String ini = Funcoes.string_GetAMDFromCalendar(oinimenos);
			
				LoadIniDatas(ini,false);
			}
		});

		m_butMais = (Button) findViewById(R.id.enclistdatas_butMais);
		m_butMais.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Starts from the last day shown, so that day is repeated as the first: a strip of
				// days 1–7 becomes 7–13.
				String ini = m_registos.get(m_registos.size()-1).Key;
				LoadIniDatas(ini,false);

			}
		});

		m_butToday = (Button) findViewById(R.id.enclistdatas_butToday);
		
		m_butToday.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				LoadIniDatas(Funcoes.string_getCurrentDateAMD(),true);				
				// The task does no background work, so its onPostExecute just runs the slot scroll
				// later on the UI thread, after this handler returns and the rebuilt slot buttons
				// are in place.
				new ScrollToday().execute(new Void[0]);
			}
		});
		
		m_butToday.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View arg0) {
				
				Calendar cal = new GregorianCalendar();
				int year = cal.get(Calendar.YEAR);
				int month = cal.get(Calendar.MONTH);
				int day = cal.get(Calendar.DAY_OF_MONTH);

				DatePickerDialog od = new DatePickerDialog(m_ctx,new DatePickerDialog.OnDateSetListener() {
					
					@Override
					public void onDateSet(DatePicker arg0, int year, int monthOfYear,int dayOfMonth) {
						// DatePicker months are zero-based, hence the +1; the picked date becomes
						// the first day, and no slot is chosen by the current time.
						String dt = Funcoes.string_GetAMDFromCalendar(Funcoes.gregoriancalendar_FromParts(year,monthOfYear+1,dayOfMonth,0,0,0));
						LoadIniDatas(dt,false);
					}
				}, year, month, day);
				 				
				od.show();
				
				return false;
			}
		});
		
		m_registos = new ArrayList<Registo>();

		// The first load shows the week starting today, with the slot matching the current time
		// selected.
		LoadIniDatas(Funcoes.string_getCurrentDateAMD(),true);
	
	}

	
	/**
	 * Returns the first selected day's key, or "" if none; SelRec keeps the selection to a single
	 * matching key.
	 */
	public String _getSelectedKeyDatas() {
		String ret = "";

		for (int i = 0; i < m_registos.size(); i++) {
			Registo tmp = m_registos.get(i);
			if (tmp.sel) {
				ret = tmp.Key;
				break;
			}
		}

		return ret;
	}

	public String _getSelectedKeyHoras() {
		String ret = "";
		// The slot list exists only after the first LoadHoras has run.
		if(m_registosHoras !=null){
			for (int i = 0; i < m_registosHoras.size(); i++) {
				Registo tmp = m_registosHoras.get(i);
				if (tmp.sel) {
					ret = tmp.Key;
					break;
				}
			}
		}
		

		return ret;
	}
	
	public String _getSelectedDescricaoDatas(){
		String ret = "";
		for (int i = 0; i < m_registos.size(); i++) {
			Registo tmp = m_registos.get(i);
			if (tmp.sel) {
				ret = tmp.Descricao;
				break;
			}
		}

		return ret;
	}

	public String _getSelectedDescricaoHoras(){
		String ret = "";
		
		for (int i = 0; i < m_registosHoras.size(); i++) {
			Registo tmp = m_registosHoras.get(i);
			if (tmp.sel) {
				ret = tmp.Descricao;
				break;
			}
		}

		return ret;
	}
	
	public int _getSelectedIndexDatas() {
		int ret = -1;
		for (int i = 0; i < m_registos.size(); i++) {
			Registo tmp = m_registos.get(i);
			if (tmp.sel) {
				ret = i;
				break;
			}
		}

		return ret;
	}

	public int _getSelectedIndexHoras() {
		int ret = -1;
		for (int i = 0; i < m_registosHoras.size(); i++) {
			Registo tmp = m_registosHoras.get(i);
			if (tmp.sel) {
				ret = i;
				break;
			}
		}

		return ret;

	}

	/**
	 * Selects every record whose key equals Key and recolors each; it needs the buttons, so it
	 * runs only after LoadBotoesData.
	 */
	private void SelRec(String Key) {
		for (int i = 0; i < m_registos.size(); i++) {
			Registo tmp = m_registos.get(i);
			tmp.sel = tmp.Key.equals(Key);
			if (tmp.sel) {
				tmp.but.setBackgroundColor(m_colorSelected);
			} else {
				tmp.but.setBackgroundColor(m_colorUnselected);
			}

		}
	}

	private void SelRecHoras(String Key){
		boolean bflag = false;
		for(int i=0; i<m_registosHoras.size();i++){
			Registo tmp = m_registosHoras.get(i);
			tmp.sel = tmp.Key.equals(Key);
			if(tmp.sel){
				tmp.but.setBackgroundColor(m_colorSelected);
				bflag=true;
			}else{
				tmp.but.setBackgroundColor(m_colorUnselected);
			}
		}
		
		// nothing matched: only highlight the first button, without marking it selected
		if(bflag==false && m_registosHoras.size()>0){
			m_registosHoras.get(0).but.setBackgroundColor(m_colorSelected);
		}
	}
	
	/**
	 * Rebuilds the day buttons from m_registos and clears the slot strip, because LoadHoras
	 * appends slot buttons rather than replacing them.
	 */
	private void LoadBotoesData(boolean SelectToday) {

		ViewID tmpviewid = new ViewID();

		m_lo_Main.removeAllViews();
		m_lo_MainHoras.removeAllViews();

		for (int i = 0; i < m_registos.size(); i++) {
			Registo tmp = m_registos.get(i);

			EButton but = new EButton(m_ctx);
			but.setText(tmp.Descricao);
			but.setId(tmpviewid.getUniqueId());
			but.setMinWidth(m_minwidth);
			but.setTextSize(m_textsize);
			// The tag lets the shared click handler recover its record.
			but.setTag(tmp);

			if (tmp.sel) {
				but.setBackgroundColor(m_colorSelected);
			} else {
				but.setBackgroundColor(m_colorUnselected);
			}

			tmp.but = but;
			LinearLayout.LayoutParams pars = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			pars.setMargins(m_margin, 0, 0, 0);

			m_lo_Main.addView(but, pars);

			but.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Registo tmp = (Registo) ((EButton) arg0).getTag();
					SelRec(tmp.Key);
					// Cleared here for the same reason: _addItemHoras appends buttons to the
					// existing ones.
					m_lo_MainHoras.removeAllViews();
					LoadHoras(tmp.Key,false);
				
				}
			});
		}
		
		LoadHoras(_getSelectedKeyDatas(),SelectToday);

	}

	private void LoadBotoesHoras(boolean SelectToday) {
		int posHoraLista;
		ViewID tmpviewid = new ViewID();

		String horaatual = "";
		if(SelectToday){
			horaatual = Funcoes.string_getCurrentDate("HH:mm");	
			posHoraLista = getPosHoraLista(horaatual);
			// With no slots, get throws and the catch leaves nothing selected.
			try{
				SelRecHoras(m_registosHoras.get(posHoraLista).Key);
				// Assumes about 120 pixels per slot and keeps one slot visible to the left:
				// selected index 5 scrolls to 480.
				m_hsv1.scrollTo((_getSelectedIndexHoras()-1)*120,0);	
			}catch(Exception e){}
			
		}else{
			if(m_registosHoras.size()>0){
				try{
					SelRecHoras(m_registosHoras.get(0).Key);
					m_hsv1.scrollTo((_getSelectedIndexHoras()-1)*120,0);	
				}catch(Exception e){}
			}	
		}
		
		// The listener is told even when no slot was selected, so KeyHora may be "".
		if(thisInstance.onClicou!=null){
			try{
				thisInstance.onClicou.onClicou(_getSelectedIndexDatas(), _getSelectedKeyDatas(), _getSelectedKeyHoras(), SelectToday);
			}catch(Exception e){}
		}
		
	}

	
	/**
	 * Unlike LoadBotoesHoras it does not catch errors, so the slot list must already be loaded and
	 * non-empty.
	 */
	public void selToday(){
		String horaatual = Funcoes.string_getCurrentDate("HH:mm");
		int posHoraLista = getPosHoraLista(horaatual);
		SelRecHoras(m_registosHoras.get(posHoraLista).Key);
		m_hsv1.scrollTo((_getSelectedIndexHoras()-1)*120,0);	
	}
	
	/**
	 * Compares "HH:mm" text, which orders like times when zero-padded, and keeps the last
	 * non-empty key not later than horaAtual. For keys 09:00, 09:30 and 10:00 with 09:45 now, the
	 * result is 1. It returns 0 when nothing matches.
	 */
	private int getPosHoraLista(String horaAtual){
	
		int res = 0;
		
		String time="";
		Registo tmp;

		for(int i=0; i<m_registosHoras.size(); i++){
			tmp = m_registosHoras.get(i);			
			time = tmp.Key;
			if(time.trim().length()>0 ){
				if(horaAtual.compareTo(time)>=0) {
					if(i>0) res = i;
				}
			}
		}
	
		return res;
		
	}
	
	public void _setMargin(int margin) {
		m_margin = margin;
	}

	public void _setTextSize(float textsize) {
		m_textsize = textsize;
	}

	public void _setMinWidth(int minwidth) {
		m_minwidth = minwidth;
	}

	/**
	 * Only records the day; its button is created later by LoadBotoesData.
	 */
	private void _addItem(String Key, String Descricao, boolean sel, boolean view) {
		Registo tmp = new Registo();

		tmp.Key = Key;
		tmp.Descricao = Descricao;
		tmp.sel = sel;

		m_registos.add(tmp);

	}
	
	/**
	 * Records the slot and, when view is true, creates and appends its button at once, in the
	 * unselected color until SelRecHoras runs.
	 */
	public void _addItemHoras(String Key, String Descricao, boolean sel, boolean view) {
		Registo tmp = new Registo();
		tmp.Key = Key;
		tmp.Descricao = Descricao;
		tmp.sel = sel;
		m_registosHoras.add(tmp);
		if(view){
			ViewID tmpviewid = new ViewID();
			EButton but = new EButton(m_ctx);
			but.setText(tmp.Descricao);
			but.setId(tmpviewid.getUniqueId());
			but.setMinWidth(m_minwidth);
			but.setTextSize(m_textsize);
			but.setTag(tmp);
			but.setBackgroundColor(m_colorUnselected);

			tmp.but = but;
			LinearLayout.LayoutParams pars = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			pars.setMargins(m_margin, 0, 0, 0);

			m_lo_MainHoras.addView(but, pars);

			but.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Registo tmp = (Registo) ((EButton) arg0).getTag();
					SelRecHoras(tmp.Key);
					
					if(thisInstance.onClicou!=null){
						// Reports the clicked key directly, with bHoras false.
						thisInstance.onClicou.onClicou(_getSelectedIndexDatas(), _getSelectedKeyDatas(), tmp.Key, false);
					}

				}
			});
		}
		
	}
	
	/**
	 * Returns the live list; a reload assigns a new list, so a held reference then shows the old
	 * days.
	 */
	public ArrayList<Registo> _getItemsDatas(){
		return m_registos;
	}
	
	public ArrayList<Registo> _getItemsHoras(){
		return m_registosHoras;
	}
	
	/**
	 * Rebuilds the buttons for the days already loaded and selects the slot for the current time.
	 */
	public void _loadItens(){
		LoadBotoesData(true);
	}
	
	/**
	 * Builds seven consecutive days starting at Inicio, each labeled with its date and, on a
	 * second line, its weekday name in the device locale.
	 */
	private void LoadIniDatas(String Inicio, boolean bselecttoday) {

		String dt = "";
		String tmpdia = "";
		String key = "";
		boolean flag = false;

		m_registos = new ArrayList<Registo>();

		GregorianCalendar ocal = Funcoes.gregoriancalendar_GetCalendarFromDataAMD(Inicio);

		for (int i = 0; i < 7; i++) {
			key = Funcoes.string_GetAMDFromCalendar(ocal);
			dt = Funcoes.string_gData(key);
			tmpdia = ocal.getDisplayName(Calendar.DAY_OF_WEEK,Calendar.LONG, Locale.getDefault());
			// Preselecting the first day gives LoadBotoesData a day to load slots for.
			flag = (i == 0) ? true : false;
			_addItem(key, dt + "\n(" + tmpdia + ")", flag,false);
			ocal = Funcoes.gregoriancalendar_DateAdd("d", 1, ocal);
		}

		LoadBotoesData(bselecttoday);

	}
	
	private void LoadHoras(String data,boolean SelectToday){
	
		ArrayList<PeriodoTrabalho> ListaPeriodos = new ArrayList<EncomendasListDatasHoras.PeriodoTrabalho>();
		GregorianCalendar ocal = Funcoes.gregoriancalendar_GetCalendarFromDataAMD(data);
		ocal.setFirstDayOfWeek(java.util.Calendar.MONDAY);
		// The configured periods number weekdays 1 = Monday to 7 = Sunday, so the Calendar
		// constant is converted first.
		int DiaSemanaVB = AndroidWeekDay2VB(ocal.get(java.util.Calendar.DAY_OF_WEEK));
		int DiaEscolhido = DiaSemanaVB;
		
		// entries have the form "weekday;start;end", separated by "<@>"
		String lst = MainMod.config_EncModelos.ListaPerTrab;
		String[] periodos = lst.split("<@>");
		String[] per;
	    for(String periodo : periodos){
	    	per = periodo.split(";");
	    	try{
	    		int diasemana = Integer.valueOf(per[0]);
	    		if(diasemana==DiaEscolhido){
	    			PeriodoTrabalho pt = new PeriodoTrabalho();
	    			pt.Inicio = per[1];
	    			pt.Fim = per[2];
	    			ListaPeriodos.add(pt);
	    		}
	    	}catch(NumberFormatException e){}
	    }
	    
	    m_registosHoras = new ArrayList<Registo>();
	    int divisao = MainMod.config_EncModelos.IntervaloVerMarca;
	    int conta=1;
	    // Slots run from start to end inclusive. With a step that moves 09:00 to 09:30 and an end
	    // of 10:00, the slots are 09:00, 09:30 and 10:00.
	    for(PeriodoTrabalho p : ListaPeriodos){
	    	String inicio = p.Inicio;
	    	
	    	while(inicio.compareTo(p.Fim)<=0){	    			    	
		    	_addItemHoras(inicio, inicio, false, true);
		    	GregorianCalendar ort = Funcoes.gregoriancalendar_FromTime(inicio);
		    	String novoTempo = Funcoes.string_getCalendarDate(Funcoes.gregoriancalendar_DateAdd("n", divisao, ort),"HH:mm");
		    	// stop when the time wraps past midnight
		    	if(inicio.compareTo(novoTempo)<=0){
		    		inicio = novoTempo;
		    	}else{
		    		break;
		    	}
	    	}
	    	
	    	// a rest entry between periods, not after the last one
	    	if(++conta<=ListaPeriodos.size()){
	    		_addItemHoras("", "Período de Descanso", false, true);
	    	}
	    
	    }
		
	    LoadBotoesHoras(SelectToday);
	    
	}
	
	/**
	 * Maps Calendar weekday constants to 1 = Monday to 7 = Sunday, returning 0 for any other
	 * value.
	 */
	private int AndroidWeekDay2VB(int DiaSemana){
		if(DiaSemana==java.util.Calendar.SUNDAY) return 7;
		if(DiaSemana==java.util.Calendar.MONDAY) return 1;
		if(DiaSemana==java.util.Calendar.TUESDAY) return 2;
		if(DiaSemana==java.util.Calendar.WEDNESDAY) return 3;
		if(DiaSemana==java.util.Calendar.THURSDAY) return 4;
		if(DiaSemana==java.util.Calendar.FRIDAY) return 5;
		if(DiaSemana==java.util.Calendar.SATURDAY) return 6;
		return 0;
	}
	
	/**
	 * One work period for the chosen weekday, with start and end kept as "HH:mm" text.
	 */
	private class PeriodoTrabalho{
		String Inicio ="";
		String Fim = "";
	}
	
	class ScrollToday extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... arg0) {
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			m_hsv1.scrollTo((_getSelectedIndexHoras()-1)*120,0);
			super.onPostExecute(result);
		}
	}
}
