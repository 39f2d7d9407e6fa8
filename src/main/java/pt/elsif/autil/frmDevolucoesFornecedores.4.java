package pt.elsif.autil;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class frmDevolucoesFornecedores extends Activity
{

    Context m_ctx;
    EditText txtProduto;
    TextView tvDescricao;
    private boolean mValidadandoPro;
    LinearLayout lo_SerialNumber;
    EditText txtSerialNumber;
    Valor evalPreco;
    Valor evalPVP;
    Valor evalQuantidade;
    Valor evalD1;
    Valor evalD2;
    Valor evalD3;
    Button butFornecedores;
    Button butIvaCompras;
    Esel eselLote;

    ImageButton butMedic;

    MCPreco_RetVal mMedicMargens;

    EToggleButton chkLancaRapido;

    ImageButton butGravar;

    RelativeLayout m_lo_Lote;

    CarregaLotes ceselLotes;

    RegistoTabela_OL m_fornecedor;

    RegistoTabela_OL m_cliente;

    /**
     * This text is appended to the missing-product alert after passing through
     * MainMod.FiltraMsgExcep.
     */
    private String lastErrorMsg = "";

    /**
     * Every DB_Transf in this form opens this same local database file.
     */
    private String m_tempdb3Name_1 = "AUtilOnlineTransf_vp.db";

    private ConteudoCodBarras mConteudoCodBarras = null;
    Produto_OL m_produto = null;

    /**
     * This task loads the product from the local transfer database in the background. It then
     * fills the form on the UI thread, and mValidadandoPro marks the run in progress.
     */
    private class LoadDadosProduto extends AsyncTask <Void, Void, Produto_OL>
    {
        String mgrupo ="";
         String mfamilia="";
        String msubfamilia="";
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            mValidadandoPro = true;
        }
        @Override
        protected Produto_OL doInBackground ( Void ... params )

        {
            Produto_OL prod=null;


            // This connection serves both queries and the margin lookup below. It is closed only
            // after all three, at the end of doInBackground.
            DB_Transf db_transf = new DB_Transf( m_ctx, m_tempdb3Name_1 );
            db_transf.open();
            SQLiteDatabase sqlDB = db_transf.Database();

            // Only the first row of Produtos is read. If the table is empty, prod stays null and
            // onPostExecute shows the blocked-product alert.
            String sqlcabdocs = "Select * from Produtos ";
            Cursor c = sqlDB.rawQuery ( sqlcabdocs, null );
            if ( c != null )
            {
                String codarm= "";
                if ( c.moveToNext() )
                {
                    prod= new Produto_OL();

                    prod.Codigo = c.getString ( c.getColumnIndex ( "Codigo" ) );
                    codarm = prod.Codigo;
                    prod.Descricao = c.getString ( c.getColumnIndex ( "Descricao" ) );
                    prod.IvaTabVenda = c.getString ( c.getColumnIndex ( "IvaTabVenda" ) );
                    prod.IvaTaxaVenda = c.getDouble ( c.getColumnIndex ( "IvaTaxaVenda" ) );
                    prod.IvaIncluido = c.getInt ( c.getColumnIndex ( "IvaIncluido" ) );
                    prod.TipoProduto = c.getString ( c.getColumnIndex ( "TipoProduto" ) );
                    prod.Lote = c.getString ( c.getColumnIndex ( "Lote" ) );
                    prod.PrecoVenda = c.getDouble ( c.getColumnIndex ( "PrecoVenda" ) );
                    prod.PrecoVendaSemIva = c.getDouble ( c.getColumnIndex ( "PrecoVendaSemIva" ) );
                    prod.PrecoVenda1 = c.getDouble ( c.getColumnIndex ( "PrecoVenda1" ) );
                    prod.PrecoVenda2 = c.getDouble ( c.getColumnIndex ( "PrecoVenda2" ) );
                    prod.PrecoVenda3 = c.getDouble ( c.getColumnIndex ( "PrecoVenda3" ) );
                    prod.PrecoVenda4 = c.getDouble ( c.getColumnIndex ( "PrecoVenda4" ) );
                    prod.PrecoVenda5 = c.getDouble ( c.getColumnIndex ( "PrecoVenda5" ) );
                    prod.PrecoVenda6 = c.getDouble ( c.getColumnIndex ( "PrecoVenda6" ) );
                    prod.PrecoVenda7 = c.getDouble ( c.getColumnIndex ( "PrecoVenda7" ) );
                    prod.PrecoLote = c.getDouble ( c.getColumnIndex ( "PrecoLote" ) );
                    prod.PrecoEmPromocao = c.getString ( c.getColumnIndex ( "PrecoEmPromocao" ) );
                    prod.DescontoEmPromocao = c.getString ( c.getColumnIndex ( "DescontoEmPromocao" ) );
                    prod.Desconto1 = c.getDouble ( c.getColumnIndex ( "Desconto1" ) );
                    prod.Desconto2 = c.getDouble ( c.getColumnIndex ( "Desconto2" ) );
                    prod.Desconto3 = c.getDouble ( c.getColumnIndex ( "Desconto3" ) );
                    prod.MaxDesconto1 = c.getDouble ( c.getColumnIndex ( "MaxDesconto1" ) );
                    prod.MaxDesconto2 = c.getDouble ( c.getColumnIndex ( "MaxDesconto2" ) );
                    prod.MaxDesconto3 = c.getDouble ( c.getColumnIndex ( "MaxDesconto3" ) );
                    prod.UnidadeVenda = c.getString ( c.getColumnIndex ( "UnidadeVenda" ) );
                    prod.Vendedor = c.getString ( c.getColumnIndex ( "Vendedor" ) );
                    prod.SAFT_SerialNumber = c.getString ( c.getColumnIndex ( "SAFT_SerialNumber" ) );
                    prod.SAFT_SerialNumberT = c.getString ( c.getColumnIndex ( "SAFT_SerialNumberT" ) );
                    prod.LoteDataFabrico = c.getString ( c.getColumnIndex ( "LoteDataFabrico" ) );
                    prod.LoteDataValidade = c.getString ( c.getColumnIndex ( "LoteDataValidade" ) );
                    prod.ProdutoDiversos = c.getInt ( c.getColumnIndex ( "ProdutoDiversos" ) );
                    prod.ProdutoOutUni = c.getInt ( c.getColumnIndex ( "ProdutoOutUni" ) );
                    prod.OutUniDefault = c.getString ( c.getColumnIndex ( "OutUniDefault" ) );
                    prod.ProdutoServicos = c.getInt ( c.getColumnIndex ( "ProdutoServicos" ) );
                    prod.ClienteIRS = c.getInt ( c.getColumnIndex ( "ClienteIRS" ) );
                    prod.ClienteIRSTaxa = c.getInt ( c.getColumnIndex ( "ClienteIRSTaxa" ) );
                    prod.PrecoCompra = c.getInt ( c.getColumnIndex ( "PrecoCompra" ) );
                    prod.PrecoCusto = c.getInt ( c.getColumnIndex ( "PrecoCusto" ) );
                    prod.DescontoPromocaoValor = c.getInt ( c.getColumnIndex ( "DescontoPromocaoValor" ) );
                    prod.ProdutoComposicao = c.getInt ( c.getColumnIndex ( "ProdutoComposicao" ) );
                    prod.ProdutoPreco = c.getInt ( c.getColumnIndex ( "ProdutoPreco" ) );
                    prod.InibirMensagemAviso = c.getInt ( c.getColumnIndex ( "InibirMensagemAviso" ) );
                    prod.FormulaLote = c.getInt ( c.getColumnIndex ( "FormulaLote" ) );
                    prod.ControlaDataValidade_Fabrico = c.getInt ( c.getColumnIndex ( "ControlaDataValidade_Fabrico" ) );
                    prod.Movimenta = c.getInt ( c.getColumnIndex ( "Movimenta" ) );
                    prod.Movimenta_ClienteProdutos = c.getInt ( c.getColumnIndex ( "Movimenta_ClienteProdutos" ) );
                    prod.CodBarras_ActivaQuant = c.getInt ( c.getColumnIndex ( "CodBarras_ActivaQuant" ) );
                    prod.CodBarras_Quant = c.getDouble ( c.getColumnIndex ( "CodBarras_Quant" ) );
                    prod.Medic = c.getInt ( c.getColumnIndex ( "Medic" ) );
                    prod.DispositivoMedic = c.getInt ( c.getColumnIndex ( "DispositivoMedic" ) );
                    prod.DispositivoMedicRepeteSerie = c.getInt ( c.getColumnIndex ( "DispositivoMedicRepeteSerie" ) );
                    // ProdutoReferencias is set to 0 rather than read from the table.
                    prod.ProdutoReferencias = 0;
                    prod.MultiplosUnidade = c.getDouble ( c.getColumnIndex ( "MultiplosUnidade" ) );

                    prod.DescontoCompra1 = c.getDouble ( c.getColumnIndex ( "DescontoCompra1" ) );
                    prod.DescontoCompra2 = c.getDouble ( c.getColumnIndex ( "DescontoCompra2" ) );
                    prod.DescontoCompra3 = c.getDouble ( c.getColumnIndex ( "DescontoCompra3" ) );
                    prod.PVP= c.getDouble ( c.getColumnIndex ( "PVP" ) );
                    prod.Preco = c.getDouble ( c.getColumnIndex ( "Preco" ) );

                    prod.Localizacao = c.getString ( c.getColumnIndex ( "Localizacao" ) );


                    prod.IvaTabCompra = c.getString ( c.getColumnIndex ( "IvaTabCompra" ) );
                    prod.IvaTabCompraDescricao = c.getString ( c.getColumnIndex ( "IvaTabCompraDesc" ) );
                    prod.ForneceExterno = c.getString ( c.getColumnIndex ( "ForneceExterno" ) );
                    prod.ForneceExternoDescricao = c.getString ( c.getColumnIndex ( "ForneceExternoDescricao" ) );

                    prod.Medic_AplicaMCF = c.getInt ( c.getColumnIndex ( "Medic_AplicaMCF" ) );
                    prod.Medic_AplicaMC = c.getInt ( c.getColumnIndex ( "Medic_AplicaMC" ) );
                    prod.Medic_Guarda_MC = c.getInt ( c.getColumnIndex ( "Medic_Guarda_MC" ) );
                    prod.Medic_Guarda_MCF = c.getInt ( c.getColumnIndex ( "Medic_Guarda_MCF" ) );
                    prod.PrecoPromoCli = c.getDouble ( c.getColumnIndex ( "PrecoPromoCli" ) );
                    prod.Desconto1PromoCli = c.getDouble ( c.getColumnIndex ( "Desconto1PromoCli" ) );
                    prod.Desconto2PromoCli = c.getDouble ( c.getColumnIndex ( "Desconto2PromoCli" ) );
                    prod.Desconto3PromoCli = c.getDouble ( c.getColumnIndex ( "Desconto3PromoCli" ) );
                    prod.Medic_RetiraIvaCompras = c.getInt ( c.getColumnIndex ( "Medic_RetiraIvaCompras" ) );
                    prod.IvaTaxaCompra = c.getDouble ( c.getColumnIndex ( "IvaTaxaCompra" ) );

                    new Produto_OL();

                    // Margins are computed only for Medic products, and only when a supplier is
                    // already set. Otherwise mMedicMargens keeps whatever value it had before. The
                    // call must stay before db_transf.close(), because it reuses the open
                    // database.
                    if ( prod.Medic == 1 )
                    {
                        if ( m_fornecedor != null )
                        {
                            mMedicMargens = MedicMC_OL.MC_Preco_cur ( m_ctx, "F", m_fornecedor.Codigo, prod.Codigo, prod.PrecoVenda, false, false, db_transf.Database(), null );

                        }
                    }
                }
                else
                {
                    prod= null;
                }
                c.close();

                // Only the first supplier row is used. Its Grupo, Familia and SubFamilia fill the
                // supplier built in onPostExecute. With no row, all three stay empty strings.
                String sqlgetcli = "Select * from Fornecedores";

                Cursor c1 = db_transf.Database().rawQuery ( sqlgetcli, null );
                if ( c1 != null )
                {
                    if ( c1.moveToFirst() )
                    {
                        mgrupo = c1.getString(c1.getColumnIndex("Grupo"));
                        mfamilia = c1.getString(c1.getColumnIndex("Familia"));
                        msubfamilia = c1.getString(c1.getColumnIndex("SubFamilia"));

                    }
                    c1.close();
                }



            }

            db_transf.close();

            return prod;

        }

        @Override
        protected void onPostExecute ( Produto_OL prod )
        {
            super.onPostExecute ( prod );

            // m_produto is replaced before any check, so a null or rejected product still
            // overwrites the previous one.
            m_produto = prod;

            if ( prod == null )
            {
                VibraSounds.Play_Fail ( m_ctx );
                new Alert ( m_ctx ).ShowInfoAlert ( "Atenção", "Produto bloqueado!\n", "OK" ).show();

                LimpaProduto();
                txtProduto.requestFocus();

                // This return and the ones after the Movimenta checks leave before the end of the
                // method. On those paths mValidadandoPro stays true and the keyboard is not
                // closed.
                return;
            }

            boolean isLote = false;
            if ( prod.TipoProduto.equals ( "L" ) )
            {
                isLote = true;
            }
            // Barcode lot and serial handling is set from the product before the Movimenta checks
            // run. TipoProduto "L" is passed as 1 and anything else as 0.
            MainMod.SetLoteNS_CodBarras ( mConteudoCodBarras, prod.DispositivoMedic, isLote ? 1 : 0 );

            evalQuantidade.getValor();

            if ( prod == null )
            {
                VibraSounds.Play_Fail ( m_ctx );
                Alert a = new Alert ( m_ctx );
                a.ShowInfoAlert ( "Atenção", "Produto Inexistente ou sem movimento no armazem selecionado!\n" + MainMod.FiltraMsgExcep ( lastErrorMsg ), "OK" ).show();

                a.setOnRetAlertListener ( new Alert.RetAlertListener()
                {
                    @Override
                    public void RetAlert ( Context ctx, int btn_id, String titulo, String msg, String tag )
                    {
                        LimpaProduto();
                        txtProduto.requestFocus();
                    }
                });

            }
            else
            {
                // Movimenta is checked before Movimenta_ClienteProdutos, so a product failing both
                // gets the blocked message.
                if ( prod.Movimenta == 0 )
                {
                    VibraSounds.Play_Fail ( m_ctx );
                    new Alert ( m_ctx ).ShowInfoAlert ( "Atenção", "Produto bloqueado!\n", "OK" ).show();

                    LimpaProduto();
                    txtProduto.requestFocus();

                    return;
                }

                if ( prod.Movimenta_ClienteProdutos == 0 )
                {
                    VibraSounds.Play_Fail ( m_ctx );
                    new Alert ( m_ctx ).ShowInfoAlert ( "Atenção", "Não pode movimentar este produto para este cliente!\n", "OK" ).show();

                    LimpaProduto();
                    txtProduto.requestFocus();

                    return;
                }

                txtProduto.setText ( prod.Codigo );
                tvDescricao.setText ( prod.Descricao );


                // The supplier always comes from the product's ForneceExterno. The button is
                // disabled so it cannot be changed, and m_fornecedor is replaced with this record.
                RegistoTabela_OL forne = new RegistoTabela_OL();
                forne.Codigo = prod.ForneceExterno;
                forne.Descricao = prod.ForneceExternoDescricao;

                forne.Grupo= mgrupo;
                forne.Familia= mfamilia;
                forne.Subfamilia= msubfamilia;


                butFornecedores.setTag ( forne );
                butFornecedores.setText ( forne.Codigo + " - " + forne.Descricao );
                butFornecedores.setEnabled( false );

                m_fornecedor = forne;

                // The client is written to the local database only when one is set. A null
                // m_cliente is skipped here.
                if (m_cliente != null) {
                    SaveTerceiroDB("C", m_cliente);
                }

                evalPreco.setValor(prod.Preco);
                evalPVP.setValor(prod.PVP);
                evalD1.setValor(prod.DescontoCompra1 );
                evalD2.setValor(prod.DescontoCompra2 );
                evalD3.setValor(prod.DescontoCompra3 );

                Iva iva = new Iva();
                iva.Codigo = prod.IvaTabCompra;
                iva.Taxa = prod.IvaTaxaCompra;
                iva.Descricao = prod.IvaTabCompraDescricao;

                butIvaCompras.setTag(iva);
                butIvaCompras.setText(iva.Codigo + " - " + iva.Descricao);
                // An empty purchase IVA code shows a prompt instead of " - ".
                if (iva.Codigo.trim().length() == 0)
                    butIvaCompras.setText("Clique para selecionar o Iva Compras");


                // Only products marked "NoLanca" show the serial field. A serial read from the
                // barcode is filled in; otherwise focus moves to the empty field.
                if ( prod.SAFT_SerialNumber.equals ( "NoLanca" ))
                {

                    if (mConteudoCodBarras != null)
                    {
                        if (mConteudoCodBarras.getNumSerie().trim().length() > 0) {
                            txtSerialNumber.setText(mConteudoCodBarras.getNumSerie());
                        }
                        else
                        txtSerialNumber.requestFocus();
                    }
                    else
                        txtSerialNumber.requestFocus();

                    lo_SerialNumber.setVisibility( View.VISIBLE );

                }
                else
                    lo_SerialNumber.setVisibility( View.GONE );



                   if ( mConteudoCodBarras != null )
                {
                    // The lot lookup applies only when the barcode carried a lot and the product's
                    // Lote flag is "1". In every other case the lot panel follows the Lote flag
                    // alone.
                    if ( mConteudoCodBarras.getLote().trim().length() > 0 && prod.Lote.trim().equals ( "1" ))
                    {

                        //se existir lote avança, senão cria...
                        DB_Transf db_transf = new DB_Transf ( m_ctx, m_tempdb3Name_1 );
                        db_transf.open();

                        String sql="select * from TabLotes Where Codigo=?";
                        Cursor c = db_transf.Database().rawQuery ( sql, new String[]{ mConteudoCodBarras.getLote() } );
                        boolean encontrou = false;
                        if ( c!= null )
                        {
                            if ( c.moveToFirst() )
                                encontrou = true;
                            c.close();
                        }

                        db_transf.close();

                        Alert a = new Alert( m_ctx );
                        // The listener is attached first but only fires when the lot is missing.
                        // An existing lot goes straight to loading the lot list.
                        a.setOnRetAlertListener( new Alert.RetAlertListener()
                        {
                            @Override
                            public void RetAlert ( Context ctx, int but_id, String titulo, String msg, String tag )
                            {

                                // Button id 1 clears the product and nothing is created. Any other
                                // id inserts the lot and then loads the lot list.
                                if ( but_id == 1 )
                                {
                                    LimpaProduto();

                                        return;


                                }
                                else
                                {
                                        String data_fabrico = mConteudoCodBarras.getDataFabrico();
                                        // A missing fabrication date defaults to today. A missing
                                        // validity date defaults to 2100-12-31, and that default
                                        // is written back into mConteudoCodBarras.
                                        if ( data_fabrico.trim().length() == 0 )
                                        data_fabrico = Funcoes.getCurrentDateAMD();

                                        if ( mConteudoCodBarras.getDataValidade().trim().length() == 0 )
                                        mConteudoCodBarras.setDataValidade ( "2100-12-31" );

                                        //cria lote;
                                        DB_Transf db_transf = new DB_Transf ( m_ctx, m_tempdb3Name_1 );
                                        db_transf.open();

                                        ContentValues nv = new ContentValues();
                                        // The lot code is used as both Codigo and Descricao, tied
                                        // to this product's code.
                                        nv.put ( "Codigo", mConteudoCodBarras.getLote() );
                                        nv.put ( "Descricao", mConteudoCodBarras.getLote() );
                                        nv.put ( "Produto", prod.Codigo );
                                        nv.put ( "DataValidade", mConteudoCodBarras.getDataValidade() );
                                        nv.put ( "DataFabrico", data_fabrico );

                                        db_transf.Insert ( "TabLotes", nv );

                                        db_transf.close();

                                        m_lo_Lote.setVisibility( View.VISIBLE );
                                        ceselLotes = new CarregaLotes ( prod );
                                        ceselLotes.Carrega();


                                }
                            }
                        } );

                        // encontrou is true only if TabLotes already has a row with the barcode
                        // lot code.
                        if ( encontrou == false )
                        {
                            a.Show2ButtonAlert ( "Lote", "O lote " + mConteudoCodBarras.getLote() + " não existe!", "Cancelar", "Criar lote e continuar" );
                        }
                        else
                        {
                            m_lo_Lote.setVisibility( View.VISIBLE );
                            ceselLotes = new CarregaLotes ( prod );
                            ceselLotes.Carrega();
                        }



                    }
                    else
                    {
                        if ( prod.Lote.trim().equals ( "1" ) )
                        {
                            m_lo_Lote.setVisibility( View.VISIBLE );
                            ceselLotes = new CarregaLotes ( prod );
                            ceselLotes.Carrega();

                        }
                        else
                        {
                            // Hiding the lot panel also clears the lot selector, so no earlier lot
                            // stays selected for a product without lots.
                            m_lo_Lote.setVisibility( View.GONE );
                            eselLote.SetLista ( "","","" );
                        }
                    }
                }
                else
                {
                    if ( prod.Lote.trim().equals ( "1" ) )
                    {
                        m_lo_Lote.setVisibility( View.VISIBLE );
                        ceselLotes = new CarregaLotes ( prod );
                        ceselLotes.Carrega();

                    }
                    else
                    {
                        eselLote.SetLista ( "","","" );
                        m_lo_Lote.setVisibility( View.GONE );
                    }
                }

                    // The medic button follows Medic_AplicaMCF only. The Medic flag used for
                    // margins above does not affect it.
                    if ( prod.Medic_AplicaMCF == 1 )
                    {
                        butMedic.setEnabled( true);
                    }
                    else
                    {
                        butMedic.setEnabled( false );
                    }

                //ter atenção ao gravar sem lotes...
                if ( !prod.Lote.equals ( "1" ))
                {
                    CheckMargensMovProduto_Syn( prod.Codigo, "", m_fornecedor.Codigo, m_cliente.Codigo );

                    // With quick launch on, a product without lots is saved right away, with no
                    // further input.
                    if ( chkLancaRapido.isChecked())
                    {
                        butGravar.performClick();
                    }
                }


                if (!(chkLancaRapido.isChecked()))
                    butGravar.setEnabled(true);
            }

            // Reached only when no early return ran, so it follows a product that was accepted or
            // was null.
            MainMod.FechaTeclado ( m_ctx, txtProduto );
            butGravar.setEnabled(true);

            // The flag is cleared only here, at the end of the full path.
            mValidadandoPro = false;
        }
    }


}
