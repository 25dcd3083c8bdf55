/*
 * Holds one line of a sales document: product, client, quantity, prices, VAT, three cascaded
 * discounts, IRS withholding and a list of extra taxes, plus the money values derived from them. A
 * new line is filled by LoadValoresProduto, which reads VAT, seller, price, discounts and
 * promotions from the company database. ActValoresLinha then recomputes the net, discount, VAT and
 * IRS values and notifies the onLinhaUpdate listener. An existing line is read back by
 * CarregaLinha, which runs LoadLinha as a background task against MovEncLin or MovProduto and
 * reports its start and end through onLoadLinha. Database work uses the DB_Empresa given to
 * setDBEmpresa where a method checks for it; otherwise the method opens and closes a connection
 * itself.
 */
package pt.elsif.avvendedor;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;

import java.io.Serializable;
import java.util.ArrayList;

public class DocLinha implements Serializable
{
    /**
     * Fixed serialization id, so streams written with this class read back only while the value
     * stays the same.
     */
    private static final long serialVersionUID = -2659562041886339943L;

    /**
     * Optional shared connection. When it is set, setSelecFecha(Context, ...) and LoadLinha use it
     * and never close it, so the caller that set it keeps ownership. When it is null, those
     * methods open their own connection and close it afterwards.
     */
    private DB_Empresa mDbe=null;

    public void setDBEmpresa (DB_Empresa mDbe) {this.mDbe =mDbe;}
    public DB_Empresa getDBEmpresa() {return (DB_Empresa) this.mDbe;}

    /**
     * Builds a new, unsaved line that carries the same product, client, prices, VAT and discount
     * data. The product and client objects are shared by reference, not copied. The listeners,
     * mDbe, the Promocao_Pode flags and Cortes are not carried over and stay at their defaults in
     * the copy.
     */
    public DocLinha getClone()
    {
        DocLinha ret = new DocLinha();

        ret.ChaveDevolucao = this.ChaveDevolucao;
        ret.Cliente = this.Cliente;
        ret.CodigoBarras = this.CodigoBarras;
        ret.DataDisposicao = this.DataDisposicao;
        ret.DataGuia = this.DataGuia;
        ret.DescPer1 = this.DescPer1;
        ret.DescPer2 = this.DescPer2;
        ret.DescPer3 = this.DescPer3;
        ret.DescPerGeral = this.DescPerGeral;
        ret.DescTotal = this.DescTotal;
        ret.DescVal1 = this.DescVal1;
        ret.DescVal2 = this.DescVal2;
        ret.DescValGeral = this.DescValGeral;
        ret.FitoFarmaceutico_Aplicador = this.FitoFarmaceutico_Aplicador;
        ret.IDEnc = this.IDEnc;
        // Identity fields are cleared so the copy is not tied to a stored record or to an order
        // line.
        ret.Identifica = "";
        ret.IdentificaProPrinc = "";
        ret.IDLinhaEnc = "";

        // Each tax entry is copied field by field into a new DocLinhaImposto, so editing the
        // copy's taxes leaves this line's list untouched.
        for (DocLinhaImposto Imposto : this.Impostos)
        {
            DocLinhaImposto novo = new DocLinhaImposto();
            novo.cfg_ActUPC = Imposto.cfg_ActUPC;
            novo.cfg_CalculaPrecoZero = Imposto.cfg_CalculaPrecoZero;
            novo.cfg_ConvertePV1 = Imposto.cfg_ConvertePV1;
            novo.cfg_ConvertePV2 = Imposto.cfg_ConvertePV2;
            novo.cfg_ConvertePV3 = Imposto.cfg_ConvertePV3;
            novo.cfg_ConvertePV4 = Imposto.cfg_ConvertePV4;
            novo.cfg_Factor1 = Imposto.cfg_Factor1;
            novo.cfg_Factor2 = Imposto.cfg_Factor2;
            novo.cfg_Factor3 = Imposto.cfg_Factor3;
            novo.cfg_Incid_Desconto = Imposto.cfg_Incid_Desconto;
            novo.cfg_Incid_Iliquido = Imposto.cfg_Incid_Iliquido;
            novo.cfg_MotivoIseIva = Imposto.cfg_MotivoIseIva;
            novo.cfg_ValorResulSujeitoIva = Imposto.cfg_ValorResulSujeitoIva;
            novo.cfg_ValorUnitario = Imposto.cfg_ValorUnitario;
            novo.CodigoImposto = Imposto.CodigoImposto;
            novo.Factor1 = Imposto.Factor1;
            novo.Factor2 = Imposto.Factor2;
            novo.Factor3 = Imposto.Factor3;
            novo.Imposto = Imposto.Imposto;
            novo.Incidencia = Imposto.Incidencia;
            novo.IvaTab = Imposto.IvaTab;
            novo.IvaTaxa = Imposto.IvaTaxa;
            novo.IvaVal = Imposto.IvaVal;
            novo.ValorUnitario = Imposto.ValorUnitario;
            novo.cfg_MotivoIseIva = Imposto.cfg_MotivoIseIva;

            ret.Impostos.add(novo);
        }

        ret.IRSIncid = this.IRSIncid;
        ret.IRSTaxa = this.IRSTaxa;
        ret.IRSVal = this.IRSVal;
        ret.IvaInc = this.IvaInc;
        ret.IvaTab = this.IvaTab;
        ret.IvaTaxa = this.IvaTaxa;
        ret.IvaTaxaInerente = this.IvaTaxaInerente;
        ret.IvaVal = this.IvaVal;
        // The copy gets an empty composition list instead of sharing this line's list.
        ret.ListaProComp = new CComposicao();
        ret.Localizacao = this.Localizacao;
        ret.m_modulo = this.m_modulo;
        ret.NumGuia = this.NumGuia;
        ret.NumPontosTroca = this.NumPontosTroca;
        // With a record number of 0, setSelecFecha(Context, ...) on the copy changes nothing until
        // a number is assigned.
        ret.NumRegisto = 0;
        ret.ObsLinha = this.ObsLinha;
        ret.ObsLinhaInt = this.ObsLinhaInt;
        ret.OutUniCod = this.OutUniCod;
        ret.OutUniQuant = this.OutUniQuant;
        ret.Preco = this.Preco;
        ret.PrecoAplicado = this.PrecoAplicado;
        ret.ProdDiversos = this.ProdDiversos;
        ret.Produto = this.Produto;
        ret.Promocao = this.Promocao;
        ret.PromocaoDatas = this.PromocaoDatas;
        ret.PVP = this.PVP;
        ret.PVPAplicado = this.PVPAplicado;
        ret.QuantNormal = this.QuantNormal;
        ret.Ref0 = this.Ref0;
        ret.Ref1 = this.Ref1;
        ret.RefDtValidade = this.RefDtValidade;
        ret.SelecFecha = this.SelecFecha;
        ret.Tag = this.Tag;
        ret.tempExistencia = this.tempExistencia;
        ret.TipoGuia = this.TipoGuia;
        ret.Unidade = this.Unidade;
        ret.UpdEnabled = this.UpdEnabled;
        ret.ValorIliq = this.ValorIliq;
        ret.Vendedor = this.Vendedor;
        ret.SAFT_ArcNo = this.SAFT_ArcNo;
        ret.SAFT_Reason = this.SAFT_Reason;
        ret.SAFT_SerialNumber = this.SAFT_SerialNumber;

        return ret;
    }

    /**
     * The update listener is called at the end of every ActValoresLinha run, including the early
     * returns when there is no client or product.
     */
    public void setOnLinhaUpdateListener(onLinhaUpdateListener onLinhaUpdate) {this.onLinhaUpdate = onLinhaUpdate;}
    private onLinhaUpdateListener onLinhaUpdate =null;

    public interface onLinhaUpdateListener{void onLinhaUpdate();};

    /**
     * The load listener is called twice by LoadLinha: first with Terminou and sucesso both false
     * before the read, then with Terminou true and the read's result.
     */
    public void setonLoadLinhaListener(onLoadLinhaListener onLoadLinha) {this.onLoadLinha = onLoadLinha;}
    private onLoadLinhaListener onLoadLinha =null;

    public interface onLoadLinhaListener { void onLoadLinha(DocLinha Linha, boolean Terminou, boolean sucesso); }

    /**
     * Record number in MovProduto or MovEncLin. setSelecFecha(Context, ...) writes to the database
     * only when this is above zero.
     */
    private int NumRegisto=0;
    private String Identifica="";
    private CTabProdutos Produto =null;
    private CTabClientes Cliente =null;
    private double QuantNormal=0;
    /**
     * Unit price without VAT. When IvaInc is 1, ActValoresLinha always derives it from
     * PrecoAplicado.
     */
    private double Preco =0;
    /**
     * Unit price as entered or read from the price list. It includes VAT when IvaInc is 1, and it
     * is the input ActValoresLinha starts from.
     */
    private double PrecoAplicado=0;
    private String IvaTab ="";
    private double IvaTaxa=0;
    private double IvaTaxaInerente =0;
    /**
     * 1 means PrecoAplicado already includes VAT. Any other value means the price is net.
     */
    private int IvaInc=0;
    private double IvaVal=0;
    /**
     * The three percentages are applied in cascade by ActValoresLinha, each to what remains after
     * the previous ones. DescVal1 to DescVal3 hold the resulting amounts.
     */
    private double DescPer1=0;
    private double DescPer2=0;
    private double DescPer3=0;
    private double DescVal1=0;
    private double DescVal2=0;
    private double DescVal3=0;
    private double DescPerGeral=0;
    private double DescValGeral=0;
    private double DescTotal=0;
    private double ValorIliq=0;     //-- Valor Ilíquido não deve Conter Descontos
    private String PVPAplicado="";
    private String Unidade="";
    private String Vendedor="";
    private String ProdDiversos="";
    private String Localizacao ="";
    private String Promocao ="";
    private String PromocaoDatas ="";
    public boolean Promocao_PodeAlterarPreco =true;
    public boolean Promocao_PodeAlterarDescontos =true;
    private double IRSIncid=0;
    private double IRSVal=0;
    private double IRSTaxa=0;
    private String Ref0 ="";
    private String Ref1 ="";
    private String RefDtValidade ="";
    private String FitoFarmaceutico_Aplicador ="";
    /**
     * Starts as "1". LoadLinha overwrites it from MovProduto, or with "" for order lines.
     */
    private String SelecFecha ="1";
    private String DataDisposicao ="";
    private String IDEnc ="";
    private String IDLinhaEnc ="";
    private String OutUniCod ="";
    private double OutUniQuant =0;
    private String IdentificaProPrinc ="";
    private String CodigoBarras ="";
    private String ChaveDevolucao ="";
    private String TipoGuia ="";
    private String NumGuia ="";
    private String DataGuia ="";
    private int NumPontosTroca =0;
    private double tempExistencia =0;
    private boolean UpdEnabled =true;
    private String Tag = "";
    private String PVP="";
    /**
     * A new line starts with its own empty composition list. getClone also gives the copy a fresh
     * one.
     */
    private CComposicao ListaProComp = new CComposicao();
    private String SAFT_SerialNumber ="";
    private String SAFT_ArcNo ="";
    private String SAFT_Reason ="";
    /**
     * Public and not assigned anywhere in this class, so it stays null unless outside code sets
     * it.
     */
    public CortesCodigoProduto.CortesCodigoProdutoRet Cortes =null;
    private String ObsLinha="";
    private String ObsLinhaInt="";

    private String m_modulo ="";

    public void setSAFT_SerialNumber(String p) {SAFT_SerialNumber=p;}
    public String getSAFT_SerialNumber() {return SAFT_SerialNumber;}
    public void setSAFT_ArcNo(String p) {SAFT_ArcNo=p;}
    public String getSAFT_ArcNo() {return SAFT_ArcNo;}
    public void setSAFT_Reason(String p) {SAFT_Reason=p;}
    public String getSAFT_Reason() {return SAFT_Reason;}

    public CComposicao getListaProComp() {return this.ListaProComp;}
    public void setListaProComp(CComposicao pc) {this.ListaProComp=pc;}

    /**
     * Same object as this. The inner LoadLinha task uses it to pass the line to the listeners.
     */
    DocLinha thisInstance = this;

    public void setUpdEnabled(boolean p){this.UpdEnabled =p;}
    public boolean getUpdEnabled() {return this.UpdEnabled;}

    public void setTag (String p) {this.Tag =p;}
    public String getTag() {return this.Tag;}

    public String getPVP() {return PVP;}

    public String getTipoGuia() {
        return TipoGuia;
    }
    public void setTipoGuia(String tipoGuia) {
        TipoGuia = tipoGuia;
    }
    public String getNumGuia() {
        return NumGuia;
    }
    public void setNumGuia(String numGuia) {
        NumGuia = numGuia;
    }
    public String getDataGuia() {return DataGuia;}
    public void setDataGuia(String dataGuia) {
        DataGuia = dataGuia;
    }
    public int getNumPontosTroca() {
        return NumPontosTroca;
    }
    public void setNumPontosTroca(int numPontosTroca) {
        NumPontosTroca = numPontosTroca;
    }

    public CTabClientes getCliente() {
        return Cliente;
    }
    public void setCliente(CTabClientes cliente) {
        Cliente = cliente;
    }

    public String getChaveDevolucao() {
        return ChaveDevolucao;
    }
    public void setChaveDevolucao(String chaveDevolucao) {
        ChaveDevolucao = chaveDevolucao;
    }
    public String getCodigoBarras() {
        return CodigoBarras;
    }
    public void setCodigoBarras(String codigoBarras) {
        CodigoBarras = codigoBarras;
    }
    public String getIdentificaProPrinc() {
        return IdentificaProPrinc;
    }
    public void setIdentificaProPrinc(String identificaProPrinc) {
        IdentificaProPrinc = identificaProPrinc;
    }
    public String getOutUniCod() {
        return OutUniCod;
    }
    public void setOutUniCod(String outUniCod) {
        OutUniCod = outUniCod;
    }
    public double getOutUniQuant() {
        return OutUniQuant;
    }
    public void setOutUniQuant(double outUniQuant) {
        OutUniQuant = outUniQuant;
    }
    public String getIDEnc() {
        return IDEnc;
    }
    public void setIDEnc(String idEnc) {
        IDEnc = idEnc;
    }
    public String getIDLinhaEnc() {
        return IDLinhaEnc;
    }
    public void setIDLinhaEnc(String idLinhaEnc) {
        IDLinhaEnc = idLinhaEnc;
    }
    public String getDataDisposicao() {
        return DataDisposicao;
    }
    public void setDataDisposicao(String dataDisposicao) {
        DataDisposicao = dataDisposicao;
    }
    public String getSelecFecha() {
        return SelecFecha;
    }
    public void setSelecFecha(String selecFecha) {SelecFecha = selecFecha;}
    /**
     * Persists the flag to the MovProduto row with this line's NumRegisto. The in-memory field
     * changes only after the update succeeds. Exceptions are swallowed, so a failed update leaves
     * the old value with no signal. When NumRegisto is 0 or below, neither the database nor the
     * field changes.
     */
    public void setSelecFecha(Context ctx,String selecFecha)
    {
        if (NumRegisto>0)
        {
            DB_Empresa db = this.mDbe;
            if (db==null)
            {
                // No shared connection, so one is opened here and closed in the finally block
                // below.
                db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
                db.open();
            }

            try{
                db.Database().execSQL("Update MovProduto Set SelecFecha=? Where NumRegisto=?",new String[] {selecFecha,String.valueOf(NumRegisto)});
                SelecFecha = selecFecha;
            }
            catch (Exception e){
            }finally
            {
                // Only a connection opened by this method is closed. A shared mDbe stays open for
                // its owner.
                if (this.mDbe==null)
                {
                    if (db.Database().isOpen())
                    {
                        db.close();
                    }
                }
            }
        }
    }
    public String getFitoFarmaceutico_Aplicador() {
        return FitoFarmaceutico_Aplicador;
    }
    public void setFitoFarmaceutico_Aplicador(String fitoFarmaceutico_Aplicador) {
        FitoFarmaceutico_Aplicador = fitoFarmaceutico_Aplicador;
    }

    public String getObsLinha() {
        return ObsLinha;
    }
    public void setObsLinha(String obsLinha) {
        ObsLinha = obsLinha;
    }

    public String getObsLinhaInt() {
        return ObsLinhaInt;
    }
    public void setObsLinhaInt(String obsLinhaInt) {
        ObsLinhaInt = obsLinhaInt;
    }

    public int getNumRegisto() {
        return NumRegisto;
    }
    public void setNumRegisto(int numRegisto) {
        NumRegisto = numRegisto;
    }

    public String getIdentifica() {
        return Identifica;
    }
    public void setIdentifica(String identifica) {
        Identifica = identifica;
    }

    public CTabProdutos getProduto() {
        return Produto;
    }
    /**
     * Stores the product. When the product's SAFT_SerialNumber is the literal "FIXO", the line
     * also takes the product's SAFT_SerialNumberT; otherwise the line's serial number is kept. A
     * null product throws here.
     */
    public void setProduto(CTabProdutos produto)
    {
        Produto = produto;
        if (produto.SAFT_SerialNumber.equals("FIXO"))
        {
            SAFT_SerialNumber=produto.SAFT_SerialNumberT;
        }
    }

    public double getQuantNormal() {return QuantNormal;}
    /**
     * The flag lets callers change several values and recompute once. Passing false leaves the
     * derived values stale until ActValoresLinha runs.
     */
    public void setQuantNormal(double quantNormal, boolean ActValoresLinha)
    {
        QuantNormal = quantNormal;
        if (ActValoresLinha) {this.ActValoresLinha();}
    }

    public double getPreco() {
        return Preco;
    }
    /**
     * Sets only Preco, with no recompute, so LoadLinha can restore the stored value. The next
     * ActValoresLinha run replaces it with a value derived from PrecoAplicado.
     */
    public void setPreco_DR(double preco)
    {
        Preco = preco;
    }
    /**
     * Without VAT included, the net price and the applied price are the same, so both are set.
     * With VAT included, only Preco is set, and a recompute then derives Preco from PrecoAplicado,
     * so the value passed here does not survive a recompute.
     */
    public void setPreco(double preco, boolean ActValoresLinha)
    {
        if (IvaInc ==0) {this.Preco = preco;this.PrecoAplicado=preco;}
        else {Preco =preco;}

        if (ActValoresLinha) {this.ActValoresLinha();}
    }

    public double getPrecoAplicado() {
        return PrecoAplicado;
    }
    public void setPrecoAplicado(double precoAplicado, boolean ActValoresLinha)
    {
        PrecoAplicado = precoAplicado;

        if (ActValoresLinha) {this.ActValoresLinha();}
    }

    public String getIvaTab() {
        return IvaTab;
    }
    public double getIvaTaxa() {
        return IvaTaxa;
    }
    public int getIvaInc() {return IvaInc;}
    /**
     * These three raw setters change one VAT field each and never recompute. LoadLinha uses them
     * to restore stored values; setIvaTab(CTabIva, ...) sets all four VAT fields at once.
     */
    public void setIvaTab_Cod(String p){this.IvaTab = p;}
    public void setIvaTaxa_Tx(double p){this.IvaTaxa = p;}
    public void setIvaInc_In(int p){this.IvaInc=p;}

    public double getIvaTaxaInerente() {
        return IvaTaxaInerente;
    }
    public void setIvaTaxaInerente(double ivaTaxaInerente) {
        IvaTaxaInerente = ivaTaxaInerente;
    }

    /**
     * Copies code, rate, inclusion flag and inherent rate from a VAT table entry so the four
     * fields stay consistent.
     */
    public void setIvaTab(CTabIva iva, boolean ActValoresLinha)
    {
        this.IvaTab = iva.Codigo;
        this.IvaTaxa = iva.Taxa;
        this.IvaInc =iva.Incluido;
        this.IvaTaxaInerente =iva.TaxaInerente;
        if (ActValoresLinha) {this.ActValoresLinha();}
    }

    public double getIvaVal() {
        return IvaVal;
    }
    public void setIvaVal(double ivalVal) {IvaVal = ivalVal;}

    public double getDescPer1() {
        return DescPer1;
    }
    public void setDescPer1(double descPer1, boolean ActValoresLinha)
    {
        DescPer1 = descPer1;
        if (ActValoresLinha) {this.ActValoresLinha();}
    }

    public double getDescPer2() {
        return DescPer2;
    }
    public void setDescPer2(double descPer2, boolean ActValoresLinha)
    {
        DescPer2 = descPer2;
        if (ActValoresLinha) {this.ActValoresLinha();}
    }

    public double getDescPer3()
    {
        return DescPer3;
    }
    public void setDescPer3(double descPer3, boolean ActValoresLinha)
    {
        DescPer3 = descPer3;
        if (ActValoresLinha) {this.ActValoresLinha();}
    }

    public double getDescVal1() {return DescVal1;}
    public void setDescVal1(double descVal1) {DescVal1 = descVal1;}

    public double getDescVal2() {
        return DescVal2;
    }
    public void setDescVal2(double descVal2) {
        DescVal2 = descVal2;
    }

    public double getDescVal3() {
        return DescVal3;
    }
    public void setDescVal3(double descVal3) {
        DescVal3 = descVal3;
    }

    public double getDescPerGeral()
    {
        return DescPerGeral;
    }
    public void setDescPerGeral(double descPerGeral, boolean ActValoresLinha)
    {
        DescPerGeral = descPerGeral;
        if (ActValoresLinha) {this.ActValoresLinha();}
    }

    public double getDescValGeral() {
        return DescValGeral;
    }
    public void setDescValGeral(double descValGeral) {
        DescValGeral = descValGeral;
    }

    public double getDescTotal() {
        return DescTotal;
    }
    public void setDescTotal(double descTotal) {
        DescTotal = descTotal;
    }

    public double getValorIliq() {
        return ValorIliq;
    }
    public void setValorIliq(double valorIliq) {
        ValorIliq = valorIliq;
    }

    public String getPVPAplicado() {return PVPAplicado;}
    public void setPVPAplicado(String p) {this.PVPAplicado=p;}

    public String getUnidade() {
        return Unidade;
    }
    public void setUnidade(String unidade) {
        Unidade = unidade;
    }

    public String getVendedor() {
        return Vendedor;
    }
    public void setVendedor(String vendedor) {
        Vendedor = vendedor;
    }

    public String getProdDiversos() {
        return ProdDiversos;
    }
    public void setProdDiversos(String prodDiversos) {
        ProdDiversos = prodDiversos;
    }

    public String getLocalizacao() {
        return Localizacao;
    }
    public void setLocalizacao(String localizacao) {
        Localizacao = localizacao;
    }

    public String getPromocao() {
        return Promocao;
    }
    public void setPromocao(String promocao) {
        Promocao = promocao;
    }

    public String getPromocaoDatas() {
        return PromocaoDatas;
    }
    public void setPromocaoDatas(String promocaoDatas) {
        PromocaoDatas = promocaoDatas;
    }

    public double getIRSIncid() {
        return IRSIncid;
    }
    public void setIRSIncid(double IRSIncid) {
        this.IRSIncid = IRSIncid;
    }

    public double getIRSVal() {
        return IRSVal;
    }
    public void setIRSVal(double IRSVal) {
        this.IRSVal = IRSVal;
    }

    public double getIRSTaxa() {
        return IRSTaxa;
    }
    public void setIRSTaxa(double IRSTaxa, boolean ActValoresLinha) {
        this.IRSTaxa = IRSTaxa;
        if (ActValoresLinha) {ActValoresLinha();}
    }

    public String getRef0() {
        return Ref0;
    }
    public void setRef0(String ref0) {
        Ref0 = ref0;
    }

    public String getRef1() {
        return Ref1;
    }
    public void setRef1(String ref1) {
        Ref1 = ref1;
    }

    public String getRefDtValidade() {
        // A null from the database cursor becomes "" here, so callers never get null.
        if (RefDtValidade==null) {RefDtValidade = "";}
        return RefDtValidade;
    }
    public void setRefDtValidade(String refDtValidade) {
        RefDtValidade = refDtValidade;
    }

    /**
     * Replaced as a whole by getImpostosProduto and calculaImpostosCli. getImpostos returns the
     * live list, not a copy.
     */
    private ArrayList<DocLinhaImposto> Impostos = new ArrayList<DocLinhaImposto> ();
    public ArrayList<DocLinhaImposto> getImpostos() {return this.Impostos;}
    public void setImpostos(ArrayList<DocLinhaImposto> lista){this.Impostos=lista;}

    public boolean getPromocao_PodeAlterarPreco() {return this.Promocao_PodeAlterarPreco;}
    public boolean getPromocao_PodeAlterarDescontos() {return this.Promocao_PodeAlterarDescontos;}

    public double getTempExistencia() {return tempExistencia;}
    public void setTempExistencia(double p) {tempExistencia=p;}

    /**
     * Fills a new line's defaults for the client. Produto must already be set, and QuantNormal
     * should be set as well, because quantity discounts are looked up with it. Price and discounts
     * are applied in this order, each able to override the one before: client price list, quantity
     * discount table, fixed client/product values, then promotions. Preco is zeroed and not
     * recomputed, so callers run ActValoresLinha afterwards.
     */
    public void LoadValoresProduto(DB_Empresa Db,CTabClientes Cliente,String DataSelPromo,String HoraSelPromo)
    {
        // Clears the promotion state and prices left by any earlier call, so a product change does
        // not keep stale promotion locks.
        this.Promocao ="";
        this.PromocaoDatas ="";
        this.Promocao_PodeAlterarDescontos =true;
        this.Promocao_PodeAlterarPreco =true;
        this.Cliente = Cliente;
        this.Unidade =Produto.UnidadeVenda;
        this.IRSTaxa=0;
        this.PrecoAplicado=0;
        this.Preco =0;
        this.PVPAplicado="";

        // IRS applies only when the product is a service ("1") and the client is flagged for IRS.
        if (Produto.Servico.equals("1") && Cliente.ClienteIRS ==1) {this.IRSTaxa = Produto.TaxaIRS;}

        ProdDiversos = FuncoesVerba.CheckProdutoDiversos(this.Produto.Codigo);
        // Starts from the product's sale VAT table. A client-specific equivalence below can
        // replace it.
        this.IvaTab = Produto.IvaTabVenda;
        this.IvaTaxa =Produto.IvaTaxaVenda;
        try {
            // Looks up whether this client maps the product's VAT table to another one. If so,
            // code, rate, inclusion and inherent rate all come from the equivalent table.
            String sql = "Select TabIvaEquivalente, TabIva.Taxa, TabIva.Incluido, TabIva.TaxaInerente " +
                    "\tFrom ClientesTabIVA " +
                    "\tInner Join TabIva on TabIva.Codigo = ClientesTabIVA.TabIvaEquivalente " +
                    "\tWhere ClientesTabIVA.Cliente=? and ClientesTabIVA.TabIva=? ";

            Cursor cursor = Db.Database().rawQuery(sql,new String[] {Cliente.Codigo,IvaTab});
            if (cursor.moveToFirst())
            {
                IvaTab = cursor.getString(cursor.getColumnIndex("TabIvaEquivalente"));
                IvaTaxa = cursor.getDouble(cursor.getColumnIndex("Taxa"));
                IvaInc = cursor.getInt(cursor.getColumnIndex("Incluido"));
                IvaTaxaInerente = cursor.getDouble(cursor.getColumnIndex("TaxaInerente"));
            }
            else {
                // No mapping: the product's code and rate are kept, and only the inclusion flag
                // and inherent rate are read from TabIva. If the code is not in TabIva either,
                // those two keep their previous values.
                cursor.close();
                sql = "Select Incluido, TaxaInerente from TabIva Where Codigo=?";

                cursor = Db.Database().rawQuery(sql,new String[] {IvaTab});
                if (cursor.moveToFirst())
                {
                    IvaInc = cursor.getInt(cursor.getColumnIndex("Incluido"));
                    IvaTaxaInerente = cursor.getDouble(cursor.getColumnIndex("TaxaInerente"));
                }
            }
            cursor.close();


            // Products with other units take the alternate unit code and quantity from the most
            // recent MovProduto row for the same product, the one with the highest NumRegisto.
            if (Produto.OutUnidades ==1)
            {
                cursor = Db.Database().rawQuery("Select OutUniCod, OutUniQuant from MovProduto Where Codigo=?  Order By NumRegisto Desc Limit 1 ",new String[] {Produto.Codigo});
                if (cursor.moveToNext())
                {
                    this.OutUniCod = cursor.getString(cursor.getColumnIndex("OutUniCod"));
                    this.OutUniQuant = cursor.getDouble(cursor.getColumnIndex("OutUniQuant"));
                }
                cursor.close();
            }

            // The configured default picks the seller: "P" uses the product's usual seller, "C"
            // the client's seller, "U" the configured user seller. Any other value keeps the
            // current Vendedor.
            String VendDef = MainMod.config_UtilConfGeral.VendDef;
            if (VendDef.equals("P")) {this.Vendedor=Produto.VendedorHabitual;}
            else if (VendDef.equals("C")) {this.Vendedor=Cliente.Vendedor;}
            else if (VendDef.equals("U")) {this.Vendedor=MainMod.config_UtilConfGeral.VendedorUtil;}

            // A blank seller falls back to the client's seller.
            if (this.Vendedor.trim().equals("")) {this.Vendedor=Cliente.Vendedor;}


            RetDiversos precoLido = FuncoesVerba.GetPrecosProdutos_CliPreco(Cliente, this.Produto);
            this.PrecoAplicado = precoLido.dblResult;
            this.PVP = precoLido.strResult;
            String tabPrecarios = FuncoesVerba.GetPrecosProdutos_CliPrecario(Cliente, this.Produto);
            this.PVPAplicado = tabPrecarios;


            C3Descontos DescontosProduto = FuncoesVerba.GetDescontosProdutos_Cli(Db,Cliente, this.Produto);
            this.DescPer1 = DescontosProduto.getDesconto1();
            this.DescPer2 = DescontosProduto.getDesconto2();
            this.DescPer3 = DescontosProduto.getDesconto3();

            // A quantity discount band with a non-blank ChaveDescricao replaces all three client
            // discounts, even where the band's values are zero.
            CTabDescProQuant DescQuantidade = Produto.GetDescProQuant(QuantNormal);
            if (DescQuantidade.ChaveDescricao.trim().length()>0)
            {
                this.DescPer1 = DescQuantidade.PerDesc1;
                this.DescPer2 = DescQuantidade.PerDesc2;
                this.DescPer3 = DescQuantidade.PerDesc3;
            }

            // Fixed client/product values apply only when FC_FixaPrecoDescCli is 1. Condicao "T"
            // fixes both price and discounts, "P" only the price, "D" only the discounts, and any
            // other value fixes neither.
            if (MainMod.config_UtilConfGeral.FC_FixaPrecoDescCli ==1)
            {
                cursor = Db.Database().rawQuery("Select Condicao, Preco, Desc1, Desc2, Desc3 from ClienteProdutoValores Where Cliente=? and Produto=?",new String[] {Cliente.Codigo,Produto.Codigo});
                if (cursor.moveToNext())
                {
                    // Trace: for "T" both flags are true at once. For "P" the first check is
                    // false, and the check below sets only lerPreco. For "D" only lerDescontos
                    // becomes true.
                    boolean lerPreco = cursor.getString(cursor.getColumnIndex("Condicao")).equals("T") ? true : false;
                    boolean lerDescontos = cursor.getString(cursor.getColumnIndex("Condicao")).equals("T") ? true : false;
                    if (!lerPreco) {lerPreco = cursor.getString(cursor.getColumnIndex("Condicao")).equals("P")? true : false;}
                    if (!lerDescontos) {lerDescontos = cursor.getString(cursor.getColumnIndex("Condicao")).equals("D")? true : false;}

                    if (lerPreco)
                    {
                        this.PrecoAplicado =cursor.getDouble(cursor.getColumnIndex("Preco"));
                        // A fixed price is marked with price-list code "D" instead of the list the
                        // client price came from.
                        this.PVPAplicado ="D";
                    }
                    if (lerDescontos)
                    {
                        this.DescPer1 = cursor.getDouble(cursor.getColumnIndex("Desc1"));
                        this.DescPer2 = cursor.getDouble(cursor.getColumnIndex("Desc2"));
                        this.DescPer3 = cursor.getDouble(cursor.getColumnIndex("Desc3"));
                    }
                }

                cursor.close();
            }
        }
        catch (Exception e) {
            // A failure here skips the rest of this block but still lets taxes and promotions load
            // below.
            System.out.println(e.getMessage());
        }

        try {
            // Taxes are loaded in their own try, so a failure above does not prevent them. They
            // come from the product combined with the client's tax settings.
            this.Impostos = FuncoesVerba.getImpostosProduto(Db,this.Produto, Cliente.Impostos,"C");
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        /* Ler da tabela de promoções */
        VerTabDescontos TabDescontos = new VerTabDescontos(Db,Cliente,Produto,DataSelPromo,HoraSelPromo,Funcoes.string_getCurrentTime().substring(0,4));
        // A promotion counts as found only when Encontrou starts with "S".
        if (TabDescontos.Encontrou.startsWith("S"))
        {
            this.Promocao =TabDescontos.PrecoValor;
            this.PromocaoDatas =TabDescontos.DataPromo;
            // PrecoValor "P" or "T" imposes the promotional price and locks price changes. "D" or
            // "T" imposes the promotional discounts and locks discount changes. The Promocao_Pode
            // flags tell the caller which edits to block.
            if (TabDescontos.PrecoValor.equals("P") || TabDescontos.PrecoValor.equals("T"))
            {
                Promocao_PodeAlterarPreco =false;
                PVPAplicado =TabDescontos.Precario;
                PrecoAplicado =TabDescontos.Preco;
            }
            if (TabDescontos.PrecoValor.equals("D") || TabDescontos.PrecoValor.equals("T"))
            {
                Promocao_PodeAlterarDescontos =false;
                DescPer1 = TabDescontos.Desc1;
                DescPer2 = TabDescontos.Desc2;
                DescPer3 = TabDescontos.Desc3;
            }
        }
    }

    /**
     * Convenience overload that always opens its own connection, even when mDbe is set, and closes
     * it in finally. Exceptions are printed and the line keeps whatever was filled before the
     * failure.
     */
    public void LoadValoresProduto(Context context,CTabClientes Cliente,String DataSelPromo,String HoraSelPromo)
    {
        DB_Empresa db = null;
        try {
            db = new DB_Empresa(context, MainMod.DB_EmpresaName);
            db.open();

            this.LoadValoresProduto(db, Cliente,DataSelPromo,HoraSelPromo);
        }
        catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db!=null)
            {
                db.close();
            }
        }
    }

    /**
     * Reloads the tax list for the current product and client. Cliente must be set, because its
     * Impostos are read here. Failures are printed and the old list is kept.
     */
    public void LoadConfigImpostos(DB_Empresa mDbe)
    {
        try {
            this.Impostos = FuncoesVerba.getImpostosProduto(mDbe,this.getProduto(), Cliente.Impostos,"C");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Net value minus discounts plus VAT. Example: ValorIliq 100, DescTotal 10, IvaVal 20.7 gives
     * 110.7. IRS and the extra taxes are not included.
     */
    public double getTotalLinha()
    {
        return this.ValorIliq-this.DescTotal+this.IvaVal;
    }

    /**
     * Net value after discounts, without VAT. With the numbers above this is 90.
     */
    public double getValorLiquido()
    {
        return this.ValorIliq-this.DescTotal;
    }

    public void ActValoresLinha() {this.ActValoresLinha(true);}
    /**
     * Rebuilds every derived amount from PrecoAplicado, QuantNormal, the discount percentages and
     * the VAT rate. Example with IvaInc 0, price 10, quantity 3, discounts 10% and 5%, VAT 23%:
     * net 30, DescVal1 3, DescVal2 (30-3)*5% = 1.35, DescTotal 4.35, IvaVal (30-4.35)*23% =
     * 5.8995, before client rounding. Passing false skips recalculating the extra taxes.
     */
    public void ActValoresLinha(boolean CalculaImpostos)
    {
        // All derived values are zeroed first, so an early return below leaves zeros instead of
        // stale totals. DescPerGeral is cleared as well.
        ValorIliq = 0;
        IvaVal = 0;
        DescVal1 = 0;
        DescVal2 = 0;
        DescVal3 = 0;
        DescTotal = 0;
        IRSIncid = 0;
        IRSVal = 0;
        DescValGeral = 0;
        DescPerGeral=0;

        // With VAT included, Preco is only meaningful once derived below, so it is zeroed in case
        // a return happens first.
        if (IvaInc ==1) {Preco =0;}

        if (Cliente==null)
        {
            if (thisInstance.onLinhaUpdate!=null) {thisInstance.onLinhaUpdate.onLinhaUpdate();}
            return;
        }
        if (Produto ==null)
        {
            if (thisInstance.onLinhaUpdate!=null) {thisInstance.onLinhaUpdate.onLinhaUpdate();}
            return;
        }

        if (IvaInc ==1) {
            // Removes VAT from the entered price, e.g. 12.3 at 23% gives 10. The result is rounded
            // to the configured number of price decimals.
            Preco =Funcoes.double_Arredonda(PrecoAplicado/ (1 +(IvaTaxa/ 100))   ,MainMod.config_ParamGeral.CasaDecPreco,1);
        }
        else {
            Preco =PrecoAplicado;
        }

        ValorIliq = Preco * QuantNormal;
        // Rounded by the client's rounding rule through ArredondaValores_Cli. The discount and VAT
        // amounts below are rounded the same way.
        ValorIliq = FuncoesVerba.ArredondaValores_Cli(Cliente,ValorIliq,4,false);
        // The discounts cascade: each one applies to the value left after the earlier ones, so 10%
        // then 5% removes 14.5%, not 15%.
        DescVal1 = ValorIliq * (DescPer1 / 100);                DescVal1 = Funcoes.double_Arredonda(DescVal1,4);
        DescVal2 = (ValorIliq - DescVal1) * (DescPer2 / 100);   DescVal2 = Funcoes.double_Arredonda(DescVal2,4);
        DescVal3 = (ValorIliq - DescVal1 - DescVal2) * (DescPer3 / 100);
        DescVal3 = Funcoes.double_Arredonda(DescVal3,4);

        DescTotal = DescVal1 + DescVal2 + DescVal3;
        DescTotal = FuncoesVerba.ArredondaValores_Cli(Cliente,DescTotal,5,false);

        // VAT is charged on the net value after discounts.
        IvaVal = (ValorIliq - DescTotal)*(IvaTaxa / 100);
        IvaVal = FuncoesVerba.ArredondaValores_Cli(Cliente,IvaVal,6,false);

        if (IvaInc ==1)
        {
            /* IVA incluído e sem descontos: ilíquido e IVA recalculados a partir do preço com IVA */
            if (DescTotal==0)
            {
                ValorIliq = (QuantNormal*PrecoAplicado)/(1 +(IvaTaxa/ 100));
                ValorIliq = FuncoesVerba.ArredondaValores_Cli(Cliente,ValorIliq,4,true);
                IvaVal = (QuantNormal*PrecoAplicado)-ValorIliq;
                IvaVal = FuncoesVerba.ArredondaValores_Cli(Cliente,IvaVal,6,true);
            }
        }

        // IRS is withheld on the net after discounts, at the product's TaxaIRS rather than the
        // line's IRSTaxa field. Example: 100 net at 25% gives 25.
        if (Produto.Servico.equals("1") && Cliente.ClienteIRS ==1)
        {
            IRSIncid = ValorIliq - DescTotal;
            IRSVal = IRSIncid * (Produto.TaxaIRS / 100);
            IRSVal = FuncoesVerba.ArredondaValores_Cli(Cliente,IRSVal,6,false);
        }

        // Extra taxes are recalculated from the current tax list using the net price, net value
        // and discount total just computed.
        if (CalculaImpostos) {this.Impostos = FuncoesVerba.calculaImpostosCli( this.Impostos,this.Cliente,QuantNormal,Preco,ValorIliq,DescTotal,IvaTab,IvaTaxa);}

        if (thisInstance.onLinhaUpdate!=null) {thisInstance.onLinhaUpdate.onLinhaUpdate();}
    }

    public void loadConfigImpostos(DB_Empresa db)
    {
        try {
            this.Impostos = FuncoesVerba.getImpostosProduto(db,this.Produto, Cliente.Impostos,"C");
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sums the amounts of taxes that carry a VAT table, which are the taxes subject to VAT. An
     * empty list gives 0.
     */
    public double getTotalImpostos_ImpostosSujIva()
    {
        double ret =0;

        for (DocLinhaImposto imposto : this.Impostos)
        {
            if (imposto.IvaTab.trim().length()>0)
            {
                ret+=imposto.Imposto;
            }
        }

        return ret;
    }

    /**
     * Sums the VAT charged on the taxes that carry a VAT table. An empty list gives 0.
     */
    public double getTotalImpostos_ImpostosSujIvaValIva()
    {
        double ret =0;

        for (DocLinhaImposto imposto : this.Impostos)
        {
            if (imposto.IvaTab.trim().length()>0)
            {
                ret+=imposto.IvaVal;
            }
        }

        return ret;
    }

    /**
     * Sums the amounts of taxes with a blank VAT table, which are the taxes not subject to VAT.
     */
    public double getTotalImpostos_ImpostosNSujIva()
    {
        double ret =0;

        for (DocLinhaImposto imposto : this.Impostos)
        {
            if (imposto.IvaTab.trim().length()==0)
            {
                ret+=imposto.Imposto;
            }
        }

        return ret;
    }

    /**
     * Background load of a stored line. params hold the Context, the record number and TipoEnc,
     * where "F" reads MovProduto and any other value reads MovEncLin. onPreExecute and
     * onPostExecute run on the UI thread, so the listeners are called there.
     */
    private class LoadLinha extends AsyncTask <Object, Void,Boolean>{
        @Override
        protected void onPostExecute(Boolean ok) {
            super.onPostExecute(ok);
            // After a successful read, the derived values are recomputed from the loaded prices
            // and percentages, replacing the stored totals read from the row.
            if (ok) {ActValoresLinha();}
            if (thisInstance.onLoadLinha!=null) { thisInstance.onLoadLinha.onLoadLinha(thisInstance,true,ok);}
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (thisInstance.onLoadLinha!=null) { thisInstance.onLoadLinha.onLoadLinha(thisInstance,false,false);}
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            String Descricao="";
            String Codigo="";
            String Terceiro="";
            boolean ret = true;
            Cursor cursor = null;
            String sql="";

            Context ctx = (Context) params[0];

            // The record number comes in boxed as an Object and is converted through
            // Funcoes.long_dr.
            long NReg = Funcoes.long_dr(params[1]);
            String TipoEnc = (String) params[2];

            DB_Empresa db;
            // Uses the shared connection if set. Otherwise it opens one and closes it in finally.
            if (mDbe==null) {db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);db.open();}else {db=mDbe;}

            try
            {
                // Order-line query. The SAFT fields are returned as empty literals so the reads
                // below work for both tables. The inner join on TabIva drops rows whose VAT table
                // is not in TabIva.
                sql = "Select MovEncLin.Tipo, MovEncLin.NumRegisto, MovEncLin.Identifica, MovEncLin.Codigo, MovEncLin.Descricao, MovEncLin.Terceiro, MovEncLin.QuantNormal, MovEncLin.Preco, MovEncLin.PrecoAplicado, MovEncLin.IvaTabela, MovEncLin.IvaTaxa, TabIva.Incluido, MovEncLin.ValorIva, MovEncLin.DescontoPer1, MovEncLin.DescontoPer2, MovEncLin.DescontoPer2, MovEncLin.DescontoPer3, MovEncLin.ValDesconto1, MovEncLin.ValDesconto2, MovEncLin.ValDesconto3, MovEncLin.DescontoPerGeral, MovEncLin.ValDescontoGeral, MovEncLin.TotalDesconto, MovEncLin.ValorIliq, MovEncLin.PVPAplicado, MovEncLin.Unidade, MovEncLin.Vendedor, MovEncLin.ProdDiversos, MovEncLin.Localizacao, MovEncLin.Promocao, MovEncLin.IncidIRS, MovEncLin.ValorIRS, MovEncLin.TaxaIRS, MovEncLin.Ref0, MovEncLin.Ref1, MovEncLin.RefDtValidade,  MovEncLin.IDEnc,   MovEncLin.ObsLinha, MovEncLin.ObsLinhaInt, '' as SAFT_SerialNumber, '' as SAFT_Reason From MovEncLin Inner Join TabIva on TabIva.Codigo = MovEncLin.IvaTabela  where MovEncLin.NumRegisto=?";

                if (TipoEnc.equals("F"))
                {
                    // Movement query with the extra MovProduto columns. The left join takes the
                    // SAFT fields from MovProdutoOutrosDados, with IfNull turning a missing row
                    // into "".
                    sql = "Select MovProduto.Tipo, MovProduto.NumRegisto, MovProduto.Identifica, MovProduto.Codigo, MovProduto.Descricao, MovProduto.Terceiro, MovProduto.QuantNormal, MovProduto.Preco, MovProduto.PrecoAplicado, MovProduto.IvaTabela, MovProduto.IvaTaxa, TabIva.Incluido, MovProduto.ValorIva, MovProduto.DescontoPer1, MovProduto.DescontoPer2, MovProduto.DescontoPer2, MovProduto.DescontoPer3, MovProduto.ValDesconto1, MovProduto.ValDesconto2, MovProduto.ValDesconto3, MovProduto.DescontoPerGeral, MovProduto.ValDescontoGeral, MovProduto.TotalDesconto, MovProduto.ValorIliq, MovProduto.PVPAplicado, MovProduto.Unidade, MovProduto.Vendedor, MovProduto.ProdDiversos, MovProduto.Localizacao, MovProduto.Promocao, MovProduto.IncidIRS, MovProduto.ValorIRS, MovProduto.TaxaIRS, MovProduto.Ref0, MovProduto.Ref1, MovProduto.RefDtValidade, MovProduto.FitoFarmaceutico_Aplicador, MovProduto.SelecFecha, MovProduto.DataDisposicao, MovProduto.IDEnc, MovProduto.IDLinhaEnc, MovProduto.OutUniCod, MovProduto.OutUniQuant, MovProduto.IdentificaProPrinc, MovProduto.CodigoBarras, MovProduto.ChaveDevolucao, MovProduto.TipoGuia, MovProduto.NumGuia, MovProduto.DataGuia, MovProduto.NumPontosTroca, MovProduto.ObsLinha, IfNull(MovProdutoOutrosDados.SAFT_SerialNumber, '') as SAFT_SerialNumber, IfNull(MovProdutoOutrosDados.SAFT_Reason,'') as SAFT_Reason From MovProduto Inner Join TabIva on TabIva.Codigo = MovProduto.IvaTabela Left Outer Join MovProdutoOutrosDados on MovProdutoOutrosDados.IdentificaMP = MovProduto.Identifica where MovProduto.NumRegisto=?";
                }

                cursor = db.Database().rawQuery(sql, new String[]{String.valueOf(NReg)});
                // If no row matches, no field is set and Codigo and Terceiro stay "", so the
                // client and product below are loaded with empty codes.
                if (cursor.moveToNext())
                {
                    Codigo = cursor.getString(cursor.getColumnIndex("Codigo"));
                    Descricao = cursor.getString(cursor.getColumnIndex("Descricao"));

                    setNumRegisto(cursor.getInt(cursor.getColumnIndex("NumRegisto")));
                    setIdentifica(cursor.getString(cursor.getColumnIndex("Identifica")));
                    Terceiro = cursor.getString(cursor.getColumnIndex("Terceiro"));
                    // The false flags keep ActValoresLinha from running on a half-loaded line.
                    // onPostExecute recomputes once at the end.
                    setQuantNormal(cursor.getDouble(cursor.getColumnIndex("QuantNormal")),false);
                    setPreco_DR(cursor.getDouble(cursor.getColumnIndex("Preco")));
                    setPrecoAplicado(cursor.getDouble(cursor.getColumnIndex("PrecoAplicado")), false);
                    setIvaTab_Cod(cursor.getString(cursor.getColumnIndex("IvaTabela")));
                    setIvaTaxa_Tx(cursor.getDouble(cursor.getColumnIndex("IvaTaxa")));
                    setIvaInc_In(cursor.getInt(cursor.getColumnIndex("Incluido")));
                    setIvaVal(cursor.getDouble(cursor.getColumnIndex("ValorIva")));
                    setDescPer1(cursor.getDouble(cursor.getColumnIndex("DescontoPer1")), false);
                    setDescPer2(cursor.getDouble(cursor.getColumnIndex("DescontoPer2")), false);
                    setDescPer3(cursor.getDouble(cursor.getColumnIndex("DescontoPer3")), false);
                    setDescVal1(cursor.getDouble(cursor.getColumnIndex("ValDesconto1")));
                    setDescVal2(cursor.getDouble(cursor.getColumnIndex("ValDesconto2")));
                    setDescVal3(cursor.getDouble(cursor.getColumnIndex("ValDesconto3")));
                    setDescPerGeral(cursor.getDouble(cursor.getColumnIndex("DescontoPerGeral")), false);
                    setDescValGeral(cursor.getDouble(cursor.getColumnIndex("ValDescontoGeral")));
                    setDescTotal(cursor.getDouble(cursor.getColumnIndex("TotalDesconto")));
                    setValorIliq(cursor.getDouble(cursor.getColumnIndex("ValorIliq")));
                    setPVPAplicado(cursor.getString(cursor.getColumnIndex("PVPAplicado")));
                    setUnidade(cursor.getString(cursor.getColumnIndex("Unidade")));
                    setVendedor(cursor.getString(cursor.getColumnIndex("Vendedor")));
                    setProdDiversos(cursor.getString(cursor.getColumnIndex("ProdDiversos")));
                    setLocalizacao(cursor.getString(cursor.getColumnIndex("Localizacao")));
                    setPromocao(cursor.getString(cursor.getColumnIndex("Promocao")));
                    setIRSIncid(cursor.getDouble(cursor.getColumnIndex("IncidIRS")));
                    setIRSVal(cursor.getDouble(cursor.getColumnIndex("ValorIRS")));
                    setIRSTaxa(cursor.getDouble(cursor.getColumnIndex("TaxaIRS")), false);
                    setRef0(cursor.getString(cursor.getColumnIndex("Ref0")));
                    setRef1(cursor.getString(cursor.getColumnIndex("Ref1")));
                    setRefDtValidade(cursor.getString(cursor.getColumnIndex("RefDtValidade")));
                    setIDEnc(cursor.getString(cursor.getColumnIndex("IDEnc")));
                    setObsLinha(cursor.getString(cursor.getColumnIndex("ObsLinha")));

                    setSAFT_SerialNumber(cursor.getString(cursor.getColumnIndex("SAFT_SerialNumber")));
                    setSAFT_Reason(cursor.getString(cursor.getColumnIndex("SAFT_Reason")));

                    // Movement-only fields are read for MovProduto. For order lines they are
                    // reset, so values from an earlier load do not remain, and only order lines
                    // read ObsLinhaInt.
                    if (TipoEnc.equals("F"))
                    {
                        setFitoFarmaceutico_Aplicador(cursor.getString(cursor.getColumnIndex("FitoFarmaceutico_Aplicador")));
                        setSelecFecha(cursor.getString(cursor.getColumnIndex("SelecFecha")));
                        setDataDisposicao(cursor.getString(cursor.getColumnIndex("DataDisposicao")));
                        setIDLinhaEnc(cursor.getString(cursor.getColumnIndex("IDLinhaEnc")));
                        setOutUniCod(cursor.getString(cursor.getColumnIndex("OutUniCod")));
                        setOutUniQuant(cursor.getDouble(cursor.getColumnIndex("OutUniQuant")));
                        setIdentificaProPrinc(cursor.getString(cursor.getColumnIndex("IdentificaProPrinc")));
                        setCodigoBarras(cursor.getString(cursor.getColumnIndex("CodigoBarras")));
                        setChaveDevolucao(cursor.getString(cursor.getColumnIndex("ChaveDevolucao")));
                        setTipoGuia(cursor.getString(cursor.getColumnIndex("TipoGuia")));
                        setNumGuia(cursor.getString(cursor.getColumnIndex("NumGuia")));
                        setDataGuia(cursor.getString(cursor.getColumnIndex("DataGuia")));
                        setNumPontosTroca(cursor.getInt(cursor.getColumnIndex("NumPontosTroca")));

                        setObsLinhaInt("");


                    } else
                    {
                        setFitoFarmaceutico_Aplicador("");
                        setSelecFecha("");
                        setDataDisposicao("");
                        setIDLinhaEnc("");
                        setOutUniCod("");
                        setOutUniQuant(0);
                        setIdentificaProPrinc("");
                        setCodigoBarras("");
                        setChaveDevolucao("");
                        setTipoGuia("");
                        setNumGuia("");
                        setDataGuia("");
                        setNumPontosTroca(0);

                        setObsLinhaInt(cursor.getString(cursor.getColumnIndex("ObsLinhaInt")));
                    }
                }
                cursor.close();

                // Loads the client and product through the same connection. setProduto applies its
                // "FIXO" serial-number rule, and the tax list is rebuilt from the product and the
                // client's tax settings.
                CTabClientes FC = new CTabClientes();
                FC.LoadDB(db,Terceiro);
                setCliente(FC);

                CTabProdutos PR = new CTabProdutos();
                PR.LoadDB(db,Codigo);

                setProduto(PR);

                Impostos = FuncoesVerba.getImpostosProduto(db,PR, FC.Impostos,"C");

            } catch (SQLException e) {
                e.printStackTrace();
                ret = false;
            } catch (Exception e) {
                e.printStackTrace();
                ret = false;
            }
            finally {
                // Closes only a connection this task opened, and only while it is still open.
                if (mDbe==null && db.Database().isOpen()){db.close();}
            }

            // Client and product are replaced with new objects here, so on failure the line is
            // left with empty ones. On success they are reloaded by code, through the Context when
            // there is no shared connection. setProduto is not called again for them.
            Cliente=new CTabClientes();
            Produto =new CTabProdutos();

            if (ret)
            {
                if (mDbe==null) {
                    Cliente.LoadDB((Context) params[0], Terceiro);
                    Produto.LoadDB((Context) params[0], Codigo);
                }
                else
                {
                    Cliente.LoadDB(mDbe, Terceiro);
                    Produto.LoadDB(mDbe, Codigo);
                }
                // The product description is overwritten with the description stored on the
                // document row.
                Produto.Descricao=Descricao;
            }

            return ret;
        }
    };


    /**
     * Starts the background load and returns at once. The result arrives through the onLoadLinha
     * listener, so it should be set beforehand. Android requires AsyncTask.execute to be called on
     * the UI thread.
     */
    public void CarregaLinha(Context ctx, String TipoEnc, long NReg){
        Object[] params = new Object[3];
        params[0] = ctx;
        params[1] = NReg;
        params[2] = TipoEnc;
        new LoadLinha().execute(params);
    }

}
