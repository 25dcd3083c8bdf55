/*
 * Full-screen dialog that lists movement types as buttons and reports the one tapped. The
 * constructor opens the company database and starts LoadButTipo. That task shows a progress
 * dialog, reads the types whose TabTipoMov module is 'FC' in the background, then builds one
 * full-width button per type on the UI thread. Tapping a button calls MainMod.PodeImprimirDoc for
 * that type and FuncoesDB.DbEmp_Close on m_dbe, hands the code to the listener and dismisses the
 * dialog.
 */
package pt.elsif.avvendedor;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class frmFacturaTouch_DlgSelTipos extends Dialog {

   private Context mctx;
   private WindowManager.LayoutParams mLayPars;
   private DB_Empresa m_dbe;
   private LinearLayout loSelTipo;
   public interface onSelTipoResultListener {
      void OnSelTipo(String tipoCod);
   }
   private onSelTipoResultListener mListener;
   private int mCliDiv = 0;
   private boolean mBigDisplay = false;

   public frmFacturaTouch_DlgSelTipos(Context context, int cliDiv) {
      super (context);
      mctx = context;
      m_dbe = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
      mCliDiv = cliDiv;
      // mBigDisplay must be set before InitDialog, because the buttons built later read it to
      // scale their text.
      mBigDisplay = Funcoes.boolean_IsBigDisplay();
      InitDialog();
   }

   public void setOnSelTipoResultListner(onSelTipoResultListener listener) {
      mListener = listener;
   }

   private void InitDialog() {
      // m_dbe stays open until a type is chosen with a listener set.
      m_dbe.open();
      mLayPars = new WindowManager.LayoutParams();
      mLayPars.copyFrom(getWindow().getAttributes());
      mLayPars.width = WindowManager.LayoutParams.MATCH_PARENT;
      mLayPars.height = WindowManager.LayoutParams.MATCH_PARENT;
      getWindow().setAttributes(mLayPars);
      this.setContentView(R.layout.frmfacturatouch_dlgseltipos);
      loSelTipo = (LinearLayout)findViewById(R.id.loSelTipo);


      this.setTitle("Seleção de Tipo de Movimento");

      // The full-screen attributes are applied again on show so the dialog keeps filling the
      // screen.
      this.setOnShowListener(new OnShowListener() {
         @Override
         public void onShow(DialogInterface dialog) {
            getWindow().setAttributes(mLayPars);
         }
      });


      (new LoadButTipo()).execute();
   }

   private class LoadButTipo extends AsyncTask<Void, Void, Void> {

      private ArrayList<CodDesc> mTipos;
      private ProgressDialog pg;

      @Override
      protected void onPreExecute() {
         super.onPreExecute();
         // The list and the buttons are reset before each load, so running the task again does not
         // duplicate buttons.
         loSelTipo.removeAllViews();
         mTipos = new ArrayList<>();
         pg = new ProgressDialog(mctx);
         pg.setIndeterminate(true);
         // The progress dialog can be cancelled with back; the load still completes and dismisses
         // it in onPostExecute.
         pg.setCancelable(true);
         pg.setTitle("Aguarde por favor");
         pg.setMessage("Carregando Tipos de Movimento");
         pg.show();
      }

      @Override
      protected Void doInBackground(Void... params) {
         DB_Empresa mDB = m_dbe;
         try {
            // Only types that also appear in v_TipoMovVendedor are listed, in that view's Ordem.
            // The query takes no parameters.
            Cursor c = mDB.Database().rawQuery("Select TabTipoMov.Codigo as Codigo, TabTipoMov.Descricao as Descricao " +
                            "from TabTipoMov " +
                            "Inner Join v_TipoMovVendedor on v_TipoMovVendedor.Codigo = TabTipoMov.Codigo " +
                            "Where TabTipoMov.Modulo='FC'  " +
                            "Order By v_TipoMovVendedor.Ordem "
            , null);
            while (c.moveToNext()) {
               mTipos.add(new CodDesc(c.getString(c.getColumnIndex("Codigo")),
                       c.getString(c.getColumnIndex("Descricao"))));
            }
            c.close();
         } catch (Exception e) {
            System.out.println(e.getMessage());
         }
         return null;
      }

      @Override
      protected void onPostExecute(Void aVoid) {
         super.onPostExecute(aVoid);

         for (CodDesc t:mTipos) {
            Button b = new Button(mctx);
            if (mBigDisplay) {
               // Doubles the default text size in pixels, for example 14 px becomes 28 px.
               b.setTextSize(TypedValue.COMPLEX_UNIT_PX, b.getTextSize() * 2);
            }
            b.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Shows "code - description", for example code A1 with description X gives "A1 - X".
            // The bare code goes in the tag for the click handler.
            b.setText(t.getCodigo() + " - " + t.getDescricao());
            b.setTag(t.getCodigo());
            loSelTipo.addView(b);

            b.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  // Without a listener a click does nothing and the dialog stays open. With one,
                  // PodeImprimirDoc runs with m_dbe before DbEmp_Close is called on it.
                  if (mListener != null) {
                     MainMod.PodeImprimirDoc(m_dbe, mctx, v.getTag().toString(), true);
                     FuncoesDB.DbEmp_Close(m_dbe);
                     mListener.OnSelTipo(v.getTag().toString());
                     dismiss();
                  }
               }
            });
         }
         pg.dismiss();
      }
   }
}
