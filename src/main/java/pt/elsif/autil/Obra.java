/*
 * Holds one work order's data as a serializable record, with two helpers. VerProdutonoOrcamento
 * checks a product movement against the quote in the local company database. It opens and closes
 * DB_Empresa itself, and it depends on NumeroDoc, AnoDoc and Codigo being filled first. PrepLista
 * turns a semicolon list into the Extra string.
 */
package pt.elsif.autil;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

public class Obra implements Serializable
{
	private static final long serialVersionUID = -211605637404833151L;
	//************************************
	//*************OBRAS*****************
	//************************************
	public String ID = "";
	public String Codigo = "";
	public String NumeroDoc = "";
	public String AnoDoc = "";
	public String Descricao = "";
	public String DataInicio = "";
	public String HoraInicio = "";
	public String DataPrevista = "";
	public String HoraPrevista = "";
	public String Vendedor = "";
	public String NomeVendedor = "";	
	public String Cliente = "";
	public String NomeCliente = "";
	public String TipoObra = "";
	public String TipoObraDesc = "";
	public String Maquina = "";
	public String MaquinaAno = "";
	public String Observacoes = "";
	public String NumRequisicao = "";
	public int AguardarRequisicao = 0;
	public String SyncStatus = "";
	public String Extra = "";
	public boolean EnviosPendentes = false;
		
	public int ClienteMovimenta = 1;
	public int VerObservaCliente = 0;
	public String ClienteOBS = "";
	public String Estado = ""; 
	public String Responsavel = "";
	//*************************************
	
	boolean ret = true;
	
	/**
	 * Returns false when the movement would push the net quantity issued to this work past the
	 * quoted quantity; TipoMov "S" adds qty and anything else subtracts it. The result is kept in
	 * the ret field, which the alert callback below also writes.
	 */
	public boolean VerProdutonoOrcamento(Context ctx, String Produto, double qty, String TipoMov) {
		ret = true;
	
		
		DB_Empresa dbEmpresa = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
		dbEmpresa.open();
		
		Cursor c = null;

		
		// A CtrlQty of 0, or no matching quote row, means the product is not quantity-controlled,
		// so the method returns true early.
		int CtrlQty = 0;
		
		String[] args = {Produto, NumeroDoc, AnoDoc};
	    c = dbEmpresa.Database().rawQuery("Select CtrlQty from MovOrcamentoProdutos where Produto=? and NumeroDoc=? and AnoDoc=?", args);
	    				
		if(c != null) {
			if(c.moveToFirst()) {
				CtrlQty = c.getInt(c.getColumnIndex("CtrlQty"));
			}
			c.close();
		}
	    dbEmpresa.close();
	    
	    if (CtrlQty == 0)
	    	return ret;
	    
		dbEmpresa.open();
		double QtyOrc = 0;
		
		// Sums every quote row for the product, since one quote can list the same product more
		// than once.
		c = dbEmpresa.Database().rawQuery("Select Sum(Quantidade) as Tot_QTY_Orc from MovOrcamentoProdutos Where Produto=? and NumeroDoc=? and AnoDoc=? ", args);
	    		
		if(c != null) {
			if(c.moveToFirst()) {
				QtyOrc = c.getDouble(c.getColumnIndex("Tot_QTY_Orc"));
								
				double QtyMovObras = 0;
				Cursor c2;
				
				// The net quantity is the "S" movements minus the "D" movements for this work and
				// product.
				String[] params2 = {Codigo, Produto};
			 	c2 = dbEmpresa.Database().rawQuery("Select Sum(Quantidade) as Tot_Qty from MovObras  where Obra=? and Produto =? " +
					"and TipoLancamento='S' ",params2);
				if(c2 != null) {
					if(c2.moveToFirst()) {
						QtyMovObras = c2.getDouble(c2.getColumnIndex("Tot_Qty"));
					}
					c2.close();
				}
				
				c2 = dbEmpresa.Database().rawQuery("Select Sum(Quantidade) as Tot_Qty from MovObras  where Obra=? and Produto =? " +
					"and TipoLancamento='D' ",params2);
				if(c2 != null) {
					if(c2.moveToFirst()) {
						QtyMovObras -= c2.getDouble(c2.getColumnIndex("Tot_Qty"));
					}
					c2.close();
				}
								
				if (TipoMov.equals("S") )
					QtyMovObras += qty;
				else
					QtyMovObras -= qty;
				
				// Example: quote 10, issued 8, returned 1, new "S" qty 4: 8-1+4 = 11 > 10, so the
				// method plays the fail sound, warns the user and sets ret false.
				if (QtyMovObras > QtyOrc)
				{
					ret = false;
					VibraSounds.Play_Fail(ctx);
					new Alert(ctx)
					.ShowInfoAlert("Atenção", "Já Ultrapassou a Quantidade definida no Orçamento!", "OK").show();
				}
					
			}
			c.close();
		}
		
		dbEmpresa.close();
		
		// A zero quoted total means the product is missing from the quote, so the user is asked
		// whether to continue.
		if(QtyOrc == 0) {
			Alert al = new Alert(ctx); 
    		al.Show2ButtonAlert("Orçamento", "Este Produto não se encontra no Orçamento!", "Continuar","Cancelar").show();
	    	
    		al.setOnRetAlertListenerWithTag(new Alert.RetAlertListenerWithTag() {
	    	    			
    			@Override
				public void RetAlertWithTag(Context ctx, int butao, String title, String msg, String buttonTag, Object tag) {
					// Button 1 ("Continuar") sets ret to true; any other button sets it to false.
					if (butao == 1) 
						ret = true;
					else
						ret = false;
    			}
			});
		}
			
		return ret;
		
	}
	
	
	
	/**
	 * Stores the converted list in Extra.
	 */
	public void PrepLista(String Lista)
	{
		Extra = ConvLista(Lista);
	}
	
	
	private String ConvLista(String Lista)
	{
		String Lista2 = Funcoes.isNulo(Lista, "").toString();
		StringBuilder l_str = new StringBuilder();
		l_str.append("';");
		
		String[] nValores = Lista2.split(";");
		
		for (String nValor : nValores) 
		{
			// Empty entries, as between "a;;b", are skipped.
			if (nValor.length() > 0)
			{
				l_str.append(nValor).append("'").append(nValor).append(";");
			}
		}
		
		return l_str.toString();
	}
		
}
