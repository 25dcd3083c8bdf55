/*
 * Runs before WMenu while MainMod.checkPermissions still lists missing permissions. onCreate shows
 * them and asks at once, and onRequestPermissionsResult checks again, then either opens WMenu or
 * shows what is still missing. The two buttons ask again or close the screen. AbreMenu finishes
 * this screen, so Back from WMenu does not return here.
 */
package pt.elsif.avvendedor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

/**
 * First step of WMenu when MainMod.checkPermissions reports runtime permissions not yet granted:
 * asks Android for them and opens WMenu again once every one is granted. A refusal grants
 * nothing: the screen says so and lets the user ask again or leave.
 */
public class CheckPermissions extends Activity {

	/**
	 * Request code that lets onRequestPermissionsResult ignore answers to other requests.
	 */
	private static final int PEDE_PERMISSOES = 1;

	Context m_ctx;
	TextView txtMensagem;
	EButton butPedir;
	EButton butSair;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_ctx = this;
		setTitle("Permissões");
		setContentView(R.layout.checkpermissions);

		txtMensagem = (TextView) findViewById(R.id.checkpermissions_txtMensagem);

		butPedir = (EButton) findViewById(R.id.checkpermissions_butPedir);
		butPedir._setAutoResizeImgs(false);
		butPedir.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PedePermissoes();
			}
		});

		butSair = (EButton) findViewById(R.id.checkpermissions_butSair);
		butSair._setAutoResizeImgs(false);
		butSair.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The list is read when the screen is created. With nothing missing the list is empty, and
		// on a first start PedePermissoes opens WMenu straight away.
		txtMensagem.setText("A aplicação precisa das seguintes permissões para funcionar:\n" + ListaPermissoes(MainMod.checkPermissions(m_ctx)));

		// Asked at once on the first start; after a rotation the user asks with the button.
		if (savedInstanceState == null) PedePermissoes();
	}

	/** Asks for whatever is still missing; with nothing missing WMenu opens. */
	private void PedePermissoes() {
		// The list is read fresh each time, so grants made in the system settings in the meantime
		// are seen.
		String[] falta = MainMod.checkPermissions(m_ctx);
		if (falta.length == 0) {
			AbreMenu();
			return;
		}
		ActivityCompat.requestPermissions(this, falta, PEDE_PERMISSOES);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode != PEDE_PERMISSOES) return;

		// The grants are read again from Android, so a partial answer never opens the menu.
		String[] falta = MainMod.checkPermissions(m_ctx);
		if (falta.length == 0) {
			AbreMenu();
			return;
		}
		// A refusal plays the failure sound and keeps the screen open; butPedir repeats the
		// request.
		VibraSounds.Play_Fail(m_ctx);
		txtMensagem.setText("Sem as seguintes permissões a aplicação não pode funcionar:\n" + ListaPermissoes(falta)
				+ "\n\nPeça-as novamente ou conceda-as nas definições da aplicação.");
	}

	private void AbreMenu() {
		Intent intent = new Intent(m_ctx, WMenu.class);
		startActivity(intent);
		finish();
	}

	/** One permission per line, without the "android.permission." prefix. */
	private String ListaPermissoes(String[] permissoes) {
		StringBuilder sb = new StringBuilder();
		for (String p : permissoes) {
			sb.append("\n - ");
			// For example, "android.permission.CAMERA" becomes " - CAMERA" on its own line, and a
			// name without "." is shown whole.
			sb.append(p.substring(p.lastIndexOf(".") + 1));
		}
		return sb.toString();
	}
}
