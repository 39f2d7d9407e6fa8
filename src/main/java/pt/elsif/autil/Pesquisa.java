/*
 * A horizontal row widget made of a caption label, a code text field, a "..." button and a
 * description field that takes the remaining width. Both constructors store the context and then
 * call Init, which builds the four child views and attaches the focus listener to the code field.
 * The setters only store the table and field settings, except setCaption, which also updates the
 * label. When the code field loses focus, the listener opens the config or company database
 * according to Db and then closes it again.
 */
package pt.elsif.autil;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Pesquisa extends LinearLayout {
	private Context mctx;
	/**
	 * These are the values the focus listener compares Db against to choose the database class.
	 * They are public static and not final, so reassigning them changes that choice for every
	 * instance.
	 */
	public static int DatabaseConfig = 0; 
	public static int DatabaseEmpresa = 1;

	public Pesquisa(Context context) {
		super(context);
		mctx = context;
		// Init must run after mctx is assigned, because every child view is built with mctx.
		Init();
	}

	public Pesquisa(Context context, AttributeSet attrs) {
		super(context, attrs);
		mctx = context;
		Init();
	}

	private TextView label;
	private EditText txtCodigo;
	private EditText txtDescricao;

	private String Caption="Tabela";
	public String getCaption() {
		return Caption;
	}
	public void setCaption(String caption) {
		Caption = caption;
		// This depends on label already existing. Both constructors create it in Init before any
		// setter can be reached.
		label.setText(Caption);
	}
	private String BaseTable="TabelaSQL";
	public String getBaseTable() {
		return BaseTable;
	}
	public void setBaseTable(String baseTable) {
		BaseTable = baseTable;
	}
	private String Campo1="Codigo";
	public String getCampo1() {
		return Campo1;
	}
	public void setCampo1(String campo1) {
		Campo1 = campo1;
	}
	private String Campo2="Codigo";
	public String getCampo2() {
		return Campo2;
	}
	public void setCampo2(String campo2) {
		Campo2 = campo2;
	}
	private int NumZeros=0;
	public int getNumZeros() {
		return NumZeros;
	}
	public void setNumZeros(int numZeros) {
		NumZeros = numZeros;
	}
	/**
	 * The default of -1 matches neither DatabaseConfig (0) nor DatabaseEmpresa (1), so until setDb
	 * is called, losing focus opens no database.
	 */
	private int Db=-1;
	public int getDb() {
		return Db;
	}
	public void setDb(int db) {
		Db = db;
	}


	private void Init() {
		setOrientation(HORIZONTAL);
		label = new TextView(mctx);
		label.setMaxWidth(80);
		label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		addView(label, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
		// Caption already holds "Tabela" here, because field initializers run before the
		// constructor body calls Init.
		label.setText(Caption);
		
		txtCodigo = new EditText(mctx);
		txtCodigo.setMinWidth(120);
		txtCodigo.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		addView(txtCodigo, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
		// txtCodigo_lostFocus is already non-null at this point, since its field initializer ran
		// before the constructor body.
		txtCodigo.setOnFocusChangeListener(txtCodigo_lostFocus);
		
		Button btnPesquisa = new Button(mctx);
		addView(btnPesquisa, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
		btnPesquisa.setText("...");
		
		txtDescricao = new EditText(mctx);
		txtDescricao.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
		addView(txtDescricao, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}

	private OnFocusChangeListener txtCodigo_lostFocus = new OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {
			if(!hasFocus) {	// lost focus
				DB_Config dbCfg = null;
				DB_Empresa dbEmpresa = null;
				
				// Db chooses which database is opened. The same test is repeated below to choose
				// which one to close, so both chains must stay in step, or close would be called
				// on a null reference.
				if(Db==DatabaseConfig) {
					dbCfg = new DB_Config(mctx, MainMod.DB_ConfigName);
					dbCfg.open();
				} else if(Db==DatabaseEmpresa) {
					dbEmpresa = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
					dbEmpresa.open();
				}

				// Fechar a Bd
				if(Db==DatabaseConfig) {
					dbCfg.close();
				} else if(Db==DatabaseEmpresa) {
					dbEmpresa.close();
				}
			}
		}
	};

	

}
