/*
 * A dialog that lists the distinct product variants (Estacao, Sexo, Referencia, Modelo, Cor,
 * Tamanho, Comprimento, Fornece) for one product code, warehouse and location, read from the table
 * chosen by pOrigem. The constructor defines the list columns, builds the SQL text, binds the
 * three parameters and loads the rows. OK requires a selected row and returns that row's eight
 * values through the listener with true. Cancel returns false with eight empty strings.
 */
package pt.elsif.autil;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

public class dlg_SelRef extends Dialog {
    //-
    public interface onSelReferenciaListener
    {
        void onSelReferencia(boolean continuar, String Estacao, String Sexo, String Referencia, String Modelo, String Cor, String Tamanho, String Comprimento, String Fornecedor);
    }
    //-
    private Context mctx;
    //-
    private ListViewManager lvwReferencias;
    //-
    private Button butOk;
    private Button butCancelar;
    //-
    private onSelReferenciaListener mSelReferenciaListener = null;
    //-
    public void setonSelReferenciaListenerListener(onSelReferenciaListener listener)
    {
        this.mSelReferenciaListener = listener;
    }
    //-
    public dlg_SelRef(Context context, String pFicheiro, String pArmazem, String pLocal, String pCodigo, String pOrigem) {
        this(context, pFicheiro, pArmazem, pLocal, pCodigo, pOrigem, "", "");
    }
    //-
    public dlg_SelRef(Context context, String pFicheiro, String pArmazem, String pLocal, String pCodigo, String pOrigem, String pFiltros, String pCampos) {
        super(context);
        mctx = context;
        //-
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //-
        setContentView(R.layout.dlg_selref);
        Funcoes.void_SizeDialog_Perc(mctx, this, 0.80f, 1.0f);
        //-
        setCancelable(false);
        //-
        //-
        butOk = (Button)findViewById(R.id.butOk);
        butOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //-
                if (lvwReferencias._getSelectedRecordIndex()==-1)
                {
                    Toast.makeText(mctx, "Não selecionou o registo!", Toast.LENGTH_SHORT).show();
                    return;
                }
                //-
                dismiss();
                //-
                if (mSelReferenciaListener != null)
                {
                    // The Fornecedor argument is read from the "Fornece" column; the
                    // ProdutosInventario query aliases its Fornecedor column to that name, so all
                    // three sources return the same column names.
                    mSelReferenciaListener.onSelReferencia(true,
                            lvwReferencias._getStringColumnValue("Estacao"),
                            lvwReferencias._getStringColumnValue("Sexo"),
                            lvwReferencias._getStringColumnValue("Referencia"),
                            lvwReferencias._getStringColumnValue("Modelo"),
                            lvwReferencias._getStringColumnValue("Cor"),
                            lvwReferencias._getStringColumnValue("Tamanho"),
                            lvwReferencias._getStringColumnValue("Comprimento"),
                            lvwReferencias._getStringColumnValue("Fornece"));
                }
            }
        });
        //-
        butCancelar = (Button)findViewById(R.id.butCancelar);
        butCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //-
                dismiss();
                //-
                if (mSelReferenciaListener != null)
                {
                    // Cancel sends empty strings rather than nulls, so the listener can use the
                    // values without null checks.
                    mSelReferenciaListener.onSelReferencia(false, "", "", "", "", "", "", "", "");
                }
            }
        });
        //-
        lvwReferencias = (ListViewManager)findViewById(R.id.lvwSelRef);
        // The first argument of each column is the result-set column name that the OK handler
        // passes to _getStringColumnValue; the second is the header text.
        lvwReferencias._addColumn(new ListViewColumn("Estacao", MainMod.EMP_NomeEstacao, 100, 0,0,"", 0));
        lvwReferencias._addColumn(new ListViewColumn("Sexo", MainMod.EMP_NomeSexo, 100, 0,0,"", 0));
        lvwReferencias._addColumn(new ListViewColumn("Referencia", MainMod.EMP_NomeReferencia, 100, 0,0,"", 0));
        lvwReferencias._addColumn(new ListViewColumn("Modelo", MainMod.EMP_NomeModelo, 100, 0,0,"", 0));
        lvwReferencias._addColumn(new ListViewColumn("Cor", MainMod.EMP_NomeCor, 100, 0,0,"", 0));
        lvwReferencias._addColumn(new ListViewColumn("Tamanho", MainMod.EMP_NomeTamanho, 100, 0,0,"", 0));
        lvwReferencias._addColumn(new ListViewColumn("Comprimento", MainMod.EMP_NomeComprimento, 100, 0,0,"", 0));
        lvwReferencias._addColumn(new ListViewColumn("Fornece", "Fornecedor", 100, 0,0,"", 0));
        //--
        lvwReferencias._setPermanentSelector(true);
        lvwReferencias._setFieldForRecordID("");
        lvwReferencias._setDbName(pFicheiro);
        //-
        StringBuilder sb;
        sb = new StringBuilder();
        //-
        if (pOrigem.toLowerCase().equals("movproduto")) {
            sb.append("Select distinct MovProduto.Estacao, MovProduto.Sexo, MovProduto.Referencia, MovProduto.Modelo, MovProduto.Cor, MovProduto.Tamanho, MovProduto.Comprimento, MovProduto.Fornece ");
            sb.append("from MovProduto ");
            sb.append(pFiltros);
            sb.append("Where MovProduto.Codigo=? and MovProduto.Armazem=? and MovProduto.Localizacao=? ");
            sb.append(pCampos);
            sb.append("Order By MovProduto.Estacao, MovProduto.Sexo, MovProduto.Referencia, MovProduto.Modelo, MovProduto.Cor, MovProduto.Tamanho, MovProduto.Comprimento, MovProduto.Fornece ");
        }
        else if (pOrigem.toLowerCase().equals("produtosinventario")) {
            sb.append("Select distinct ProdutosInventario.Estacao, ProdutosInventario.Sexo, ProdutosInventario.Referencia, ProdutosInventario.Modelo, ProdutosInventario.Cor, ProdutosInventario.Tamanho, ProdutosInventario.Comprimento, ProdutosInventario.Fornecedor as Fornece ");
            sb.append("from ProdutosInventario ");
            sb.append(pFiltros);
            sb.append("Where ProdutosInventario.Codigo=? and ProdutosInventario.Armazem=? and ProdutosInventario.Localizacao=? ");
            sb.append(pCampos);
            sb.append("Order By ProdutosInventario.Estacao, ProdutosInventario.Sexo, ProdutosInventario.Referencia, ProdutosInventario.Modelo, ProdutosInventario.Cor, ProdutosInventario.Tamanho, ProdutosInventario.Comprimento, ProdutosInventario.Fornecedor ");
        }
        else if (pOrigem.toLowerCase().equals("forlinenc")) {
            sb.append("Select distinct ForLinEnc.Estacao, ForLinEnc.Sexo, ForLinEnc.Referencia, ForLinEnc.Modelo, ForLinEnc.Cor, ForLinEnc.Tamanho, ForLinEnc.Comprimento, ForLinEnc.Fornece ");
            sb.append("from ForLinEnc ");
            sb.append(pFiltros);
            // Unlike the other two sources, this table is matched on CodProduto and also accepts
            // rows whose Armazem or Localizacao is empty.
            sb.append("Where ForLinEnc.CodProduto=? and (ForLinEnc.Armazem=? or ForLinEnc.Armazem='') and (ForLinEnc.Localizacao=? or ForLinEnc.Localizacao='') ");
            sb.append(pCampos);
            sb.append("Order By ForLinEnc.Estacao, ForLinEnc.Sexo, ForLinEnc.Referencia, ForLinEnc.Modelo, ForLinEnc.Cor, ForLinEnc.Tamanho, ForLinEnc.Comprimento, ForLinEnc.Fornece ");
        }
        //-
        lvwReferencias._setSQLWherePars(new String[]{pCodigo, pArmazem, pLocal});
        lvwReferencias._setSQLStatement(sb.toString());
        lvwReferencias._setCabHeight(50);
        lvwReferencias._setRowHeight(50);
        // Runs last, after the columns, database name, statement and parameters are all set.
        lvwReferencias._Load();
    }
    //-
}
