package pt.elsif.autil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class frmConferenciaEncFor_2_Ins extends Activity
{
    // + class variables
    private Context mctx;

    private StringBuilder mListaLoc = new StringBuilder();
    private StringBuilder mListaArm = new StringBuilder();

    private ArrayList<CEncomendaConferencia> mRecsConferir;

    private EditText txtProduto;
    private Valor evalQuant;
    private Esel eselLocalizacao;
    private Esel eselArmazem;
    private Button butShow_Pag1;

    private boolean mEscondeTeclado = true;
    private boolean mAllowRead = false;

    // + Auxiliary class & method implementation
    private class LoadDados extends AsyncTask<Void, Void, Boolean>
    {
        private ProgressDialog pgDial;
        private String firstLoc = "";
        private String mArmEnc = "";
        private int mContaRecsPendentes = 0;

        @Override
        protected void onPostExecute(Boolean b) {
            super.onPostExecute(b);
            pgDial.dismiss();
            // Reads are re-enabled whether or not loading succeeded, as is the dialog dismissal
            // above.
            mAllowRead = true;

            if (b) {
                eselLocalizacao.SetLista(mListaLoc.toString(), MainMod.Esel_SepField, MainMod.Esel_SepReg);
                eselLocalizacao.SetChave(firstLoc);

                eselArmazem.SetLista(mListaArm.toString(), MainMod.Esel_SepField, MainMod.Esel_SepReg);
                eselArmazem.SetChave(mArmEnc);

                setAdapters();

                // Hide the soft keyboard shortly after the data is shown, only the first time
                if (mEscondeTeclado) {
                    // A daemon timer, so it never keeps the process alive on its own.
                    Timer tmrTeclado = new Timer(true);
                    TimerTask taskTeclado = new TimerTask() {
                        @Override
                        public void run() {
                            if (txtProduto.hasFocus()) {
                                MainMod.FechaTeclado(mctx, txtProduto);
                            } else {
                                MainMod.FechaTeclado(mctx, evalQuant);
                            }
                            // Cancelling inside the task makes the repeating schedule fire only
                            // once; without it the keyboard would be closed every second.
                            tmrTeclado.cancel();
                        }
                    };
                    tmrTeclado.schedule(taskTeclado, 250, 1000);
                    // Cleared so later successful loads leave the keyboard alone.
                    mEscondeTeclado = false;
                }
                butShow_Pag1.setVisibility(View.VISIBLE);
                // With no records to check, the page 1 button is clicked automatically instead of
                // waiting for the user.
                if (mRecsConferir.size() == 0) {
                    butShow_Pag1.performClick();
                }

                // Warns of unprocessed checks for this order, which could fill the same products
                // twice.
                if(mContaRecsPendentes > 0) {
                    new Alert(mctx).ShowInfoAlert("Atenção", "Existem conferências aínda não processadas "
                            + "referentes a esta encomenda.\nEsta situação pode gerar satisfação da encomenda em duplicado (caso sejam conferidos os mesmos produtos)!", "Ok");
                }
            }
        }
    }

    private class LancaProduto extends AsyncTask<Void, Void, Boolean>
    {
        private ProgressDialog pgDial;
        private String mRetMsg = "";
        private boolean mFinishActivity = false;
        private boolean mNumSerieRepetido = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Indeterminate and not cancelable; reads stay blocked until the launch ends.
            pgDial = ProgressDialog.show(mctx, "Aguarde", "Registando Lançamento", true, false);
            mAllowRead = false;
        }
    }
}
