package pt.elsif.avvendedor;
import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.os.AsyncTask;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * A document still being edited, held as the unclosed MovProduto rows (fechado='N') of one client,
 * movement type and user. The background tasks report their start, progress and end through the
 * optional listeners.
 */
public class Doc implements Serializable {
    private Doc thisInstance;
    private DB_Empresa mDbe = null;
    private onChangeClienteTipoMovListener onChangeClienteTipo = null;
    private onDocCloseListener onDocClose = null;
    private onDeleteListener onDelete = null;
    public String LastErrorMsg = "";

    /**
     * Moves the open document to another client and/or movement type. Either argument may be null
     * to leave that part unchanged.
     */
    private class ChangeClienteTipoMov extends AsyncTask<Void, String, Boolean> {
        private Context mctx;
        private CTabClientes novoCli;
        private CTabTipoMov novoTipo;

        public ChangeClienteTipoMov(Context ctx, CTabClientes cli, CTabTipoMov tipo) {
            mctx = ctx;
            novoCli = cli;
            novoTipo = tipo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (thisInstance.onChangeClienteTipo != null)
                thisInstance.onChangeClienteTipo.onChangeClienteTipoMov(false, false, "Iniciando Alteração");
        }

        @Override
        protected Boolean doInBackground(Void... param) {
            boolean bln = true;
            try {
                ContentValues values = new ContentValues();
                if (novoCli != null) {
                    mDbe.Database().beginTransaction();
                    values.put("Terceiro", novoCli.Codigo);
                    // The filter uses the current Cliente and TipoMov codes, so it must run before
                    // Cliente is replaced.
                    mDbe.Database().update("MovProduto", values, "MovProduto.terceiro=? And MovProduto.CliFor='C' and MovProduto.tipo=? and MovProduto.utilizador=? and MovProduto.fechado='N'", new String[]{Cliente.Codigo, TipoMov.Codigo, MainMod.config_ExportVendedores.UtilAssoc});
                    for (DocLinha l : mlinhas) {
                        String campo1 = l.getIdentifica();
                        // Each line's taxes are deleted and recalculated with the new client's tax
                        // settings. Data must hold at least four characters for the year.
                        mDbe.Database().delete("ImpostosMovProduto", "Identifica=?", new String[]{campo1});
                        ArrayList<DocLinhaImposto> impostosList = FuncoesVerba.calculaImpostosCli(FuncoesVerba.getImpostosProduto(mDbe, l.getProduto(), novoCli.Impostos, "C"), novoCli, l.getQuantNormal(), l.getPreco(), l.getValorIliq(), l.getDescTotal(), l.getIvaTab(), l.getIvaTaxa());
                        FuncoesVerba.SaveImpostosMovProduto(mDbe, TipoMov.Codigo, "", Data.substring(0, 4), "C", novoCli.Codigo, l.getProduto().Codigo, campo1, impostosList, new GregorianCalendar(), MainMod.config_ExportVendedores.UtilAssoc, TipoMov.Modulo.equals("EC"));
                        l.setImpostos(impostosList);
                    }
                    mDbe.Database().setTransactionSuccessful();
                    mDbe.Database().endTransaction();
                    Cliente = novoCli;
                }
                if (novoTipo != null) {
                    // If the stock effect is the same, only the type, client and cash fields
                    // change. Otherwise the stock fields are rewritten as well.
                    if (novoTipo.AfectaStk.equals(TipoMov.AfectaStk)) {
                        mDbe.Database().beginTransaction();
                        values = new ContentValues();
                        values.put("Tipo", novoTipo.Codigo);
                        values.put("AfectaCli", novoTipo.AfectaCli);
                        values.put("Caixa", novoTipo.AfectaCaixa);
                        // Cliente already holds the new client here if one was given, which
                        // matches the rows just updated.
                        mDbe.Database().update("MovProduto", values, "MovProduto.terceiro=? And MovProduto.CliFor='C' and MovProduto.tipo=? and MovProduto.utilizador=? and MovProduto.fechado='N'", new String[]{Cliente.Codigo, TipoMov.Codigo, MainMod.config_ExportVendedores.UtilAssoc});
                        ContentValues aux = new ContentValues();
                        aux.put("Tipo", novoTipo.Codigo);
                        // Tax rows with an empty Numero belong to the document that is still open.
                        mDbe.Database().update("ImpostosMovProduto", aux, "ImpostosMovProduto.terceiro=? And ImpostosMovProduto.CliFor='C' and ImpostosMovProduto.tipo=? and ImpostosMovProduto.utilizador=? and ImpostosMovProduto.Numero=''", new String[]{Cliente.Codigo, TipoMov.Codigo, MainMod.config_ExportVendedores.UtilAssoc});
                        mDbe.Database().setTransactionSuccessful();
                        mDbe.Database().endTransaction();
                        mDbe.close();
                        TipoMov = novoTipo;
                    } else {
                        // an "S+" movement type requires enough stock for every line
                        if (novoTipo.AfectaStk.equals("S+")) {
                            // The stock check runs before any write of the type change, so a
                            // failure leaves the type untouched. A client change made above is
                            // already committed.
                            for (DocLinha l : mlinhas) {
                                l.getProduto().LoadDB(mctx, l.getProduto().Codigo);
                                publishProgress("Verificando existências");
                                // Only products with CtrlExistencia "1" are checked. Stock equal
                                // to the quantity passes.
                                if (l.getProduto().CtrlExistencia.equals("1") && l.getProduto().get_Existencia(l.getRef0(), l.getRef1(), l.getRefDtValidade()) < l.getQuantNormal()) {
                                    LastErrorMsg = "Existência insuficiente para o produto " + l.getProduto().Codigo;
                                    return false;
                                }
                            }
                        }
                        mDbe.Database().beginTransaction();
                        values = new ContentValues();
                        values.put("Tipo", novoTipo.Codigo);
                        values.put("AfectaCli", novoTipo.AfectaCli);
                        values.put("Caixa", novoTipo.AfectaCaixa);
                        values.put("AfectaStk", novoTipo.AfectaStk);
                        // The first character gives the direction and the second gives the sign.
                        // For example, "S+" gives "S" and 1, "E-" gives "E" and -1, and any other
                        // second character gives 0. AfectaStk needs at least two characters, or
                        // the exception makes the task return false.
                        values.put("EntradaSaida", novoTipo.AfectaStk.substring(0, 1));
                        if (novoTipo.AfectaStk.substring(1, 2).equals("-"))
                            values.put("Sinal", -1);
                        else if (novoTipo.AfectaStk.substring(1, 2).equals("+"))
                            values.put("Sinal", 1);
                        else
                            values.put("Sinal", 0);
                        values.put("ChaveDevolucao", "");
                        mDbe.Database().update("MovProduto", values, "MovProduto.terceiro=? And MovProduto.CliFor='C' and MovProduto.tipo=? and MovProduto.utilizador=? and MovProduto.fechado='N'", new String[]{Cliente.Codigo, TipoMov.Codigo, MainMod.config_ExportVendedores.UtilAssoc});
                        ContentValues aux = new ContentValues();
                        aux.put("Tipo", novoTipo.Codigo);
                        mDbe.Database().update("ImpostosMovProduto", aux, "ImpostosMovProduto.terceiro=? And ImpostosMovProduto.CliFor='C' and ImpostosMovProduto.tipo=? and ImpostosMovProduto.utilizador=? and ImpostosMovProduto.Numero=''", new String[]{Cliente.Codigo, TipoMov.Codigo, MainMod.config_ExportVendedores.UtilAssoc});
                        mDbe.Database().setTransactionSuccessful();
                        mDbe.Database().endTransaction();
                        TipoMov = novoTipo;
                    }
                }
            } catch (Exception e) {
                System.out.println(e.getMessage());
                return false;
            } finally {
                // A transaction still open after an exception is ended without being marked
                // successful, so it rolls back. isOpen is checked because the database may have
                // been closed above.
                if (mDbe.Database().isOpen()) {
                    if (mDbe.Database().inTransaction())
                        mDbe.Database().endTransaction();
                }
            }
            return bln;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Totals are recalculated on the UI thread after success or failure, since a partial
            // change may have been committed.
            CalcValoresDoc();
            if (thisInstance.onChangeClienteTipo != null) {
                if (aBoolean)
                    thisInstance.onChangeClienteTipo.onChangeClienteTipoMov(true, true, "Processo Completo");
                else
                    thisInstance.onChangeClienteTipo.onChangeClienteTipoMov(true, false, "Processo Completo\n" + LastErrorMsg);
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            if (thisInstance.onChangeClienteTipo != null)
                thisInstance.onChangeClienteTipo.onChangeClienteTipoMov(false, false, values[0]);
        }
    }

    private class DelDocLinha extends AsyncTask<Object, Void, Boolean> {
        private long numreg = 0;

        @Override
        protected Boolean doInBackground(Object... params) {
            Context ctx = (Context) params[0];
            // Expected parameters are context, record number and username. numreg is kept for the
            // completion callback.
            numreg = Long.valueOf(params[1].toString());
            String username = params[2].toString();
            boolean bln = DeleteDirecto(ctx, numreg, username, true);
            return bln;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            CalcValoresDoc();
            if (thisInstance.onDelete != null)
                thisInstance.onDelete.onDelete(true, aBoolean, numreg);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (thisInstance.onDelete != null)
                thisInstance.onDelete.onDelete(false, false, 0);
        }
    }

    private class CloseDoc extends AsyncTask<Context, String, Boolean> {
        private String NumResult = "";

        public String getNumResult() {
            return NumResult;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (thisInstance.onDocClose != null)
                onDocClose.onDocClose(false, false, "", "Iniciando encerramento do documento");
        }

        @Override
        protected Boolean doInBackground(Context... params) {
            boolean bln = false;
            // The local variable shadows the field, and the database is opened before the document
            // is closed.
            DB_Empresa mDbe = Doc.this.mDbe;
            try {
                mDbe.open();
                bln = FechaDocDirecto(params[0], mDbe);
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (mDbe.Database().isOpen()) {
                }
            }
            return bln;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (thisInstance.onDocClose != null)
                onDocClose.onDocClose(true, aBoolean, NumResult, "Encerramento completo");
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            if (thisInstance.onDocClose != null)
                onDocClose.onDocClose(false, false, "", values[0]);
        }
    }

    private ArrayList<DocLinha> mlinhas = null;

    private String Data = "";

    private CTabTipoMov TipoMov;
    private CTabClientes Cliente;
}
