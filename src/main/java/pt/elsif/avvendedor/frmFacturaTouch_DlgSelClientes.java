/*
 * Full-screen dialog that lets the user pick a client either through a search dialog or by
 * drilling down from client group to client family to a list of client images. Loading runs as a
 * chain. InitDialog starts loadGrupos, and checking a group button starts loadFamilias for that
 * group. Checking a family button then fills lvClientes. The mLoadingGrupos and mLoadingFamilias
 * flags, together with the remembered mLastGrupo and mLastFam codes, decide when each step may
 * run. Whichever way a client is chosen, m_dbe is passed to FuncoesDB.DbEmp_Close, the client code
 * goes to the listener and the dialog is dismissed.
 */
package pt.elsif.avvendedor;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;

public class frmFacturaTouch_DlgSelClientes extends Dialog {

   private Context mctx;
   private WindowManager.LayoutParams mLayPars;
   private DB_Empresa m_dbe;
   private EButton butPesqCli;
   private RadioGroup radGrupos;
   private RadioGroup radFamilias;
    private CT_ButListView lvClientes;
   public interface onSelClienteResultListener {
      void OnSelCliente(String cliCod);
   }
   private onSelClienteResultListener mListener;
   /**
    * Code of the group whose button was last checked. It stays empty until the first check, and
    * only while it is empty does loadGrupos auto-check the first group.
    */
   private String mLastGrupo = "";
    /**
     * True from loadGrupos.onPreExecute until its onPostExecute has built every group button.
     * While it is set, loadFamilias and the family check handler return without doing anything.
     */
    private boolean mLoadingGrupos = false;
    /**
     * Code of the family last checked. Like mLastGrupo, it is empty only until the first family
     * check.
     */
    private String mLastFam = "";
    /**
     * True while loadFamilias is rebuilding the family buttons, so a family check in that window
     * does not load the client list.
     */
    private boolean mLoadingFamilias = false;
   private boolean mBigDisplay = false;

   public frmFacturaTouch_DlgSelClientes(Context context) {
      super (context);
      mctx = context;
      // A single DB_Empresa serves the background tasks, the search dialog and the client list. It
      // is opened in InitDialog.
      m_dbe = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
      InitDialog();
   }

   /**
    * Both selection paths do nothing while no listener is set, so the dialog stays open until the
    * user closes it.
    */
   public void setOnSelClienteResultListner(onSelClienteResultListener listener) {
      mListener = listener;
   }

   private void InitDialog() {
      m_dbe.open();
      mBigDisplay = Funcoes.boolean_IsBigDisplay();

      // Copies the current window attributes and forces them to MATCH_PARENT. They are applied
      // here and again in onShow so the dialog fills the screen once it is visible.
      mLayPars = new WindowManager.LayoutParams();
      mLayPars.copyFrom(getWindow().getAttributes());
      mLayPars.width = WindowManager.LayoutParams.MATCH_PARENT;
      mLayPars.height = WindowManager.LayoutParams.MATCH_PARENT;
      getWindow().setAttributes(mLayPars);

      // mBigDisplay only selects the layout; both layouts must provide the views looked up below.
      if (mBigDisplay) {
         this.setContentView(R.layout.frmfacturatouch_dlgselclientes_tab);
      } else {
         this.setContentView(R.layout.frmfacturatouch_dlgselclientes);
      }

      this.setTitle("Seleção de Clientes");

      butPesqCli = findViewById(R.id.butPesqCli);
      butPesqCli._setAutoResizeImgs(false);

      butPesqCli.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {

            CTabPesqClientes t = new CTabPesqClientes(mctx);
            t._setDBEmpresa(m_dbe);
            // The search dialog reuses this dialog's open m_dbe instead of opening its own.
            t._Init(mctx, true, true);
            t.setOnClicouListener(new CTabPesqClientes.onClicouListener() {
               @Override
               public void onClicou(CTabClientes cli) {
                  // A null result, or a missing listener, leaves this dialog open with the
                  // database untouched.
                  if (cli != null) {
                     if (mListener != null) {
                        FuncoesDB.DbEmp_Close(m_dbe);
                        mListener.OnSelCliente(cli.Codigo);
                        frmFacturaTouch_DlgSelClientes.this.dismiss();
                     }
                  }
               }
            });
            t._ShowPesquisa();
         }
      });

      radGrupos = findViewById(R.id.radGrupos);
      radFamilias = findViewById(R.id.radFamilias);
      lvClientes = findViewById(R.id.lvClientes);

        // Tapping a client image in the list selects that client directly by its code.
        lvClientes.setOnListImageClickListener(new CT_ButListView.OnListImageClickListener() {
            @Override
            public void onListImageClick(String Codigo, String Descricao, String Extra) {
                if (mListener != null) {
                    FuncoesDB.DbEmp_Close(m_dbe);
                    mListener.OnSelCliente(Codigo);
                    dismiss();
                }
            }
        });


      this.setOnShowListener(new OnShowListener() {
         @Override
         public void onShow(DialogInterface dialog) {
            getWindow().setAttributes(mLayPars);
         }
      });

      // Starts the group, family and client chain. The group buttons appear only when this task
      // reaches onPostExecute.
      new loadGrupos().execute();
   }

   private class loadGrupos extends AsyncTask<Void, Void, Void> {

      private ArrayList<CodDesc> mGrupos = new ArrayList<>();

      @Override
      protected void onPreExecute() {
         super.onPreExecute();
         mLoadingGrupos = true;
         radGrupos.removeAllViews();
      }

      @Override
      protected Void doInBackground(Void... params) {
         DB_Empresa mDB = m_dbe;
         try {
            mGrupos = new ArrayList<>();
            // Lists each group that has at least one client with Diversos '1' assigned to the
            // current user in UtilConfGeralCliDiv. DISTINCT removes repeats when several such
            // clients share a group.
            Cursor c = mDB.Database().rawQuery("Select distinct TabGrupoCli.Codigo as Codigo, TabGrupoCli.Descricao as Descricao, TabGrupoCli.Img, TabGrupoCli.ImgHi " +
                    "From TabGrupoCli Inner Join Clientes on Clientes.Grupo = TabGrupoCli.Codigo " +
                    "Inner Join UtilConfGeralCliDiv on UtilConfGeralCliDiv.Utilizador=? and UtilConfGeralCliDiv.Cliente=Clientes.Codigo " +
                    "Where Clientes.Diversos='1' " +
                    "Order By Descricao "
                    , new String[]{MainMod.config_ExportVendedores.UtilAssoc});
            while (c.moveToNext()) {
               // Img is decoded as the normal picture and ImgHi as the highlighted one; both are
               // needed to build the button selector.
               byte[] imgNor = c.getBlob(c.getColumnIndex("Img"));
               Bitmap bImgNor = BitmapFactory.decodeByteArray(imgNor, 0, imgNor.length);
               byte[] imgHi = c.getBlob(c.getColumnIndex("ImgHi"));
               Bitmap bImgHi = BitmapFactory.decodeByteArray(imgHi, 0, imgHi.length);

               mGrupos.add(new CodDesc(c.getString(c.getColumnIndex("Codigo")),
                       c.getString(c.getColumnIndex("Descricao")),
                       bImgNor, bImgHi, null));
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

         for (int i = 0; i < mGrupos.size(); i++) {
            // StateListDrawable uses the first state that matches, so pressed, focused and checked
            // show the highlighted image. The empty state set comes last as the default.
            StateListDrawable selector = new StateListDrawable();
            selector.addState(new int[]{android.R.attr.state_pressed}, Funcoes.drawable_bitmap2Drawable(mctx, mGrupos.get(i).getImg_pressed()));
            selector.addState(new int[]{android.R.attr.state_focused}, Funcoes.drawable_bitmap2Drawable(mctx, mGrupos.get(i).getImg_pressed()));
            selector.addState(new int[]{android.R.attr.state_checked}, Funcoes.drawable_bitmap2Drawable(mctx, mGrupos.get(i).getImg_pressed()));
            selector.addState(new int[]{}, Funcoes.drawable_bitmap2Drawable(mctx, mGrupos.get(i).getImg_nor()));

            RadioButton rb = new RadioButton(mctx);
            rb.setButtonDrawable(selector);
            rb.setTag(mGrupos.get(i).getCodigo());
            // Each button is sized to the highlighted bitmap's width and height, with a 4-pixel
            // left margin.
            RadioGroup.LayoutParams layPars = new RadioGroup.LayoutParams(mGrupos.get(i).getImg_pressed().getWidth(), mGrupos.get(i).getImg_pressed().getHeight());
            layPars.setMargins(4, 0, 0, 0);
            radGrupos.addView(rb, layPars);

            // The group code kept in the tag becomes mLastGrupo, and a new family load starts for
            // it.
            rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
               @Override
               public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                  if (isChecked) {
                     mLastGrupo = buttonView.getTag().toString();
                     (new loadFamilias()).execute();
                  }
               }
            });
         }

         // The bitmaps are already wrapped in drawables, so the list is no longer needed.
         mGrupos.clear();

         // The flag is cleared before the auto-check below. Otherwise the loadFamilias started by
         // that check would see mLoadingGrupos still set and return early.
         mLoadingGrupos = false;
         // The first group is checked only when no group has been chosen yet. For example, with
         // three groups loaded on first show, button 0 becomes checked and its families load.
         if(mLastGrupo.trim().length() == 0) {
            if (radGrupos.getChildCount() > 0) {
               RadioButton rb = (RadioButton) radGrupos.getChildAt(0);
               rb.setChecked(true);
            }
         }
      }
   }


    private class loadFamilias extends AsyncTask<Void, Void, Void> {

        private ArrayList<CodDesc> mFamilias = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute returns early during a group load, so the old family buttons stay.
            // doInBackground and onPostExecute repeat the check.
            if(mLoadingGrupos) return;
            mLoadingFamilias = true;
            radFamilias.removeAllViews();
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (mLoadingGrupos) return null;
            DB_Empresa mDB = m_dbe;
            try {
                mFamilias = new ArrayList<>();
                // Same filter as the group query, limited to clients in mLastGrupo.
                Cursor c = mDB.Database().rawQuery("Select distinct TabFamCli.Codigo as Codigo, TabFamCli.Descricao as Descricao, TabFamCli.Img, TabFamCli.ImgHi " +
                                "From TabFamCli Inner Join Clientes on Clientes.Familia = TabFamCli.Codigo " +
                                "Inner Join UtilConfGeralCliDiv on UtilConfGeralCliDiv.Utilizador=? and UtilConfGeralCliDiv.Cliente = Clientes.Codigo " +
                                "Where Clientes.Diversos='1' and Clientes.Grupo=? " +
                                "Order By Descricao "
                        , new String[]{MainMod.config_ExportVendedores.UtilAssoc, mLastGrupo});
                while (c.moveToNext()) {
                    byte[] imgNor = c.getBlob(c.getColumnIndex("Img"));
                    Bitmap bImgNor = BitmapFactory.decodeByteArray(imgNor, 0, imgNor.length);
                    byte[] imgHi = c.getBlob(c.getColumnIndex("ImgHi"));
                    Bitmap bImgHi = BitmapFactory.decodeByteArray(imgHi, 0, imgHi.length);

                    mFamilias.add(new CodDesc(c.getString(c.getColumnIndex("Codigo")),
                            c.getString(c.getColumnIndex("Descricao")),
                            bImgNor, bImgHi, null));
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
            // If groups started reloading meanwhile, no family buttons are built and
            // mLoadingFamilias keeps its current value.
            if (mLoadingGrupos) return;
            for (int i = 0; i < mFamilias.size(); i++) {
                StateListDrawable selector = new StateListDrawable();
                selector.addState(new int[]{android.R.attr.state_pressed}, Funcoes.drawable_bitmap2Drawable(mctx, mFamilias.get(i).getImg_pressed()));
                selector.addState(new int[]{android.R.attr.state_focused}, Funcoes.drawable_bitmap2Drawable(mctx, mFamilias.get(i).getImg_pressed()));
                selector.addState(new int[]{android.R.attr.state_checked}, Funcoes.drawable_bitmap2Drawable(mctx, mFamilias.get(i).getImg_pressed()));
                selector.addState(new int[]{}, Funcoes.drawable_bitmap2Drawable(mctx, mFamilias.get(i).getImg_nor()));

                RadioButton rb = new RadioButton(mctx);
                rb.setButtonDrawable(selector);
                rb.setTag(mFamilias.get(i).getCodigo());
                RadioGroup.LayoutParams layPars = new RadioGroup.LayoutParams(mFamilias.get(i).getImg_pressed().getWidth(), mFamilias.get(i).getImg_pressed().getHeight());
                layPars.setMargins(4, 0, 0, 0);
                radFamilias.addView(rb, layPars);

                rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            // mLastFam is stored even when the guards below stop the client load.
                            mLastFam = buttonView.getTag().toString();
                            if (mLoadingGrupos) return;
                            if (mLoadingFamilias) return;
                            // Fills the list with this user's clients in the chosen group and
                            // family, ordered by UtilConfGeralCliDiv.Ordem. Each image comes from
                            // ImgAux, looked up by the key given in v_ClientesImgUsar.
                            lvClientes.LoadCtrls("Codigo","Descricao","PoeCaption","Img","ImgHi","",
                                    "Clientes","Carregando Clientes",
                                    MainMod.config_ImgSize, MainMod.config_ImgSize,
                                    "Select " +
                                            "Clientes.Codigo as Codigo, " +
                                            "(Case Clientes.DescricaoOutra When '' Then Clientes.Descricao Else Clientes.DescricaoOutra End) as Descricao, " +
                                            "1 as PoeCaption, " +
                                            "ImgAux.Img as Img, ImgAux.ImgHi as ImgHi " +
                                            "from Clientes " +
                                            "Inner Join v_ClientesImgUsar on V_ClientesImgUsar.Cliente = Clientes.Codigo " +
                                            "Inner Join UtilConfGeralCliDiv on UtilConfGeralCliDiv.Cliente = Clientes.Codigo " +
                                            "Inner Join ImgAux on ImgAux.Chave = v_ClientesImgUsar.ImgUse " +
                                            "Where UtilConfGeralCliDiv.Utilizador=? and Clientes.Grupo=? and Clientes.Familia = ? " +
                                            "Order By UtilConfGeralCliDiv.Ordem "
                                    , new String[]{MainMod.config_ExportVendedores.UtilAssoc, mLastGrupo, mLastFam},"");
                        }
                    }
                });
            }

            mFamilias.clear();

            // Cleared before the auto-check so the family check handler goes on to load the
            // clients.
            mLoadingFamilias = false;
            // Only the very first family is auto-checked. After that mLastFam holds a code, so a
            // later group change builds the family buttons but checks none, and the client list is
            // loaded only when the user taps a family.
            if(mLastFam.trim().length() == 0) {
                if (radFamilias.getChildCount() > 0) {
                    RadioButton rb = (RadioButton) radFamilias.getChildAt(0);
                    rb.setChecked(true);
                }
            }
        }
    }
}
