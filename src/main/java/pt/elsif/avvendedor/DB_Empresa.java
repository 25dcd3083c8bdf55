/*
 * Opens the company database under a name the caller chooses; all behaviour comes from
 * DB_EmpresaBase.
 */
package pt.elsif.avvendedor;

import android.content.Context;

/**
 * The company database (file MainMod.DB_EmpresaName), encrypted with MainMod.Device_ID. All of its
 * work is done by DB_EmpresaBase.
 */
public class DB_Empresa extends DB_EmpresaBase {

	public DB_Empresa(Context ctx, String DB_Empresa) {
		super(ctx, DB_Empresa);
	}
}
