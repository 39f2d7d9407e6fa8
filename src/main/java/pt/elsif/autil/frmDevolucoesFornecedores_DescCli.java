/*
 * A full-screen dialog where the user sets a client price and three percentage discounts for a
 * product, then hands them to a listener. ShowDialog loads the product and context, and Show1 then
 * displays the dialog or confirms it at once. A price change on a product with Medic 1 starts
 * SetMedicMC_Cli to recompute the margin, and the margins button opens an editor whose confirmed
 * result also replaces mValAct. Both paths share mRecalcSeq, so only the newest margin is kept.
 * Continue is disabled while a recalculation is pending.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

public class frmDevolucoesFornecedores_DescCli extends Dialog {
    Valor evalPVP;
    Valor evalD1;
    Valor evalD2;
    Valor evalD3;
    ImageButton butMargens;
    Button butContinuar;
    Button butCancelar;
    private DialogClosedListener mOnClose = null;
    private Produto_OL mproduto;
    private boolean mchkLancaRap = false;
    // referência interna
    private frmDevolucoesFornecedores_DescCli thisInstance = null;
    private String mclientetrocas = "";
    /**
     * Built in the constructor, so Continue has a curValorMargem to read before any recalculation
     * or margin edit.
     */
    private MCPreco_RetVal mValAct = null;
    private Context mctx;
    private String mtempdb3Name_1 = "";
    private String mcliente = "";
    private String marmazem = "";
    private String mlote = "";
    private double mquant = 0;
    /**
     * Raised by every margin-editor confirmation and every recalculation start. A background
     * result is applied only if the counter has not moved since that task began. Example: two
     * quick price edits start tasks 1 and 2; if task 1 finishes after task 2 started, 1 != 2 and
     * its result is dropped.
     */
    private int mRecalcSeq = 0;

    public frmDevolucoesFornecedores_DescCli(Context _ctx) {
        super(_ctx);

        mctx = _ctx;

        // Back cannot close the dialog, so every close goes through Continue or Cancel and reaches
        // the listener.
        setCancelable(false);

        mValAct = new MCPreco_RetVal();

        this.setContentView(R.layout.frmdevolucoes_fornecedores_dcli);

        // The context must be an Activity for this cast; the window then takes the full display
        // size.
        DisplayMetrics met = Funcoes.GetDisplayMetrics((Activity) mctx);
        this.getWindow().setLayout(met.widthPixels, met.heightPixels);

        thisInstance = this;

        evalPVP = (Valor) findViewById(R.id.frmdevolucoes_fornecedores_dcli_evalPreco);
        evalPVP.setEditOnAlert(true);
        evalPVP.setOnValorChangedListener(new Valor.onValorChangedListener() {
            @Override
            public void onValorChanged(View _view) {
                // Recalculation runs only for products with Medic 1 and a client set.
                if (mproduto != null && mproduto.Medic == 1 && mcliente != null) {
                    new SetMedicMC_Cli().execute();
                }

            }
        });

        evalD1 = (Valor) findViewById(R.id.frmdevolucoes_fornecedores_dcli_evalDesconto1);

        evalD2 = (Valor) findViewById(R.id.frmdevolucoes_fornecedores_dcli_evalDesconto2);

        evalD3 = (Valor) findViewById(R.id.frmdevolucoes_fornecedores_dcli_evalDesconto3);

        butMargens = (ImageButton) findViewById(R.id.frmdevolucoes_fornecedores_dcli_butMedic);
        butMargens.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                frmMargemComercial_Edit_OL frmmc = new frmMargemComercial_Edit_OL(mctx);
                frmmc.SetOnDialogClosedListener(new frmMargemComercial_Edit_OL.DialogClosedListener() {
                    @Override
                    public void DialogClosed(int result, MCPreco_RetVal valact) {
                        if (result == 1) {
                            // foi confirmado
                            mRecalcSeq++;
                            mValAct = valact;
                            // A pending recalculation had disabled Continue, and its onPostExecute
                            // will now skip re-enabling it, so it is enabled here.
                            butContinuar.setEnabled(true);
                        }

                    }
                });
                // Reads mproduto.Codigo, so ShowDialog must have set a product first; the editor
                // starts from the current price and margin state.
                frmmc.ShowDialog(mtempdb3Name_1, mclientetrocas,MainMod.GetUtilizadorFromLogin(mctx, MainMod.Utilizador), "C", mcliente,
                        mproduto.Codigo,
                        mlote,
                        evalPVP.getValor(), false, mValAct);
            }
        });

        butContinuar = (Button) findViewById(R.id.frmdevolucoes_fornecedores_dcli_butContinuar);
        butContinuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // verificar se o valor dos descontos não é negatvo ou superiores a 100%
                if (evalD1.getValor() < 0) {
                    evalD1.setValor(0);
                    new Alert(mctx).ShowInfoAlert("Atenção", "Os descontos não podem ser negativos!", "Ok");
                    return;
                }
                if (evalD1.getValor() > 100) {
                    evalD1.setValor(0);
                    new Alert(mctx).ShowInfoAlert("Atenção", "Os descontos não podem ser superiores a 100% !", "Ok");
                    return;
                }
                if (evalD2.getValor() < 0) {
                    evalD2.setValor(0);
                    new Alert(mctx).ShowInfoAlert("Atenção", "Os descontos não podem ser negativos!", "Ok");
                    return;
                }
                if (evalD2.getValor() > 100) {
                    evalD2.setValor(0);
                    new Alert(mctx).ShowInfoAlert("Atenção", "Os descontos não podem ser superiores a 100% !", "Ok");
                    return;
                }
                if (evalD3.getValor() < 0) {
                    evalD3.setValor(0);
                    new Alert(mctx).ShowInfoAlert("Atenção", "Os descontos não podem ser negativos!", "Ok");
                    return;
                }
                if (evalD3.getValor() > 100) {
                    evalD3.setValor(0);
                    new Alert(mctx).ShowInfoAlert("Atenção", "Os descontos não podem ser superiores a 100% !", "Ok");
                    return;
                }

                if (evalPVP.getValor() < 0) {
                    evalPVP.setValor(0);
                    new Alert(mctx).ShowInfoAlert("Atenção", "O preço de venda não pode ser negativo!", "Ok");
                    return;
                }

                double cv = 0.0;
                // The price returned is the entered price plus the margin amount; for example
                // 10.00 with curValorMargem 1.50 gives 11.50, with the discounts passed as
                // entered.
                cv = evalPVP.getValor() + mValAct.curValorMargem;
                if (mOnClose != null) {
                    mOnClose.DialogClosed(1, mValAct, cv, evalD1.getValor(), evalD2.getValor(), evalD3.getValor());
                }
                // The listener runs before dismiss, while the dialog is still on screen.
                dismiss();
            }
        });

        butCancelar = (Button) findViewById(R.id.frmdevolucoes_fornecedores_dcli_butCancelar);
        butCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mOnClose != null) {
                    // Cancel passes the current margin state but zeros for the price and
                    // discounts.
                    mOnClose.DialogClosed(0, mValAct, 0.0, 0.0, 0.0, 0.0);
                }
                dismiss();
            }
        });

    }

    public void SetOnDialogClosedListener(DialogClosedListener _dialogClosedListener) {
        mOnClose = _dialogClosedListener;

    }

    /**
     * With the quick-launch flag, the dialog is never shown: Continue runs on the values
     * ShowDialog loaded. If a value fails validation, only the alert appears and the listener is
     * not called.
     */
    public void Show1() {
        if (mchkLancaRap == true) {
            butContinuar.performClick();
        } else {
            show();
        }
    }

    /**
     * Only stores the context and prefills the fields; it does not display anything, so Show1 is
     * called afterwards.
     */
    public void ShowDialog(String _tempdb3Name, String _clientetrocas, String _cliente,
                           Produto_OL _produto,
                           String _armazem,
                           double _quant,
                           String _lote,
                           boolean _chkLancaRap) {

        mclientetrocas = _clientetrocas;
        mlote = _lote;

        mtempdb3Name_1 = _tempdb3Name;
        mquant = _quant;
        marmazem = _armazem;
        mproduto = _produto;
        mcliente = _cliente;
        mchkLancaRap = _chkLancaRap;

        // The margins button state is changed only when the client differs from the exchange
        // client; otherwise it keeps its previous state.
        if (mproduto != null && !_clientetrocas.equals(_cliente)) {
            if (mproduto.Medic_AplicaMC == 1) {
                butMargens.setEnabled(true);
            } else
                butMargens.setEnabled(false);
        }

        if (mproduto != null) {
            if (mproduto.Medic_AplicaMC == 1) {
                evalPVP.setValor(mproduto.PrecoPromoCli);
            } else {
                evalPVP.setValor(mproduto.PrecoPromoCli);
            }

            // The discount fields start from the product's client promotional discounts.
            evalD1.setValor(mproduto.Desconto1PromoCli);
            evalD2.setValor(mproduto.Desconto2PromoCli);
            evalD3.setValor(mproduto.Desconto3PromoCli);
        }


    }

    /**
     * On confirm, _preco already includes the margin amount. Discounts are percentages from 0 to
     * 100.
     */
    public interface DialogClosedListener {
        // result: 1 para confirmado, 0 para cancelado
        void DialogClosed(int result, MCPreco_RetVal valact, double _preco, double _desc1, double _desc2, double _desc3);
    }

    // recalcula a margem comercial do cliente para o preço indicado
    private class SetMedicMC_Cli extends AsyncTask<Void, Void, MCPreco_RetVal> {
        /**
         * Inputs are copied on the UI thread in onPreExecute, so doInBackground does not read
         * views.
         */
        private double mPreco = 0;
        private String mProduto = "";
        private int mSeq = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mPreco = evalPVP.getValor();
            mProduto = mproduto.Codigo;
            // The pre-increment claims the newest sequence number. Continue stays disabled until
            // this result or a margin-editor confirmation arrives.
            mSeq = ++mRecalcSeq;
            butContinuar.setEnabled(false);
        }

        @Override
        protected MCPreco_RetVal doInBackground(Void... params) {
            // abrir a base dados temporária *************************************************************
            DB_Transf mdbext = new DB_Transf(mctx, mtempdb3Name_1);
            // Opens the temporary database named in ShowDialog for the calculation and closes it
            // before returning.
            mdbext.open();
            // The result replaces mValAct as a whole, including a value previously confirmed in the
            // margins dialog, so the latest price edit decides the margin used on Continue.
            MCPreco_RetVal valact = MedicMC_OL.MC_Preco_cur(mctx, "C", mcliente,
                    mProduto, mPreco,
                    false,
                    false,
                    mdbext.Database(), null);

            mdbext.close();

            return valact;
        }

        @Override
        protected void onPostExecute(MCPreco_RetVal valact) {
            // A stale result is ignored and leaves Continue disabled, because a newer task or the
            // margin editor owns the next update.
            if (mSeq == mRecalcSeq) {
                mValAct = valact;
                butContinuar.setEnabled(true);
            }
        }
    }

}
