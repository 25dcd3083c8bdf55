package pt.elsif.avvendedor;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * Sale document kept in memory with its lines, final-discount values and transport data. Saving,
 * transport preparation and total simulation run as AsyncTasks that report back through the
 * listener fields.
 */
public class Doc implements Serializable {

    // *** Variaveis ***

    private CDadosTransporte dadosTransp;                           // Dados de transporte preparados por LoadDadosTransporte
    private Doc thisInstance;
    private DB_Empresa mDbe = null;                                 // Database ligada a este documento
    private boolean mGravaAsyncTask = false;                        // indica se está a ser executado o grava linhas AsyncTask
    private onGravaLinhasAsyncListener monGravaLinhas = null;
    private onPreparaDadosTransporteListener onPreparaDadosTransporte = null;
    private onSimulaTotaisCompletedListener onSimulaTotais = null;
    private boolean mIsSimulandoTotais = false;
    private String Data = "";                                       // Data de Emissão
    private String ModoExpedicao = "";
    private double mDescFinal_Perc = 0.0;
    private double mDescFinal_Val = 0.0;
    private double mDescFinal_TotDoc = 0.0;
    private String mRetMsg_DescFinal = "";
    private ArrayList<DocLinha> mlinhas = null;
    private CTabTipoMov TipoMov;                                    // Informações tabela TipoMov
    private CTabClientes Cliente;                                   // Informações tabela Clientes

    private class CloseDoc extends AsyncTask<Context, String, Boolean> {

        @Override
        protected Boolean doInBackground(Context... contexts) {
            return false;
        }
    }

    private class LoadDadosTransporte extends AsyncTask<Context, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.w("LoadDadosTransp", "ini");
            // Listeners see false here and true in onPostExecute, once dadosTransp holds the new
            // values.
            if (thisInstance.onPreparaDadosTransporte != null)
                onPreparaDadosTransporte.onPreparaDadosTransporte(false);
        }

        @Override
        protected Void doInBackground(Context... params) {
            boolean inverteLocais;
            DB_Empresa DB_Empresa = mDbe;

            // Fresh copy of the client read by Cliente.Codigo. Only its CodPost, Rua and Policia
            // are used, and only when Carga_LD is "F".
            CTabClientes TmpCliente = new CTabClientes();
            TmpCliente.LoadDB(DB_Empresa, Cliente.Codigo);

            // A new object replaces the previous transport data on every run.
            dadosTransp = new CDadosTransporte();
            //---------------------------------
            boolean cargaDia = MainMod.config_UtilConfGeral.Carga_DH.equals("D");
            boolean cargaHora = MainMod.config_UtilConfGeral.Carga_DH.equals("H");
            int cargaHoraAdd = MainMod.config_UtilConfGeral.Carga_DH_AddHora;
            boolean cargaLDfor = MainMod.config_UtilConfGeral.Carga_LD.equals("F");
            int dataHoraTran = MainMod.config_UtilConfGeral.Carga_IniTransp_AddMinutos; //minutos a somar à hora de inicio do transporte
            String horaDescargaDefault = MainMod.config_UtilConfGeral.Descarga_HoraDefault;
            String dataDiferente = MainMod.config_UtilConfGeral.Carga_DataDifHoraIniTransp;

            dadosTransp.CliFor = "C";

            //Notas de crédito e devoluções trocam os locais de carga e descarga
            inverteLocais = TipoMov.TipoMovClassifica.equals("NC") || TipoMov.TipoMovClassifica.equals("GD");

            //Carga Por Dia, data definida pela data de saida do documento, hora do dia
            boolean dataDifDataSaida = !(Funcoes.string_getCurrentDateAMD().equals(Data));


            // Data is compared as a string with today's date in the same yyyy-MM-dd form. An empty
            // Data counts as a different date.
            if (cargaDia) {
                dadosTransp.Data_Inicio = Data;
                if (!dataDifDataSaida)
                    dadosTransp.Hora_Inicio = Funcoes.string_getCurrentTime().substring(0, 5);
                else
                    dadosTransp.Hora_Inicio = dataDiferente; //hora configurada quando a data difere da atual

                dadosTransp.Data_Fim = dadosTransp.Data_Inicio;
                dadosTransp.Hora_Fim = dadosTransp.Hora_Inicio;
            }

            //Carga Por Hora, data atual, hora do dia
            if (cargaHora) {
                dadosTransp.Data_Inicio = Funcoes.string_getCurrentDateAMD();
                if (!dataDifDataSaida)
                    dadosTransp.Hora_Inicio = Funcoes.string_getCurrentTime().substring(0, 5);
                else
                    dadosTransp.Hora_Inicio = dataDiferente; //hora configurada quando a data difere da atual

                dadosTransp.Data_Fim = dadosTransp.Data_Inicio;
                dadosTransp.Hora_Fim = dadosTransp.Hora_Inicio;
            }

            //Documento Transporte: soma os minutos configurados e corrige o desvio horário na hora de inicio
            if (FuncoesVerba.IsDocTransporte(TipoMov.TipoMovClassifica) && (dataHoraTran > 0 || MainMod.config_UtilConfGeral.DesvioHorario != 0)) {
                //inicio do movimento
                GregorianCalendar d = Funcoes.gregoriancalendar_getDateFromDateTime(dadosTransp.Data_Inicio + " " + dadosTransp.Hora_Inicio, "yyyy-MM-dd HH:mm");
                // When the document date is not today, Hora_Inicio is already the configured fixed
                // hour, so neither the minutes nor the offset is applied. The value only passes
                // through the calendar and is written back unchanged.
                if (!dataDifDataSaida) {
                    d.add(GregorianCalendar.MINUTE, dataHoraTran);
                    // With dataHoraTran=30, DesvioHorario=1 and a start of 10:00, the result is
                    // 10:00 + 30 min - 1 h = 09:30. The date moves too if the result crosses
                    // midnight.
                    d.add(GregorianCalendar.HOUR, MainMod.config_UtilConfGeral.DesvioHorario * -1);
                }

                dadosTransp.Data_Inicio = Funcoes.string_GetAMDFromCalendar(d);
                dadosTransp.Hora_Inicio = Funcoes.string_getCalendarDate(d, "HH:mm");

                //fim do movimento fica igual ao do inicio
                dadosTransp.Data_Fim = dadosTransp.Data_Inicio;
                dadosTransp.Hora_Fim = dadosTransp.Hora_Inicio;
            }

            // With no default unload hour, the end is start + cargaHoraAdd hours. For example,
            // 23:00 + 2 gives 01:00 on the next day, so Data_Fim can differ from Data_Inicio.
            if (horaDescargaDefault.equals("")) {
                //Soma N horas á hora de inicio e calculo a hora de fim
                if (!dadosTransp.Hora_Fim.equals("") && cargaHoraAdd > 0) {
                    GregorianCalendar d = Funcoes.gregoriancalendar_getDateFromDateTime(dadosTransp.Data_Inicio + " " + dadosTransp.Hora_Inicio, "yyyy-MM-dd HH:mm");
                    d.add(GregorianCalendar.HOUR, cargaHoraAdd);

                    dadosTransp.Data_Fim = Funcoes.string_GetAMDFromCalendar(d);
                    dadosTransp.Hora_Fim = Funcoes.string_getCalendarDate(d, "HH:mm");
                }
            } else {
                //hora de descarga defininda no painel de configurações - a data é sempre igual
                dadosTransp.Data_Fim = dadosTransp.Data_Inicio;
                // The default hour keeps the start date, so the end never moves to another day on
                // this path.
                dadosTransp.Hora_Fim = horaDescargaDefault;

                //se a hora final for anterior á hora de inicio, assume a hora de inicio
                if (dadosTransp.Hora_Fim.compareTo(dadosTransp.Hora_Inicio) < 0)
                    dadosTransp.Hora_Fim = dadosTransp.Hora_Inicio;
            }

            // Verifica as configurações de "Local de Carga" dos campos config
            String Carga_ArmazemDescricao = MainMod.config_ParamGeral.Carga_ArmazemDescricao;
            String Carga_Localizacao = MainMod.config_ParamGeral.Carga_Localizacao;
            String Carga_CodPostal = MainMod.config_ParamGeral.CodPostEmpresa;
            String Carga_Morada = MainMod.config_ParamGeral.MoradaEmpresa;
            String Carga_Rua = MainMod.config_ParamGeral.RuaEmpresa;
            String Carga_Policia = MainMod.config_ParamGeral.PoliciaEmpresa;
            String Carga_Localidade = MainMod.config_ParamGeral.LocalidadeEmpresa;
            String Carga_Distrito = MainMod.config_ParamGeral.DistritoEmpresa;
            String Carga_Pais = MainMod.config_ParamGeral.PaisEmpresa;
            // Verifica as configurações de "Local de Descarga" dinamicas do cliente
            String Descarga_CodPostal = Cliente.CodPost;
            String Descarga_Morada = Cliente.Morada;
            String Descarga_Rua = Cliente.Rua;
            String Descarga_Policia = Cliente.Policia;
            String Descarga_Localidade = Cliente.Local;
            String Descarga_Distrito = Cliente.Distrito;
            String Descarga_Pais = Cliente.Pais;

            // Postal code, street and door number come from the client record just read from the
            // database. The other fields keep the values already taken from Cliente.
            if (cargaLDfor) {
                // codigo postal, rua e policia vêm da ficha do cliente
                Descarga_CodPostal = TmpCliente.CodPost;
                Descarga_Rua = TmpCliente.Rua;
                Descarga_Policia = TmpCliente.Policia;
                Descarga_Morada = Cliente.Morada;
                Descarga_Localidade = Cliente.Local;
                Descarga_Distrito = Cliente.Distrito;
                Descarga_Pais = Cliente.Pais;
            }

            // Filled only when blank, with the Expedicao of this client's most recent MovCliente
            // row (highest NumRegisto) that has one. This writes the Doc field from the background
            // thread.
            if (ModoExpedicao.trim().equals(""))
                ModoExpedicao = Funcoes.string_getFieldValue(DB_Empresa, "Select Expedicao from MovCliente Where codigo=? and Expedicao <> '' Order By NumRegisto Desc Limit 1",
                        new String[]{Cliente.Codigo}, "Expedicao");

            // For "NC" and "GD" the company and client addresses swap places. Whichever side is
            // the client gets "Desconhecido" as warehouse and location.
            if (!inverteLocais) {
                dadosTransp.Carga_ArmazemDescricao = Carga_ArmazemDescricao;
                dadosTransp.Carga_Localizacao = Carga_Localizacao;
                dadosTransp.Carga_CodPostal = Carga_CodPostal;
                dadosTransp.Carga_Rua = Carga_Rua;
                dadosTransp.Carga_Policia = Carga_Policia;
                dadosTransp.Carga_Morada = Carga_Morada;
                dadosTransp.Carga_Localidade = Carga_Localidade;
                dadosTransp.Carga_Distrito = Carga_Distrito;
                dadosTransp.Carga_Pais = Carga_Pais;

                dadosTransp.Descarga_ArmazemDescricao = "Desconhecido";
                dadosTransp.Descarga_Localizacao = "Desconhecido";
                dadosTransp.Descarga_CodPostal = Descarga_CodPostal;
                dadosTransp.Descarga_Rua = Descarga_Rua;
                dadosTransp.Descarga_Policia = Descarga_Policia;
                dadosTransp.Descarga_Morada = Descarga_Morada;
                dadosTransp.Descarga_Localidade = Descarga_Localidade;
                dadosTransp.Descarga_Distrito = Descarga_Distrito;
                dadosTransp.Descarga_Pais = Descarga_Pais;
            } else {
                dadosTransp.Carga_ArmazemDescricao = "Desconhecido";
                dadosTransp.Carga_Localizacao = "Desconhecido";
                dadosTransp.Carga_CodPostal = Descarga_CodPostal;
                dadosTransp.Carga_Rua = Descarga_Rua;
                dadosTransp.Carga_Policia = Descarga_Policia;
                dadosTransp.Carga_Morada = Descarga_Morada;
                dadosTransp.Carga_Localidade = Descarga_Localidade;
                dadosTransp.Carga_Distrito = Descarga_Distrito;
                dadosTransp.Carga_Pais = Descarga_Pais;

                dadosTransp.Descarga_ArmazemDescricao = Carga_ArmazemDescricao;
                dadosTransp.Descarga_Localizacao = Carga_Localizacao;
                dadosTransp.Descarga_CodPostal = Carga_CodPostal;
                dadosTransp.Descarga_Rua = Carga_Rua;
                dadosTransp.Descarga_Policia = Carga_Policia;
                dadosTransp.Descarga_Morada = Carga_Morada;
                dadosTransp.Descarga_Localidade = Carga_Localidade;
                dadosTransp.Descarga_Distrito = Carga_Distrito;
                dadosTransp.Descarga_Pais = Carga_Pais;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Log.w("LoadDadosTransp", "fim");
            if (thisInstance.onPreparaDadosTransporte != null)
                onPreparaDadosTransporte.onPreparaDadosTransporte(true);
        }
    }

    private class GravaLinhasAsync extends AsyncTask<Void, Void, Boolean> {

        private Context mctx;
        private String mModulo;
        private String mExMessage = "";

        GravaLinhasAsync(Context ctx, String modulo) {
            mctx = ctx;
            mModulo = modulo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set on the UI thread before the background work and cleared in onPostExecute after
            // the listener has been told.
            mGravaAsyncTask = true;
            // The listener gets false when saving starts and true, with mExMessage, when it ends.
            if (thisInstance.monGravaLinhas != null)
                thisInstance.monGravaLinhas.onGravaLinhasAsync(false, "");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Only lines with a non-zero normal quantity are saved. Each line's values are
                // updated before it is added. An exception stops the loop and skips
                // CalcValoresDoc.
                for (DocLinha dl : mlinhas) {
                    //so é inserida a linha se tiver quantidade
                    if (dl.getQuantNormal() != 0)
                    {
                        dl.ActValoresLinha();
                        AddLinhaToDoc(mModulo, dl, true, false);
                    }
                }
                // Document totals are recalculated once, after all lines have been added.
                CalcValoresDoc();
            } catch (Exception ex) {
                System.out.println(ex.getMessage());
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (thisInstance.monGravaLinhas != null)
                thisInstance.monGravaLinhas.onGravaLinhasAsync(true, mExMessage);
            mGravaAsyncTask = false;
        }
    }

    private class SimulaTotais extends AsyncTask<Void, Void, Boolean> {

        private Context mCtx;
        private double mDescPer = 0;
        private double mDescVal = 0;
        private double mDescTot = 0;
        private ProgressDialog pgSimul;

        public SimulaTotais(Context ctx, double descPer, double descVal, double descTot) {
            mDescPer = descPer;
            mDescVal = descVal;
            mDescTot = descTot;
            mCtx = ctx;
            // The flag goes up as soon as the task is built, not in onPreExecute, and comes down
            // only in onPostExecute.
            mIsSimulandoTotais = true;
            mDescFinal_Val = 0;
            mDescFinal_Perc = 0;
            mDescFinal_TotDoc = 0;
            mRetMsg_DescFinal = "";
            // Only one final discount is kept, checked in this order: percentage, then value, then
            // document total. For example, descPer=5 with descVal=10 leaves mDescFinal_Perc=5 and
            // mDescFinal_Val=0.
            if (descPer != 0) {
                mDescFinal_Perc = descPer;
            } else {
                if (descVal != 0) {
                    mDescFinal_Val = descVal;
                } else {
                    if (descTot != 0) {
                        mDescFinal_TotDoc = descTot;
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is indeterminate and not cancelable, so the user waits until
            // onPostExecute dismisses it.
            pgSimul = ProgressDialog.show(mCtx, "Aguarde por favor", "Calculando Totais", true, false);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            DB_Empresa DB_Empresa = new DB_Empresa(mCtx, MainMod.DB_EmpresaName);

            try {
                DB_Empresa.open();
                DB_Empresa.Database().beginTransaction();

                // a transação termina sem ser confirmada: apenas simula os totais
                result = DescontoGeralDocAberto(mCtx, DB_Empresa, mDescPer, mDescVal, mDescTot);

                // No setTransactionSuccessful is called, so ending here rolls back everything
                // DescontoGeralDocAberto wrote. Only the result and mRetMsg_DescFinal survive.
                DB_Empresa.Database().endTransaction();

            } catch (Exception ex) {
                System.out.println(ex.getMessage());
            } finally {
                // Closes only if the database is still open, so a failure inside open() does not
                // lead to a second close.
                if (DB_Empresa.Database().isOpen())
                    DB_Empresa.close();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            pgSimul.dismiss();
            if (onSimulaTotais != null)
                onSimulaTotais.onSimulaTotais(result, mRetMsg_DescFinal);
            mIsSimulandoTotais = false;
        }

    }
}
