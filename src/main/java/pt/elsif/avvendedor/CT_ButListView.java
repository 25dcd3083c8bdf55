/*
 * Shows a GridView of picture buttons whose rows come from one SQL query run as a background task.
 * LoadCtrls stores the image size and starts Carrega. Carrega shows a non-cancelable progress
 * dialog and reads every row into Item objects through Campo and Imagem on a worker thread. Then,
 * on the UI thread, it replaces m_Itens and tells the adapter to redraw. The adapter builds each
 * cell from m_Itens, and the click listener maps the tapped position back to the same list.
 * ChangeTextAbove and ResetTextAbove only edit the items in memory, so a later load discards their
 * changes.
 */
package pt.elsif.avvendedor;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Grid of image buttons of the touch screens, loaded from a query on the company database:
 * each row gives a key, a description, an image and its pressed image, and optionally a caption
 * flag, a text shown above the button and an extra value. A tap raises
 * onListImageClick(key, description, extra).
 */
public class CT_ButListView extends GridView {

	/** One button of the grid. */
	private static class Item {
		String key = "";
		String desc = "";
		String extra = "";
		boolean poeCaption = false;
		/**
		 * The text above as loaded; ResetTextAbove copies it back into textoAcima, which
		 * ChangeTextAbove may overwrite.
		 */
		String textoAcimaOri = "";
		String textoAcima = "";
		/**
		 * Either image is null when its column is unnamed, missing, NULL or empty, or when the
		 * bytes do not decode; with no normal image, getView shows the description under the cell.
		 */
		Bitmap img = null;
		Bitmap imgHi = null;
	}

	private Context m_ctx;
	private final ArrayList<Item> m_Itens = new ArrayList<Item>();
	/**
	 * Cell size in pixels, also used as the column width; 120 until LoadCtrls sets the values
	 * passed to it.
	 */
	private int m_ImgWidth = 120;
	private int m_ImgHeight = 120;
	private final Adaptador m_Adapter = new Adaptador();
	private OnListImageClickListener onListImageClick = null;
	private OnLoadListFinishedListener onLoadFinished = null;

	public CT_ButListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init(context);
	}

	private void Init(Context ctx) {
		m_ctx = ctx;
		// AUTO_FIT fits as many columns of m_ImgWidth as the width allows and spreads the spare
		// space evenly between them.
		setNumColumns(AUTO_FIT);
		setStretchMode(STRETCH_SPACING_UNIFORM);
		setColumnWidth(m_ImgWidth);
		setHorizontalSpacing(4);
		setVerticalSpacing(4);
		setAdapter(m_Adapter);
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taps are ignored while the view is disabled, and the range check guards against
				// a position outside the current list.
				if (!isEnabled() || position < 0 || position >= m_Itens.size()) return;
				Item it = m_Itens.get(position);
				if (onListImageClick != null) onListImageClick.onListImageClick(it.key, it.desc, it.extra);
			}
		});
	}

	public void setOnListImageClickListener(OnListImageClickListener listener) {
		onListImageClick = listener;
	}

	public void setOnLoadFinishedListener(OnLoadListFinishedListener listener) {
		onLoadFinished = listener;
	}

	/**
	 * Replaces the buttons with the rows of sql (with args), read in the background behind a
	 * progress dialog (titulo, mensagem). Field names: key, description, caption flag (not 0 =
	 * show the description under the image), image and pressed image (blobs), text above and
	 * extra (each may be "" when the query has none). Images are shown at largura x altura pixels.
	 * Raises onLoadFinished when the buttons are in.
	 */
	public void LoadCtrls(String fieldkey, String fielddesc, String fieldpoecaption, String fieldimg, String fieldimghi,
						  String fieldtextoacima, String titulo, String mensagem, int largura, int altura,
						  String sql, String[] args, String fieldextra) {
		// Stored before the task starts, so every cell built after the load uses the new size.
		m_ImgWidth = largura;
		m_ImgHeight = altura;
		setColumnWidth(largura);
		new Carrega(fieldkey, fielddesc, fieldpoecaption, fieldimg, fieldimghi, fieldtextoacima, titulo, mensagem,
				sql, args, fieldextra).execute();
	}

	/** Text above the button with this key; with notify the grid shows it at once. */
	public void ChangeTextAbove(String key, String texto, boolean notify) {
		// Every item with this key is changed, not just the first; an unknown key changes nothing.
		for (Item it : m_Itens) {
			if (it.key.equals(key)) it.textoAcima = texto;
		}
		if (notify) m_Adapter.notifyDataSetChanged();
	}

	/** Puts back the texts above the buttons as they were loaded. */
	public void ResetTextAbove() {
		for (Item it : m_Itens) it.textoAcima = it.textoAcimaOri;
		m_Adapter.notifyDataSetChanged();
	}

	public void NotifyDataSetChanged() {
		m_Adapter.notifyDataSetChanged();
	}

	/** Removes every button. */
	public void Clear() {
		m_Itens.clear();
		m_Adapter.notifyDataSetChanged();
	}

	/**
	 * Reads a column as text and gives "" for a field name left empty, a column the query lacks or
	 * a SQL NULL, so optional fields need no checks by the caller.
	 */
	private static String Campo(Cursor c, String campo) {
		if (campo == null || campo.length() == 0) return "";
		int i = c.getColumnIndex(campo);
		if (i < 0 || c.isNull(i)) return "";
		return c.getString(i);
	}

	/**
	 * Follows the same rules as Campo for blobs and also returns null for an empty blob; it runs
	 * on the worker thread inside doInBackground, so decoding never blocks the UI.
	 */
	private static Bitmap Imagem(Cursor c, String campo) {
		if (campo == null || campo.length() == 0) return null;
		int i = c.getColumnIndex(campo);
		if (i < 0 || c.isNull(i)) return null;
		byte[] b = c.getBlob(i);
		if (b == null || b.length == 0) return null;
		return BitmapFactory.decodeByteArray(b, 0, b.length);
	}

	private class Carrega extends AsyncTask<Void, Void, ArrayList<Item>> {
		private final String fkey, fdesc, fcaption, fimg, fimghi, facima, titulo, mensagem, sql, fextra;
		private final String[] args;
		private ProgressDialog m_dlg;

		Carrega(String fkey, String fdesc, String fcaption, String fimg, String fimghi, String facima,
				String titulo, String mensagem, String sql, String[] args, String fextra) {
			this.fkey = fkey;
			this.fdesc = fdesc;
			this.fcaption = fcaption;
			this.fimg = fimg;
			this.fimghi = fimghi;
			this.facima = facima;
			this.titulo = titulo;
			this.mensagem = mensagem;
			this.sql = sql;
			this.args = args;
			this.fextra = fextra;
		}

		@Override
		protected void onPreExecute() {
			m_dlg = new ProgressDialog(m_ctx);
			m_dlg.setTitle(titulo);
			m_dlg.setMessage(mensagem);
			// Because the dialog cannot be cancelled, it stays up until onPostExecute dismisses
			// it.
			m_dlg.setCancelable(false);
			m_dlg.show();
		}

		@Override
		protected ArrayList<Item> doInBackground(Void... params) {
			ArrayList<Item> itens = new ArrayList<Item>();
			// The task uses a connection of its own, opened and closed inside this method.
			DB_Empresa dbe = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			Cursor c = null;
			try {
				dbe.open();
				c = dbe.Database().rawQuery(sql, args);
				if (c != null) {
					while (c.moveToNext()) {
						Item it = new Item();
						it.key = Campo(c, fkey);
						it.desc = Campo(c, fdesc);
						it.extra = Campo(c, fextra);
						// Any value other than empty or "0" after trimming shows the caption: "1"
						// or "S" show it, while " 0 " and "" hide it.
						String cap = Campo(c, fcaption).trim();
						it.poeCaption = cap.length() > 0 && !cap.equals("0");
						it.textoAcimaOri = Campo(c, facima);
						it.textoAcima = it.textoAcimaOri;
						it.img = Imagem(c, fimg);
						it.imgHi = Imagem(c, fimghi);
						itens.add(it);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (c != null) c.close();
				dbe.close();
			}
			return itens;
		}

		@Override
		protected void onPostExecute(ArrayList<Item> itens) {
			// The list is swapped only on the UI thread, so the adapter never sees it change while
			// it draws.
			m_Itens.clear();
			m_Itens.addAll(itens);
			m_Adapter.notifyDataSetChanged();
			if (m_dlg.isShowing()) m_dlg.dismiss();
			// The listener runs after the grid holds its new items, so it can already call
			// ChangeTextAbove on them.
			if (onLoadFinished != null) onLoadFinished.onLoadFinished();
		}
	}

	private class Adaptador extends BaseAdapter {

		@Override
		public int getCount() {
			return m_Itens.size();
		}

		@Override
		public Object getItem(int position) {
			return m_Itens.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is not reused: each call builds a new vertical layout with the text
			// above, the image and an optional caption, all m_ImgWidth wide.
			Item it = m_Itens.get(position);
			LinearLayout lo = new LinearLayout(m_ctx);
			lo.setOrientation(LinearLayout.VERTICAL);
			lo.setGravity(Gravity.CENTER_HORIZONTAL);

			TextView acima = new TextView(m_ctx);
			acima.setGravity(Gravity.CENTER);
			acima.setSingleLine(true);
			acima.setTextColor(Color.BLUE);
			acima.setText(it.textoAcima);
			lo.addView(acima, new LinearLayout.LayoutParams(m_ImgWidth, LinearLayout.LayoutParams.WRAP_CONTENT));

			ImageView img = new ImageView(m_ctx);
			img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			StateListDrawable estados = new StateListDrawable();
			// The pressed image is added first because a StateListDrawable uses the first state
			// that matches; the empty state set always matches, so adding it first would hide the
			// pressed image.
			if (it.imgHi != null) {
				estados.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(getResources(), it.imgHi));
			}
			if (it.img != null) estados.addState(new int[]{}, new BitmapDrawable(getResources(), it.img));
			img.setImageDrawable(estados);
			// The image takes its pressed state from the cell, so a tap on the grid shows imgHi.
			img.setDuplicateParentStateEnabled(true);
			lo.addView(img, new LinearLayout.LayoutParams(m_ImgWidth, m_ImgHeight));

			// Without an image the description is shown anyway, so a button is never blank.
			if (it.poeCaption || it.img == null) {
				TextView caption = new TextView(m_ctx);
				caption.setGravity(Gravity.CENTER);
				caption.setMaxLines(2);
				caption.setText(it.desc);
				lo.addView(caption, new LinearLayout.LayoutParams(m_ImgWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
			return lo;
		}
	}

	public interface OnListImageClickListener {
		void onListImageClick(String key, String desc, String extra);
	}

	public interface OnLoadListFinishedListener {
		void onLoadFinished();
	}
}
