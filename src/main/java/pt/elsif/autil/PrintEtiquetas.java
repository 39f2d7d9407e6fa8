/*
 * Collects label rows in a database table and turns them either into a PDF or into a printer
 * command stream sent over Bluetooth. Callers clear the table, append one row per product with its
 * copy count, then call InitPrintEtiq. The background task reads the rows back in insertion order,
 * joined with each product's description, and builds one Etiqueta per row before choosing the
 * output from the ModeloImp setting. The OnLine flag given to the constructor decides which
 * database LeEtiquetas reads, so it has to match the database the rows were written to. The
 * listener gets an error text, empty on success, plus the PDF path.
 */
package pt.elsif.autil;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.UUID;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import crl.android.pdfwriter.CPrinter;

/**
 * Prints product labels. The rows to print are kept in table EtiqImprimir of the given database
 * (company DB offline, AUtilEtiqTransf.db online): DeleteChavesEtiquetas empties it,
 * AppendRecImprimir adds one row per product, and InitPrintEtiq prints them on the printer model
 * of setting ModeloImp: 2 writes a PDF (sheet of 3x8 labels, or one label a page on continuous
 * paper, setting PapelCont), 0 (Zebra MZ320, CPCL), 3 (SPRT L51, ESC/POS) and 4 (Zebra ZPL) send
 * their commands to the Bluetooth printer of setting BluAddr. The label layout is fixed.
 */
public class PrintEtiquetas {
	/**
	 * The progress dialog is shown on this context, and the settings and databases are opened
	 * through it.
	 */
	private Context mctx;
	/**
	 * When false, LeEtiquetas reads the company database; when true, it reads the online transfer
	 * database.
	 */
	private boolean mOnLine;
	/**
	 * Column (H) and row (V) are counted from 1; ImprimePDF clamps them to 1..3 and 1..8.
	 */
	private int mPrimEtiqH;
	private int mPrimEtiqV;
	/**
	 * Draws a frame in the PDF, CPCL and ZPL output, and dashed lines above and below each label
	 * in ESC/POS.
	 */
	private boolean mImprimeContorno;
	/**
	 * Only ComandosESCPOS reads this flag.
	 */
	private boolean mImprimeVazio;
	/**
	 * Only ComandosZPL reads this flag.
	 */
	private boolean mRodaEtiq;

	/**
	 * Optional; when it is null, the result of the print is dropped.
	 */
	private onImprimiuListener mImprimiu = null;

	public interface onImprimiuListener {
		void onImprimiu(String erro, String pdfFile);
	}

	// Etiqueta: 70 x 37 mm; folha A4 com 3 colunas e 8 linhas
	private static final float ETQ_LARG = 70;
	private static final float ETQ_ALT = 37;
	private static final int FOLHA_COLS = 3;
	private static final int FOLHA_LINS = 8;

	/**
	 * Creating the table only if it is missing lets either DeleteChavesEtiquetas overload run on a
	 * database that has never held labels. The autoincrement NumRegisto keeps the insertion order
	 * that LeEtiquetas sorts by.
	 */
	private static final String SQL_CRIA = "Create Table If Not Exists EtiqImprimir (NumRegisto integer primary key autoincrement, Codigo text, CodigoBarras text, Armazem text, Localizacao text, Estacao text, Sexo text, Referencia text, Modelo text, Cor text, Tamanho text, Comprimento text, Fornece text, Lote text, NumEtiq integer)";

	/**
	 * Modelo (label format) and Cliente come from Dlg_SelEtiqueta but the fixed layout uses
	 * neither; nor the flag after OnLine. PrimEtiqH/V: column and row of the first free label on
	 * a PDF sheet; the last three are 0/1 flags.
	 */
	public PrintEtiquetas(Context ctx, String Modelo, String Cliente, boolean OnLine, boolean NaoUsado, int PrimEtiqH, int PrimEtiqV, int ImprimeContorno, int ImprimeVazio, int RodaEtiq) {
		mctx = ctx;
		mOnLine = OnLine;
		mPrimEtiqH = PrimEtiqH;
		mPrimEtiqV = PrimEtiqV;
		// Only the exact value 1 turns a flag on; 0, 2 or -1 all leave it off.
		mImprimeContorno = ImprimeContorno == 1;
		mImprimeVazio = ImprimeVazio == 1;
		mRodaEtiq = RodaEtiq == 1;
	}

	public void setOnImprimiuListener(onImprimiuListener listener) {
		mImprimiu = listener;
	}

	/**
	 * The table is created first, so the Delete cannot fail on a fresh database; call this before
	 * the first AppendRecImprimir of a batch.
	 */
	public void DeleteChavesEtiquetas(DB_Empresa db) {
		db.ExecSQL(SQL_CRIA);
		db.ExecSQL("Delete from EtiqImprimir");
	}

	public void DeleteChavesEtiquetas(DB_Transf db) {
		db.ExecSQL(SQL_CRIA);
		db.ExecSQL("Delete from EtiqImprimir");
	}

	/**
	 * Adds one row; NumEtiq is how many copies of this label are printed.
	 */
	public void AppendRecImprimir(DB_Empresa db, String CodProduto, String CodigoBarras, String Armazem, String Localizacao, String Estacao, String Sexo, String Referencia, String Modelo, String Cor, String Tamanho, String Comprimento, String Fornece, String Lote, int NumEtiq) {
		db.Insert("EtiqImprimir", Registo(CodProduto, CodigoBarras, Armazem, Localizacao, Estacao, Sexo, Referencia, Modelo, Cor, Tamanho, Comprimento, Fornece, Lote, NumEtiq));
	}

	public void AppendRecImprimir(DB_Transf db, String CodProduto, String CodigoBarras, String Armazem, String Localizacao, String Estacao, String Sexo, String Referencia, String Modelo, String Cor, String Tamanho, String Comprimento, String Fornece, String Lote, int NumEtiq) {
		db.Insert("EtiqImprimir", Registo(CodProduto, CodigoBarras, Armazem, Localizacao, Estacao, Sexo, Referencia, Modelo, Cor, Tamanho, Comprimento, Fornece, Lote, NumEtiq));
	}

	/**
	 * The keys must match the SQL_CRIA columns. NumRegisto is left out so SQLite assigns the next
	 * number.
	 */
	private ContentValues Registo(String CodProduto, String CodigoBarras, String Armazem, String Localizacao, String Estacao, String Sexo, String Referencia, String Modelo, String Cor, String Tamanho, String Comprimento, String Fornece, String Lote, int NumEtiq) {
		ContentValues cv = new ContentValues();
		cv.put("Codigo", CodProduto);
		cv.put("CodigoBarras", CodigoBarras);
		cv.put("Armazem", Armazem);
		cv.put("Localizacao", Localizacao);
		cv.put("Estacao", Estacao);
		cv.put("Sexo", Sexo);
		cv.put("Referencia", Referencia);
		cv.put("Modelo", Modelo);
		cv.put("Cor", Cor);
		cv.put("Tamanho", Tamanho);
		cv.put("Comprimento", Comprimento);
		cv.put("Fornece", Fornece);
		cv.put("Lote", Lote);
		cv.put("NumEtiq", NumEtiq);
		return cv;
	}

	/**
	 * Returns at once; execute has to be called on the UI thread, and the result arrives later
	 * through the listener.
	 */
	public void InitPrintEtiq() {
		new Imprime().execute();
	}

	/**
	 * Every field starts non-null, so a label whose row has no Lote still gets an empty string.
	 */
	private static class Etiqueta {
		String Descricao = "";
		String Codigo = "";
		String CodigoBarras = "";
		String Referencias = "";
		String Lote = "";
		int NumEtiq = 0;

		/**
		 * For example, Codigo "A1" with Lote "L9" gives "A1  Lote: L9", and with no Lote just
		 * "A1".
		 */
		String Linha2() {
			return Lote.length() == 0 ? Codigo : Codigo + "  Lote: " + Lote;
		}
	}

	private class Imprime extends AsyncTask<Void, Void, String> {
		private ProgressDialog pgdial;
		/**
		 * Stays empty for the Bluetooth models and when the PDF fails, so the listener can tell
		 * whether a file was made.
		 */
		private String mPDFFile = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pgdial = ProgressDialog.show(mctx, "Aguarde por Favor!", "Imprimindo etiquetas...", true);
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				ArrayList<Etiqueta> etiquetas = LeEtiquetas();
				// The setting is stored as text. Value 2 is handled as PDF here; 3 and 4 are
				// handled below, and any other value falls through to CPCL.
				int iModelo = Integer.valueOf(SaveSettings.getStringSetting(mctx, "ModeloImp", "0"));
				if (iModelo == 2) {
					mPDFFile = ImprimePDF(etiquetas);
					return "";
				}
				byte[] dados;
				if (iModelo == 3) {
					dados = ComandosESCPOS(etiquetas);
				} else if (iModelo == 4) {
					dados = ComandosZPL(etiquetas);
				} else {
					dados = ComandosCPCL(etiquetas);
				}
				// The commands are built in full before the connection opens, so a failed build
				// never touches the printer.
				EnviaBluetooth(SaveSettings.getStringSetting(mctx, "BluAddr", ""), dados);
				return "";
			} catch (Exception e) {
				// Some exceptions carry no message, so the exception's own text is returned; any
				// non-empty result is read as an error.
				return e.getMessage() == null ? e.toString() : e.getMessage();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The dialog is closed before the listener runs, so the listener can show its own
			// dialogs.
			pgdial.dismiss();
			if (mImprimiu != null)
				mImprimiu.onImprimiu(result, mPDFFile);
		}
	}

	private ArrayList<Etiqueta> LeEtiquetas() {
		ArrayList<Etiqueta> lista = new ArrayList<Etiqueta>();
		// The subquery takes the first matching description and turns a missing product into an
		// empty string, so every row is returned even without an EtiqProdutos entry.
		String sql = "Select EtiqImprimir.*, IfNull((Select EtiqProdutos.Descricao from EtiqProdutos Where EtiqProdutos.Codigo = EtiqImprimir.Codigo Limit 1), '') as Descricao from EtiqImprimir Order By NumRegisto";
		DB_Empresa dbEmp = null;
		DB_Transf dbTransf = null;
		Cursor c;
		if (!mOnLine) {
			dbEmp = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			dbEmp.open();
			c = dbEmp.Database().rawQuery(sql, null);
		} else {
			dbTransf = new DB_Transf(mctx, MainMod.DB_EtiquetasTransfName);
			dbTransf.open();
			c = dbTransf.Database().rawQuery(sql, null);
		}
		try {
			while (c.moveToNext()) {
				Etiqueta e = new Etiqueta();
				e.Descricao = c.getString(c.getColumnIndex("Descricao"));
				e.Codigo = c.getString(c.getColumnIndex("Codigo"));
				e.CodigoBarras = c.getString(c.getColumnIndex("CodigoBarras"));
				// A blank barcode falls back to the product code, so every label still carries a
				// code to encode.
				if (e.CodigoBarras == null || e.CodigoBarras.trim().length() == 0)
					e.CodigoBarras = e.Codigo;
				if (c.getString(c.getColumnIndex("Lote")) != null) e.Lote = c.getString(c.getColumnIndex("Lote")).trim();
				StringBuilder refs = new StringBuilder();
				// Non-blank fields are joined in this fixed order with single spaces; for example,
				// Referencia "R1" and Cor "Azul" with the rest empty give "R1 Azul".
				for (String campo : new String[]{"Referencia", "Modelo", "Cor", "Tamanho", "Comprimento", "Estacao", "Sexo"}) {
					String v = c.getString(c.getColumnIndex(campo));
					if (v != null && v.trim().length() != 0) refs.append(v.trim()).append(" ");
				}
				e.Referencias = refs.toString().trim();
				e.NumEtiq = c.getInt(c.getColumnIndex("NumEtiq"));
				lista.add(e);
			}
			c.close();
		} finally {
			if (dbEmp != null) dbEmp.close();
			if (dbTransf != null) dbTransf.close();
		}
		return lista;
	}

	/**
	 * Writes the labels to a PDF in Downloads/AUtil (see CPrinter) and returns its path.
	 */
	private String ImprimePDF(ArrayList<Etiqueta> etiquetas) throws Exception {
		// PapelCont 0 means an A4 sheet of labels; any other value means continuous paper with one
		// label per page.
		boolean folha = SaveSettings.getIntSetting(mctx, "PapelCont", 0) == 0;
		CPrinter prt = folha ? new CPrinter(mctx, 210, 297, false) : new CPrinter(mctx, ETQ_LARG, ETQ_ALT, false);
		prt.setMargens(0, 0, 0, 0);
		// 8 rows of 37 mm take 296 of the 297 mm, so the 1 mm left over is split, giving a top
		// margin of 0.5 mm; continuous paper has none.
		float margemV = folha ? (297 - FOLHA_LINS * ETQ_ALT) / 2 : 0;
		// Posição da primeira etiqueta livre na folha (coluna, linha)
		int pos = folha ? (Math.min(Math.max(mPrimEtiqV, 1), FOLHA_LINS) - 1) * FOLHA_COLS + Math.min(Math.max(mPrimEtiqH, 1), FOLHA_COLS) - 1 : 0;
		boolean primeira = true;
		for (Etiqueta e : etiquetas) {
			Bitmap bmp = CodigoBarrasBitmap(e.CodigoBarras);
			for (int n = 0; n < e.NumEtiq; n++) {
				// No break is made before the very first label, so a partly used sheet starts at
				// pos. After that, continuous paper breaks before every label, and a sheet breaks
				// after its 24th slot, restarting at slot 0.
				if (!primeira && (!folha || pos == FOLHA_COLS * FOLHA_LINS)) {
					prt.PNP();
					pos = 0;
				}
				primeira = false;
				// For example, slot 7 lies in column 1 and row 2, which gives x = 70 and y = 0.5 +
				// 74 = 74.5 mm.
				float x = (pos % FOLHA_COLS) * ETQ_LARG;
				float y = margemV + (pos / FOLHA_COLS) * ETQ_ALT;
				if (mImprimeContorno) prt.PBox(y, x, ETQ_LARG, ETQ_ALT, 0.5f);
				prt.PFont(CPrinter.fnameHELVETICA, 9, true, false);
				// Text starts 3 mm in from the label's left edge and gets the label width minus 6,
				// which is 64 mm.
				prt.L(e.Descricao, y + 5, x + 3, ETQ_LARG - 6);
				prt.PFont(CPrinter.fnameHELVETICA, 8, false, false);
				prt.L(e.Linha2(), y + 9.5f, x + 3, ETQ_LARG - 6);
				prt.L(e.Referencias, y + 13.5f, x + 3, ETQ_LARG - 6);
				// The bitmap holds a single row, so the area given to PDrawImg sets the bar
				// height. It sits 5 mm in from both sides.
				if (bmp != null) prt.PDrawImg(bmp, y + 15.5f, x + 5, 14, ETQ_LARG - 10, false);
				prt.C(e.CodigoBarras, y + 33, x + ETQ_LARG / 2);
				pos++;
			}
		}
		// The millisecond timestamp gives each run its own file name, so earlier PDFs are not
		// overwritten.
		String nome = "Etiquetas_" + System.currentTimeMillis() + ".pdf";
		if (!prt.EndDoc(nome, false)) throw new Exception(prt.getLastErrorMsg());
		// The path is rebuilt here rather than taken from CPrinter, so it has to agree with the
		// folder EndDoc writes to on each Android version.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
			return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/AUtil/" + nome;
		return Environment.getExternalStorageDirectory() + "/AUtil/" + nome;
	}

	/**
	 * Code 128 with one pixel a module and one row; null when the code can't be drawn.
	 */
	private static Bitmap CodigoBarrasBitmap(String codigo) {
		try {
			// A width of 0 asks for the narrowest encoding, which is one pixel per module, and a
			// height of 1 gives a single row.
			BitMatrix m = new Code128Writer().encode(codigo, BarcodeFormat.CODE_128, 0, 1);
			int[] pixels = new int[m.getWidth()];
			for (int i = 0; i < pixels.length; i++) pixels[i] = m.get(i, 0) ? 0xFF000000 : 0xFFFFFFFF;
			return Bitmap.createBitmap(pixels, m.getWidth(), 1, Bitmap.Config.ARGB_8888);
		} catch (Exception ex) {
			// Text Code 128 cannot encode makes the writer throw; ImprimePDF then leaves out the
			// image.
			return null;
		}
	}

	/**
	 * Zebra MZ320 (CPCL, 203 dpi, 72 mm): one form per product, printed NumEtiq times.
	 */
	private byte[] ComandosCPCL(ArrayList<Etiqueta> etiquetas) {
		StringBuilder s = new StringBuilder();
		for (Etiqueta e : etiquetas) {
			// CPCL takes the copy count in the form header, so a count of zero or less would make
			// an invalid form and is skipped.
			if (e.NumEtiq <= 0) continue;
			// The header means offset 0, 200 dpi horizontally and vertically, a form 296 dots tall
			// (about 37 mm), and NumEtiq copies.
			s.append("! 0 200 200 296 " + e.NumEtiq + "\r\n");
			// A 560 by 290 dot box with a 2-dot line, which is about 70 mm wide.
			if (mImprimeContorno) s.append("BOX 0 0 560 290 2\r\n");
			s.append("TEXT 5 0 10 10 " + SemAcentos(e.Descricao) + "\r\n");
			s.append("TEXT 7 0 10 50 " + SemAcentos(e.Linha2()) + "\r\n");
			s.append("TEXT 7 0 10 80 " + SemAcentos(e.Referencias) + "\r\n");
			// Prints the code's characters under the bars in font 7.
			s.append("BARCODE-TEXT 7 0 5\r\n");
			// Code 128 with a narrow bar of 1 dot and ratio 1, 100 dots tall, placed at x 10 and y
			// 115, below the three text lines.
			s.append("BARCODE 128 1 1 100 10 115 " + SemAcentos(e.CodigoBarras) + "\r\n");
			s.append("FORM\r\nPRINT\r\n");
		}
		return s.toString().getBytes(StandardCharsets.US_ASCII);
	}

	/**
	 * SPRT L51 (ESC/POS): text lines and a Code 128 with its digits below, once per label; an
	 * empty label at the end when ImprimeVazio is set.
	 */
	private byte[] ComandosESCPOS(ArrayList<Etiqueta> etiquetas) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// ESC @ resets the printer, so bold or other modes left from an earlier job do not carry
		// over.
		EscreveBytes(out, 0x1B, 0x40);
		for (Etiqueta e : etiquetas) {
			// Encoded once per product and reused for each copy; SemAcentos has already reduced it
			// to printable ASCII.
			byte[] codigo = SemAcentos(e.CodigoBarras).getBytes(StandardCharsets.US_ASCII);
			for (int n = 0; n < e.NumEtiq; n++) {
				if (mImprimeContorno) EscreveTexto(out, "--------------------------------\n");
				// ESC E 1 turns bold on for the description, and ESC E 0 below turns it off again.
				EscreveBytes(out, 0x1B, 0x45, 1);
				EscreveTexto(out, SemAcentos(e.Descricao) + "\n");
				EscreveBytes(out, 0x1B, 0x45, 0);
				EscreveTexto(out, SemAcentos(e.Linha2()) + "\n");
				if (e.Referencias.length() != 0) EscreveTexto(out, SemAcentos(e.Referencias) + "\n");
				// GS h altura, GS w largura, GS H números por baixo, GS k 73 (Code 128, conjunto B)
				EscreveBytes(out, 0x1D, 0x68, 80, 0x1D, 0x77, 2, 0x1D, 0x48, 2, 0x1D, 0x6B, 73, codigo.length + 2, '{', 'B');
				out.write(codigo, 0, codigo.length);
				if (mImprimeContorno) EscreveTexto(out, "--------------------------------\n");
				// ESC d 3 feeds three lines to separate one label from the next.
				EscreveBytes(out, 0x1B, 0x64, 3);
			}
		}
		// Eight extra line feeds are added once at the end of the whole job, not once per label.
		if (mImprimeVazio) EscreveBytes(out, 0x1B, 0x64, 8);
		return out.toByteArray();
	}

	/**
	 * Zebra ZPL (203 dpi, 70 x 37 mm), ^PQ copies a product; RodaEtiq turns the label upside down.
	 */
	private byte[] ComandosZPL(ArrayList<Etiqueta> etiquetas) {
		StringBuilder s = new StringBuilder();
		for (Etiqueta e : etiquetas) {
			if (e.NumEtiq <= 0) continue;
			// ^CI28 selects UTF-8 to match the encoding used on return. ^PW560 and ^LL296 are 70 x
			// 37 mm at 203 dpi.
			s.append("^XA^CI28^PW560^LL296");
			s.append(mRodaEtiq ? "^POI" : "^PON");
			if (mImprimeContorno) s.append("^FO5,5^GB550,286,2^FS");
			s.append("^FO20,20^A0N,28,28^FD" + CampoZPL(e.Descricao) + "^FS");
			s.append("^FO20,55^A0N,22,22^FD" + CampoZPL(e.Linha2()) + "^FS");
			s.append("^FO20,82^A0N,20,20^FD" + CampoZPL(e.Referencias) + "^FS");
			// Code 128 with 2-dot modules and 110 dots tall, printing the characters below the
			// bars and adding no check digit.
			s.append("^FO20,110^BY2^BCN,110,Y,N,N^FD" + CampoZPL(e.CodigoBarras) + "^FS");
			// ^PQ prints the whole format NumEtiq times, so each product is sent once; counts of
			// zero or less were skipped above.
			s.append("^PQ" + e.NumEtiq + "^XZ\r\n");
		}
		return s.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static String CampoZPL(String texto) {
		// ^ and ~ start ZPL commands, so leaving them inside field data would end the field early.
		return texto.replace('^', ' ').replace('~', ' ');
	}

	private static String SemAcentos(String texto) {
		// NFD splits accented letters into a base letter plus a mark, and the marks then fall
		// outside 0x20-0x7E; for example, "Mão" becomes "Mao", while a symbol with no base letter,
		// such as "€", is removed entirely.
		return Normalizer.normalize(texto, Normalizer.Form.NFD).replaceAll("[^\\x20-\\x7E]", "");
	}

	private static void EscreveTexto(ByteArrayOutputStream out, String texto) {
		byte[] b = texto.getBytes(StandardCharsets.US_ASCII);
		out.write(b, 0, b.length);
	}

	private static void EscreveBytes(ByteArrayOutputStream out, int... bytes) {
		// ByteArrayOutputStream.write(int) keeps only the low 8 bits, so each value here is sent
		// as one byte.
		for (int b : bytes) out.write(b);
	}

	/**
	 * Sends the commands to the paired printer over its serial port profile (SPP).
	 */
	private static void EnviaBluetooth(String endereco, byte[] dados) throws Exception {
		// BluetoothAdapter.getRemoteDevice accepts only the upper-case "00:11:22:33:44:55" form,
		// which is why the setting is trimmed and upper-cased.
		BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(endereco.trim().toUpperCase())
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		try {
			socket.connect();
			OutputStream os = socket.getOutputStream();
			os.write(dados);
			os.flush();
			// A impressora perde o fim dos dados se a ligação fecha logo
			Thread.sleep(1000);
		} finally {
			// The socket is closed even when connect or write throws, and the exception still
			// reaches doInBackground.
			socket.close();
		}
	}
}
