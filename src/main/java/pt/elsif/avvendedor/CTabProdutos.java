/*
 * Holds one product read from the local company database, together with its stock rows per
 * reference, an optional decoded image and the quantity-discount rules for a given client. LoadDB
 * must run first. It creates m_Referencias, m_DescProQuant and Imagens, fills the product fields
 * from the Produtos row and reads the stock rows from ProdutosExistencias. The stock getters then
 * add up those rows in memory. LoadDescProQuant, which needs Codigo already loaded, replaces
 * m_DescProQuant so that GetDescProQuant can pick the rule for a quantity.
 */
package pt.elsif.avvendedor;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.Serializable;
import java.util.ArrayList;

public class CTabProdutos implements Serializable {
    private static final long serialVersionUID = -665692883794560005L;

    /**
     * This is a non-static inner class, so each instance keeps a reference to its CTabProdutos.
     * Img is transient, so a serialized product comes back with Img null, and the image has to be
     * read from the database again.
     */
    public class ImgProd implements Serializable {
        private static final long serialVersionUID = 3418163451953720543L;
        transient Bitmap Img = null;

        /**
         * Decodes the Img blob of the cursor's current row, so the cursor must already be on a
         * row. A failure such as a missing column or a null blob is swallowed and leaves Img as it
         * was. An undecodable blob makes BitmapFactory return null.
         */
        public void LoadImgs(Cursor cursor) {
            try {
                byte[] img = cursor.getBlob(cursor.getColumnIndex("Img"));
                Img = BitmapFactory.decodeByteArray(img, 0, img.length);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Holds one ProdutosExistencias row: the stock for a Ref0/Ref1 pair and validity string, with
     * current (Existe) and initial (ExisteInicial) quantities. Only LoadDB fills it, and the
     * get_Existencia methods add it up.
     */
    public class Referencia implements Serializable {
        private static final long serialVersionUID = -2143574466206637911L;

        String DtValidade = "";

        String Ref0 = "";
        String Ref1 = "";

        double Existe = 0;
        double ExisteInicial = 0;
    }

    /**
     * Holds the discount rules for the client last passed to LoadDescProQuant, with
     * client-specific rules first and then by QuantIni. It is null until LoadDB or
     * LoadDescProQuant runs.
     */
    ArrayList<CTabDescProQuant> m_DescProQuant;

    /**
     * Null until LoadDB runs, so the stock getters must not be called before it.
     */
    ArrayList<Referencia> m_Referencias;

    int NumRegisto = 0;
    String Codigo = "";
    String Descricao = "";
    String Situacao = "";
    String Servico = ""; // N - Normal
    // F - Facturar depois do Serviço (reduz automaticamente o stock dos
    // componentes quando emite a guia)
    // R - Com Registo (numa factura cria o produto como serviço e noutra
    // documento escolhe o serviço)
    // S - Serviço
    String Portes = "";
    String Especial = ""; // S-Sim | N-Não | P-Promoção

    String Grupo = "";
    String Familia = "";
    String SubFamilia = "";
    String ForneceExterno = "";

    String CodigoProForneceExterno = "";

    double UltPrecoCompra = 0;
    double UltPrecoCusto = 0;
    double UltPrecoFactura = 0;
    double PrecoMedioCusto = 0;

    String UnidadeCompra = "";
    String UnidadeVenda = "";

    double PrecoVenda1 = 0;
    double PrecoVenda2 = 0;
    double PrecoVenda3 = 0;
    double PrecoVenda4 = 0;
    double Margem1 = 0;
    double Margem2 = 0;
    double Margem3 = 0;
    double Margem4 = 0;

    double DescontoCompra1 = 0;
    double DescontoCompra2 = 0;
    double DescontoCompra3 = 0;

    double DescontoVenda1 = 0;
    double DescontoVenda2 = 0;
    double DescontoVenda3 = 0;

    String IvaTabVenda = "";
    double IvaTaxaVenda = 0;
    String IvaTabCompra = "";
    double IvaTaxaCompra = 0;

    String ActualizaPreco = "";
    String ActualizaTudo = "";
    double StkMaximo = 0;
    double StkMinimo = 0;
    double StkPontoEncomenda = 0;
    String VendedorHabitual = "";
    double DespesaUnidade = 0;
    String Observa = "";
    String Utilizador = "";
    String DataSys = "";
    String CtrlExistencia = "";
    String PropoeDespesa = ""; // 'S' Sim ou 'N' Não
    double DespesaUnidadePerc = 0;
    String DespValor = "";
    String DespPercent = "";
    int ActualizaPorUPCusto = 0;
    int ActualizaPorPMC = 0;
    int ConverteUnidade = 0;
    double ConverteUnidadeVal = 0;
    double QtyConverteEtiquetas = 0;
    double UltPrecoCompraCIva = 0;
    String DataUltCompra = "";
    String DataUltVenda = "";
    double TaxaIRS = 0;
    int ImpCopa = 0;

    String DescricaoAgeMar = "";

    String OrderEtiquetas = "";

    String DataCriacao = "";

    String LocalizacaoVirtual = "";

    int AdicionaOutrosImpostosAoValorDasVendas = 0;

    int PrecoActualizado = 0;

    int Template = 0;

    String TemplateDescricao = "";

    double ValorImposto = 0;

    int Pesagem = 0;

    String DescontoTabelado = "";

    int ActualizaPorUPCompra = 0;

    int FormulaEncomenda = 0;
    double FormulaEncomenda_Percent = 0;
    int FormulaEncomenda_Meses = 0;

    int PesagemFAF = 0;

    String TipoProduto = "";

    int Rest_Ordena = 0;
    String Zona = "";

    int TemImagem = 0;

    int ControloRef = 0;
    int ControloRef_Separa = 0;

    String PrecoCalculoMargens = "";

    int PropoeAlteraPOS = 0;

    int OutUnidades = 0;

    String ClassInventario = "";

    int ControloRef_DtValidade = 0;

    int FitoFarmaceutico = 0;

    ImgProd Imagens = null;

    String SAFT_SerialNumber = "";
    String SAFT_SerialNumberT = "";
    String SAFT_ArcNo = "";

    /**
     * Raises PrecoVenda1 to PrecoVenda4 in place by the client's TaxaAgravamento percentage,
     * passing each result with CasaDecPreco to Funcoes.double_Arredonda. For example, a rate of 10
     * turns 20.00 into 20 × 1.10 = 22.00. A zero rate leaves the prices alone. Because the stored
     * prices are overwritten, a second call compounds the rate, so 22.00 becomes 24.20.
     */
    public void setAgravamentoPrecos(CTabClientes cTabClientes) {
        if ( cTabClientes.TaxaAgravamento != 0 ){
            CTabProdutos.this.PrecoVenda1 = Funcoes.double_Arredonda(CTabProdutos.this.PrecoVenda1 * (1 + cTabClientes.TaxaAgravamento / 100), MainMod.config_ParamGeral.CasaDecPreco);
            CTabProdutos.this.PrecoVenda2 = Funcoes.double_Arredonda(CTabProdutos.this.PrecoVenda2 * (1 + cTabClientes.TaxaAgravamento / 100), MainMod.config_ParamGeral.CasaDecPreco);
            CTabProdutos.this.PrecoVenda3 = Funcoes.double_Arredonda(CTabProdutos.this.PrecoVenda3 * (1 + cTabClientes.TaxaAgravamento / 100), MainMod.config_ParamGeral.CasaDecPreco);
            CTabProdutos.this.PrecoVenda4 = Funcoes.double_Arredonda(CTabProdutos.this.PrecoVenda4 * (1 + cTabClientes.TaxaAgravamento / 100), MainMod.config_ParamGeral.CasaDecPreco);
        }
    }

    /**
     * Returns true only when a Produtos row with this code exists, and reads the stock rows either
     * way. The lists and Imagens are recreated first, so a failed lookup leaves them empty instead
     * of holding another product's data.
     */
    public boolean LoadDB(DB_Empresa DBEmp, String PToCodigo, boolean PIsLoadImgs) {
        boolean ArresultTmp = false;

        // Referencias
        m_Referencias = new ArrayList<Referencia>();

        Imagens = new ImgProd();

        m_DescProQuant = new ArrayList<CTabDescProQuant>();

        String[] targs = new String[1];

        targs[0] = PToCodigo;

        Cursor cursor = DBEmp.Database().rawQuery("Select * from Produtos Where Codigo=? ", targs);
        if (cursor != null) {
            // Only the first matching row is used. With no match, the product fields keep their
            // current values.
            if (cursor.moveToFirst()) {
                Funcoes.void_LoadCursor2Class(this, cursor); // altera dados na
                // classe CTabProdutos
                ArresultTmp = true;

                // The image comes from the same Produtos row, so it must be read before this
                // cursor is closed.
                if (PIsLoadImgs)
                    Imagens.LoadImgs(cursor);
            }

            cursor.close();
        }

        // Referencias
        cursor = DBEmp.Database().rawQuery("Select * from ProdutosExistencias Where Codigo=? ", targs);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Referencia Obj = new Referencia();
                Obj.Ref0 = cursor.getString(cursor.getColumnIndex("Ref0"));
                Obj.Ref1 = cursor.getString(cursor.getColumnIndex("Ref1"));

                Obj.DtValidade = cursor.getString(cursor.getColumnIndex("RefDtValidade"));
                Obj.Existe = cursor.getDouble(cursor.getColumnIndex("QuantExiste"));
                Obj.ExisteInicial = cursor.getDouble(cursor.getColumnIndex("QuantIni"));

                m_Referencias.add(Obj);
            }
            cursor.close();
        }

        return ArresultTmp;
    }

    /**
     * Opens its own connection to MainMod.DB_EmpresaName for one load without images and closes it
     * afterwards.
     */
    public boolean LoadDB(Context PToContext, String PToCodigo) {
        DB_Empresa DBEmp = new DB_Empresa(PToContext, MainMod.DB_EmpresaName);
        DBEmp.open();

        boolean ArResult = LoadDB(DBEmp, PToCodigo, false);

        DBEmp.close();

        return ArResult;
    }

    public boolean LoadDB(DB_Empresa DBEmp, String PToCodigo) {
        return LoadDB(DBEmp, PToCodigo, false);
    }

    /**
     * Adds Existe over every loaded stock row, whatever its reference or date, and gives 0 when
     * there are no rows.
     */
    public double get_ExistenciaTotal() {
        double Result = 0;
        for (Referencia Obj : m_Referencias) {
            Result = Result + Obj.Existe;
        }

        return Result;
    }

    /**
     * Adds Existe over rows whose Ref0 and Ref1 both match exactly. A blank or whitespace-only
     * PToDtValidade matches every date; it must not be null. Any other value must match the date
     * exactly. For example, rows A/B dated D1 with 3 and A/B dated D2 with 5 give 8 for an empty
     * date and 3 for D1.
     */
    public double get_Existencia(String PToRef0, String PToRef1, String PToDtValidade) {
        double Result = 0;
        for (Referencia Obj : m_Referencias) {
            if (Obj.Ref0.equals(PToRef0) && Obj.Ref1.equals(PToRef1)) {
                if (PToDtValidade.trim().length() > 0) {
                    if (Obj.DtValidade.equals(PToDtValidade)) {
                        Result = Result + Obj.Existe;
                    }
                } else {
                    Result = Result + Obj.Existe;
                }
            }
        }

        return Result;
    }

    /**
     * Uses the same matching as get_Existencia but adds the initial quantities.
     */
    public double get_ExistenciaInicial(String PToRef0, String PToRef1, String PToDtValidade) {
        double Result = 0;
        for (Referencia Obj : m_Referencias) {
            if (Obj.Ref0.equals(PToRef0) && Obj.Ref1.equals(PToRef1)) {
                if (PToDtValidade.trim().length() > 0) {
                    if (Obj.DtValidade.equals(PToDtValidade)) {
                        Result = Result + Obj.ExisteInicial;
                    }
                } else {
                    Result = Result + Obj.ExisteInicial;
                }
            }
        }

        return Result;
    }

    /**
     * Replaces m_DescProQuant with the rules for this product and the given client, so Codigo must
     * already be loaded. Each of the four UNION branches takes a client code and a product code,
     * hence the pairs of arguments in branch order. The first branch is rules keyed to the client
     * itself (TipoReg C, Ordem 0). The others are rules for its Grupo, Familia and SubFamilia (G,
     * F, S, all Ordem 1). A database error is printed and leaves the list empty or partly filled.
     */
    public void LoadDescProQuant(DB_Empresa DBEmp, String PToCliente) {
        String SQL = "";

        m_DescProQuant = new ArrayList<CTabDescProQuant>();

        ArrayList<String> targs = new ArrayList<String>();

        targs.add(PToCliente);
        targs.add(Codigo);

        targs.add(PToCliente);
        targs.add(Codigo);

        targs.add(PToCliente);
        targs.add(Codigo);

        targs.add(PToCliente);
        targs.add(Codigo);

        try {
            // Sorting by Ordem and then QuantIni puts client rules ahead of group, family and
            // subfamily ones. GetDescProQuant relies on this, since it takes the first match.
            // UNION also drops identical rows.
            SQL += "Select 0 as Ordem, TabDescProQuant.ChaveDescricao, TabDescProQuant.TipoReg, \n" + "TabDescProQuant.Agrup, TabDescProQuant.QuantIni, TabDescProQuant.QuantFim, \n" + "TabDescProQuant.PerDesc1, TabDescProQuant.PerDesc2, TabDescProQuant.PerDesc3 \n"
                    + "From TabDescProQuant \n" + "Inner Join Clientes on Clientes.Codigo = TabDescProQuant.Agrup \n" + "Where TabDescProQuant.TipoReg='C' \n" + "and TabDescProQuant.Agrup=? \n" + "and TabDescProQuant.Produto=? \n" + "UNION \n"
                    + "Select 1 as Ordem, TabDescProQuant.ChaveDescricao, TabDescProQuant.TipoReg, \n" + "TabDescProQuant.Agrup, TabDescProQuant.QuantIni, TabDescProQuant.QuantFim, \n" + "TabDescProQuant.PerDesc1, TabDescProQuant.PerDesc2, TabDescProQuant.PerDesc3 \n"
                    + "From TabDescProQuant \n" + "Inner Join Clientes on Clientes.Grupo = TabDescProQuant.Agrup \n" + "Where TabDescProQuant.TipoReg='G' \n" + "and Clientes.Codigo=? \n" + "and TabDescProQuant.Produto=? \n"
                    + "UNION  \n" + "Select 1 as Ordem, TabDescProQuant.ChaveDescricao, TabDescProQuant.TipoReg,  \n"
                    + "TabDescProQuant.Agrup, TabDescProQuant.QuantIni, TabDescProQuant.QuantFim, \n" + "TabDescProQuant.PerDesc1, TabDescProQuant.PerDesc2, TabDescProQuant.PerDesc3  \n" + "From TabDescProQuant  \n"
                    + "Inner Join Clientes on Clientes.Familia = TabDescProQuant.Agrup \n" + "Where TabDescProQuant.TipoReg='F' \n" + "and Clientes.Codigo=? \n" + "and TabDescProQuant.Produto=? \n" + "UNION \n"
                    + "Select 1 as Ordem, TabDescProQuant.ChaveDescricao, TabDescProQuant.TipoReg, \n" + "TabDescProQuant.Agrup, TabDescProQuant.QuantIni, TabDescProQuant.QuantFim, \n"
                    + "TabDescProQuant.PerDesc1, TabDescProQuant.PerDesc2, TabDescProQuant.PerDesc3 \n" + "From TabDescProQuant \n" + "Inner Join Clientes on Clientes.SubFamilia = TabDescProQuant.Agrup \n"
                    + "Where TabDescProQuant.TipoReg='S' \n" + "and Clientes.Codigo=? \n" + "and TabDescProQuant.Produto=? \n" + "Order by Ordem,  QuantIni";

            Cursor cursor = DBEmp.Database().rawQuery(SQL, targs.toArray(new String[targs.size()]));

            while (cursor.moveToNext()) {
                CTabDescProQuant Obj = new CTabDescProQuant();
                Obj.ChaveDescricao = cursor.getString(cursor.getColumnIndex("ChaveDescricao"));
                Obj.TipoReg = cursor.getString(cursor.getColumnIndex("TipoReg"));
                Obj.Agrup = cursor.getString(cursor.getColumnIndex("Agrup"));
                Obj.QuantIni = cursor.getDouble(cursor.getColumnIndex("QuantIni"));
                Obj.QuantFim = cursor.getDouble(cursor.getColumnIndex("QuantFim"));
                Obj.PerDesc1 = cursor.getDouble(cursor.getColumnIndex("PerDesc1"));
                Obj.PerDesc2 = cursor.getDouble(cursor.getColumnIndex("PerDesc2"));
                Obj.PerDesc3 = cursor.getDouble(cursor.getColumnIndex("PerDesc3"));

                m_DescProQuant.add(Obj);
            }
            cursor.close();
        } catch (Exception Ex) {
            System.out.println(Ex.getMessage());
        }
    }

    /**
     * Returns the first rule whose inclusive QuantIni..QuantFim range holds the quantity. For
     * example, with a client rule for 1–10 and a group rule for 1–100, quantity 5 gets the client
     * rule and 50 gets the group rule. When FC_FixaPrecoDescCli is 1 or nothing matches, a new
     * CTabDescProQuant is returned. A match is the list element itself, not a copy.
     */
    public CTabDescProQuant GetDescProQuant(double PToQuant) {
        CTabDescProQuant Result = new CTabDescProQuant();

        if (MainMod.config_UtilConfGeral.FC_FixaPrecoDescCli == 1)
            return Result;

        for (CTabDescProQuant Obj : m_DescProQuant) {
            if (Obj.QuantIni <= PToQuant && Obj.QuantFim >= PToQuant) {
                Result = Obj;
                break;
            }
        }

        return Result;
    }

    /**
     * Returns the live list, so a caller's changes alter this product's stock rows.
     */
    public ArrayList<Referencia> getReferencias() {
        return (this.m_Referencias);
    }

}
