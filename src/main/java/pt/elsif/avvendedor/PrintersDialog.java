/*
 * At construction the dialog builds a two-column list and fills it with CarregaDispositivos. A row
 * tap and Selecionar both go through Escolhe, which reads the address from the row. Cancelar and a
 * cancel of the dialog answer with false. Every answer passes through Responde, whose mRespondeu
 * flag lets the listener be called only once per dialog.
 */
package pt.elsif.avvendedor;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import java.util.Set;

/**
 * Lists the Bluetooth devices Android reports as paired with this device (name and address) for
 * choosing the printer. Selecionar (or a tap on a row) hands the chosen address back with
 * OnPrintersDialog(true, address); Cancelar or the back key give (false, ""). The address given
 * to the constructor is selected when it is in the list.
 */
public class PrintersDialog extends Dialog {

	private Context mctx;
	private String mEnderecoActual = "";
	private ListViewManager m_lvwDispositivos;
	private TextView txtInfo;
	/**
	 * Set on the first answer, so a later cancel or click after dismiss is not reported again.
	 */
	private boolean mRespondeu = false;

	public interface OnPrintersDialogResultListener {
		void OnPrintersDialog(Boolean Resultado, String Endereco);
	}
	/**
	 * While null, answers are dropped. The listener can be set after the constructor, since
	 * loading the list never answers.
	 */
	private OnPrintersDialogResultListener mListener = null;

	public PrintersDialog(Context context, String enderecoActual) {
		super(context);
		mctx = context;
		// Kept non-null and trimmed so the case-insensitive address comparison in
		// CarregaDispositivos needs no null check.
		mEnderecoActual = enderecoActual == null ? "" : enderecoActual.trim();

		setContentView(R.layout.printersdialog);
		Funcoes.void_SizeDialog_Perc(mctx, this, 0.9f, 0.8f);

		txtInfo = (TextView) findViewById(R.id.printersDialog_txtInfo);

		m_lvwDispositivos = (ListViewManager) findViewById(R.id.printersDialog_lvwDispositivos);
		m_lvwDispositivos._setCabHeight(50);
		m_lvwDispositivos._setTextSize(16);
		m_lvwDispositivos._setRowHeight(50);
		m_lvwDispositivos._addColumn(new ListViewColumn("Nome", "Dispositivo", 300, 0, 0, "", 0));
		m_lvwDispositivos._addColumn(new ListViewColumn("Endereco", "Endereço", 220, 0, 0, "", 0, false, true));
		m_lvwDispositivos._setPermanentSelector(true);
		m_lvwDispositivos._setCheckBoxes(false);
		m_lvwDispositivos._InitAdapter();
		m_lvwDispositivos.setOnListClickListener(new ListViewManager.onListClickListener() {
			@Override
			public void onListClick(int position, long id) {
				Escolhe(position);
			}
		});

		EButton butSelecionar = (EButton) findViewById(R.id.printersDialog_butSelecionar);
		butSelecionar._setAutoResizeImgs(false);
		butSelecionar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A negative index means no row is selected; the dialog then stays open after the
				// alert.
				int n = m_lvwDispositivos._getSelectedRecordIndex();
				if (n < 0) {
					VibraSounds.Play_Fail(mctx);
					new Alert(mctx).ShowInfoAlert("Atenção", "Não selecionou nenhum dispositivo!", "OK");
					return;
				}
				Escolhe(n);
			}
		});

		EButton butCancelar = (EButton) findViewById(R.id.printersDialog_butCancelar);
		butCancelar._setAutoResizeImgs(false);
		butCancelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Responde(false, "");
				// dismiss does not run the cancel listener, so this Responde is the only answer on
				// this path.
				dismiss();
			}
		});

		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Runs when the dialog is cancelled, as by the back key, rather than dismissed.
				Responde(false, "");
			}
		});

		// Runs last, after txtInfo and the list are set up, because it writes to both.
		CarregaDispositivos();
	}

	public void setOnPrintersDialogResultListener(OnPrintersDialogResultListener listener) {
		mListener = listener;
	}

	/** Fills the list with the paired devices; says why when there are none to show. */
	private void CarregaDispositivos() {
		BluetoothManager bm = (BluetoothManager) mctx.getSystemService(Context.BLUETOOTH_SERVICE);
		// A missing service is treated the same as a device without an adapter.
		BluetoothAdapter adapter = bm == null ? null : bm.getAdapter();
		if (adapter == null) {
			txtInfo.setText("Este dispositivo não tem Bluetooth.");
			return;
		}
		Set<BluetoothDevice> emparelhados;
		try {
			// isEnabled and getBondedDevices are both inside the try, so a SecurityException from
			// either gives the permission message.
			if (!adapter.isEnabled()) {
				txtInfo.setText("O Bluetooth está desligado. Ligue-o e emparelhe a impressora nas definições do Android.");
				return;
			}
			emparelhados = adapter.getBondedDevices();
		} catch (SecurityException e) {
			// Android 12 and later need the "nearby devices" permission to read the paired list.
			txtInfo.setText("A aplicação não tem permissão para aceder aos dispositivos Bluetooth.");
			return;
		}

		// Index of the row whose address matches mEnderecoActual; if several match, the last one
		// wins, and it stays -1 when none does.
		int sel = -1;
		if (emparelhados != null) {
			for (BluetoothDevice d : emparelhados) {
				String nome;
				try {
					// Reading the name can throw SecurityException; the row is still added, with
					// an empty name.
					nome = d.getName();
				} catch (SecurityException e) {
					nome = "";
				}
				// _addItem returns the index of the new row, which the column setters below use.
				int n = m_lvwDispositivos._addItem(false);
				m_lvwDispositivos._setColumnValue(n, "Nome", nome == null ? "" : nome, false);
				m_lvwDispositivos._setColumnValue(n, "Endereco", d.getAddress(), false);
				if (d.getAddress().equalsIgnoreCase(mEnderecoActual)) sel = n;
			}
		}
		// The adapter is notified once, after all rows are in, and the selection is set only after
		// that.
		m_lvwDispositivos._notifyAdapter();
		if (sel >= 0) m_lvwDispositivos._setSelectedItemIndex(sel, false);

		// A count of zero covers both a null set and an empty one.
		if (m_lvwDispositivos._getRecordCount() == 0)
			txtInfo.setText("Não existem dispositivos emparelhados. Emparelhe a impressora nas definições de Bluetooth do Android.");
		else
			txtInfo.setText("Escolha a impressora:");
	}

	private void Escolhe(int n) {
		// The address comes from the row, so it is the one the device reported, not
		// mEnderecoActual.
		String endereco = m_lvwDispositivos._getStringColumnValue(n, "Endereco");
		Responde(true, endereco);
		dismiss();
	}

	private void Responde(boolean resultado, String endereco) {
		if (mRespondeu) return;
		mRespondeu = true;
		if (mListener != null) mListener.OnPrintersDialog(resultado, endereco);
	}
}
