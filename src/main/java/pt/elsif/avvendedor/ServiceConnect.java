/*
 * Wraps a set of SOAP operations on one remote service and exposes each one as a blocking Java
 * method that returns a string, a number or a flag. Every method takes the same path: it builds a
 * SoapObject with named properties, wraps it in a .NET-style envelope, posts it with
 * HttpTransportSE to MainMod.WS_Service_ServerAddress, and turns the response or any exception
 * into a return value. Errors are reported through the shared public field lastErrorMsg. Most
 * string methods also report them through an "exp_" prefix on the returned text. Only the
 * connection test runs on its own background task and reports to the single registered listener;
 * every other method blocks the calling thread for up to its transport timeout.
 */
package pt.elsif.avvendedor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.net.ConnectException;

import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ServiceConnect {
    Activity m_actBase;
    Context m_ctx;
    private ServiceConnect thisInstance;
    /**
     * Shared by every call. It holds the last server text starting with "exp_", a reply other than
     * "ok", or an exception message. Only the chunk transfers, KillFile, CheckPassword and Teste
     * clear it on entry, so after the payment, reference or licence calls it may still hold an
     * older error.
     */
    public String lastErrorMsg;//ultimo erro
    /**
     * Single listener slot: each call to the setter replaces the previous listener, and null is
     * allowed because onPostExecute checks for it before calling.
     */
    private onConnectSrvListener onConnectSrv=null;

    public void setOnConnectSrvListener(onConnectSrvListener mOnevent) {
        this.onConnectSrv = mOnevent;
    }
    String m_serveraddress;
    /**
     * ctx is the context later used to show the progress dialog of the connection test. The SOAP
     * methods read their endpoint from MainMod.WS_Service_ServerAddress on every call, so a change
     * to that static applies from the next request onward.
     */
    public ServiceConnect(Activity actBase,Context ctx,String m_serverAddress) {
        this.m_actBase = actBase;
        thisInstance=this;
        this.m_ctx = ctx;
        m_serveraddress = m_serverAddress;
    }

    /**
     * Callback for the asynchronous connection test. connectOk is true only when the test
     * operation answered exactly "ok" after trimming.
     */
    public interface onConnectSrvListener {
        void onConnectStatus(boolean connectOk);
    }

    /**
     * Sends tipo, numero, ano and transactionID after the common properties pp, s, db, u, p and
     * did, which carry the SQL connection values and device id read from MainMod. Returns the
     * server text, or "" both on a transport failure and when the reply starts with "exp_". Only
     * in the second case is the reply stored in lastErrorMsg, so an empty result alone does not
     * say which failure happened.
     */
    public String Final_Pagamento_MBWAY(String tipo, String numero, String ano, String transactionID) {
        String SOAP_ACTION="http://tempuri.org/IAndroidImport/Final_Pagamento_MBWAY";
        String OPERATION_NAME = "Final_Pagamento_MBWAY";
        String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
        String m_url = MainMod.WS_Service_ServerAddress;
        SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
        PropertyInfo unmpro = new PropertyInfo();
        unmpro.setName("pp");
        unmpro.setValue("YOUR_SERVICE_PASSPHRASE");
        request.addProperty(unmpro);
        unmpro = new PropertyInfo();
        unmpro.setName("s");
        unmpro.setValue(MainMod.WS_Service_SQLServer);
        request.addProperty(unmpro);
        unmpro = new PropertyInfo();
        unmpro.setName("db");
        unmpro.setValue(MainMod.WS_Service_SQLDataBase);
        request.addProperty(unmpro);
        unmpro = new PropertyInfo();
        unmpro.setName("u");
        unmpro.setValue(MainMod.WS_Service_SQLLogin);
        request.addProperty(unmpro);
        unmpro = new PropertyInfo();
        unmpro.setName("p");
        unmpro.setValue(MainMod.WS_Service_SQLPassword);
        request.addProperty(unmpro);
        unmpro = new PropertyInfo();
        unmpro.setName("did");
        unmpro.setValue(MainMod.Device_ID);
        request.addProperty(unmpro);
        unmpro = new PropertyInfo();
        unmpro.setName("tipo");
        unmpro.setValue(tipo);
        request.addProperty(unmpro);
        unmpro = new PropertyInfo();
        unmpro.setName("numero");
        unmpro.setValue(numero);
        request.addProperty(unmpro);
        unmpro = new PropertyInfo();
        unmpro.setName("ano");
        unmpro.setValue(ano);
        request.addProperty(unmpro);
        unmpro = new PropertyInfo();
        unmpro.setName("transactionID");
        unmpro.setValue(transactionID);
        request.addProperty(unmpro);
        HttpTransportSE androidHttpTransport;
        // This is a process-wide system property that stays set after the method returns. It turns
        // off HTTP connection reuse for every later connection in the app, not only for this call.
        System.setProperty("http.keepAlive", "false");
        // 110 is ksoap2's SOAP 1.1 version value. The dotNet flag switches the envelope to the
        // serialization style that .NET services expect.
        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(110);
        soapEnvelope.dotNet = true;
        soapEnvelope.setOutputSoapObject(request);
        try {
            // The timeout is in milliseconds, so 120000 is two minutes. The call that follows
            // blocks the current thread, so it must run off the Android main thread, where network
            // access throws NetworkOnMainThreadException and would end here as "".
            androidHttpTransport = new HttpTransportSE(m_url, 120000);
        }
        catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        try {
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
            String rs = soapEnvelope.getResponse().toString();
            // Lower-casing first makes the test case-insensitive, so "EXP_x" and "exp_x" are both
            // treated as server errors and blanked.
            if (rs.toLowerCase().startsWith("exp_")) {
                lastErrorMsg = rs;
                rs = "";
            }
            return rs;
        }
        catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
    /**
     * Sends telemovel and valor after the same common properties. The double is first turned into
     * text by Funcoes.string_FDNumHash with 2 as its second argument, so the server receives a
     * string and not a SOAP double. Unlike Final_Pagamento_MBWAY, an error reply is returned with
     * its prefix intact. Here "" means only a transport or parse failure, and callers must check
     * for the "exp_" prefix themselves.
     */
    public String Pagamento_MBWAY(String telefone, double Valor) {
        String SOAP_ACTION="http://tempuri.org/IAndroidImport/Pagamento_MBWAY";
        String OPERATION_NAME = "Pagamento_MBWAY";
        String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
        String m_url = MainMod.WS_Service_ServerAddress;
        SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
        PropertyInfo unmpro = new PropertyInfo();
        unmpro.setName("pp");
        unmpro.setValue("YOUR_SERVICE_PASSPHRASE");
        request.addProperty(unmpro);
        unmpro = new PropertyInfo();
        unmpro.setName("s");
        unmpro.setValue(MainMod.WS_Service_SQLServer);
        request.addProperty(unmpro);
        unmpro = new PropertyInfo();
        unmpro.setName("db");
        unmpro.setValue(MainMod.WS_Service_SQLDataBase);
        request.addProperty(unmpro);
        unmpro = new PropertyInfo();
        unmpro.setName("u");
        unmpro.setValue(MainMod.WS_Service_SQLLogin);
        request.addProperty(unmpro);
        unmpro = new PropertyInfo();
        unmpro.setName("p");
        unmpro.setValue(MainMod.WS_Service_SQLPassword);
        request.addProperty(unmpro);
        unmpro = new PropertyInfo();
        unmpro.setName("did");
        unmpro.setValue(MainMod.Device_ID);
        request.addProperty(unmpro);
        unmpro = new PropertyInfo();
        unmpro.setName("telemovel");
        unmpro.setValue(telefone);
        request.addProperty(unmpro);
        unmpro = new PropertyInfo();
        unmpro.setName("valor");
        unmpro.setValue(Funcoes.string_FDNumHash(Valor, 2));
        request.addProperty(unmpro);
        HttpTransportSE androidHttpTransport;
        System.setProperty("http.keepAlive", "false");
        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(110);
        soapEnvelope.dotNet = true;
        soapEnvelope.setOutputSoapObject(request);
        try {
            androidHttpTransport = new HttpTransportSE(m_url, 120000);
        }
        catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        try {
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
            String rs = soapEnvelope.getResponse().toString();
            // The error is recorded but the result is not blanked, so the caller still receives
            // the "exp_" text.
            if (rs.toLowerCase().startsWith("exp_")) {
                lastErrorMsg = rs;
            }
            return rs;
        }
        catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
    /**
     * Sends valor, formatted the same way as in Pagamento_MBWAY, followed by tipo_ori, numero_ori
     * and ano_ori. It uses the same return convention: a server error comes back with its "exp_"
     * prefix, and a transport failure comes back as "".
     */
    public String Devolucao(double Valor,String tipo_Ori, String numero_Ori, String ano_Ori) {
        String SOAP_ACTION="http://tempuri.org/IAndroidImport/Devolucao";
        String OPERATION_NAME = "Devolucao";
        String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
        String m_url = MainMod.WS_Service_ServerAddress;
        SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
        PropertyInfo unmpro = new PropertyInfo();
        unmpro.setName("pp");
        unmpro.setValue("YOUR_SERVICE_PASSPHRASE");
        request.addProperty(unmpro);
        unmpro = new PropertyInfo();
        unmpro.setName("s");
        unmpro.setValue(MainMod.WS_Service_SQLServer);
        request.addProperty(unmpro);
        unmpro = new PropertyInfo();
        unmpro.setName("db");
        unmpro.setValue(MainMod.WS_Service_SQLDataBase);
        request.addProperty(unmpro);
        unmpro = new PropertyInfo();
        unmpro.setName("u");
        unmpro.setValue(MainMod.WS_Service_SQLLogin);
        request.addProperty(unmpro);
        unmpro = new PropertyInfo();
        unmpro.setName("p");
        unmpro.setValue(MainMod.WS_Service_SQLPassword);
        request.addProperty(unmpro);
        unmpro = new PropertyInfo();
        unmpro.setName("did");
        unmpro.setValue(MainMod.Device_ID);
        request.addProperty(unmpro);
        unmpro = new PropertyInfo();
        unmpro.setName("valor");
        unmpro.setValue(Funcoes.string_FDNumHash(Valor, 2));
        request.addProperty(unmpro);
        unmpro = new PropertyInfo();
        unmpro.setName("tipo_ori");
        unmpro.setValue(tipo_Ori);
        request.addProperty(unmpro);
        unmpro = new PropertyInfo();
        unmpro.setName("numero_ori");
        unmpro.setValue(numero_Ori);
        request.addProperty(unmpro);
        unmpro = new PropertyInfo();
        unmpro.setName("ano_ori");
        unmpro.setValue(ano_Ori);
        request.addProperty(unmpro);
        HttpTransportSE androidHttpTransport;
        System.setProperty("http.keepAlive", "false");
        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(110);
        soapEnvelope.dotNet = true;
        soapEnvelope.setOutputSoapObject(request);
        try {
            androidHttpTransport = new HttpTransportSE(m_url, 120000);
        }
        catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        try {
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
            String rs = soapEnvelope.getResponse().toString();
            if (rs.toLowerCase().startsWith("exp_")) {
                lastErrorMsg = rs;
            }
            return rs;
        }
        catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
    /**
     * tipo, numero, datadoc and datavalidade are sent exactly as the caller passes them, so the
     * dates must already be in the text format the server parses. Only valor is formatted here.
     * The return convention matches Pagamento_MBWAY.
     */
    public String Referencia_MB(String tipo, String numero, String DataDOC, String Validade,double Valor) {
        String SOAP_ACTION="http://tempuri.org/IAndroidImport/Referencia_MB";
        String OPERATION_NAME = "Referencia_MB";
        String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
        String m_url = MainMod.WS_Service_ServerAddress;
        SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
        PropertyInfo unmpro = new PropertyInfo();
        unmpro.setName("pp");
        unmpro.setValue("YOUR_SERVICE_PASSPHRASE");
        request.addProperty(unmpro);
        unmpro = new PropertyInfo();
        unmpro.setName("s");
        unmpro.setValue(MainMod.WS_Service_SQLServer);
        request.addProperty(unmpro);
        unmpro = new PropertyInfo();
        unmpro.setName("db");
        unmpro.setValue(MainMod.WS_Service_SQLDataBase);
        request.addProperty(unmpro);
        unmpro = new PropertyInfo();
        unmpro.setName("u");
        unmpro.setValue(MainMod.WS_Service_SQLLogin);
        request.addProperty(unmpro);
        unmpro = new PropertyInfo();
        unmpro.setName("p");
        unmpro.setValue(MainMod.WS_Service_SQLPassword);
        request.addProperty(unmpro);
        unmpro = new PropertyInfo();
        unmpro.setName("did");
        unmpro.setValue(MainMod.Device_ID);
        request.addProperty(unmpro);
        unmpro = new PropertyInfo();
        unmpro.setName("tipo");
        unmpro.setValue(tipo);
        request.addProperty(unmpro);
        unmpro = new PropertyInfo();
        unmpro.setName("numero");
        unmpro.setValue(numero);
        request.addProperty(unmpro);
        unmpro = new PropertyInfo();
        unmpro.setName("datadoc");
        unmpro.setValue(DataDOC);
        request.addProperty(unmpro);
        unmpro = new PropertyInfo();
        unmpro.setName("datavalidade");
        unmpro.setValue(Validade);
        request.addProperty(unmpro);
        unmpro = new PropertyInfo();
        unmpro.setName("valor");
        unmpro.setValue(Funcoes.string_FDNumHash(Valor, 2));
        request.addProperty(unmpro);
        HttpTransportSE androidHttpTransport;
        System.setProperty("http.keepAlive", "false");
        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(110);
        soapEnvelope.dotNet = true;
        soapEnvelope.setOutputSoapObject(request);
        try {
            androidHttpTransport = new HttpTransportSE(m_url, 120000);
        }
        catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        try {
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
            String rs = soapEnvelope.getResponse().toString();
            if (rs.toLowerCase().startsWith("exp_")) {
                lastErrorMsg = rs;
            }
            return rs;
        }
        catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
            return "";
        }
    }
    /**
     * Calls CheckFile_New with the passphrase under the name i_pp and the file name under fn.
     * These property names differ from the payment calls and must match the server's parameter
     * names exactly. As in Final_Pagamento_MBWAY, an "exp_" reply is moved to lastErrorMsg and ""
     * is returned.
     */
    public String CheckFile(String filename) {

        String SOAP_ACTION="http://tempuri.org/IAndroidImport/CheckFile_New";
        String OPERATION_NAME = "CheckFile_New";
        String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
        String m_url = MainMod.WS_Service_ServerAddress;
        SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
        PropertyInfo unmpro = new PropertyInfo();
        unmpro.setName("i_pp");
        unmpro.setValue("YOUR_SERVICE_PASSPHRASE");
        request.addProperty(unmpro);

        unmpro = new PropertyInfo();
        unmpro.setName("fn");
        unmpro.setValue(filename);
        request.addProperty(unmpro);
        HttpTransportSE androidHttpTransport;
        System.setProperty("http.keepAlive", "false");
        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(110);
        soapEnvelope.dotNet = true;
        soapEnvelope.setOutputSoapObject(request);
        try {
            androidHttpTransport = new HttpTransportSE(m_url, 120000);
        }
        catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        try {
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
            String rs = soapEnvelope.getResponse().toString();
            if (rs.toLowerCase().startsWith("exp_")) {
                lastErrorMsg = rs;
                rs="";
            }
            return rs;
        }
        catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Sends only db_filename and converts the reply with Funcoes.long_dr. Every failure returns 0,
     * so a zero result cannot be told apart from a file of size zero by the value alone.
     * lastErrorMsg is set only for an "exp_" reply, not for exceptions.
     */
    public long GetFileSize(String dbFileName) {
        String SOAP_ACTION="http://tempuri.org/IAndroidImport/GetFileSize";
        String OPERATION_NAME = "GetFileSize";
        String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
        String m_url = MainMod.WS_Service_ServerAddress;
        SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
        PropertyInfo unmpro = new PropertyInfo();
        unmpro.setName("db_filename");
        unmpro.setValue(dbFileName);
        request.addProperty(unmpro);
        HttpTransportSE androidHttpTransport;
        System.setProperty("http.keepAlive", "false");
        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(110);
        soapEnvelope.dotNet = true;
        soapEnvelope.setOutputSoapObject(request);
        try {
            androidHttpTransport = new HttpTransportSE(m_url, 120000);
        }
        catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        try {
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
            String rs = soapEnvelope.getResponse().toString();
            if (rs.toLowerCase().startsWith("exp_")) {
                lastErrorMsg = rs;
                return 0;
            }
            return Funcoes.long_dr(rs);
        }
        catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Uploads FChunk as the range given by StartIndex and Length. lastErrorMsg is cleared on
     * entry, so if it is non-empty after the call, this call failed. Failures never come back as
     * "": exceptions are returned as "exp_" plus the message. One prefix check on the result
     * therefore covers both server errors and transport errors. For example, an exception with a
     * null message yields "exp_null".
     */
    public String SendFileChuk(String dbFileName, long startAddress, long Length,byte[] FChunk) {
        lastErrorMsg = "";
        String SOAP_ACTION="http://tempuri.org/IAndroidImport/SendFileChunk";
        String OPERATION_NAME = "SendFileChunk";
        String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
        String m_url = MainMod.WS_Service_ServerAddress;
        SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
        PropertyInfo unmpro = new PropertyInfo();
        unmpro.setName("db_filename");
        unmpro.setValue(dbFileName);
        request.addProperty(unmpro);
        unmpro = new PropertyInfo();
        unmpro.setName("StartIndex");
        unmpro.setValue(startAddress);
        request.addProperty(unmpro);
        unmpro = new PropertyInfo();
        unmpro.setName("Length");
        unmpro.setValue(Length);
        request.addProperty(unmpro);
        unmpro = new PropertyInfo();
        unmpro.setName("data");
        unmpro.setValue(FChunk);
        request.addProperty(unmpro);
        HttpTransportSE androidHttpTransport;
        System.setProperty("http.keepAlive", "false");
        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(110);
        soapEnvelope.dotNet = true;
        soapEnvelope.setOutputSoapObject(request);

        // The timeout is 600000 ms, ten minutes, to allow for chunk transfers. Unlike the payment
        // calls, the transport is created outside the try block.
        androidHttpTransport = new HttpTransportSE(m_url, 600000);//timeout em ms
        try {
            // Registering MarshalBase64 before the call lets ksoap2 write the byte[] property as
            // base64Binary. Without it the envelope cannot serialize the data property.
            new MarshalBase64().register(soapEnvelope);
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope);

            String rs = soapEnvelope.getResponse().toString();
            if (rs.toLowerCase().startsWith("exp_")) {
                lastErrorMsg = rs;
            }
            return rs;
        }
        catch (ConnectException sce) {
            lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
            return "exp_"+lastErrorMsg;
        }
        catch (Exception e) {
            lastErrorMsg = e.getMessage();
            return "exp_"+lastErrorMsg;
        }
    }

    /**
     * Asks GetFileChunk_New for the StartIndex and Length range of the named file and returns the
     * response's toString unchanged. Clearing lastErrorMsg first and turning exceptions into
     * "exp_" results follow the same convention as SendFileChuk.
     */
    public String GetFileChuk(String dbFileName, long startAddress, long Length) {
        lastErrorMsg = "";
        String SOAP_ACTION="http://tempuri.org/IAndroidImport/GetFileChunk_New";
        String OPERATION_NAME = "GetFileChunk_New";
        String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
        String m_url = MainMod.WS_Service_ServerAddress;
        SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
        PropertyInfo unmpro = new PropertyInfo();
        unmpro.setName("db_filename");
        unmpro.setValue(dbFileName);
        request.addProperty(unmpro);
        unmpro = new PropertyInfo();
        unmpro.setName("StartIndex");
        unmpro.setValue(startAddress);
        request.addProperty(unmpro);
        unmpro = new PropertyInfo();
        unmpro.setName("Length");
        unmpro.setValue(Length);
        request.addProperty(unmpro);
        HttpTransportSE androidHttpTransport;
        System.setProperty("http.keepAlive", "false");
        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(110);
        soapEnvelope.dotNet = true;
        soapEnvelope.setOutputSoapObject(request);

        androidHttpTransport = new HttpTransportSE(m_url, 600000);//timeout em ms
        try {
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
            String rs = soapEnvelope.getResponse().toString();
            if (rs.toLowerCase().startsWith("exp_")) {
                lastErrorMsg = rs;
            }
            return rs;
        }
        catch (ConnectException sce) {
            lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
            return "exp_"+lastErrorMsg;
        }
        catch (Exception e) {
            lastErrorMsg = e.getMessage();
            return "exp_"+lastErrorMsg;
        }
    }

    /**
     * The response is never read. The only sign of failure is lastErrorMsg, which is cleared
     * first, so an empty value after return means the call finished without an exception.
     */
    public void KillFile(String dbFileName) {
        lastErrorMsg = "";
        String SOAP_ACTION = "http://tempuri.org/IAndroidImport/KillFile";
        String OPERATION_NAME = "KillFile";
        String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
        String m_url = MainMod.WS_Service_ServerAddress;
        SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
        PropertyInfo unmpro = new PropertyInfo();
        unmpro.setName("db_filename");
        unmpro.setValue(dbFileName);
        request.addProperty(unmpro);
        HttpTransportSE androidHttpTransport;
        System.setProperty("http.keepAlive", "false");
        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(110);
        soapEnvelope.dotNet = true;
        soapEnvelope.setOutputSoapObject(request);

        androidHttpTransport = new HttpTransportSE(m_url, 600000);//timeout em ms
        try {
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
        }
        catch (ConnectException sce) {
            lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
        }
        catch (Exception e) {
            lastErrorMsg = e.getMessage();
        }
    }

    /**
     * Unlike the other calls, this one uses the SQL server, database, user and password passed by
     * the caller rather than the values in MainMod. It returns true only if the trimmed reply
     * equals "ok" exactly, and the comparison is case-sensitive: " ok\r\n" passes, while "OK"
     * fails and is stored in lastErrorMsg.
     */
    public boolean CheckPassword(String sserver, String DBPath, String user, String pass) {
        lastErrorMsg = "";
        String SOAP_ACTION = "http://tempuri.org/IAndroidImport/CheckPassword";
        String OPERATION_NAME = "CheckPassword";
        String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
        String m_url = MainMod.WS_Service_ServerAddress;
        SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
        PropertyInfo unmpro = new PropertyInfo();
        unmpro.setName("sqlServer");
        unmpro.setValue(sserver);
        request.addProperty(unmpro);
        unmpro = new PropertyInfo();
        unmpro.setName("dbName");
        unmpro.setValue(DBPath);
        request.addProperty(unmpro);
        unmpro = new PropertyInfo();
        unmpro.setName("uid");
        unmpro.setValue(user);
        request.addProperty(unmpro);
        unmpro = new PropertyInfo();
        unmpro.setName("pwd");
        unmpro.setValue(pass);
        request.addProperty(unmpro);

        HttpTransportSE androidHttpTransport;
        System.setProperty("http.keepAlive", "false");
        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(110);
        soapEnvelope.dotNet = true;
        soapEnvelope.setOutputSoapObject(request);

        androidHttpTransport = new HttpTransportSE(m_url, 600000);//timeout em ms
        try {
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
            String rs = soapEnvelope.getResponse().toString();
            if (rs.trim().equals("ok")) {
                return true;
            } else {
                lastErrorMsg = rs;
                return false;
            }
        }
        catch (ConnectException sce) {
            lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
            return false;
        }
        catch (Exception e) {
            lastErrorMsg = e.getMessage();
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sends the given SQL connection values together with mvnum, assembly and terminalid to
     * WELIC_Init, and returns the reply parsed by Funcoes.int_Parse. If an exception is thrown,
     * lastErrorMsg takes its message. The method then returns -98 when that message contains
     * "Network is unreachable", and -999 for any other exception, including a null response.
     */
    public  int InitLic(String sqlserver,String sqldb,String sqluid,String sqlpass,
                               int mvnum,String assembly,String TerminalID)
    {
        String SOAP_ACTION="http://tempuri.org/IAndroidImport/WELIC_Init";
        String OPERATION_NAME = "WELIC_Init";
        String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
        String m_url = MainMod.WS_Service_ServerAddress;
        SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
        PropertyInfo unmpro = new PropertyInfo();
        unmpro.setName("sqlServer");
        unmpro.setValue(sqlserver);
        request.addProperty(unmpro);
        unmpro = new PropertyInfo();
        unmpro.setName("dbName");
        unmpro.setValue(sqldb);
        request.addProperty(unmpro);
        unmpro = new PropertyInfo();
        unmpro.setName("uid");
        unmpro.setValue(sqluid);
        request.addProperty(unmpro);
        unmpro = new PropertyInfo();
        unmpro.setName("pwd");
        unmpro.setValue(sqlpass);

        request.addProperty(unmpro);
        unmpro = new PropertyInfo();
        unmpro.setName("mvnum");
        // mvnum is boxed as an Integer, so it is sent as an int property and not as text.
        unmpro.setValue(mvnum);

        request.addProperty(unmpro);
        unmpro = new PropertyInfo();
        unmpro.setName("assembly");
        unmpro.setValue(assembly);
        request.addProperty(unmpro);

        unmpro = new PropertyInfo();
        unmpro.setName("terminalid");
        unmpro.setValue(TerminalID);
        request.addProperty(unmpro);
        HttpTransportSE androidHttpTransport;
        // These licence calls do not set http.keepAlive themselves. They use whatever process-wide
        // value earlier calls have left.
        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(110);
        soapEnvelope.dotNet = true;
        soapEnvelope.setOutputSoapObject(request);
        // Integer.MAX_VALUE milliseconds is about 24.8 days, so in practice the call waits until
        // the connection completes or fails.
        androidHttpTransport = new HttpTransportSE(m_url, Integer.MAX_VALUE);//timeout em ms
        try {
            new MarshalBase64().register(soapEnvelope);
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
            return Funcoes.int_Parse(soapEnvelope.getResponse().toString());
        }
        catch (Exception e) {
            lastErrorMsg = e.getMessage();
            // getMessage can return null, so it is checked before contains is called to avoid a
            // NullPointerException inside the handler.
            if (e.getMessage() != null && e.getMessage().contains("Network is unreachable")) {
                return -98;
            }
        }
        return -999;
    }

    /**
     * Sends msd under the name In and returns the reply text. On any exception it returns the
     * exception's message instead, so error text and a normal reply have the same type, and the
     * result is null when the exception has no message. lastErrorMsg is left untouched.
     */
    public String isAlive(String msd) {
        String SOAP_ACTION="http://tempuri.org/IAndroidImport/WELIC_IsAlive";
        String OPERATION_NAME = "WELIC_IsAlive";
        String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
        String m_url = MainMod.WS_Service_ServerAddress;
        SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);

        PropertyInfo unmpro = new PropertyInfo();
        unmpro.setName("In");
        unmpro.setValue(msd);
        request.addProperty(unmpro);

        HttpTransportSE androidHttpTransport;
        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(110);
        soapEnvelope.dotNet = true;
        soapEnvelope.setOutputSoapObject(request);
        androidHttpTransport = new HttpTransportSE(m_url, Integer.MAX_VALUE);//timeout em ms
        try {
            new MarshalBase64().register(soapEnvelope);
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
            return soapEnvelope.getResponse().toString();
        }
        catch (Exception e) {
            return e.getMessage();
        }
    }

    /**
     * Always returns 0 whatever the server answers. The reply is read and discarded, exceptions
     * are swallowed, and lastErrorMsg is not set, so callers get no sign of failure.
     */
    public int LicCheckIn(String TerminalKey)
    {
        String SOAP_ACTION="http://tempuri.org/IAndroidImport/WELIC_LicCheckIn";
        String OPERATION_NAME = "WELIC_LicCheckIn";
        String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
        String m_url = MainMod.WS_Service_ServerAddress;
        SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
        PropertyInfo unmpro = new PropertyInfo();
        unmpro.setName("terminalid");
        unmpro.setValue(TerminalKey);
        request.addProperty(unmpro);

        HttpTransportSE androidHttpTransport;
        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(110);
        soapEnvelope.dotNet = true;
        soapEnvelope.setOutputSoapObject(request);
        androidHttpTransport = new HttpTransportSE(m_url, Integer.MAX_VALUE);//timeout em ms
        try {
            new MarshalBase64().register(soapEnvelope);
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
            soapEnvelope.getResponse().toString();
        }
        catch (Exception e) {
            e.getMessage();
        }
        return 0;
    }

    /**
     * Behaves like LicCheckIn with the WELIC_LicLogoff operation: it always returns 0 and reports
     * no errors.
     */
    public int LicLogoff(String TerminalKey)
    {
        String SOAP_ACTION="http://tempuri.org/IAndroidImport/WELIC_LicLogoff";
        String OPERATION_NAME = "WELIC_LicLogoff";
        String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
        String m_url = MainMod.WS_Service_ServerAddress;
        SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
        PropertyInfo unmpro = new PropertyInfo();
        unmpro.setName("terminalid");
        unmpro.setValue(TerminalKey);
        request.addProperty(unmpro);

        HttpTransportSE androidHttpTransport;
        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(110);
        soapEnvelope.dotNet = true;
        soapEnvelope.setOutputSoapObject(request);
        androidHttpTransport = new HttpTransportSE(m_url, Integer.MAX_VALUE);//timeout em ms
        try {
            new MarshalBase64().register(soapEnvelope);
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
            soapEnvelope.getResponse().toString();
        }
        catch (Exception e) {
            e.getMessage();
        }
        return 0;
    }

    /**
     * Private; its only caller is the background step of TestaServicoOnline. It sends aa="ok" to
     * the Teste operation and returns true only when the trimmed reply is exactly "ok". Otherwise
     * the reply or the exception text ends up in this ServiceConnect's lastErrorMsg.
     */
    private boolean Teste() {
        lastErrorMsg = "";
        String SOAP_ACTION = "http://tempuri.org/IAndroidImport/Teste";
        String OPERATION_NAME = "Teste";
        String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
        String m_url = MainMod.WS_Service_ServerAddress;
        SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
        PropertyInfo unmpro = new PropertyInfo();
        unmpro.setName("aa");
        unmpro.setValue("ok");
        request.addProperty(unmpro);

        HttpTransportSE androidHttpTransport;
        System.setProperty("http.keepAlive", "false");
        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(110);
        soapEnvelope.dotNet = true;
        soapEnvelope.setOutputSoapObject(request);

        androidHttpTransport = new HttpTransportSE(m_url, 600000);//timeout em ms
        boolean rt = false;
        try {
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
            String rs = soapEnvelope.getResponse().toString();
            if (rs.trim().equals("ok")) {
                rt = true;
            } else {
                lastErrorMsg = rs;
            }
        }
        catch (ConnectException sce) {
            lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
        }
        catch (Exception e) {
            lastErrorMsg = e.getMessage();
            e.printStackTrace();
        }
        return rt;
    }

    /**
     * Returns at once. The result arrives later through onConnectStatus on the UI thread.
     * AsyncTask.execute must be called from the main thread, and a task instance runs only once,
     * which is why a new one is created on each call.
     */
    public void TestaServico() {
        new TestaServicoOnline().execute();
    }
    /**
     * Non-static inner class, so it reaches the outer instance's m_ctx, onConnectSrv and Teste
     * directly.
     */
    public class TestaServicoOnline extends AsyncTask<Void,Void,Boolean> {
        private ProgressDialog pgdial;
        public Context Ctx;
        /**
         * This field shadows the outer lastErrorMsg. Teste writes the ServiceConnect field, so the
         * test's error text must be read from the ServiceConnect instance, not from here.
         */
        private String lastErrorMsg = "";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background step starts. The dialog is indeterminate
            // and needs a context that can show windows, such as an activity, because it is shown
            // with m_ctx.
            pgdial = ProgressDialog.show(m_ctx, "Aguarde por Favor!", "Procurando Serviço...", true);
        }

        @Override
        protected void onPostExecute(Boolean retorno) {
            super.onPostExecute(retorno);
            // The dialog is closed before the listener runs, so the listener sees it already
            // dismissed when it reacts to the result.
            pgdial.dismiss();
            if (onConnectSrv!=null) {
                onConnectSrv.onConnectStatus(retorno);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            lastErrorMsg = "";
            // Runs on a worker thread and may block for up to the ten-minute timeout set in Teste.
            // The Boolean it returns is passed to onPostExecute.
            return Teste();
        }
    }
}
