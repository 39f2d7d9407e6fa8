/*
 * Shows a dialog for creating a product record: it reads a code, a description and a second
 * description, validates them, checks the code against four lookups in the company database, and
 * inserts a row into the table given to the constructor. ShowCria must be called to build and show
 * the dialog. The save handler and the dismiss handler share m_criou, so a dismiss after a
 * successful insert is reported only through onCriouProduto, and any other dismiss is reported
 * through onFechouProduto. Both listeners are optional and may be set before or after ShowCria,
 * because they are read only when the events fire.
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
import android.widget.RadioButton;

public class CriaRegistoTabelaProdutos
{
	/**
	 * Name of the table that is inserted into and searched by CodigoExiste; it is concatenated
	 * into the SQL text, not bound as a parameter.
	 */
	String m_TabelaDB;
	String m_Titulo;
	String m_TabelaField;
	Context m_ctx;
	Dialog m_dialog;
	EditText m_txtCodigo;
	EditText m_txtDescricao;
	RadioButton m_optNormal;
	RadioButton m_optLotes;
	RadioButton m_optReferencias;
	EditText m_txtDescricaoAgeMar;
	/**
	 * When true, the code is passed through Funcoes.Zerar with a length of 15 before the duplicate
	 * check and the insert.
	 */
	boolean m_zerar;
	/**
	 * These limits are applied as InputFilter length filters in ShowCria; m_maxlen_descricao
	 * limits both description fields.
	 */
	int m_maxlen_codigo;
	int m_maxlen_descricao;
	
	/**
	 * Set only after a successful insert; the dismiss listener reads it to decide whether the
	 * close callback fires.
	 */
	boolean m_criou = false;
	
    private onCriouProdutoListener onCriouProduto = null;
    private onFechouProdutoListener onFechouProduto = null;		
    
    /**
     * Reference to this object for use inside the inner listeners; it is equivalent to
     * CriaRegistoTabelaProdutos.this.
     */
    CriaRegistoTabelaProdutos thisInstance = this;
	
	public CriaRegistoTabelaProdutos(Context ctx, String Tabela, String Titulo, int MaxLen_codigo, int MaxLen_Descricao, boolean Zerar)
	{
		m_ctx = ctx;
		m_TabelaDB = Tabela;
		m_Titulo = Titulo;
		m_zerar = Zerar;
		m_maxlen_codigo = MaxLen_codigo;
		m_maxlen_descricao = MaxLen_Descricao;
		// The dialog is created here, but its layout, views and handlers are set only in ShowCria,
		// so the view fields stay null until then.
		m_dialog=new Dialog(m_ctx);
	}

	public void setOnCriouProdutoListener(onCriouProdutoListener listener)
	{
	      onCriouProduto=listener;
	}	
	
	public void setOnFechouProdutoListener(onFechouProdutoListener listener)
	{
	      onFechouProduto=listener;
	}	

    // Devolve true se o código ainda não está em uso
    private boolean CodigoExiste( String codigo)
    {
        // Starts as true and becomes false as soon as any of the four queries returns a row; a
        // null cursor leaves the value unchanged. Example: a code found only as a barcode in
        // ProdutosCodigosBarras makes the result false.
        boolean retorno = true;
        
        DB_Empresa empresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
		empresa.open();
		
		Cursor cursor1 = empresa.Database().rawQuery("Select numregisto from " + m_TabelaDB + " where codigo=? ",new String[] { codigo });
		if (cursor1!= null)
		{
			// This first query sets the value outright, so the three later queries can only turn
			// it false, never back to true.
			retorno = !cursor1.moveToFirst();
			cursor1.close();
		}
	    // Besides the main code column, the code must not match either supplier code column of the
	    // same table.
	    Cursor cursor2  = empresa.Database().rawQuery("Select numregisto from " + m_TabelaDB + " where CodigoProForneceExterno=? ",new String[] { codigo });
		if (cursor2!= null)
		{
			if (cursor2.moveToFirst())
				retorno = false;
			cursor2.close();
		}

		Cursor cursor3  = empresa.Database().rawQuery("Select numregisto from " + m_TabelaDB + " where CodigoProForneceLocal=? ",new String[] { codigo });
		if (cursor3!= null)
		{
			if (cursor3.moveToFirst())
				retorno = false;
			cursor3.close();
		}

	    // Barcodes are always looked up in ProdutosCodigosBarras, whatever table m_TabelaDB names.
	    Cursor cursor4  = empresa.Database().rawQuery("Select ProdutoBase from ProdutosCodigosBarras Where CodigoBarras=?",new String[] { codigo });
		if (cursor4 != null)
		{
			if (cursor4.moveToFirst())
				retorno = false;
			cursor4.close();
		}

        return retorno;
    }	
	
	public void ShowCria() 
	{
        // The layout must be set before the findViewById calls, since the views are looked up in
        // the dialog's content.
        m_dialog.setContentView(R.layout.criaregistotabelaprodutos);
    	
        m_txtCodigo = (EditText)m_dialog.findViewById(R.id.criaregistotabelaprodutos_txtCodigo);
        // Setting the filter array replaces any filters the layout declared, so input is capped at
        // the constructor's limit.
        m_txtCodigo.setFilters(new InputFilter[]{new InputFilter.LengthFilter(m_maxlen_codigo)});
        
        m_txtDescricao = (EditText)m_dialog.findViewById(R.id.criaregistotabelaprodutos_txtDescricao);
        m_txtDescricao.setFilters(new InputFilter[]{new InputFilter.LengthFilter(m_maxlen_descricao)});
        
        m_txtDescricaoAgeMar = (EditText)m_dialog.findViewById(R.id.criaregistotabelaprodutos_txtDescricaoAgeMar);
        m_txtDescricaoAgeMar.setFilters(new InputFilter[]{new InputFilter.LengthFilter(m_maxlen_descricao)});
        
        m_optNormal = (RadioButton)m_dialog.findViewById(R.id.criaregistotabelaprodutos_Normal);
        m_optLotes = (RadioButton)m_dialog.findViewById(R.id.criaregistotabelaprodutos_Lotes);
        m_optReferencias = (RadioButton)m_dialog.findViewById(R.id.criaregistotabelaprodutos_Referencias);

        //Gravar
        Button btnGravar=(Button)m_dialog.findViewById(R.id.criaregistotabelaprodutos_butGravar);
        //Fechar
        Button btnFechar=(Button)m_dialog.findViewById(R.id.criaregistotabelaprodutos_butCancelar);
        
        // Validation runs in the order empty code, prefix, empty description. The first failure
        // plays the fail sound, shows an alert and returns with focus on the offending field,
        // leaving the dialog open.
        btnGravar.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            	String codigo = Funcoes.ReplacePelicula(Funcoes.LimpaStringsChrEsp(m_txtCodigo.getText().toString().trim()));
            	if (codigo.trim().length() == 0)
            	{
	        		Alert alert = new Alert(m_ctx);
	        		VibraSounds.Play_Fail(m_ctx);
	        		alert.ShowInfoAlert("Atenção", "Tem que preencher o código!", "OK").show();
	        	    m_txtCodigo.requestFocus();
	        	    return;
            	}
            	// Códigos de produtos não podem começar por 654321
            	if (codigo.trim().startsWith("654321"))
            	{
            		Alert alert = new Alert(m_ctx);
            		VibraSounds.Play_Fail(m_ctx);
            		alert.ShowInfoAlert("Atenção", "O código não pode começar por 654321!", "OK").show();
            		// Unlike the empty-code case, the rejected text is also cleared from the
            		// field.
            		m_txtCodigo.setText("");
            		m_txtCodigo.requestFocus();
            		return;
            	}
            	String descricao = Funcoes.ReplacePelicula(Funcoes.LimpaStringsChrEsp(m_txtDescricao.getText().toString().trim()));
            	if (descricao.trim().length() == 0)
            	{
	        		Alert alert = new Alert(m_ctx);
	        		VibraSounds.Play_Fail(m_ctx);
	        		alert.ShowInfoAlert("Atenção", "Tem que preencher a descrição!", "OK").show();
	        	    m_txtDescricao.requestFocus();
	        	    return;
            	}

            	// The second description is optional: it is cleaned the same way but never
            	// validated, so an empty string can be stored.
            	String descricaoAgeMar = Funcoes.ReplacePelicula(Funcoes.LimpaStringsChrEsp(m_txtDescricaoAgeMar.getText().toString().trim()));
            	
            	// Formata o código
            	if (m_zerar)
            	{
            		int maxlen = 15;
            		// Formatting happens after validation, so the prefix and emptiness checks see
            		// the unformatted code, while the duplicate check and the insert see the
            		// formatted one.
            		codigo = Funcoes.Zerar(codigo, maxlen);
            	}
            	
            	DB_Empresa empresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
    			empresa.open();

    			// A true result means none of the lookups found the code, so this branch is the
    			// insert path.
    			if (CodigoExiste(codigo))
    			{
                	ContentValues values = new ContentValues();
                	values.put("Codigo",codigo);
                	values.put("Descricao",descricao);
                	values.put("DescricaoAgeMar",descricaoAgeMar);
                	// New records are always stored with Movimenta set to -1.
                	values.put("Movimenta",-1);
                	// The radio buttons map to two flags. Lotes gives Lote=1 and Referencia=0,
                	// Referencias gives 0 and 1, and Normal or no selection gives 0 and 0, so at
                	// most one flag is set.
                	if (m_optLotes.isChecked())
                	{
                    	values.put("Lote",1);
                    	values.put("Referencia",0);
                	}
                	else if (m_optReferencias.isChecked())
                	{
                    	values.put("Lote",0);
                    	values.put("Referencia",1);
                	}
                	else
                	{
                    	values.put("Lote",0);
                    	values.put("Referencia",0);
                	}
                	
                	empresa.Insert(m_TabelaDB, values);
                	// The listener receives the stored, possibly formatted code. The dismiss that
                	// follows runs the dismiss listener, which sees m_criou as true and skips
                	// onFechouProduto.
                	if (thisInstance.onCriouProduto != null) 
                		thisInstance.onCriouProduto.onCriouProduto(codigo, descricao);				
        			m_criou = true;
                    m_dialog.dismiss();
    			}
    			else
    			{
	        		// On a duplicate the dialog stays open so the user can change the code.
	        		Alert alert = new Alert(m_ctx);
	        		VibraSounds.Play_Fail(m_ctx);
	        		alert.ShowInfoAlert("Atenção", "Este código já existe!", "OK").show();    				
    			}
    			// The company database is closed on both branches.
    			empresa.close();
            }
        });
        
        // This listener runs for the cancel button and for any other dismissal, so onFechouProduto
        // covers every close that did not insert.
        m_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

        	@Override
            public void onDismiss(DialogInterface dialog) 
            {
        		// Só chama o thisInstance.onFechouProduto() se o produto não foi criado
                if (!m_criou && thisInstance.onFechouProduto != null)
                	thisInstance.onFechouProduto.onFechouProduto();   
            }

        });
        	
        
        //título
        m_dialog.setTitle(m_Titulo);
        //abre
        m_dialog.show();
        
        //botão  fechar
        btnFechar.setOnClickListener(new View.OnClickListener(){

        // Cancel only dismisses; the dismiss listener decides which callback runs.
        @Override
        public void onClick(View v) {
        	//fecha
           
        	m_dialog.dismiss();
        }
        });
	}
	
    //eventos
    public interface onCriouProdutoListener 
    {
        /**
         * Receives the code as stored, after any formatting, and the cleaned description.
         */
        public abstract void onCriouProduto(String codigo, String descricao);
    }
	
    public interface onFechouProdutoListener 
    {
        /**
         * Called when the dialog closes without a record having been inserted.
         */
        public abstract void onFechouProduto();
    }	
	
}
