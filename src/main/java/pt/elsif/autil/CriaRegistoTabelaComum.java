/*
 * Shows a dialog where the user types a code and an optional description, then inserts them as a
 * new row of table m_TabelaDB, with m_TabelaField in its Tabela column. The constructors only
 * store settings and create the Dialog; nothing appears until ShowCria builds the view and wires
 * the buttons. On save, the code is cleaned, optionally passed through Funcoes.Zerar, checked for
 * duplicates within the same Tabela value, inserted, reported through onCriou, and the dialog is
 * closed. A close without a saved row reports through onFechou instead, and the m_criou flag is
 * what links the save handler to the dismiss handler.
 */
package pt.elsif.autil;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class CriaRegistoTabelaComum  {

	String m_TabelaDB;
	String m_TabelaField;
	String m_Titulo;
	int    m_maxlen_codigo;
	int    m_maxlen_descricao;
	Context m_ctx;
   Dialog m_dialog;
   
   String m_DB3Name      = ""; // DB onde esta tabela está
	/**
	 * When true, the cleaned code goes through Funcoes.Zerar with m_maxlen_codigo before it is
	 * checked and stored.
	 */
	boolean m_zerar       = false;
	/**
	 * Set only after a successful insert; the dismiss listener reads it to tell a save from any
	 * other close.
	 */
	boolean m_criou       = false;
	
	EditText m_txtCodigo;
	EditText m_txtDescricao;
	
	/**
	 * Gives the anonymous listeners below a reference to this object's callback fields.
	 */
	CriaRegistoTabelaComum thisInstance;

	/**
	 * Uses MainMod.DB_EmpresaName as the database; the other constructor takes the database name
	 * explicitly.
	 */
	public CriaRegistoTabelaComum(final Context ctx, final String TabelaDB, final String TabelaField, final String Titulo, final int maxlen_codigo, final int maxlen_descricao, final boolean zerar)
	{
		CriaRegistoTabelaComum0(ctx, MainMod.DB_EmpresaName, TabelaDB, TabelaField, Titulo, maxlen_codigo, maxlen_descricao, zerar);
	}
	// Versão c/ nome da DB como parametro
	public CriaRegistoTabelaComum(final Context ctx, final String DB3Name, final String TabelaDB, final String TabelaField, final String Titulo, final int maxlen_codigo, final int maxlen_descricao, final boolean zerar)
	{
		CriaRegistoTabelaComum0(ctx, DB3Name, TabelaDB, TabelaField, Titulo, maxlen_codigo, maxlen_descricao, zerar);
	}
	private void CriaRegistoTabelaComum0(final Context ctx, final String DB3Name, final String TabelaDB, final String TabelaField, final String Titulo, final int maxlen_codigo, final int maxlen_descricao, final boolean zerar)
	{
		thisInstance        = this;
		m_ctx               = ctx;
		m_TabelaDB          = TabelaDB;
		m_TabelaField       = TabelaField;
		m_Titulo            = Titulo;
		m_zerar             = zerar;
		m_maxlen_codigo     = maxlen_codigo;
		m_maxlen_descricao  = maxlen_descricao;
		
		m_DB3Name           = DB3Name;
		
		m_dialog = new Dialog(m_ctx);
	}

	/**
	 * The listener field is read when save is clicked, so it can be set before or after ShowCria,
	 * as long as that happens before the click.
	 */
	public void setOnCriouListener(onCriouListener onCriou)
	{
		this.onCriou = onCriou;
	}
	public void setOnFechouListener(onFechouListener onFechou)
	{
		this.onFechou = onFechou;
	}
	private onCriouListener onCriou         = null;
	/**
	 * Called once per saved row, after the insert, with the code and description as stored.
	 */
	public interface onCriouListener
	{
      public abstract void onCriou(final String Codigo, final String Descricao);
	}
	 
	private onFechouListener onFechou         = null;
	/**
	 * Called when the dialog closes with no row created, such as through the cancel button.
	 */
	public interface onFechouListener
	{
      public abstract void onFechou();
	}

	public void ShowCria()
	{
		m_dialog.setContentView(R.layout.criaregistotabelacomum);
		m_txtCodigo = (EditText)        m_dialog.findViewById(R.id.criaregistotabelacomum_txtCodigo);
		// Limits typing to m_maxlen_codigo characters, the same length later passed to
		// Funcoes.Zerar.
		m_txtCodigo.setFilters(new InputFilter[]{new InputFilter.LengthFilter(m_maxlen_codigo)});
		m_txtDescricao   = (EditText)        m_dialog.findViewById(R.id.criaregistotabelacomum_txtDescricao);
		m_txtDescricao.setFilters(new InputFilter[]{new InputFilter.LengthFilter(m_maxlen_descricao)});
		   
		Button butGravar = (Button)m_dialog.findViewById(R.id.criaregistotabelacomum_butGravar);
		Button butCancelar = (Button)m_dialog.findViewById(R.id.criaregistotabelacomum_butCancelar);
		   
		butGravar.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v0)
			{
				// The code is trimmed and then passed through both Funcoes calls; the description
				// is only trimmed.
				String Codigo    = Funcoes.ReplacePelicula(Funcoes.LimpaStringsChrEsp(m_txtCodigo.getText().toString().trim()));
				String Descricao = m_txtDescricao.getText().toString().trim();
				 
				// An empty code shows an alert with a fail sound and returns before the database
				// is opened, so the dialog stays open.
				if(Codigo.trim().length() == 0)
				{
					Alert	alert = new Alert(m_ctx);
					VibraSounds.Play_Fail(m_ctx);
					alert.ShowInfoAlert("Atenção", "Tem que preencher o código!", "OK").show();
					return;
				}
				if(m_zerar)
				{
					Codigo = Funcoes.Zerar(Codigo, m_maxlen_codigo);
				}
				// A blank description is stored as the final code itself.
				if(Descricao.trim().length() == 0) Descricao = Codigo;
				// Opened on each click and closed at the end of the handler, on both the insert
				// path and the duplicate path.
				DB_Empresa dbEmpresa = new DB_Empresa(m_ctx, m_DB3Name);
				dbEmpresa.open();
				int i_numregistos = 0;
				// Verificar se já está criado c/ este código
				String[] sParms = {Codigo, m_TabelaField};
				// The first placeholder binds the code and the second the Tabela value, so the
				// same code may exist under another Tabela value in the same table. The check runs
				// after Zerar, so it compares the stored form.
				String sQry = "Select count(*) as conta from "+m_TabelaDB+" where codigo=? and Tabela=?";
				Cursor cursor = dbEmpresa.Database().rawQuery(sQry, sParms);
				// A null cursor or a cursor with no row leaves the count at 0, which lets the
				// insert go ahead; a count of 1 takes the duplicate branch.
				if(cursor != null)
				{
					if(cursor.moveToFirst()) 
					{
						i_numregistos = cursor.getInt(cursor.getColumnIndex("conta"));
					}
					cursor.close();
				}
				if(i_numregistos == 0)
				{
					ContentValues values = new ContentValues();
					
					values.put("Codigo"   , Codigo);
					values.put("Descricao", Descricao);
					values.put("Tabela"   , m_TabelaField);
					 
					dbEmpresa.Insert(m_TabelaDB, values);
					if(thisInstance.onCriou != null) thisInstance.onCriou.onCriou(Codigo, Descricao);
					// Must be set before dismiss, because dismissing runs the listener below,
					// which fires onFechou only while this flag is false.
					m_criou = true;
					m_dialog.dismiss();
				}
				else
				{
					// On a duplicate, the dialog stays open so the user can enter another code.
					Alert alert = new Alert(m_ctx);
					VibraSounds.Play_Fail(m_ctx);
					alert.ShowInfoAlert("Atenção", "Este código já existe!", "OK").show();
				}
				dbEmpresa.close();
			}
		});
		m_dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override	public void onDismiss(DialogInterface arg0)
			{
				if(!m_criou) 
				{
					if(thisInstance.onFechou != null) thisInstance.onFechou.onFechou();
				}
			}
			
		});

		m_dialog.setTitle(m_Titulo);
		m_dialog.show();
			  
		// Cancel only dismisses; the dismiss listener then fires onFechou because m_criou is still
		// false.
		butCancelar.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v0)
			{
				m_dialog.dismiss();
			}
		});

	}
};
