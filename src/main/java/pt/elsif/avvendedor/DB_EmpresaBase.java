/*
 * Opens and manages an SQLCipher-encrypted SQLite database whose file name is given per instance,
 * using MainMod.Device_ID as the passphrase. open() builds the nested helper. When the file is new
 * or its stored version is older, the helper runs a single schema pass of FuncoesDB
 * CreateTable/AlterTable calls, each followed by Update statements that replace nulls with 0 or
 * ''. If the first open throws, the file is handed to CipherConvertDB and opening is retried once.
 * The remaining methods wrap the handle kept from open(), so open() must succeed before any of
 * them is called.
 */
package pt.elsif.avvendedor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Classe responsável pela criação e gestão da base de dados local
 */
@SuppressWarnings({"ConstantConditions", "Convert2Diamond"})
public class DB_EmpresaBase {

	// Used to build the helper and, in AttachDatabase, to turn a database name into its file path.
	private final Context mCtx	;
	// Null until the first open(); Database() and close() dereference it directly, so calling
	// either before open() throws a NullPointerException.
	private DatabaseHelper mDbHelper;
	// Handle returned by getWritableDatabase in open(); every count, insert, update, query and
	// attach method goes through it, so it is null until open() succeeds.
	private SQLiteDatabase mDb;
	// This is static, so it is shared by every instance. open() stores this instance's name here
	// just before building its helper, so the helper uses the name given to this instance.
	private static String DATABASE_NAME = "";
	// The name this instance was built with; open() copies it back into the shared static because
	// another instance may have replaced it since this constructor ran.
	private final String mDbName;

	// SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade when
	// the file's is lower, so raising it makes existing files rerun CreateAlterTables on their
	// next open.
	private static final int DATABASE_VERSION = 20;

	// Reads the static DATABASE_NAME at construction time, so the name must be assigned
	// immediately before each new DatabaseHelper.
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			// A new file gets exactly the same pass as an upgraded one, so CreateAlterTables is
			// the one place that defines the schema for both paths.
			CreateAlterTables(db);
		}

		/**
		 * Runs on create and on every upgrade, so each step can meet a database that already has
		 * earlier columns; the Update statements only touch rows where the column is still null,
		 * leaving values already written untouched. Each Update must stay after the AlterTable
		 * that adds its column, since it names that column.
		 */
		private void CreateAlterTables(SQLiteDatabase db) {

			FuncoesDB.AlterTable(db,"MovCliente","QRCode","text null");
			FuncoesDB.AlterTable(db,"MovCliente","NumDocAT","text null");
			FuncoesDB.AlterTable(db,"MovEnc","QRCode","text null");
			FuncoesDB.AlterTable(db,"MovEnc","NumDocAT","text null");
			FuncoesDB.ExecStatement(db, "Update MovCliente Set QRCode='' Where QRCode is Null");
			// Builds the document number by concatenation, e.g. Tipo 'FT', Ano 7, Numero 15 gives
			// 'FT 7/15'; in SQLite || yields null if any operand is null, so such rows keep
			// NumDocAT null.
			FuncoesDB.ExecStatement(db, "Update MovCliente Set NumDocAT=Tipo||' '||Ano||'/'||Numero Where NumDocAT is Null");
			FuncoesDB.ExecStatement(db, "Update MovEnc Set QRCode='' Where QRCode is Null");
			FuncoesDB.ExecStatement(db, "Update MovEnc Set NumDocAT=Tipo||' '||Ano||'/'||Numero Where NumDocAT is Null");

			FuncoesDB.AlterTable(db,"ProdutosImpostos","UltValorComIva","real null");
			FuncoesDB.AlterTable(db,"ImpostosMovProduto","UltValorComIva","real null");
			// The same column name is real in the two tables above but text here, which is why its
			// backfill below uses '' instead of 0.
			FuncoesDB.AlterTable(db,"ImpDocImpostosMovProduto","UltValorComIva","text null COLLATE NOCASE");
			FuncoesDB.ExecStatement(db, "Update ProdutosImpostos Set UltValorComIva=0 Where UltValorComIva is Null");
			FuncoesDB.ExecStatement(db, "Update ImpostosMovProduto Set UltValorComIva=0 Where UltValorComIva is Null");
			FuncoesDB.ExecStatement(db, "Update ImpDocImpostosMovProduto Set UltValorComIva='' Where UltValorComIva is Null");

			// Adds columns suffixed 5 and 6 to MovCliente; numeric ones are backfilled with 0 and
			// text ones with '', matching the type given in each AlterTable.
			FuncoesDB.AlterTable(db,"MovCliente","Valor5","real null");
			FuncoesDB.AlterTable(db,"MovCliente","Desconto5","real null");
			FuncoesDB.AlterTable(db,"MovCliente","ValIva5","real null");
			FuncoesDB.AlterTable(db,"MovCliente","TaxIva5","real null");
			FuncoesDB.AlterTable(db,"MovCliente","Tabiva5","text null COLLATE NOCASE");
			FuncoesDB.AlterTable(db,"MovCliente","IvaIntra5","real null");
			FuncoesDB.AlterTable(db,"MovCliente","TabIva5MotivoIse","text null COLLATE NOCASE");
			FuncoesDB.AlterTable(db,"MovCliente","Valor6","real null");
			FuncoesDB.AlterTable(db,"MovCliente","Desconto6","real null");
			FuncoesDB.AlterTable(db,"MovCliente","ValIva6","real null");
			FuncoesDB.AlterTable(db,"MovCliente","TaxIva6","real null");
			FuncoesDB.AlterTable(db,"MovCliente","Tabiva6","text null COLLATE NOCASE");
			FuncoesDB.AlterTable(db,"MovCliente","IvaIntra6","real null");
			FuncoesDB.AlterTable(db,"MovCliente","TabIva6MotivoIse","text null COLLATE NOCASE");
			FuncoesDB.ExecStatement(db, "Update MovCliente Set Valor5=0 Where Valor5 is Null");
			FuncoesDB.ExecStatement(db, "Update MovCliente Set Desconto5=0 Where Desconto5 is Null");
			FuncoesDB.ExecStatement(db, "Update MovCliente Set ValIva5=0 Where ValIva5 is Null");
			FuncoesDB.ExecStatement(db, "Update MovCliente Set TaxIva5=0 Where TaxIva5 is Null");
			FuncoesDB.ExecStatement(db, "Update MovCliente Set Tabiva5='' Where Tabiva5 is Null");
			FuncoesDB.ExecStatement(db, "Update MovCliente Set IvaIntra5=0 Where IvaIntra5 is Null");
			FuncoesDB.ExecStatement(db, "Update MovCliente Set TabIva5MotivoIse='' Where TabIva5MotivoIse is Null");
			FuncoesDB.ExecStatement(db, "Update MovCliente Set Valor6=0 Where Valor6 is Null");
			FuncoesDB.ExecStatement(db, "Update MovCliente Set Desconto6=0 Where Desconto6 is Null");
			FuncoesDB.ExecStatement(db, "Update MovCliente Set ValIva6=0 Where ValIva6 is Null");
			FuncoesDB.ExecStatement(db, "Update MovCliente Set TaxIva6=0 Where TaxIva6 is Null");
			FuncoesDB.ExecStatement(db, "Update MovCliente Set Tabiva6='' Where Tabiva6 is Null");
			FuncoesDB.ExecStatement(db, "Update MovCliente Set IvaIntra6=0 Where IvaIntra6 is Null");
			FuncoesDB.ExecStatement(db, "Update MovCliente Set TabIva6MotivoIse='' Where TabIva6MotivoIse is Null");
			// MovEnc receives the same suffixed set as MovCliente except IvaIntra5 and IvaIntra6.
			FuncoesDB.AlterTable(db,"MovEnc","Valor5","real null");
			FuncoesDB.AlterTable(db,"MovEnc","Desconto5","real null");
			FuncoesDB.AlterTable(db,"MovEnc","ValIva5","real null");
			FuncoesDB.AlterTable(db,"MovEnc","TaxIva5","real null");
			FuncoesDB.AlterTable(db,"MovEnc","TabIva5","text null COLLATE NOCASE");
			FuncoesDB.AlterTable(db,"MovEnc","TabIva5MotivoIse","text null COLLATE NOCASE");
			FuncoesDB.AlterTable(db,"MovEnc","Valor6","real null");
			FuncoesDB.AlterTable(db,"MovEnc","Desconto6","real null");
			FuncoesDB.AlterTable(db,"MovEnc","ValIva6","real null");
			FuncoesDB.AlterTable(db,"MovEnc","TaxIva6","real null");
			FuncoesDB.AlterTable(db,"MovEnc","TabIva6","text null COLLATE NOCASE");
			FuncoesDB.AlterTable(db,"MovEnc","TabIva6MotivoIse","text null COLLATE NOCASE");
			FuncoesDB.ExecStatement(db, "Update MovEnc Set Valor5=0 Where Valor5 is Null");
			FuncoesDB.ExecStatement(db, "Update MovEnc Set Desconto5=0 Where Desconto5 is Null");
			FuncoesDB.ExecStatement(db, "Update MovEnc Set ValIva5=0 Where ValIva5 is Null");
			FuncoesDB.ExecStatement(db, "Update MovEnc Set TaxIva5=0 Where TaxIva5 is Null");
			FuncoesDB.ExecStatement(db, "Update MovEnc Set TabIva5='' Where TabIva5 is Null");
			FuncoesDB.ExecStatement(db, "Update MovEnc Set TabIva5MotivoIse='' Where TabIva5MotivoIse is Null");
			FuncoesDB.ExecStatement(db, "Update MovEnc Set Valor6=0 Where Valor6 is Null");
			FuncoesDB.ExecStatement(db, "Update MovEnc Set Desconto6=0 Where Desconto6 is Null");
			FuncoesDB.ExecStatement(db, "Update MovEnc Set ValIva6=0 Where ValIva6 is Null");
			FuncoesDB.ExecStatement(db, "Update MovEnc Set TaxIva6=0 Where TaxIva6 is Null");
			FuncoesDB.ExecStatement(db, "Update MovEnc Set TabIva6='' Where TabIva6 is Null");
			FuncoesDB.ExecStatement(db, "Update MovEnc Set TabIva6MotivoIse='' Where TabIva6MotivoIse is Null");

			// MovCaixa receives the IvaIntra columns but not the TabIva...MotivoIse ones.
			FuncoesDB.AlterTable(db,"MovCaixa","Valor5","real null");
			FuncoesDB.AlterTable(db,"MovCaixa","Desconto5","real null");
			FuncoesDB.AlterTable(db,"MovCaixa","ValIva5","real null");
			FuncoesDB.AlterTable(db,"MovCaixa","TaxIva5","real null");
			FuncoesDB.AlterTable(db,"MovCaixa","Tabiva5","text null COLLATE NOCASE");
			FuncoesDB.AlterTable(db,"MovCaixa","IvaIntra5","real null");
			FuncoesDB.AlterTable(db,"MovCaixa","Valor6","real null");
			FuncoesDB.AlterTable(db,"MovCaixa","Desconto6","real null");
			FuncoesDB.AlterTable(db,"MovCaixa","ValIva6","real null");
			FuncoesDB.AlterTable(db,"MovCaixa","TaxIva6","real null");
			FuncoesDB.AlterTable(db,"MovCaixa","Tabiva6","text null COLLATE NOCASE");
			FuncoesDB.AlterTable(db,"MovCaixa","IvaIntra6","real null");
			FuncoesDB.ExecStatement(db, "Update MovCaixa Set Valor5=0 Where Valor5 is Null");
			FuncoesDB.ExecStatement(db, "Update MovCaixa Set Desconto5=0 Where Desconto5 is Null");
			FuncoesDB.ExecStatement(db, "Update MovCaixa Set ValIva5=0 Where ValIva5 is Null");
			FuncoesDB.ExecStatement(db, "Update MovCaixa Set TaxIva5=0 Where TaxIva5 is Null");
			FuncoesDB.ExecStatement(db, "Update MovCaixa Set Tabiva5='' Where Tabiva5 is Null");
			FuncoesDB.ExecStatement(db, "Update MovCaixa Set IvaIntra5=0 Where IvaIntra5 is Null");
			FuncoesDB.ExecStatement(db, "Update MovCaixa Set Valor6=0 Where Valor6 is Null");
			FuncoesDB.ExecStatement(db, "Update MovCaixa Set Desconto6=0 Where Desconto6 is Null");
			FuncoesDB.ExecStatement(db, "Update MovCaixa Set ValIva6=0 Where ValIva6 is Null");
			FuncoesDB.ExecStatement(db, "Update MovCaixa Set TaxIva6=0 Where TaxIva6 is Null");
			FuncoesDB.ExecStatement(db, "Update MovCaixa Set Tabiva6='' Where Tabiva6 is Null");
			FuncoesDB.ExecStatement(db, "Update MovCaixa Set IvaIntra6=0 Where IvaIntra6 is Null");

			// MovBanco receives only the Valor, Desconto, ValIva, TaxIva and Tabiva columns for
			// suffixes 5 and 6.
			FuncoesDB.AlterTable(db,"MovBanco","Valor5","real null");
			FuncoesDB.AlterTable(db,"MovBanco","Desconto5","real null");
			FuncoesDB.AlterTable(db,"MovBanco","ValIva5","real null");
			FuncoesDB.AlterTable(db,"MovBanco","TaxIva5","real null");
			FuncoesDB.AlterTable(db,"MovBanco","Tabiva5","text null COLLATE NOCASE");
			FuncoesDB.AlterTable(db,"MovBanco","Valor6","real null");
			FuncoesDB.AlterTable(db,"MovBanco","Desconto6","real null");
			FuncoesDB.AlterTable(db,"MovBanco","ValIva6","real null");
			FuncoesDB.AlterTable(db,"MovBanco","TaxIva6","real null");
			FuncoesDB.AlterTable(db,"MovBanco","Tabiva6","text null COLLATE NOCASE");
			FuncoesDB.ExecStatement(db, "Update MovBanco Set Valor5=0 Where Valor5 is Null");
			FuncoesDB.ExecStatement(db, "Update MovBanco Set Desconto5=0 Where Desconto5 is Null");
			FuncoesDB.ExecStatement(db, "Update MovBanco Set ValIva5=0 Where ValIva5 is Null");
			FuncoesDB.ExecStatement(db, "Update MovBanco Set TaxIva5=0 Where TaxIva5 is Null");
			FuncoesDB.ExecStatement(db, "Update MovBanco Set Tabiva5='' Where Tabiva5 is Null");
			FuncoesDB.ExecStatement(db, "Update MovBanco Set Valor6=0 Where Valor6 is Null");
			FuncoesDB.ExecStatement(db, "Update MovBanco Set Desconto6=0 Where Desconto6 is Null");
			FuncoesDB.ExecStatement(db, "Update MovBanco Set ValIva6=0 Where ValIva6 is Null");
			FuncoesDB.ExecStatement(db, "Update MovBanco Set TaxIva6=0 Where TaxIva6 is Null");
			FuncoesDB.ExecStatement(db, "Update MovBanco Set Tabiva6='' Where Tabiva6 is Null");

			// This table uses a different naming (IncidIVA, ValIVA, TaxaIVA, TabIVA) for its
			// suffix 5 and 6 columns; the backfill follows the same 0 or '' rule.
			FuncoesDB.AlterTable(db,"ImpostosMovTerceiro","IncidIVA5","real null");
			FuncoesDB.AlterTable(db,"ImpostosMovTerceiro","ValIVA5","real null");
			FuncoesDB.AlterTable(db,"ImpostosMovTerceiro","TaxaIVA5","real null");
			FuncoesDB.AlterTable(db,"ImpostosMovTerceiro","TabIVA5","text null COLLATE NOCASE");
			FuncoesDB.AlterTable(db,"ImpostosMovTerceiro","IncidIVA6","real null");
			FuncoesDB.AlterTable(db,"ImpostosMovTerceiro","ValIVA6","real null");
			FuncoesDB.AlterTable(db,"ImpostosMovTerceiro","TaxaIVA6","real null");
			FuncoesDB.AlterTable(db,"ImpostosMovTerceiro","TabIVA6","text null COLLATE NOCASE");
			FuncoesDB.ExecStatement(db, "Update ImpostosMovTerceiro Set IncidIVA5=0 Where IncidIVA5 is Null");
			FuncoesDB.ExecStatement(db, "Update ImpostosMovTerceiro Set ValIVA5=0 Where ValIVA5 is Null");
			FuncoesDB.ExecStatement(db, "Update ImpostosMovTerceiro Set TaxaIVA5=0 Where TaxaIVA5 is Null");
			FuncoesDB.ExecStatement(db, "Update ImpostosMovTerceiro Set TabIVA5='' Where TabIVA5 is Null");
			FuncoesDB.ExecStatement(db, "Update ImpostosMovTerceiro Set IncidIVA6=0 Where IncidIVA6 is Null");
			FuncoesDB.ExecStatement(db, "Update ImpostosMovTerceiro Set ValIVA6=0 Where ValIVA6 is Null");
			FuncoesDB.ExecStatement(db, "Update ImpostosMovTerceiro Set TaxaIVA6=0 Where TaxaIVA6 is Null");
			FuncoesDB.ExecStatement(db, "Update ImpostosMovTerceiro Set TabIVA6='' Where TabIVA6 is Null");

			// The table is created by name and its columns are then added one at a time; none of
			// the columns of this table or the two tables below gets an Update backfill, so they
			// stay null until a row is written with them.
			FuncoesDB.CreateTable(db,"ECU4_EPagamentos_Transactions");
			FuncoesDB.AlterTable(db,"ECU4_EPagamentos_Transactions","Tipo","text null COLLATE NOCASE");
			FuncoesDB.AlterTable(db,"ECU4_EPagamentos_Transactions","Numero","text null COLLATE NOCASE");
			FuncoesDB.AlterTable(db,"ECU4_EPagamentos_Transactions","Ano","text null COLLATE NOCASE");
			FuncoesDB.AlterTable(db,"ECU4_EPagamentos_Transactions","TransactionID","text null COLLATE NOCASE");
			FuncoesDB.AlterTable(db,"ECU4_EPagamentos_Transactions","Entidade","text null COLLATE NOCASE");
			FuncoesDB.AlterTable(db,"ECU4_EPagamentos_Transactions","Referencia","text null COLLATE NOCASE");
			FuncoesDB.AlterTable(db,"ECU4_EPagamentos_Transactions","Valor","real null");

			FuncoesDB.CreateTable(db,"ECU4_EPagamentos_Configura");
			FuncoesDB.AlterTable(db,"ECU4_EPagamentos_Configura","Chave","text null COLLATE NOCASE");
			FuncoesDB.AlterTable(db,"ECU4_EPagamentos_Configura","Lista_PagaComo","text null COLLATE NOCASE");
			FuncoesDB.AlterTable(db,"ECU4_EPagamentos_Configura","Lista_TipoMov","text null COLLATE NOCASE");
			FuncoesDB.AlterTable(db,"ECU4_EPagamentos_Configura","DevolucaoNaEliminacao","integer null");

			FuncoesDB.CreateTable(db,"TabDescProQuant");
			FuncoesDB.AlterTable(db,"TabDescProQuant","ChaveDescricao","text null COLLATE NOCASE");
			FuncoesDB.AlterTable(db,"TabDescProQuant","TipoReg","text null COLLATE NOCASE");
			FuncoesDB.AlterTable(db,"TabDescProQuant","Agrup","text null COLLATE NOCASE");
			FuncoesDB.AlterTable(db,"TabDescProQuant","Produto","text null COLLATE NOCASE");
			// In SQLite a decimal(18,4) declaration gives the column numeric affinity; the
			// precision and scale are not enforced.
			FuncoesDB.AlterTable(db,"TabDescProQuant","QuantIni","decimal(18,4) null");
			FuncoesDB.AlterTable(db,"TabDescProQuant","QuantFim","decimal(18,4) null");
			FuncoesDB.AlterTable(db,"TabDescProQuant","PerDesc1","decimal(18,4) null");
			FuncoesDB.AlterTable(db,"TabDescProQuant","PerDesc2","decimal(18,4) null");
			FuncoesDB.AlterTable(db,"TabDescProQuant","PerDesc3","decimal(18,4) null");
			FuncoesDB.AlterTable(db,"TabDescProQuant","DataSys","datetime null");
			FuncoesDB.AlterTable(db,"TabDescProQuant","Utilizador","text null COLLATE NOCASE");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			// Ignores oldVersion and newVersion, so an upgrade from any earlier version runs the
			// full pass in the same order as onCreate.
			CreateAlterTables(db);
		}
	}

	// Stores the name and also sets the shared static, but opens nothing; open() must be called
	// before the data methods.
	public DB_EmpresaBase(Context ctx, String DB_Empresa) {
		this.mCtx = ctx;
		this.mDbName = DB_Empresa;
		DATABASE_NAME = DB_Empresa;
	}

	// Reuses an open handle if there is one; otherwise builds a helper and opens with
	// MainMod.Device_ID as the passphrase. On any exception the file is converted and the open
	// retried once with the same helper; a second failure is thrown to the caller.
	public DB_EmpresaBase open() throws SQLException {

		// The early return needs both fields set and the handle still open; after close() the
		// handle reports closed, so the code below builds a new helper and replaces the old one.
		if (mDbHelper != null && mDb != null)
			if (mDb.isOpen())
				return this;

		// Restores this instance's name into the shared static, because the helper constructed on
		// the next line reads it.
		DATABASE_NAME = mDbName;
		mDbHelper = new DatabaseHelper(mCtx);
		try {
			mDb = mDbHelper.getWritableDatabase(MainMod.Device_ID);
		}
		catch (Exception e) {
			// Provável erro de conversão da base de dados, então chama o módulo para converter
			CipherConvertDB.SQLCipherConvertDB(mCtx,mDbName);

			try
			{
				// Second and last attempt after conversion; its exception is rethrown unchanged,
				// so open() either returns with mDb set or throws.
				mDb = mDbHelper.getWritableDatabase(MainMod.Device_ID);
			}
			catch (Exception e2) {
				throw e2;
			}
		}

		try {
			// SQLCipher setting applied on every successful open; any failure is swallowed so that
			// open() still returns this.
			mDb.rawExecSQL("PRAGMA cipher_memory_security = OFF");
		}
			catch (Exception e2) {
		}

		return this;
	}

	public SQLiteDatabase Database()
	{
		// Asks the helper for the writable database again with the same passphrase instead of
		// returning mDb; needs open() to have created the helper first.
		return this.mDbHelper.getWritableDatabase(MainMod.Device_ID);
	}

	public void close() {
		// Closes through the helper; mDb and mDbHelper keep their references, which is what lets a
		// later open() detect the closed handle and reopen.
		mDbHelper.close();
	}

	/**
	 * Adiciona novo campo
	 *
	 * @param NmTabela
	 *            nome da tabela
	 * @param NmCampo
	 *            nome do novo campo
	 * @param TipoCampo
	 *            tipo de dados do novo campo
	 */
	public void AddField(String NmTabela,String NmCampo,String TipoCampo)
	{
		// Table, column and type are concatenated into the statement as given; SQLite raises an
		// error if the column already exists, and this method does not catch it.
		mDb.execSQL("ALTER TABLE " + NmTabela + " ADD COLUMN "+ NmCampo+ " "+TipoCampo+";");
	}
	
	/**
	 * Retorna o número de registos da tabela
	 *
	 * @param TBName
	 *            nome da tabela

	 * @returns numero de registos da tabela
	 */
	public long Conta(String TBName){
		// Counts by selecting every numregisto value and taking the cursor's row count, so the
		// table must have that column; an empty table gives 0.
		Cursor rs = mDb.rawQuery("Select numregisto from "+TBName, null);
		long num=rs.getCount();
		rs.close();
		return num;
	}

	/**
	 * Retorna o número de registos da tabela
	 *
	 * @param TBName
	 *            nome da tabela
	 * @param Where
	 *            Clausula Where
	 * @param args
	 *            Parametros
	 * @returns numero de registos da tabela
	 */
	public long Conta(String TBName,String Where, String[] args){
		StringBuilder str=new StringBuilder();
		str.append("Select numregisto from ").append(TBName);
		// An empty Where counts every row; a null Where throws here. Any ? placeholders in Where
		// are bound from args in order.
		if (Where.length()>0)
			str.append(" WHERE "+Where);
		Cursor rs = mDb.rawQuery(str.toString(), args);
		long num=rs.getCount();
		rs.close();
		return num;
	}

	/**
	 * Insere registos na tabela
	 *
	 * @param TBName
	 *            nome da tabela
     * @param dados
	 *            dados a serem inseridos na tabela
	 * @returns número da última linha inserida, valor igual a -1 se houve algum erro
	 **/
	public long Insert(String TBName, ContentValues dados) { //Insere registos na tabela definida

		// Returns the new row id, or -1 if SQLite rejected the insert.
		return mDb.insert(TBName, null, dados);	//METODO SQLITE
	}

	/**
	 * Actualiza na tabela
	 *
	 * @param TBName
	 *            nome da tabela
	 * @param Dados
	 *            valores para actualização
	 * @param NumReg
	 *            Número do registo a ser actualizado
	 **/
	public void Update(String TBName, ContentValues Dados, int NumReg) {
		// Matches the row by NumRegisto; the number of affected rows returned by update is
		// discarded, so callers cannot tell whether a row matched.
		mDb.update(TBName, Dados, "NumRegisto=?",new String[]{String.valueOf(NumReg)});
	}
	
	/**
	 * Actualiza na tabela
	 *
	 * @param TBName
	 *            nome da tabela
	 * @param Dados
	 *            valores para actualização
	 * @param Where
	 *             Clausula Where
	 * @param Args
	 *             Parâmetros
	 **/
	public void Update(String TBName, ContentValues Dados, String Where, String... Args) {

		// Args bind the ? placeholders in Where in order; a null Where updates every row of the
		// table.
		mDb.update(TBName, Dados, Where, Args);
	}

	/**
	 * Exec SQL na tabela
	 *
	 * @param SQL
	 *            string com instrução sql
	 **/
	public void ExecSQL(String SQL) {

		// Runs one statement that returns no rows; errors propagate to the caller.
		mDb.execSQL(SQL);	//METODO SQLITE
	}
	
	/**
	 * Retorna um Cursor com resultado na tabela
	 *
	 * @param StrConsulta
	 *            string com query SQL
     * @return Resultado da consulta
	 **/
	public Cursor Query(String StrConsulta) {

		// The caller owns the returned cursor and must close it.
		return mDb.rawQuery(StrConsulta, null);
	}	
	
	public Cursor GetTabela(String TBName, String[] Cols, String Querywhere) {

		// Distinct query with no selection arguments, grouping or ordering; a null Cols returns
		// every column.
		Cursor mCursor = mDb.query(true, TBName, Cols, Querywhere, null,null,null,null,null);
		if (mCursor != null) {
			// On an empty result moveToFirst returns false and that value is ignored, so callers
			// must check the count before reading columns.
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Attach a DB_Secundária à conexão anterior
	 *
	 * @param DatabaseSec
	 *            DB_Secundária
	 * @param AttachName
	 *            AttachName da DB_Secundária
     *
	 * @return booleano true se fez Attach, senão false
	 *
	 */
	public boolean AttachDatabase(String DatabaseSec,String AttachName){

		boolean Bo=false;
		// The file path comes from the app's database directory and is wrapped in single quotes;
		// AttachName is used unquoted as the schema alias for later queries.
		String StrAttach= "ATTACH '" + mCtx.getDatabasePath(DatabaseSec).toString() + "' as " + AttachName ;

		try {

			mDb.execSQL(StrAttach);

		} catch (SQLException Ex) {

			// An android.database.SQLException from the ATTACH is printed and reported as false;
			// other exception types are not caught here.
			Ex.printStackTrace();
			return Bo; // SE DER ERRO SAI
		}

		return true;
	}

}
