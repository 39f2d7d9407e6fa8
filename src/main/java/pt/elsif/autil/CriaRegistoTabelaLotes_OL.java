/*
 * Shows a dialog where the user enters a code and two dates, then inserts a row with Codigo,
 * Descricao, DataFabrico, DataValidade and Produto into m_TabelaDB, in a database opened through
 * DB_Transf. The constructors store settings and create the Dialog, and ShowCria builds the view
 * and wires the buttons. On save, the handler validates the code and both dates, optionally
 * applies Funcoes.Zerar, and refuses a code that already exists for the same product. It then
 * inserts the row, calls onCriouLote and closes the dialog. A close without an insert calls
 * onFechouLote, chosen by the m_criou flag that both handlers share.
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

public class CriaRegistoTabelaLotes_OL  { 

	String m_TabelaDB;
	String m_TabelaField;
	String m_Titulo;
	int    m_maxlen_codigo;
	int    m_maxlen_descricao;
	Context m_ctx;
   Dialog m_dialog;
   
   String m_DB3Name      = ""; // DB onde esta tabela está
	/**
	 * If true, Funcoes.Zerar is applied to the cleaned code with m_maxlen_codigo before it is
	 * looked up and stored.
	 */
	boolean m_zerar       = false;
	/**
	 * Turned on only by a successful insert; the dismiss listener checks it.
	 */
	boolean m_criou       = false;
	
	EditText m_txtCodigo;
	Edata    m_edatFabrico;
	Edata    m_edatValidade;
	/**
	 * Stored in the Produto column and used as the first key of the duplicate check.
	 */
	String   m_produto;
	
	/**
	 * Reference used by the anonymous listeners to reach this object's callback fields.
	 */
	CriaRegistoTabelaLotes_OL thisInstance;

	/**
	 * Uses MainMod.DB_EmpresaName as the database name; the other constructor receives it
	 * explicitly. The name is later handed to DB_Transf.
	 */
	public CriaRegistoTabelaLotes_OL(final Context ctx, final String produto, final String TabelaDB, final String Titulo, final int maxlen_codigo, final int maxlen_descricao, final boolean zerar)
	{
		CriaRegistoTabelaLotes0(ctx, MainMod.DB_EmpresaName, produto, TabelaDB, Titulo, maxlen_codigo, maxlen_descricao, zerar);
	}
	public CriaRegistoTabelaLotes_OL(final Context ctx, final String DB3Name, final String produto, final String TabelaDB, final String Titulo, final int maxlen_codigo, final int maxlen_descricao, final boolean zerar)
	{
		CriaRegistoTabelaLotes0(ctx, DB3Name, produto, TabelaDB, Titulo, maxlen_codigo, maxlen_descricao, zerar);
	}

	private void CriaRegistoTabelaLotes0(final Context ctx, final String DB3Name, final String produto, final String TabelaDB, final String Titulo, final int maxlen_codigo, final int maxlen_descricao, final boolean zerar)
	{
		thisInstance        = this;
		m_ctx               = ctx;
		m_TabelaDB          = TabelaDB;
		m_Titulo            = Titulo;
		m_zerar             = zerar;
		m_maxlen_codigo     = maxlen_codigo;
		m_maxlen_descricao  = maxlen_descricao;
		m_produto           = produto;
		
		m_DB3Name           = DB3Name;

		
		m_dialog = new Dialog(m_ctx);
	}

	/**
	 * Read at click time, so it must be set before the user presses save in order to be called.
	 */
	public void setOnCriouLoteListener(onCriouLoteListener onCriouLote)
	{
		this.onCriouLote = onCriouLote;
	}
	public void setOnFechouLoteListener(onFechouLoteListener onFechouLote)
	{
		this.onFechouLote = onFechouLote;
	}
	private onCriouLoteListener onCriouLote         = null;
	public interface onCriouLoteListener
	{
      /**
       * Receives the stored code, possibly changed by Zerar, and, as Descricao, the code as typed
       * before Zerar.
       */
      public abstract void onCriouLote(final String Codigo, final String Descricao);
	}
	 
	private onFechouLoteListener onFechouLote         = null;
	public interface onFechouLoteListener
	{
      /**
       * Called for a close that created no row, such as through cancel.
       */
      public abstract void onFechouLote();
	}

	public void ShowCria()
	{
		m_dialog.setContentView(R.layout.criaregistotabelalotes);
		m_txtCodigo = (EditText)        m_dialog.findViewById(R.id.criaregistotabelalotes_txtCodigo);
		// Caps typing at m_maxlen_codigo characters, the length also used by Funcoes.Zerar.
		m_txtCodigo.setFilters(new InputFilter[]{new InputFilter.LengthFilter(m_maxlen_codigo)});
		m_edatFabrico   = (Edata)        m_dialog.findViewById(R.id.criaregistotabelalotes_edatFabrico);
		m_edatValidade   = (Edata)        m_dialog.findViewById(R.id.criaregistotabelalotes_edatValidade);
		   
		Button butGravar = (Button)m_dialog.findViewById(R.id.criaregistotabelalotes_butGravar);
		Button butCancelar = (Button)m_dialog.findViewById(R.id.criaregistotabelalotes_butCancelar);
		   
		butGravar.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v0)
			{
				String Codigo    = Funcoes.ReplacePelicula(Funcoes.LimpaStringsChrEsp(m_txtCodigo.getText().toString().trim()));
				// Dates come back as strings from Edata.getDataAMD, and a blank result is treated
				// as missing.
				String Fabrico    = m_edatFabrico.getDataAMD();
				String Validade    = m_edatValidade.getDataAMD();
				 
				// Validation stops at the first empty field, in order: code, then fabrico, then
				// validade. It returns before the database is opened and leaves the dialog up.
				if(Codigo.trim().length() == 0)
				{
					Alert	alert = new Alert(m_ctx);
					VibraSounds.Play_Fail(m_ctx);
					alert.ShowInfoAlert("Atenção", "Tem que preencher o código!", "OK").show();
					return;
				}
				if(Fabrico.trim().length() == 0)
				{
					Alert	alert = new Alert(m_ctx);
					VibraSounds.Play_Fail(m_ctx);
					alert.ShowInfoAlert("Atenção", "Tem que preencher a data de fabrico!", "OK").show();
					return;
				}
				if(Validade.trim().length() == 0)
				{
					Alert	alert = new Alert(m_ctx);
					VibraSounds.Play_Fail(m_ctx);
					alert.ShowInfoAlert("Atenção", "Tem que preencher a data de validade!", "OK").show();
					return;
				}
				// Código tal como foi introduzido, antes de zerar
				String CodigoOriginal = Codigo;
				// When m_zerar is false, both values passed to onCriouLote are the same string.
				if(m_zerar)
				{
					Codigo = Funcoes.Zerar(Codigo, m_maxlen_codigo);
				}
				// Opened on each save click and closed after both the insert and the duplicate
				// branch.
				DB_Transf dbEmpresa = new DB_Transf(m_ctx, m_DB3Name);
				dbEmpresa.open();
				int i_numregistos = 0;
				String[] sParms = {m_produto, Codigo};
				// Product is bound first and code second, using the code after Zerar.
				String sQry = "Select count(*) as conta from "+m_TabelaDB+" where Produto=? and codigo=? ";
				Cursor cursor = dbEmpresa.Database().rawQuery(sQry, sParms);
				// A null or empty cursor keeps the count at 0 and allows the insert; any count
				// above 0 shows the duplicate alert.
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
					// The Descricao column stores the final code, while the listener gets
					// CodigoOriginal as its description.
					values.put("Descricao", Codigo);
					values.put("DataFabrico", Fabrico);
					values.put("DataValidade", Validade);
					values.put("Produto", m_produto);
					 
					dbEmpresa.Insert(m_TabelaDB, values);
					if(thisInstance.onCriouLote != null) 
					{
						thisInstance.onCriouLote.onCriouLote(Codigo, CodigoOriginal);
					}
					// Has to be true before dismiss so that the dismiss listener treats this close
					// as a save.
					m_criou = true;
					m_dialog.dismiss();
				}
				else
				{
					// After a duplicate, the dialog stays open for a different code.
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
					if(thisInstance.onFechouLote != null) thisInstance.onFechouLote.onFechouLote();
				}
			}
			
		});

		m_dialog.setTitle(m_Titulo);
		m_dialog.show();
			  
		// Cancel only dismisses; onFechouLote then runs from the dismiss listener.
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
