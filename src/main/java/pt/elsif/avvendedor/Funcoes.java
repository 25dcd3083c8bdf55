/*
 * Static helper library with no instances: most methods are pure conversions of numbers, dates and
 * text, built on BigDecimal for exact decimal rounding and on SimpleDateFormat with a fixed
 * Portuguese locale. The only state is the static big-display flag, written by SetIsBigDisplay_
 * and read through boolean_IsBigDisplay. The database helpers run queries through DB_Empresa and
 * copy cursor columns into object fields by reflection, matching column names to field names. The
 * rest wrap Android services: settings through SaveSettings, the keyboard, dialog sizing, images,
 * the Bluetooth check and handing a PDF to another app, with failures reported through VibraSounds
 * and Alert.
 */
package pt.elsif.avvendedor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * General helpers, named type_Action after what they return: number formatting and rounding,
 * dates (text dates are "yyyy-MM-dd", shown as "dd/MM/yyyy"), strings, conversions, settings,
 * screen helpers (big-display flag, dialogs, keyboard, images), Bluetooth and PDF hand-off, and
 * the loader that copies a cursor row into a table-row class.
 */
public class Funcoes {

	/**
	 * Fixed locale for date patterns and for the case changes in string_Extenso, so results do not
	 * depend on the device language.
	 */
	private static final Locale LOCALE_PT = new Locale("pt", "PT");

	/** Set by WMenu from the "ecra" setting: true for the tablet layouts. */
	private static boolean m_BigDisplay = false;

	// ---------------------------------------------------------------- numbers

	/**
	 * Value with exactly Decimais decimals, rounded half up, "." as decimal separator and no
	 * thousands separator, e.g. (1234.5, 2) gives "1234.50" and (-2.345, 2) "-2.35".
	 */
	public static String string_FDNum(double Valor, int Decimais) {
		// BigDecimal.valueOf throws NumberFormatException for NaN and infinities, so these come
		// back as "NaN" or "Infinity" text.
		if (Double.isNaN(Valor) || Double.isInfinite(Valor))
			return String.valueOf(Valor);
		// BigDecimal.valueOf goes through Double.toString, so 2.675 is rounded as written (2.68)
		// and not as its binary value; negative Decimais count as 0, and toPlainString keeps e.g.
		// (0.0000001, 7) as "0.0000001" instead of "1E-7".
		return BigDecimal.valueOf(Valor).setScale(Math.max(Decimais, 0), RoundingMode.HALF_UP).toPlainString();
	}

	/**
	 * Value as sent to the server and used in document hashes: Decimais decimals rounded half up,
	 * "." separator, no grouping ("17.50").
	 */
	public static String string_FDNumHash(double Valor, int Decimais) {
		// Any change to the scale or rounding mode changes the text that goes into document hashes
		// for the same value.
		return BigDecimal.valueOf(Valor).setScale(Math.max(Decimais, 0), RoundingMode.HALF_UP).toPlainString();
	}

	/** Valor rounded half up to Decimais decimals, e.g. (2.675, 2) gives 2.68. */
	public static double double_Arredonda(double Valor, int Decimais) {
		return double_Arredonda(Valor, Decimais, 0);
	}

	/**
	 * Valor rounded to Decimais decimals by rounding type Tipo, the keys of MainMod.Lista_TipoArred:
	 * 1 by excess (away from zero), 2 by defect (towards zero), any other value (0) normal half up.
	 * Float noise is removed first, so 12.30 / 1.23 gives 10.00 with every type.
	 */
	public static double double_Arredonda(double Valor, int Decimais, int Tipo) {
		if (Double.isNaN(Valor) || Double.isInfinite(Valor))
			return Valor;
		// Negative Decimais round to whole units.
		int dec = Math.max(Decimais, 0);
		BigDecimal v = BigDecimal.valueOf(Valor);
		// The first setScale(10) removes float noise: 12.30 / 1.23 is 10.000000000000002, which UP
		// alone would take to 10.01; rounded to 10 places first it becomes 10.0000000000 and then
		// 10.00. UP moves away from zero: 2.341 gives 2.35 and -2.341 gives -2.35.
		if (Tipo == 1)
			return v.setScale(10, RoundingMode.HALF_UP).setScale(dec, RoundingMode.UP).doubleValue();
		// DOWN cuts towards zero: 2.349 gives 2.34 and -2.349 gives -2.34.
		if (Tipo == 2)
			return v.setScale(10, RoundingMode.HALF_UP).setScale(dec, RoundingMode.DOWN).doubleValue();
		// Normal rounding needs no noise step, since HALF_UP only moves at the half.
		return v.setScale(dec, RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * Integer in a text: "42" gives 42 and "12.7" gives 12; null, empty or non-numeric text gives
	 * 0.
	 */
	public static int int_dr(String Valor) {
		if (Valor == null)
			return 0;
		String s = Valor.trim();
		if (s.length() == 0)
			return 0;
		// Whole numbers parse directly; the Double fallback truncates towards zero, so "-3.9"
		// gives -3, and a value past the int range such as "3000000000" is capped at 2147483647 by
		// the cast.
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			try {
				return (int) Double.parseDouble(s);
			} catch (NumberFormatException e2) {
				return 0;
			}
		}
	}

	/** The integer itself (for fields already held as int). */
	public static int int_dr(int Valor) {
		return Valor;
	}

	/**
	 * Long in a number or a text: "10000" gives 10000; null, empty or non-numeric text gives 0.
	 */
	public static long long_dr(Object Valor) {
		if (Valor == null)
			return 0;
		// Numbers are truncated by longValue, e.g. a Double 12.7 gives 12, without going through
		// text.
		if (Valor instanceof Number)
			return ((Number) Valor).longValue();
		String s = Valor.toString().trim();
		if (s.length() == 0)
			return 0;
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			try {
				return (long) Double.parseDouble(s);
			} catch (NumberFormatException e2) {
				return 0;
			}
		}
	}

	/**
	 * Integer in a text (spaces around are ignored). Unlike int_dr it throws
	 * NumberFormatException when the text is not an integer, e.g. an "exp_" server reply.
	 */
	public static int int_Parse(String Valor) {
		// Null text throws NullPointerException from trim.
		return Integer.parseInt(Valor.trim());
	}

	/** Long in a text; throws NumberFormatException when the text is not an integer. */
	public static long long_Parse(String Valor) {
		return Long.parseLong(Valor.trim());
	}

	/** 0 is false, any other value true. */
	public static boolean boolean_IntToBool(int Valor) {
		return Valor != 0;
	}

	/** The text read with int_dr: "0", "" or non-numeric is false, any other number true. */
	public static boolean boolean_IntToBool(String Valor) {
		return int_dr(Valor) != 0;
	}

	/** true gives 1, false 0. */
	public static int int_BoolToInt(boolean Valor) {
		return Valor ? 1 : 0;
	}

	// ---------------------------------------------------------------- dates

	/** "yyyy-MM-dd" (optionally followed by a time) shown as "yyyy/MM/dd"; other text unchanged. */
	public static String string_gData(String DataAMD) {
		if (!isDataAMD(DataAMD))
			return DataAMD == null ? "" : DataAMD;
		// Only the first 10 characters are kept, so any time part is dropped.
		return DataAMD.substring(0, 10).replace("-", "/");
	}

	/** "yyyy-MM-dd" (optionally followed by a time) shown as "dd/MM/yy"; other text unchanged. */
	public static String string_gDataAno2(String DataAMD) {
		if (!isDataAMD(DataAMD))
			return DataAMD == null ? "" : DataAMD;
		// Characters 8-9 are the day, 5-6 the month and 2-3 the last two digits of the year.
		return DataAMD.substring(8, 10) + "/" + DataAMD.substring(5, 7) + "/" + DataAMD.substring(2, 4);
	}

	private static boolean isDataAMD(String s) {
		// Only the length and the two dashes are checked; the digits themselves are not.
		return s != null && s.length() >= 10 && s.charAt(4) == '-' && s.charAt(7) == '-';
	}

	/** The calendar's date as "yyyy-MM-dd". */
	public static String string_GetAMDFromCalendar(GregorianCalendar Data) {
		return string_getCalendarDate(Data, "yyyy-MM-dd");
	}

	/** The calendar as "yyyy-MM-dd HH:mm:ss". */
	public static String string_getCalendarDate(GregorianCalendar Data) {
		return string_getCalendarDate(Data, "yyyy-MM-dd HH:mm:ss");
	}

	/** The calendar formatted with a SimpleDateFormat pattern, e.g. "HH:mm". */
	public static String string_getCalendarDate(GregorianCalendar Data, String Formato) {
		SimpleDateFormat f = new SimpleDateFormat(Formato, LOCALE_PT);
		// The calendar's own time zone is used, so the text shows its local time and not the
		// device's default zone.
		f.setTimeZone(Data.getTimeZone());
		return f.format(Data.getTime());
	}

	/** Today as "yyyy-MM-dd". */
	public static String string_getCurrentDateAMD() {
		return string_GetAMDFromCalendar(new GregorianCalendar());
	}

	/** Now as "yyyy-MM-dd HH:mm:ss". */
	public static String string_getCurrentDateTime() {
		return string_getCalendarDate(new GregorianCalendar(), "yyyy-MM-dd HH:mm:ss");
	}

	/** Now formatted with a SimpleDateFormat pattern, e.g. "HH:mm". */
	public static String string_getCurrentDate(String Formato) {
		return string_getCalendarDate(new GregorianCalendar(), Formato);
	}

	/** The time now as "HH:mm:ss". */
	public static String string_getCurrentTime() {
		return string_getCalendarDate(new GregorianCalendar(), "HH:mm:ss");
	}

	/** The time now formatted with a SimpleDateFormat pattern, e.g. "HH:mm". */
	public static String string_getCurrentTime(String Formato) {
		return string_getCalendarDate(new GregorianCalendar(), Formato);
	}

	/** The time now with milliseconds, "HH:mm:ss:SSS". */
	public static String string_getCurrentTimeMS() {
		return string_getCalendarDate(new GregorianCalendar(), "HH:mm:ss:SSS");
	}

	/** The current year, e.g. 2024. */
	public static int int_getCurrentYear() {
		return new GregorianCalendar().get(Calendar.YEAR);
	}

	/** The current month, 1 to 12. */
	public static int int_getCurrentMonth() {
		// Calendar.MONTH counts from 0, hence the +1.
		return new GregorianCalendar().get(Calendar.MONTH) + 1;
	}

	/**
	 * Bound of a movements listing for month Mes (1-12) of Ano, as "yyyy-MM-dd": with Opcao "I" the
	 * first day of the month, with "F" the last.
	 */
	public static String string_getDataIniFimParaMovs(String Opcao, int Ano, int Mes) {
		// Calendar months count from 0, so Mes 1 becomes 0; the day starts at 1 for the "I" bound,
		// and any Opcao other than "F" gives that first day.
		GregorianCalendar c = new GregorianCalendar(Ano, Mes - 1, 1);
		if (Opcao.equalsIgnoreCase("F"))
			c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
		return string_GetAMDFromCalendar(c);
	}

	/**
	 * Calendar at 00:00 of a "yyyy-MM-dd" date (any time after it is ignored). Throws
	 * IllegalArgumentException when the text is not such a date.
	 */
	public static GregorianCalendar gregoriancalendar_GetCalendarFromDataAMD(String DataAMD) {
		if (DataAMD == null || DataAMD.length() < 10)
			throw new IllegalArgumentException("Data inválida: " + DataAMD);
		// The first 10 characters are cut out before the strict parse so a time after the date
		// does not count against it.
		return gregoriancalendar_getDateFromDateTime(DataAMD.substring(0, 10), "yyyy-MM-dd");
	}

	/**
	 * Calendar of a text in the given SimpleDateFormat pattern, e.g. ("2024-03-01 10:00",
	 * "yyyy-MM-dd HH:mm"). Throws IllegalArgumentException when the text does not match.
	 */
	public static GregorianCalendar gregoriancalendar_getDateFromDateTime(String DataHora, String Formato) {
		SimpleDateFormat f = new SimpleDateFormat(Formato, LOCALE_PT);
		// Non-lenient parsing rejects month 13 or day 32 instead of rolling them into the next
		// month or year.
		f.setLenient(false);
		// The calendar keeps the default time zone; only its instant comes from the parsed text.
		GregorianCalendar c = new GregorianCalendar();
		try {
			c.setTime(f.parse(DataHora));
		} catch (ParseException e) {
			throw new IllegalArgumentException("Data inválida: " + DataHora, e);
		}
		return c;
	}

	/** Today at time "HH:mm" (or "HH:mm:ss"). Throws IllegalArgumentException on other text. */
	public static GregorianCalendar gregoriancalendar_FromTime(String Hora) {
		// "HH:mm" is exactly 5 characters, so anything longer is read with seconds; null takes the
		// short pattern and then fails to parse.
		String fmt = Hora != null && Hora.length() > 5 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm";
		return gregoriancalendar_getDateFromDateTime(string_getCurrentDateAMD() + " " + Hora, fmt);
	}

	/** Calendar from its parts; Mes is 1 to 12. */
	public static GregorianCalendar gregoriancalendar_FromParts(int Ano, int Mes, int Dia, int Hora, int Minuto, int Segundo) {
		return new GregorianCalendar(Ano, Mes - 1, Dia, Hora, Minuto, Segundo);
	}

	/**
	 * A new calendar Numero intervals after Data (before it when negative), as VB's DateAdd:
	 * Intervalo "yyyy" years, "m" months, "ww" weeks, "d" days, "h" hours, "n" minutes, "s"
	 * seconds. Data itself is not changed.
	 */
	public static GregorianCalendar gregoriancalendar_DateAdd(String Intervalo, int Numero, GregorianCalendar Data) {
		// A clone is changed so the caller's calendar stays as it was.
		GregorianCalendar c = (GregorianCalendar) Data.clone();
		int campo;
		// A null Intervalo throws NullPointerException, as a switch on a null String does.
		switch (Intervalo) {
			case "yyyy": campo = Calendar.YEAR; break;
			case "m": campo = Calendar.MONTH; break;
			case "ww": campo = Calendar.WEEK_OF_YEAR; break;
			case "d": campo = Calendar.DAY_OF_MONTH; break;
			case "h": campo = Calendar.HOUR_OF_DAY; break;
			case "n": campo = Calendar.MINUTE; break;
			case "s": campo = Calendar.SECOND; break;
			default: throw new IllegalArgumentException("Intervalo inválido: " + Intervalo);
		}
		// Calendar.add carries into the larger fields and keeps the day inside the month, e.g. one
		// "m" after the 31st, when the next month has 30 days, lands on the 30th.
		c.add(campo, Numero);
		return c;
	}

	/** DateAdd on a "yyyy-MM-dd" date. */
	public static GregorianCalendar gregoriancalendar_DateAdd(String Intervalo, int Numero, String DataAMD) {
		return gregoriancalendar_DateAdd(Intervalo, Numero, gregoriancalendar_GetCalendarFromDataAMD(DataAMD));
	}

	// ---------------------------------------------------------------- strings

	/**
	 * Texto padded on the left with zeros to Tamanho characters, e.g. ("41", 7) gives "0000041".
	 * Longer text is returned as it is.
	 */
	public static String string_Zerar(String Texto, int Tamanho) {
		return string_Zerar(Texto, Tamanho, "0");
	}

	/** Texto padded on the left with Caracter to Tamanho characters; longer text is unchanged. */
	public static String string_Zerar(String Texto, int Tamanho, String Caracter) {
		StringBuilder sb = new StringBuilder(Texto == null ? "" : Texto);
		// An empty pad would never lengthen the text, so the loop below would not end.
		if (Caracter == null || Caracter.length() == 0)
			return sb.toString();
		// Whole copies of Caracter go in front until the length reaches Tamanho.
		while (sb.length() < Tamanho)
			sb.insert(0, Caracter);
		return sb.toString();
	}

	/** Texto repeated Vezes times, e.g. ("=", 5) gives "=====". */
	public static String string_getString(String Texto, int Vezes) {
		StringBuilder sb = new StringBuilder();
		// Vezes of 0 or less gives "".
		for (int i = 0; i < Vezes; i++)
			sb.append(Texto);
		return sb.toString();
	}

	/**
	 * Up to Tamanho characters of Texto from index Inicio (0-based); whatever lies past the end is
	 * left out, e.g. ("12345678901", 0, 10) gives "1234567890". Null gives "".
	 */
	public static String Mid(String Texto, int Inicio, int Tamanho) {
		// A start past the end or a size of 0 or less gives "".
		if (Texto == null || Inicio >= Texto.length() || Tamanho <= 0)
			return "";
		// A negative start counts from 0 and the end is clipped to the text, e.g. ("abc", 1, 5)
		// gives "bc".
		int ini = Math.max(Inicio, 0);
		return Texto.substring(ini, Math.min(Texto.length(), ini + Tamanho));
	}

	/**
	 * Exactly Tamanho characters of Texto from index Inicio (0-based), trimmed when Trim is true.
	 * Throws StringIndexOutOfBoundsException when the text is too short.
	 */
	public static String string_cSubString(String Texto, int Inicio, int Tamanho, boolean Trim) {
		// The range must lie inside the text; no clipping is done here, unlike Mid.
		String s = Texto.substring(Inicio, Inicio + Tamanho);
		return Trim ? s.trim() : s;
	}

	/** Text without accents for the printers: "Ação nº" gives "Acao no". Null gives "". */
	public static String string_TiraAcentos(String Texto) {
		if (Texto == null)
			return "";
		// NFD splits a letter such as "ç" into "c" plus a combining cedilla, and the regex then
		// drops every combining mark.
		String s = Normalizer.normalize(Texto, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
		// º and ª are letters of their own with no decomposition, so they are swapped by hand.
		return s.replace('º', 'o').replace('ª', 'a');
	}

	/** Every item of the list as text (null stays null), e.g. for query arguments. */
	public static String[] stringarray_ArrayList2Array(ArrayList<?> Lista) {
		String[] r = new String[Lista.size()];
		for (int i = 0; i < r.length; i++) {
			Object o = Lista.get(i);
			r[i] = o == null ? null : o.toString();
		}
		return r;
	}

	/**
	 * Indexed by value: units 0-19 directly, tens by the tens digit (slots 0 and 1 empty since
	 * 10-19 are in the units table), hundreds by the hundreds digit with "cento" at 1 and "cem"
	 * handled in ExtensoCentenas.
	 */
	private static final String[] EXT_UNIDADES = {"zero", "um", "dois", "três", "quatro", "cinco", "seis", "sete",
			"oito", "nove", "dez", "onze", "doze", "treze", "catorze", "quinze", "dezasseis", "dezassete", "dezoito",
			"dezanove"};
	private static final String[] EXT_DEZENAS = {"", "", "vinte", "trinta", "quarenta", "cinquenta", "sessenta",
			"setenta", "oitenta", "noventa"};
	private static final String[] EXT_CENTENAS = {"", "cento", "duzentos", "trezentos", "quatrocentos", "quinhentos",
			"seiscentos", "setecentos", "oitocentos", "novecentos"};

	/**
	 * Amount in Portuguese words with its currency, for receipts: (1234.56, "EUROS", "M") gives
	 * "MIL DUZENTOS E TRINTA E QUATRO EUROS E CINQUENTA E SEIS CÊNTIMOS". Moeda is the plural name
	 * (the singular drops its final S), Genero "M" or "F" is the currency's gender. The words are in
	 * capitals when Moeda is. Rounded to cents.
	 */
	public static String string_Extenso(double Valor, String Moeda, String Genero) {
		boolean feminino = Genero != null && Genero.trim().equalsIgnoreCase("F");
		// The sign is handled at the end; the absolute value is rounded to cents first, so 0.005
		// counts as one cent.
		BigDecimal v = BigDecimal.valueOf(Math.abs(Valor)).setScale(2, RoundingMode.HALF_UP);
		long inteiros = v.longValue();
		// The fraction moved two places gives the cents, e.g. 1234.56 leaves 0.56, which becomes
		// 56.
		int centimos = v.remainder(BigDecimal.ONE).movePointRight(2).intValue();
		String plural = Moeda == null ? "" : Moeda.trim();
		// The singular drops one final S, e.g. "EUROS" gives "EURO"; a one-letter name is kept as
		// it is.
		String singular = plural.length() > 1 && (plural.endsWith("S") || plural.endsWith("s"))
				? plural.substring(0, plural.length() - 1) : plural;
		// Case is taken from Moeda alone; all words are built in lower case and raised at the end
		// when Moeda was all capitals.
		boolean maiusculas = plural.equals(plural.toUpperCase(LOCALE_PT));

		StringBuilder sb = new StringBuilder();
		// The whole part is written when it is non-zero or when the whole amount is zero ("zero
		// euros"); an amount below 1 gives only cents, e.g. 0.50 gives "cinquenta cêntimos".
		if (inteiros > 0 || centimos == 0) {
			sb.append(ExtensoInteiro(inteiros, feminino));
			if (inteiros == 1)
				sb.append(" ").append(singular.toLowerCase(LOCALE_PT));
			else {
				// "um milhão de euros", but "um milhão e dez euros".
				if (inteiros >= 1000000 && inteiros % 1000000 == 0)
					sb.append(" de");
				// E.g. 2000000 gives "dois milhões de euros", while 2000010 has no "de".
				sb.append(" ").append(plural.toLowerCase(LOCALE_PT));
			}
		}
		if (centimos > 0) {
			if (sb.length() > 0)
				sb.append(" e ");
			// Cents are always counted in the masculine, whatever Genero is.
			sb.append(ExtensoInteiro(centimos, false)).append(centimos == 1 ? " cêntimo" : " cêntimos");
		}
		// "menos" only when something non-zero is left after rounding, so -0.001 gives plain
		// "zero".
		if (Valor < 0 && (inteiros > 0 || centimos > 0))
			sb.insert(0, "menos ");
		String r = sb.toString();
		return maiusculas ? r.toUpperCase(LOCALE_PT) : r;
	}

	/** Whole number in words (European Portuguese, "mil milhões" for 10^9). */
	private static String ExtensoInteiro(long n, boolean feminino) {
		if (n == 0)
			return "zero";
		// Splits into groups of three digits: thousand-millions, millions, thousands and units,
		// e.g. 2250 gives {0, 0, 2, 250}.
		long[] grupos = {n / 1000000000L, (n / 1000000L) % 1000, (n / 1000L) % 1000, n % 1000};
		ArrayList<String> partes = new ArrayList<String>();
		ArrayList<Long> valores = new ArrayList<Long>();
		if (grupos[0] > 0) {
			// One thousand-million is "mil milhões" with no "um" before it.
			partes.add((grupos[0] == 1 ? "" : ExtensoCentenas((int) grupos[0], false) + " ") + "mil milhões");
			valores.add(grupos[0]);
		}
		if (grupos[1] > 0) {
			partes.add(grupos[1] == 1 ? "um milhão" : ExtensoCentenas((int) grupos[1], false) + " milhões");
			valores.add(grupos[1]);
		}
		if (grupos[2] > 0) {
			// One thousand is "mil", never "um mil".
			partes.add(grupos[2] == 1 ? "mil" : ExtensoCentenas((int) grupos[2], feminino) + " mil");
			valores.add(grupos[2]);
		}
		if (grupos[3] > 0) {
			partes.add(ExtensoCentenas((int) grupos[3], feminino));
			valores.add(grupos[3]);
		}
		// partes has at least one entry here, because n is above 0.
		StringBuilder sb = new StringBuilder(partes.get(0));
		for (int i = 1; i < partes.size(); i++) {
			long g = valores.get(i);
			// "e" joins the last group when it is below 100 or a round hundred: "mil e cem",
			// "mil e dez", but "mil duzentos e trinta".
			boolean ultimo = i == partes.size() - 1;
			// E.g. 2250 gives "dois mil" joined with a space to "duzentos e cinquenta", since 250
			// is neither below 100 nor a round hundred.
			sb.append(ultimo && (g < 100 || g % 100 == 0) ? " e " : " ").append(partes.get(i));
		}
		return sb.toString();
	}

	/** 1 to 999 in words. */
	private static String ExtensoCentenas(int n, boolean feminino) {
		// Exactly 100 is "cem"; 101 to 199 use "cento", e.g. "cento e um".
		if (n == 100)
			return "cem";
		ArrayList<String> p = new ArrayList<String>();
		int c = n / 100;
		int resto = n % 100;
		if (c > 0) {
			String s = EXT_CENTENAS[c];
			// Feminine hundreds swap the final "os" for "as", so "duzentos" becomes "duzentas";
			// "cento" (c = 1) has no feminine form and is kept.
			if (feminino && c > 1)
				s = s.substring(0, s.length() - 2) + "as";
			p.add(s);
		}
		if (resto > 0) {
			// Below 20 comes from the table; from 20 on the tens word is joined to the unit with
			// "e", e.g. 45 gives "quarenta e cinco".
			if (resto < 20)
				p.add(Unidade(resto, feminino));
			else {
				String s = EXT_DEZENAS[resto / 10];
				if (resto % 10 > 0)
					s += " e " + Unidade(resto % 10, feminino);
				p.add(s);
			}
		}
		// The hundreds and the rest are joined with "e", e.g. 345 gives "trezentos e quarenta e
		// cinco".
		StringBuilder sb = new StringBuilder(p.get(0));
		for (int i = 1; i < p.size(); i++)
			sb.append(" e ").append(p.get(i));
		return sb.toString();
	}

	private static String Unidade(int n, boolean feminino) {
		// Only 1 and 2 have feminine forms, so 21 in the feminine gives "vinte e uma".
		if (feminino && n == 1)
			return "uma";
		if (feminino && n == 2)
			return "duas";
		return EXT_UNIDADES[n];
	}

	// ---------------------------------------------------------------- database

	/**
	 * Column Campo of the first row of Sql (with its ? arguments, or null), as text; "" when the
	 * query returns no row, the value is NULL or the query fails (e.g. a table this company
	 * database does not have).
	 */
	public static String string_getFieldValue(DB_Empresa Db, String Sql, String[] Args, String Campo) {
		Cursor c = null;
		try {
			c = Db.Database().rawQuery(Sql, Args);
			// Only the first row is read, even when the query returns more.
			if (c.moveToFirst())
				return FuncoesDB.cs(c, Campo);
		} catch (Exception e) {
			// Any failure, such as a missing table, is printed and ends in "".
			e.printStackTrace();
		} finally {
			// The finally block closes the cursor on every path, the early return included.
			if (c != null)
				c.close();
		}
		return "";
	}

	/**
	 * Copies the current row of the cursor into the fields of Objecto that are named as its
	 * columns (the case of the name may differ). Text fields get "" for NULL; int, long, double,
	 * float, boolean (non-zero) and byte[] fields are read with the matching getter. Columns with
	 * no such field, and static, final or other-typed fields, are left alone.
	 */
	public static void void_LoadCursor2Class(Object Objecto, Cursor c) {
		for (int i = 0; i < c.getColumnCount(); i++) {
			// The field is looked up again for each column, walking the class chain each time.
			Field f = CampoDaClasse(Objecto.getClass(), c.getColumnName(i));
			if (f == null)
				continue;
			Class<?> t = f.getType();
			try {
				// Lets private fields be set as well.
				f.setAccessible(true);
				// The type decides the getter; a field of any type not listed is skipped without
				// change.
				if (t == String.class)
					f.set(Objecto, c.isNull(i) ? "" : c.getString(i));
				else if (t == int.class || t == Integer.class)
					f.set(Objecto, c.getInt(i));
				else if (t == long.class || t == Long.class)
					f.set(Objecto, c.getLong(i));
				else if (t == double.class || t == Double.class)
					f.set(Objecto, c.getDouble(i));
				else if (t == float.class || t == Float.class)
					f.set(Objecto, c.getFloat(i));
				else if (t == boolean.class || t == Boolean.class)
					f.set(Objecto, c.getInt(i) != 0);
				else if (t == byte[].class)
					f.set(Objecto, c.isNull(i) ? null : c.getBlob(i));
			} catch (Exception e) {
				// A value that does not convert (e.g. a blob in a text field) leaves the field as it was.
				e.printStackTrace();
			}
		}
	}

	/** The writable instance field of the class (or a superclass) for a column name. */
	private static Field CampoDaClasse(Class<?> classe, String Coluna) {
		Field semCaso = null;
		// Searches from the class itself up through its superclasses, stopping before Object.
		for (Class<?> k = classe; k != null && k != Object.class; k = k.getSuperclass()) {
			for (Field f : k.getDeclaredFields()) {
				int m = f.getModifiers();
				// Static, final and synthetic fields never take a column value.
				if (Modifier.isStatic(m) || Modifier.isFinal(m) || f.isSynthetic())
					continue;
				// An exact name match wins at once, even over a case-only match found earlier.
				if (f.getName().equals(Coluna))
					return f;
				// Only the first case-insensitive match is kept, so a field in the subclass wins
				// over one in a superclass.
				if (semCaso == null && f.getName().equalsIgnoreCase(Coluna))
					semCaso = f;
			}
		}
		return semCaso;
	}

	/**
	 * Checks the VAT exemption reason chosen in the picker: it must exist, have the legal wording
	 * (Mencao) printed on documents, and have an AT code ("M" and two digits). Returns "" when valid,
	 * else the message, ending with a line break when QuebraLinha is true (for callers that join
	 * messages without a separator).
	 */
	public static String ValidaMotivoIseIva(CTabPesqMotivosIseIva Pesq, boolean QuebraLinha) {
		CTabMotivoIseIva motivo = Pesq._getConteudo();
		String msg = "";
		// A null motivo counts as a blank code, so it gets the first message.
		String codigo = motivo == null ? "" : motivo.Codigo.trim();
		// The checks run in order and only the first failing one is reported.
		if (codigo.length() == 0)
			msg = "O motivo de isenção de IVA não existe na tabela de motivos!";
		else if (motivo.Mencao.trim().length() == 0)
			msg = "O motivo de isenção de IVA " + codigo + " não tem a menção a imprimir nos documentos!";
		else if (!codigo.matches("[Mm][0-9]{2}"))
			msg = "O motivo de isenção de IVA " + codigo + " não é um código da AT (M01 a M99)!";
		if (msg.length() > 0 && QuebraLinha)
			msg += "\n";
		return msg;
	}

	// ---------------------------------------------------------------- files and settings

	/** Copies file Origem to Destino (full paths), replacing it. Returns false when it fails. */
	public static boolean boolean_CopyFile(Context ctx, String Origem, String Destino) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(Origem);
			// FileOutputStream empties an existing Destino before writing.
			out = new FileOutputStream(Destino);
			byte[] buf = new byte[65536];
			int n;
			// read returns -1 at the end of the file, which stops the loop; the data goes across
			// in 64 KiB chunks.
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/** Saves an integer setting (same store as SaveSettings). */
	public static void void_SaveSetting_Int(Context ctx, String Chave, int Valor) {
		SaveSettings.setIntSetting(ctx, Chave, Valor);
	}

	/** Integer setting (same store as SaveSettings), or Defeito when never saved. */
	public static int int_GetSettings(Context ctx, String Chave, int Defeito) {
		return SaveSettings.getIntSetting(ctx, Chave, Defeito);
	}

	/** The app's versionName from the manifest, or "" when it cannot be read. */
	public static String String_getManifestVersion(Context ctx) {
		try {
			String v = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
			// versionName can be null when the manifest has none, so null is turned into "".
			return v == null ? "" : v;
		} catch (Exception e) {
			return "";
		}
	}

	/** The Android release the device runs, e.g. "15". */
	public static String String_getAndroidVersion() {
		return Build.VERSION.RELEASE;
	}

	// ---------------------------------------------------------------- screen

	/** Remembers whether the tablet (big) layouts are in use. */
	public static void SetIsBigDisplay_(boolean Big) {
		m_BigDisplay = Big;
	}

	/** True when the tablet (big) layouts are in use; false until WMenu sets it. */
	public static boolean boolean_IsBigDisplay() {
		return m_BigDisplay;
	}

	/** Sizes the dialog to fractions (0-1) of the screen width and height. */
	public static void void_SizeDialog_Perc(Context ctx, Dialog Dlg, float PercLargura, float PercAltura) {
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		// Fractions of the full display size in pixels, truncated, e.g. 0.9 of 1080 px gives 972
		// px.
		Dlg.getWindow().setLayout((int) (dm.widthPixels * PercLargura), (int) (dm.heightPixels * PercAltura));
	}

	/** Hides the soft keyboard shown for the field. */
	public static void void_FechaTeclado(Context ctx, View Campo) {
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is closed through the window token of Campo, so Campo must be attached to a
		// window.
		if (imm != null)
			imm.hideSoftInputFromWindow(Campo.getWindowToken(), 0);
	}

	/** Shows the soft keyboard for the field. */
	public static void void_MostraTeclado(Context ctx, View Campo) {
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.showSoftInput(Campo, InputMethodManager.SHOW_IMPLICIT);
	}

	/** Makes the list as tall as all its rows, for a list inside a scrolling layout. */
	public static void void_setListViewHeightBasedOnChildren(ListView Lista) {
		ListAdapter adapter = Lista.getAdapter();
		if (adapter == null)
			return;
		// Rows are measured at most as wide as the list and with unlimited height, so each reports
		// its full height.
		int largura = View.MeasureSpec.makeMeasureSpec(Lista.getWidth(), View.MeasureSpec.AT_MOST);
		int altura = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			// A null convertView makes the adapter build a fresh view for each row just for
			// measuring.
			View v = adapter.getView(i, null, Lista);
			v.measure(largura, View.MeasureSpec.UNSPECIFIED);
			altura += v.getMeasuredHeight();
		}
		ViewGroup.LayoutParams lp = Lista.getLayoutParams();
		// Rows plus one divider between each pair, e.g. 3 rows of 100 px with 2 px dividers give
		// 304 px.
		lp.height = altura + Lista.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
		Lista.setLayoutParams(lp);
		Lista.requestLayout();
	}

	/** VB colour (0x00BBGGRR) as an opaque Android colour. */
	public static int VBColorConvert(int CorVB) {
		// The red byte is the lowest, so 0x0000FF gives red and 0xFF0000 gives blue; the top byte
		// is ignored and alpha is always 255.
		return Color.rgb(CorVB & 0xFF, (CorVB >> 8) & 0xFF, (CorVB >> 16) & 0xFF);
	}

	/** The bitmap as a drawable; null gives null. */
	public static Drawable drawable_bitmap2Drawable(Context ctx, Bitmap Imagem) {
		if (Imagem == null)
			return null;
		return new BitmapDrawable(ctx.getResources(), Imagem);
	}

	/**
	 * An encoded image (PNG, JPEG…) as a drawable with its bounds set, ready for
	 * setCompoundDrawables; null, empty or undecodable bytes give null.
	 */
	public static Drawable drawable_bytearray2Drawable(Context ctx, byte[] Imagem) {
		if (Imagem == null || Imagem.length == 0)
			return null;
		Bitmap b = BitmapFactory.decodeByteArray(Imagem, 0, Imagem.length);
		if (b == null)
			return null;
		Drawable d = new BitmapDrawable(ctx.getResources(), b);
		// setCompoundDrawables draws with the bounds as given, so they are set to the image's own
		// size here.
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		return d;
	}

	/**
	 * The bitmap scaled, keeping its proportions, to the largest size that fits in
	 * AlturaMax x LarguraMax pixels. Null gives null.
	 */
	public static Bitmap bitmap_getResizedBitmap(Bitmap Imagem, int AlturaMax, int LarguraMax) {
		if (Imagem == null)
			return null;
		// The smaller ratio makes both sides fit, e.g. 400 px wide and 200 px high into 100 x 100
		// gives min(0.5, 0.25) = 0.25, i.e. 100 x 50; smaller images are scaled up the same way.
		float escala = Math.min((float) AlturaMax / Imagem.getHeight(), (float) LarguraMax / Imagem.getWidth());
		Matrix m = new Matrix();
		m.postScale(escala, escala);
		// The filter flag smooths the scaled pixels.
		return Bitmap.createBitmap(Imagem, 0, 0, Imagem.getWidth(), Imagem.getHeight(), m, true);
	}

	// ---------------------------------------------------------------- printing

	/**
	 * True when Bluetooth is on. When the device has it but it is off, the system request to turn
	 * it on is shown and false is returned (the print is then left to TostaBluetooth).
	 */
	public static boolean CheckBluetoothEnabled(Activity act) {
		BluetoothManager bm = (BluetoothManager) act.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter adapter = bm == null ? null : bm.getAdapter();
		// No manager or no adapter means the device has no Bluetooth, so false comes back without
		// any request shown.
		if (adapter == null)
			return false;
		try {
			if (adapter.isEnabled())
				return true;
			// The request opens a system screen and does not wait for the answer, so false is
			// returned even if the user then turns Bluetooth on.
			act.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
		} catch (SecurityException | ActivityNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}

	/** Ends a print that needs Bluetooth while it is off: closes its dialog and tells the user. */
	public static void TostaBluetooth(Context ctx, ProgressDialog Dlg) {
		// The dialog is dismissed only while it is showing.
		if (Dlg != null && Dlg.isShowing())
			Dlg.dismiss();
		VibraSounds.Play_Fail(ctx);
		Toast.makeText(ctx, "O Bluetooth está desligado! Ligue-o para imprimir.", Toast.LENGTH_LONG).show();
	}

	/**
	 * Hands the PDF file (full path) to the printing app Pacote with a VIEW intent. If that app is
	 * not installed, the user picks any app that opens PDFs. The file goes as a content URI when the
	 * manifest declares the FileProvider "<package>.fileprovider", else as a file URI.
	 */
	public static void void_SendPDF2App(Activity act, String Pacote, String Ficheiro) {
		File f = new File(Ficheiro);
		Uri uri;
		try {
			// getUriForFile throws IllegalArgumentException when that authority is not declared or
			// the file is outside its configured paths.
			uri = FileProvider.getUriForFile(act, act.getPackageName() + ".fileprovider", f);
		} catch (IllegalArgumentException e) {
			uri = Uri.fromFile(f);
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/pdf");
		// Lets the receiving app read the content URI without a storage permission of its own.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// Restricts the intent to the printing app; without that app startActivity throws
		// ActivityNotFoundException.
		intent.setPackage(Pacote);
		try {
			act.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// Clearing the package lets the chooser list any app that opens PDFs.
			intent.setPackage(null);
			try {
				act.startActivity(Intent.createChooser(intent, "Abrir PDF"));
			} catch (ActivityNotFoundException e2) {
				// Reached only when no installed app can open a PDF.
				VibraSounds.Play_Fail(act);
				new Alert(act).ShowInfoAlert("Atenção", "Não existe nenhuma aplicação para imprimir o PDF " + f.getName() + "!", "OK");
			}
		}
	}
}
