package pt.elsif.autil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;

public class frmConferenciaEncFor_2_Ins extends Activity {
    private boolean bigscr;
    private Esel eselLote;
    private Context mctx;
    private TextView tvDescProduto;
    private EditText txtProduto, txtSerialNumber;
    private Valor evalQuant;
    private CEncomendaConferencia mRecGravar;
    private LinearLayout loLote, loSerialNumber;
    private ArrayList<CEncomendaConferencia> mRecsConferir, mRecsConferidos;
    private ArrayList<CLotesReferencias> mLotesReferencias;
    private ProdutosConferirAdapter mProdutosConferirAdapter = null;
    private ConteudoCodBarras mConteudoCodBarras;
    private EToggleButton chkLancaScanner;

    /**
     * Validates a product in the background. onPostExecute runs on the UI thread and either resets
     * the screen with an error, or fills it from mRet_Processa and may launch the entry straight
     * away.
     */
    private class ValidaProduto extends AsyncTask<Void, Void, Boolean> {
        private String mRet_Msg = "";
        ProgressDialog pgDial;
        private CEncomendaConferencia mRet_Processa;
        private boolean mRet_ShowSerialNumber = false;

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            pgDial.dismiss();
            // The pending record is reset before branching, so a failed validation never leaves
            // the previous product's data in mRecGravar.
            mRecGravar = new CEncomendaConferencia();
            if (!result) {
                // Controls are cleared both before and after the alert is built, so the screen
                // ends up cleared either way.
                LimpaCtrls(true);
                MainMod.FechaTeclado(mctx, txtProduto);
                VibraSounds.Play_Fail(mctx);
                new Alert(mctx).ShowInfoAlert("Atenção", mRet_Msg, "Ok").show();
                LimpaCtrls(false);
            } else {
                txtProduto.requestFocus();
                MainMod.FechaTeclado(mctx, txtProduto);
                // This is the same object as mRet_Processa, not a copy, so later edits through
                // mRecGravar also change the validated result.
                mRecGravar = mRet_Processa;
                evalQuant.setValor(mRet_Processa.Quantidade);
                txtProduto.setText(mRet_Processa.Produto);
                tvDescProduto.setText(mRet_Processa.Descricao);
                // Only the value 1 shows the batch selector. Any other value hides it.
                if (mRet_Processa.Pro_Lote == 1) {
                    loLote.setVisibility(View.VISIBLE);
                    // List for the batch selector: first entry creates a new batch, then one entry per existing batch
                    StringBuilder tlista = new StringBuilder();
                    tlista.append("ADICIONAR");
                    tlista.append(MainMod.Esel_SepField);
                    tlista.append("CRIAR NOVO REGISTO");
                    tlista.append(MainMod.Esel_SepReg);
                    for (CLotesReferencias rec : mLotesReferencias) {
                        tlista.append(rec.Lote);
                        tlista.append(MainMod.Esel_SepField);
                        tlista.append("C.[");
                        // The entry key appended above stays as rec.Lote even when blank. Only the
                        // visible label gets the placeholder text.
                        if (rec.Lote.trim().length() > 0) {
                            tlista.append(Funcoes.ZerarD(rec.Lote, 20, " "));
                        } else {
                            tlista.append(Funcoes.ZerarD("Lotes - Vazio", 20, " "));
                        }
                        tlista.append("]");
                        tlista.append("\nF.[");
                        tlista.append(Funcoes.gData(rec.DataFabrico));
                        tlista.append("]");
                        tlista.append("\nV.[");
                        tlista.append(Funcoes.gData(rec.DataValidade));
                        tlista.append("]");
                        tlista.append(MainMod.Esel_SepReg);
                    }
                    // Each row holds three lines, and the item layout is chosen by screen size.
                    if (bigscr) {
                        eselLote.SetLista(tlista.toString(), MainMod.Esel_SepField, MainMod.Esel_SepReg, R.layout.eselcustomitem_13);
                    } else {
                        eselLote.SetLista(tlista.toString(), MainMod.Esel_SepField, MainMod.Esel_SepReg, R.layout.eselcustomitem_10);
                    }
                    // A whitespace-only LoteC is normalised to "", which selects an entry whose
                    // key is blank rather than the ADICIONAR entry.
                    if (mRet_Processa.LoteC.trim().length() > 0) {
                        eselLote.SetChave(mRet_Processa.LoteC);
                    } else {
                        eselLote.SetChave("");
                    }
                } else {
                    loLote.setVisibility(View.GONE);
                }
                if (mRet_ShowSerialNumber) {
                    loSerialNumber.setVisibility(View.VISIBLE);
                    // With no barcode content, or a barcode with a blank serial, focus moves to
                    // the serial field for manual entry. When the barcode has a serial, the field
                    // is prefilled and focus stays on txtProduto.
                    if (mConteudoCodBarras == null) {
                        txtSerialNumber.requestFocus();
                    } else if (mConteudoCodBarras.getNumSerie().trim().length() != 0) {
                        txtSerialNumber.setText(mConteudoCodBarras.getNumSerie());
                    } else {
                        txtSerialNumber.requestFocus();
                    }
                } else {
                    loSerialNumber.setVisibility(View.GONE);
                }
                // Auto-launch runs last, after the batch key and serial number are filled in, so
                // ValidaLancaProduto_1 sees the complete screen state.
                if (chkLancaScanner.isChecked()) {
                    ValidaLancaProduto_1();
                }
            }
        }

    }

    /**
     * Lists the products still to be checked from mRecsConferir. Row views are recycled, so every
     * visibility is set in both directions on each bind.
     */
    public class ProdutosConferirAdapter extends BaseAdapter {

        public ProdutosConferirAdapter() {
        }

        @Override
        public int getCount() {
            return mRecsConferir.size();
        }

        @Override
        public Object getItem(int position) {
            return mRecsConferir.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so it changes whenever the list is reordered or
            // reloaded.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CEncomendaConferencia rec = mRecsConferir.get(position);
            // A new row is inflated only when there is no recycled view. Otherwise the fields
            // below overwrite the old content.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (bigscr) {
                    convertView = inflater.inflate(R.layout.frmconferenciaencfor_2_insrow_tab, null);
                } else {
                    convertView = inflater.inflate(R.layout.frmconferenciaencfor_2_insrow, null);
                }
            }
            TextView tv;
            tv = (TextView) convertView.findViewById(R.id.tvProduto);
            tv.setText(rec.Produto + " - " + rec.Descricao);
            tv = (TextView) convertView.findViewById(R.id.tvQuant);
            tv.setText(Funcoes.FDNum(rec.Quantidade, MainMod.Config_CasaDecQuant));

            LinearLayout loLote = (LinearLayout) convertView.findViewById(R.id.loLote);
            LinearLayout loReferencia = (LinearLayout) convertView.findViewById(R.id.loReferencia);
            LinearLayout loSerialNumber = (LinearLayout) convertView.findViewById(R.id.loSerialNumber);
            tv = (TextView) convertView.findViewById(R.id.tvArm);
            tv.setText("Arm.: " + rec.Armazem);
            tv = (TextView) convertView.findViewById(R.id.tvLoc);
            tv.setText("Loc.: " + rec.Localizacao);
            // Batch details are never shown for products still to be checked
            loLote.setVisibility(View.GONE);
            // A value of 0 hides the reference attributes. Any other value shows all of them with
            // the configured labels.
            if (rec.Pro_Referencia == 0) {
                loReferencia.setVisibility(View.GONE);
            } else {
                loReferencia.setVisibility(View.VISIBLE);
                tv = (TextView) convertView.findViewById(R.id.tvEstacao);
                tv.setText(MainMod.EMP_NomeEstacao + ": " + rec.EstacaoC);

                tv = (TextView) convertView.findViewById(R.id.tvSexo);
                tv.setText(MainMod.EMP_NomeSexo + ": " + rec.SexoC);

                tv = (TextView) convertView.findViewById(R.id.tvReferencia);
                tv.setText(MainMod.EMP_NomeReferencia + ": " + rec.ReferenciaC);

                tv = (TextView) convertView.findViewById(R.id.tvModelo);
                tv.setText(MainMod.EMP_NomeModelo + ": " + rec.ModeloC);

                tv = (TextView) convertView.findViewById(R.id.tvCor);
                tv.setText(MainMod.EMP_NomeCor + ": " + rec.CorC);

                tv = (TextView) convertView.findViewById(R.id.tvTamanho);
                tv.setText(MainMod.EMP_NomeTamanho + ": " + rec.TamanhoC);

                tv = (TextView) convertView.findViewById(R.id.tvComprimento);
                tv.setText(MainMod.EMP_NomeComprimento + ": " + rec.ComprimentoC);

                tv = (TextView) convertView.findViewById(R.id.tvFornece);
                tv.setText("Forn.: " + rec.Fornece);
            }
            if (rec.SAFT_SerialNumber.trim().length() > 0) {
                loSerialNumber.setVisibility(View.VISIBLE);
                tv = (TextView) convertView.findViewById(R.id.tvSerialNumber);
                tv.setText("Número de Série: " + rec.SAFT_SerialNumber);
            } else {
                // INVISIBLE keeps the serial-number space reserved so rows keep the same height,
                // unlike GONE used for the other sections.
                loSerialNumber.setVisibility(View.INVISIBLE);
            }

            // The view id is reassigned to the current position on every bind, because recycled
            // views carry the id of an earlier row.
            convertView.setId(position);
            return convertView;
        }

    }

    /**
     * Lists the products already checked from mRecsConferidos. Unlike the pending list, this one
     * shows batch details when the product uses batches.
     */
    public class ProdutosConferidosAdapter extends BaseAdapter {

        public ProdutosConferidosAdapter() {
        }

        @Override
        public int getCount() {
            return mRecsConferidos.size();
        }

        @Override
        public Object getItem(int position) {
            return mRecsConferidos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CEncomendaConferencia rec = mRecsConferidos.get(position);
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (bigscr) {
                    convertView = inflater.inflate(R.layout.frmconferenciaencfor_2_insrow_tab, null);
                } else {
                    convertView = inflater.inflate(R.layout.frmconferenciaencfor_2_insrow, null);
                }
            }

            TextView tv;
            tv = (TextView) convertView.findViewById(R.id.tvProduto);
            tv.setText(rec.Produto + " - " + rec.Descricao);
            tv = (TextView) convertView.findViewById(R.id.tvQuant);
            tv.setText(Funcoes.FDNum(rec.Quantidade, MainMod.Config_CasaDecQuant));

            LinearLayout loLote = (LinearLayout) convertView.findViewById(R.id.loLote);
            LinearLayout loReferencia = (LinearLayout) convertView.findViewById(R.id.loReferencia);
            LinearLayout loSerialNumber = (LinearLayout) convertView.findViewById(R.id.loSerialNumber);
            LinearLayout loObs = (LinearLayout) convertView.findViewById(R.id.loObs);

            tv = (TextView) convertView.findViewById(R.id.tvMemoTransf);
            tv = (TextView) convertView.findViewById(R.id.tvArm);
            tv.setText("Arm.: " + rec.Armazem);
            tv = (TextView) convertView.findViewById(R.id.tvLoc);
            tv.setText("Loc.: " + rec.Localizacao);
            // A value of 0 hides the batch section. Any other value shows it.
            if (rec.Pro_Lote == 0) {
                loLote.setVisibility(View.GONE);
            } else {
                loLote.setVisibility(View.VISIBLE);
                tv = (TextView) convertView.findViewById(R.id.tvLote);
                tv.setText("Lote: " + rec.LoteC);
                tv = (TextView) convertView.findViewById(R.id.tvDataFabricoValidade);
                // Only the value 1 shows the manufacture date. Any other value shows the expiry
                // date.
                if (rec.Pro_ControlaDataValidade_Fabrico == 1) {
                    tv.setText("Fabrico: " + Funcoes.gData(rec.LoteDataFabrico));
                } else {
                    tv.setText("Validade: " + Funcoes.gData(rec.LoteDataValidade));
                }
            }
            if (rec.Pro_Referencia == 0) {
                loReferencia.setVisibility(View.GONE);
            } else {
                loReferencia.setVisibility(View.VISIBLE);
                tv = (TextView) convertView.findViewById(R.id.tvEstacao);
                tv.setText(MainMod.EMP_NomeEstacao + ": " + rec.EstacaoC);

                tv = (TextView) convertView.findViewById(R.id.tvSexo);
                tv.setText(MainMod.EMP_NomeSexo + ": " + rec.SexoC);

                tv = (TextView) convertView.findViewById(R.id.tvReferencia);
                tv.setText(MainMod.EMP_NomeReferencia + ": " + rec.ReferenciaC);

                tv = (TextView) convertView.findViewById(R.id.tvModelo);
                tv.setText(MainMod.EMP_NomeModelo + ": " + rec.ModeloC);

                tv = (TextView) convertView.findViewById(R.id.tvCor);
                tv.setText(MainMod.EMP_NomeCor + ": " + rec.CorC);

                tv = (TextView) convertView.findViewById(R.id.tvTamanho);
                tv.setText(MainMod.EMP_NomeTamanho + ": " + rec.TamanhoC);

                tv = (TextView) convertView.findViewById(R.id.tvComprimento);
                tv.setText(MainMod.EMP_NomeComprimento + ": " + rec.ComprimentoC);

                tv = (TextView) convertView.findViewById(R.id.tvFornece);
                tv.setText("Forn.: " + rec.Fornece);
            }
            if (rec.SAFT_SerialNumber.trim().length() > 0) {
                loSerialNumber.setVisibility(View.VISIBLE);
                tv = (TextView) convertView.findViewById(R.id.tvSerialNumber);
                tv.setText("Número de Série: " + rec.SAFT_SerialNumber);
            } else {
                loSerialNumber.setVisibility(View.INVISIBLE);
            }

            convertView.setId(position);
            return convertView;
        }
    }

    /**
     * Loads the data in the background, showing a progress dialog while it runs.
     */
    private class LoadDados extends AsyncTask<Void, Void, Boolean> {

        private String firstLoc = "";
        private String mArmEnc = "";
        private int mContaRecsPendentes = 0;
        private ProgressDialog pgDial;

        public LoadDados() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is indeterminate and cannot be cancelled, which blocks input until
            // loading ends.
            pgDial = ProgressDialog.show(mctx, "Aguarde por favor", "Carregando dados", true, false);
            // The adapter is null on the first load. On later loads the list is invalidated so it
            // stops drawing rows while the backing lists are rebuilt.
            if (mProdutosConferirAdapter != null) mProdutosConferirAdapter.notifyDataSetInvalidated();
        }

    }

}
