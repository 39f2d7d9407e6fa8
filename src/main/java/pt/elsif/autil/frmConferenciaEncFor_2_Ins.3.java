package pt.elsif.autil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;

/**
 * This screen registers checked order lines. Validation runs as a chain of steps, each of which
 * may stop at a dialog and resume from its callback.
 */
public class frmConferenciaEncFor_2_Ins extends Activity {

    private Context mctx;
    private EditText txtProduto;
    private TextView tvDescProduto;
    private EditText txtSerialNumber;
    private LinearLayout loLote;
    private Esel eselLote;
    private Esel eselLocalizacao;
    private Esel eselArmazem;
    private Valor evalQuant;
    private ImageButton butLancar;
    private ArrayList<CEncomendaConferencia> mRecsConferir;
    private ArrayList<CEncomendaConferencia> mRecsConferidos;
    private ArrayList<CEncomendaConferencia> mRecsBase;
    private boolean mAllowRead = false;
    private CEncomendaConferencia mRecGravar;
    private Produto mPro;
    private ArrayList<CLotesReferencias> mLotesReferencias;
    private LinearLayout loSerialNumber;

    private void ValidaLancaProduto_1() {
        // Scanner reads stay blocked while this validation chain runs. Each exit path sets
        // mAllowRead back to true, either in an alert callback or directly.
        mAllowRead = false;
        if (mRecGravar.Produto.length() == 0) {
            Alert alert = new Alert(mctx);
            alert.setOnRetAlertListener(new Alert.RetAlertListener() {
                @Override
                public void RetAlert(Context ctx, int iRes, String Textbox1, String Textbox2, String Textbox3) {
                    butLancar.setEnabled(true);
                    mAllowRead = true;
                }
            });
            alert.ShowInfoAlert("Atenção","Não indicou o produto!", "Ok");
            return;
        }
        if (mPro.Lotes == 1) {
            mRecGravar.LoteC = eselLote.GetChave();
            mRecGravar.Pro_ControlaDataValidade_Fabrico = mPro.ControlaDataValidade_Fabrico;
            // Lot dates come from the first reference whose Lote equals the chosen key. If none
            // matches, the record keeps the dates it already had.
            if (mRecGravar.LoteC.trim().length() > 0) {
                for (CLotesReferencias rLoteRef : mLotesReferencias) {
                    if (rLoteRef.Lote.equals(mRecGravar.LoteC)) {
                        mRecGravar.LoteDataFabrico = rLoteRef.DataFabrico;
                        mRecGravar.LoteDataValidade = rLoteRef.DataValidade;
                        break;
                    }
                }
            }

            if (mRecGravar.LoteC.trim().length() == 0 ) {
                // An enabled button gets the alert and only reading is restored on close. A
                // disabled button is re-enabled here without any alert.
                if (butLancar.isEnabled()) {
                    Alert alert = new Alert(mctx);
                    alert.setOnRetAlertListener(new Alert.RetAlertListener() {
                        @Override
                        public void RetAlert(Context ctx, int iRes, String Textbox1, String Textbox2, String Textbox3) {
                            mAllowRead = true;
                        }
                    });
                    alert.ShowInfoAlert("Atenção", "Não indicou o lote!", "Ok");
                } else {
                    butLancar.setEnabled(true);
                    mAllowRead = true;
                }
                return;
            }
        }
        // The quantity is stored before it is checked, so a rejected value stays in mRecGravar.
        mRecGravar.Quantidade = evalQuant.getValor();

        mRecGravar.Localizacao = eselLocalizacao.GetChave();

        if (evalQuant.getValor() <= 0) {
            Alert alert = new Alert(mctx);
            alert.setOnRetAlertListener(new Alert.RetAlertListener() {
                @Override
                public void RetAlert(Context ctx, int iRes, String Textbox1, String Textbox2, String Textbox3) {
                    butLancar.setEnabled(true);
                    mAllowRead = true;
                }
            });
            alert.ShowInfoAlert("Atenção","A quantidade tem que ser positiva!", "Ok");
            return;
        }
        if (mPro.Referencias == 0) {
            if (!enquadraProNaEncomenda()) {
                String sMulti = "";
                // The multiples hint is added only when adjusting to the product's multiples would
                // change the typed quantity.
                if (Funcoes.Produto_MultiplosUnidade(mPro, mRecGravar.Quantidade) != mRecGravar.Quantidade)
                    sMulti = "\r\nTenha em consideração os múltiplos definidos na ficha do produto";

                Alert alert = new Alert(mctx);
                alert.setOnRetAlertListener(new Alert.RetAlertListener() {
                    @Override
                    public void RetAlert(Context ctx, int iRes, String Textbox1, String Textbox2, String Textbox3) {
                        butLancar.setEnabled(true);
                        mAllowRead = true;
                    }
                });
                alert.ShowInfoAlert("Atenção","Não foi possível enquadrar o produto na encomenda original!" + sMulti, "Ok");
                return;
            }
        } else {
            // When all reference fields are blank after concatenation, the user must pick one in
            // dlg_SelRef. The chain then resumes inside the listener, so this branch returns to
            // avoid calling ValidaLancaProduto_2 a second time.
            if ((mRecGravar.EstacaoC+mRecGravar.SexoC+mRecGravar.ReferenciaC+mRecGravar.ModeloC+mRecGravar.CorC+mRecGravar.TamanhoC+mRecGravar.ComprimentoC+mRecGravar.Fornece).trim().length() == 0) {
                dlg_SelRef dRef = new dlg_SelRef(mctx, MainMod.DB_EmpresaName, "", eselLocalizacao.GetChave(), mRecGravar.Produto, "forlinenc");
                dRef.setonSelReferenciaListenerListener(new dlg_SelRef.onSelReferenciaListener() {
                    @Override
                    public void onSelReferencia(boolean bSelRef, String estacao, String sexo, String ref, String modelo, String cor, String tamanho, String comprimento, String fornecedor) {
                        // When no reference is selected, this listener does nothing further.
                        if (bSelRef) {
                            mRecGravar.EstacaoC = estacao;
                            mRecGravar.SexoC = sexo;
                            mRecGravar.ReferenciaC = ref;
                            mRecGravar.ModeloC = modelo;
                            mRecGravar.CorC = cor;
                            mRecGravar.TamanhoC = tamanho;
                            mRecGravar.ComprimentoC = comprimento;
                            mRecGravar.Fornece = fornecedor;

                            if (!enquadraProNaEncomenda()) {
                                Alert alert = new Alert(mctx);
                                alert.setOnRetAlertListener(new Alert.RetAlertListener() {
                                    @Override
                                    public void RetAlert(Context ctx, int iRes, String Textbox1, String Textbox2, String Textbox3) {
                                        butLancar.setEnabled(true);
                                        mAllowRead = true;
                                    }
                                });
                                alert.ShowInfoAlert("Atenção","Não foi possível enquadrar o produto na encomenda original!", "Ok");
                                return;
                            }
                            ValidaLancaProduto_2();
                        }
                    }
                });
                dRef.show();
                return;
            } else {
                if (!enquadraProNaEncomenda()) {
                    Alert alert = new Alert(mctx);
                    alert.setOnRetAlertListener(new Alert.RetAlertListener() {
                        @Override
                        public void RetAlert(Context ctx, int iRes, String Textbox1, String Textbox2, String Textbox3) {
                            butLancar.setEnabled(true);
                            mAllowRead = true;
                        }
                    });
                    alert.ShowInfoAlert("Atenção","Não foi possível enquadrar o produto na encomenda original!", "Ok");
                    return;
                }
            }
        }

        ValidaLancaProduto_2();
    }

    /**
     * Each step only chains to the next. Dialog callbacks resume the chain at the step that
     * follows them.
     */
    private void ValidaLancaProduto_2() {
        ValidaLancaProduto_3();
    }

    private void ValidaLancaProduto_3() {
        ValidaLancaProduto_4();
    }

    /**
     * A record with blank warehouse and location matches the product at any place, but the loop
     * keeps looking. A record with both set matches only when it equals the selected location and
     * warehouse, and that ends the search.
     */
    private void ValidaLancaProduto_4() {
        boolean bExiste = false;
        for (CEncomendaConferencia rRecsConferir : mRecsConferir) {
            if (rRecsConferir.Produto.equals(mRecGravar.Produto)) {
                if (rRecsConferir.Armazem.equals("") && rRecsConferir.Localizacao.equals("")) {
                    bExiste = true;
                } else {
                    if(rRecsConferir.Localizacao.equals(eselLocalizacao.GetChave()) && rRecsConferir.Armazem.equals(eselArmazem.GetChave())) {
                        bExiste = true;
                        break;
                    }
                }
            }
        }

        // The base order records are consulted only when nothing is left to check. If some
        // unchecked records exist but none match, the base list is skipped.
        if (!bExiste && mRecsConferir.size() == 0) { // Sem registos por conferir, procura nos registos base da encomenda
            for (CEncomendaConferencia rRecsBase : mRecsBase) {
                if (rRecsBase.Produto.equals(mRecGravar.Produto)) {
                    if (rRecsBase.Armazem.equals("") && rRecsBase.Localizacao.equals("")) {
                        bExiste = true;
                    } else {
                        if (rRecsBase.Localizacao.equals(eselLocalizacao.GetChave()) && rRecsBase.Armazem.equals(eselArmazem.GetChave())) {
                            bExiste = true;
                            break;
                        }
                    }
                }
            }
        }

        if (!bExiste) {
            Alert alert = new Alert(mctx);
            alert.setOnRetAlertListener(new Alert.RetAlertListener() {
                @Override
                public void RetAlert(Context ctx, int iRes, String Textbox1, String Textbox2, String Textbox3) {
                    if (iRes == 1) {
                        ValidaLancaProduto_5();
                    } else {
                        AcertaConferidos_Conferir(true);
                        butLancar.setEnabled(true);
                        mAllowRead = true;
                    }
                }
            });
            // Result 1 goes on to the serial number check. Any other result calls
            // AcertaConferidos_Conferir(true) and restores the button and reading.
            alert.Show2ButtonAlert("Atenção","O Armazém / Localização indicados não constam da encomenda original para o produto indicado!", "Continuar", "Voltar");
            return;
        }

        ValidaLancaProduto_5();
    }

    private void ValidaLancaProduto_5() {
        // A serial number is demanded only while its row is visible, and even then the user may
        // choose to continue without one.
        if (loSerialNumber.getVisibility() == View.VISIBLE && mRecGravar.SAFT_SerialNumber.trim().length() == 0) {
            Alert alert = new Alert(mctx);
            alert.setOnRetAlertListener(new Alert.RetAlertListener() {
                @Override
                public void RetAlert(Context ctx, int iRes, String Textbox1, String Textbox2, String Textbox3) {
                    if (iRes == 1) {
                        LancaProduto();
                    } else {
                        AcertaConferidos_Conferir(true);
                        butLancar.setEnabled(true);
                        mAllowRead = true;
                    }
                }
            });
            alert.Show2ButtonAlert("Atenção","Não preencheu o número de série!", "Continuar", "Voltar");
            return;
        }

        // Duplicate serials are checked against the records already checked. Medical devices are
        // tested only when DispositivoMedicRepeteSerie is 0. Every other product is always tested.
        if (mRecGravar.SAFT_SerialNumber.trim().length() > 0) {
            if (mPro.DispositivoMedic == 1) {
                if (mPro.DispositivoMedicRepeteSerie == 0) {
                    // não pode repetir o código do dispositivo médico
                    for (CEncomendaConferencia rConferidos : mRecsConferidos) {
                        if(rConferidos.SAFT_SerialNumber.equals(mRecGravar.SAFT_SerialNumber)) {
                            // já tem esse serial number
                            Alert alert = new Alert(mctx);
                            alert.setOnRetAlertListener(new Alert.RetAlertListener() {
                                @Override
                                public void RetAlert(Context ctx, int iRes, String Textbox1, String Textbox2, String Textbox3) {
                                    mAllowRead = true;
                                }
                            });
                            AcertaConferidos_Conferir(true);
                            alert.ShowInfoAlert("Atenção", "Esse número de série já foi recolhido!", "Ok");
                            return;
                        }
                    }
                }
            } else {
                for (CEncomendaConferencia rConferidos : mRecsConferidos) {
                    if(rConferidos.SAFT_SerialNumber.equals(mRecGravar.SAFT_SerialNumber)) {
                        // já tem esse serial number
                        Alert alert = new Alert(mctx);
                        alert.setOnRetAlertListener(new Alert.RetAlertListener() {
                            @Override
                            public void RetAlert(Context ctx, int iRes, String Textbox1, String Textbox2, String Textbox3) {
                                mAllowRead = true;
                            }
                        });
                        AcertaConferidos_Conferir(true);
                        alert.ShowInfoAlert("Atenção", "Esse número de série já foi recolhido!", "Ok");
                        return;
                    }
                }
            }
        }

        LancaProduto();
    }

    private void LancaProduto() {
        // Validation used the typed quantity. Only the value actually launched is adjusted to the
        // product's multiples.
        mRecGravar.Quantidade = Funcoes.Produto_MultiplosUnidade(mPro, mRecGravar.Quantidade);
        LancaProduto b = new LancaProduto();
        b.execute();
    }

    /**
     * onPreExecute runs on the UI thread. It captures the location and warehouse keys and resets
     * the lot references and lot list before the background step.
     */
    private class ValidaProduto extends AsyncTask<Void, Void, Boolean> {
        ProgressDialog pgDial;
        private String mProdutoCod;
        private boolean mCodBarrasActivaQuantidade;
        private double mCodBarrasQuantidade;
        private CEncomendaConferencia mRet_Processa;
        private String mRet_Msg = "";
        private boolean mRet_ShowSerialNumber = false;
        private String mRet_SerialNumber = "";
        private String mLocEsel = "";
        private String mArmEsel = "";

        public ValidaProduto(String produtoCod, boolean codBarrasActivaQuantidade, double codBarrasQuantidade) {
            mProdutoCod = produtoCod;
            mCodBarrasActivaQuantidade = codBarrasActivaQuantidade;
            mCodBarrasQuantidade = codBarrasQuantidade;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is indeterminate and cannot be cancelled, so input waits for the task.
            pgDial = ProgressDialog.show(mctx, "Aguarde por favor", "Validando produto", true, false);
            mRet_Processa = new CEncomendaConferencia();
            // The result record starts with the quantity currently shown in the field.
            mRet_Processa.Quantidade = evalQuant.getValor();
            mLotesReferencias = new ArrayList<>();
            mLocEsel = eselLocalizacao.GetChave();
            eselLote.SetLista(";;", MainMod.Esel_SepField, MainMod.Esel_SepReg);
            mArmEsel = eselArmazem.GetChave();

        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return true;
        }
    }

    /**
     * Every call starts a fresh record and hides the lot and serial rows. The quantity is reset to
     * 1 only when bRefresh is true.
     */
    private void LimpaCtrls(boolean bRefresh) {
        mRecGravar = new CEncomendaConferencia();
        txtProduto.setText("");
        tvDescProduto.setText("");
        eselLote.SetLista("", MainMod.Esel_SepField, MainMod.Esel_SepReg, R.layout.eselcustomitem_13);
        loLote.setVisibility(View.GONE);loSerialNumber.setVisibility(View.GONE);txtSerialNumber.setText("");
        if (bRefresh)
            evalQuant.setValor(1.0);
    }

}
