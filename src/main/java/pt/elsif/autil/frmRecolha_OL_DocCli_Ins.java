package pt.elsif.autil;

import android.content.Context;
import android.content.Intent;

/**
 * Adds or edits a line of an online client document. Same screen and flow as the supplier return
 * guides (frmRecolha_OL_DevGuiasFor1_Ins): only the service operations and the entity parameter
 * ("cliente") differ.
 */
public class frmRecolha_OL_DocCli_Ins extends frmRecolha_OL_DevGuiasFor1_Ins {

	public frmRecolha_OL_DocCli_Ins() {
		m_op = "AUtil_OL_RecolhaDocCli_Ins";
		m_entidade = "cliente";
		m_titulo = "Recolha de Doc. Clientes Online";
	}

	public static Intent GetBaseIntent(Context context, String modo, LinhaProduto linha_altera, Utilizador utilizador, String vendedor, String tipo, RegistoTabela_OL cliente) {
		Intent i = frmRecolha_OL_DevGuiasFor1_Ins.GetBaseIntent(context, modo, linha_altera, utilizador, vendedor, tipo, cliente);
		i.setClass(context, frmRecolha_OL_DocCli_Ins.class);
		return i;
	}
}
