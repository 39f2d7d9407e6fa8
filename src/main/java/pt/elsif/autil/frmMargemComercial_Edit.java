/*
 * Shows a full-screen dialog that the user cannot cancel, where the commercial margins for one
 * product and entity are reviewed and the product's sale prices can be recalculated and written
 * back. ShowDialog stores the inputs, wires the button and field listeners and starts
 * AT_LoadDados. AT_LoadDados reads the margin bracket and the product's prices from the company
 * database off the UI thread, then fills the fields in onPostExecute. Continuar copies the edited
 * margins into the shared MCPreco_RetVal, passes it through MedicMC.MC_Preco_cur and reports the
 * result with code 1 through DialogClosedListener; Cancelar and the aborted paths report code 0.
 * AT_ActProduto writes the checked new prices either to the product record, with one change row
 * per price, or to the per-lot price table.
 */
package pt.elsif.autil;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Dialog holding every margin and price field of the screen; the constructor binds the views once
 * and each ShowDialog call configures them for one product and entity.
 */
class frmMargemComercial_Edit extends Dialog {
    /**
     * Result object shared by the load task, the Continuar handler and the close callbacks. It
     * starts as the caller's RetValAtual, is replaced by a fresh MCPreco_RetVal when the origin
     * price is zero, and is replaced by the return of MC_Preco_cur on Continuar.
     */
    private MCPreco_RetVal mValAct=null;
    private LinearLayout loPrecoFicha=null;
    private LinearLayout loActualizaPrecos=null;
    private String mCliFor="";
    private String mEntidade="";
    private String mProduto="";
    private String mLote="";
    /**
     * Application mode read from TabMargensEntidade by AT_LoadDados. "PVF" and "PVA" select their
     * own branches; any other value, including the empty initial one, takes the non-PVF branches,
     * for instance the true flag passed to MC_Preco_cur.
     */
    private String mModoAplica="";
    /**
     * Price the margin bracket is looked up with; a value of exactly zero makes ShowDialog close
     * at once without loading anything.
     */
    private double mPrecoOrigem=0.0D;
    /**
     * When true, AT_LoadDados still reads the bracket limits but does not put the bracket margins
     * into the editable fields, which then start at 0.0.
     */
    private boolean mComValoresDeReferencia=false;
    /**
     * Set from the product's MedicComparticipado column during loading; only the exact text "1"
     * turns it on, and it decides whether the PVP support listener writes the reimbursement label.
     */
    private boolean mMedicCompart=false;
    /**
     * Upper limits for the seven margin fields. They are read from the bracket row that covers the
     * origin price and, in PVF mode without reference values, from the row that covers
     * mValAct.curPVP. With an empty mode no query runs and they stay 0.0, so any positive entry is
     * capped to 0 unless overriding is allowed.
     */
    private double curMAX_Arm_Perc=0.0D;
    private double curMAX_Arm_Valor=0.0D;
    private double curMAX_Farm_Perc=0.0D;
    private double curMAX_Farm_Valor=0.0D;
    private double curMAX_Farm_Fee=0.0D;
    private double curMAX_Farm_INF=0.0D;
    private double curMAX_Portaria1041=0.0D;
    /**
     * True only when the user may alter margins and MC_AcessoPermiteUltrapassarMargens is 1; it
     * switches off the cap in each margin listener, while the lower bound of zero still applies.
     */
    private boolean mPodeUltrapassarMargens=false;
    /**
     * Reference to the dialog itself, so that AT_LoadDados, where this names the task, can dismiss
     * it.
     */
    private frmMargemComercial_Edit thisInstance=null;
    /**
     * Gate checked first by the PVP support listener; it starts false, so nothing is recomputed
     * before the first load completes.
     */
    private boolean mExecCalculos=false;
    /**
     * Receives the close code: 1 after a successful Continuar, and 0 for Cancelar, a zero origin
     * price or a missing bracket.
     */
    private DialogClosedListener mOnClose=null;

    /**
     * Must be set before ShowDialog so that the zero-price exit, which returns without showing the
     * dialog, still reaches the caller.
     */
    public void SetOnDialogClosedListener(DialogClosedListener listener) {
        mOnClose=listener;
    }
    /**
     * valRet is 1 only from Continuar after MC_Preco_cur succeeded; every other close passes 0
     * together with mValAct as it stands at that moment.
     */
    public interface DialogClosedListener {
        void DialogClosed(int valRet,MCPreco_RetVal ResVal);
    }
    private EButton butActualizaPV;
    private EButton butActualizaTabPrecoLote;
    private EButton butContinuar;
    private EButton butCancelar;
    /**
     * Rows with the product's stored sale prices 1 to 7, used for clients; onPostExecute hides all
     * of them first and shows them again only in PVF mode.
     */
    private LinearLayout loLeituraPrecoVenda1,loLeituraPrecoVenda2,loLeituraPrecoVenda3,loLeituraPrecoVenda4,loLeituraPrecoVenda5,loLeituraPrecoVenda6,loLeituraPrecoVenda7;
    /**
     * Block with the PVPMax/PVP calculation aid; it is visible only for suppliers in PVF mode.
     */
    private LinearLayout loApoioCalculos;
    /**
     * Margin fields use two decimals and open through an alert when editable; the reading fields
     * are read-only stored client prices that use the configured price decimals.
     */
    private Valor evalArm_Perc,evalArm_Valor,evalFarm_Perc,evalFarm_Valor,evalFarm_Fee,evalFarm_INF,evalPortaria1041,evalLeitura_PVA,evalLeitura_PVP,evalLeitura_PVPMax,evalLeitura_PV1,evalLeitura_PV2,evalLeitura_PV3,evalLeitura_PV4,evalLeitura_PV5,evalLeitura_PV6,evalLeitura_PV7;
    /**
     * Checkboxes that choose which new prices AT_ActProduto writes; their states persist as the
     * settings MC_ActPV1 to MC_ActPVPMax, loaded in ShowDialog and saved on Continuar.
     */
    private CheckBox chkActPV1,chkActPV2,chkActPV3,chkActPV4,chkActPV5,chkActPV6,chkActPV7,chkActPVA,chkActPVP,chkActPVPMax;
    /**
     * Read-only current supplier prices, as read from Produtos.
     */
    private Valor evalPV1_Atual,evalPV2_Atual,evalPV3_Atual,evalPV4_Atual,evalPV5_Atual,evalPV6_Atual,evalPV7_Atual,evalPVP_Atual,evalPVA_Atual,evalPVPMax_Atual;
    /**
     * Proposed new prices. They are seeded on load according to the mode, overwritten by the PVP
     * support listener, and copied by AT_ActProduto.onPreExecute.
     */
    private Valor evalPV1_Novo,evalPV2_Novo,evalPV3_Novo,evalPV4_Novo,evalPV5_Novo,evalPV6_Novo,evalPV7_Novo,evalPVA_Novo,evalPVP_Novo,evalPVPMax_Novo;
    /**
     * Calculation aid: PVPMax and PVP are the inputs, PVA and PVF show the unrounded results, and
     * Arredonda holds the number of rounding decimals, kept between 0 and 4.
     */
    private Valor evalApoioCalc_PVPMax,evalApoioCalc_PVP,evalApoioCalc_PVA,evalApoioCalc_PVF,evalApoioCalc_Arredonda;
    /**
     * Reimbursement label, shown for suppliers in PVF mode when the product is reimbursed.
     */
    private TextView txtApoioCalc_CompartReceita;

    /**
     * Context passed to every database helper, alert and setting call; it must be an Activity,
     * because the constructor casts it to read the display size.
     */
    private Context mctx=null;
    /**
     * Binds the views once. The window is sized to the full display metrics, and
     * setCancelable(false) stops the back key from closing it, so only the buttons or the load
     * task end the dialog. Each Valor field gets its decimals and starts disabled; fields given
     * setEditOnAlert(true) can later be locked again by access rules or by PVF mode.
     */
    @SuppressLint("NewApi")
    public frmMargemComercial_Edit(Context ct) {
        super(ct);
        mctx=ct;
        setCancelable(false);
        setContentView(R.layout.frmmargemcomercial_edit);
        DisplayMetrics metrics = Funcoes.GetDisplayMetrics((Activity)ct);
        this.getWindow().setLayout(metrics.widthPixels, metrics.heightPixels);

        loPrecoFicha=findViewById(R.id.loPrecoFicha);
        loActualizaPrecos=findViewById(R.id.loActualizaPrecos);
        loLeituraPrecoVenda1=findViewById(R.id.loLeituraPrecoVenda1);
        loLeituraPrecoVenda2=findViewById(R.id.loLeituraPrecoVenda2);
        loLeituraPrecoVenda3=findViewById(R.id.loLeituraPrecoVenda3);
        loLeituraPrecoVenda4=findViewById(R.id.loLeituraPrecoVenda4);
        loLeituraPrecoVenda5=findViewById(R.id.loLeituraPrecoVenda5);
        loLeituraPrecoVenda6=findViewById(R.id.loLeituraPrecoVenda6);
        loLeituraPrecoVenda7=findViewById(R.id.loLeituraPrecoVenda7);
        loApoioCalculos=findViewById(R.id.loApoioCalculos);

        evalArm_Perc=findViewById(R.id.evalArm_Perc);
        evalArm_Perc.setNumDec(2);
        evalArm_Perc.setEnabled(false);
        evalArm_Perc.setEditOnAlert(true);

        evalArm_Valor=findViewById(R.id.evalArm_Valor);
        evalArm_Valor.setNumDec(2);
        evalArm_Valor.setEnabled(false);
        evalArm_Valor.setEditOnAlert(true);

        evalFarm_Perc=findViewById(R.id.evalFarm_Perc);
        evalFarm_Perc.setNumDec(2);
        evalFarm_Perc.setEnabled(false);
        evalFarm_Perc.setEditOnAlert(true);

        evalFarm_Valor=findViewById(R.id.evalFarm_Valor);
        evalFarm_Valor.setNumDec(2);
        evalFarm_Valor.setEnabled(false);
        evalFarm_Valor.setEditOnAlert(true);

        evalFarm_Fee=findViewById(R.id.evalFarm_Fee);
        evalFarm_Fee.setNumDec(2);
        evalFarm_Fee.setEnabled(false);
        evalFarm_Fee.setEditOnAlert(true);

        evalFarm_INF=findViewById(R.id.evalFarm_INF);
        evalFarm_INF.setNumDec(2);
        evalFarm_INF.setEnabled(false);
        evalFarm_INF.setEditOnAlert(true);

        evalPortaria1041=findViewById(R.id.evalPortaria1041);
        evalPortaria1041.setNumDec(2);
        evalPortaria1041.setEnabled(false);
        evalPortaria1041.setEditOnAlert(true);

        evalLeitura_PVA=findViewById(R.id.evalLeitura_PVA);
        // Price fields follow the configured price decimals, while the margin fields above use a
        // fixed 2.
        evalLeitura_PVA.setNumDec(MainMod.Config_CasaDecPreco);
        evalLeitura_PVA.setEnabled(false);

        evalLeitura_PVP=findViewById(R.id.evalLeitura_PVP);
        evalLeitura_PVP.setNumDec(MainMod.Config_CasaDecPreco);
        evalLeitura_PVP.setEnabled(false);

        evalLeitura_PVPMax=findViewById(R.id.evalLeitura_PVPMax);
        evalLeitura_PVPMax.setNumDec(MainMod.Config_CasaDecPreco);
        evalLeitura_PVPMax.setEnabled(false);

        evalLeitura_PV1=findViewById(R.id.evalLeitura_PV1);
        evalLeitura_PV1.setNumDec(MainMod.Config_CasaDecPreco);
        evalLeitura_PV1.setEnabled(false);

        evalLeitura_PV2=findViewById(R.id.evalLeitura_PV2);
        evalLeitura_PV2.setNumDec(MainMod.Config_CasaDecPreco);
        evalLeitura_PV2.setEnabled(false);

        evalLeitura_PV3=findViewById(R.id.evalLeitura_PV3);
        evalLeitura_PV3.setNumDec(MainMod.Config_CasaDecPreco);
        evalLeitura_PV3.setEnabled(false);

        evalLeitura_PV4=findViewById(R.id.evalLeitura_PV4);
        evalLeitura_PV4.setNumDec(MainMod.Config_CasaDecPreco);
        evalLeitura_PV4.setEnabled(false);

        evalLeitura_PV5=findViewById(R.id.evalLeitura_PV5);
        evalLeitura_PV5.setNumDec(MainMod.Config_CasaDecPreco);
        evalLeitura_PV5.setEnabled(false);

        evalLeitura_PV6=findViewById(R.id.evalLeitura_PV6);
        evalLeitura_PV6.setNumDec(MainMod.Config_CasaDecPreco);
        evalLeitura_PV6.setEnabled(false);

        evalLeitura_PV7=findViewById(R.id.evalLeitura_PV7);
        evalLeitura_PV7.setNumDec(MainMod.Config_CasaDecPreco);
        evalLeitura_PV7.setEnabled(false);

        chkActPV1=findViewById(R.id.chkActPV1);
        chkActPV2=findViewById(R.id.chkActPV2);
        chkActPV3=findViewById(R.id.chkActPV3);
        chkActPV4=findViewById(R.id.chkActPV4);
        chkActPV5=findViewById(R.id.chkActPV5);
        chkActPV6=findViewById(R.id.chkActPV6);
        chkActPV7=findViewById(R.id.chkActPV7);
        chkActPVA=findViewById(R.id.chkActPVA);
        chkActPVP=findViewById(R.id.chkActPVP);
        chkActPVPMax=findViewById(R.id.chkActPVPMax);

        evalPV1_Atual=findViewById(R.id.evalPV1_Atual);
        evalPV1_Atual.setNumDec(MainMod.Config_CasaDecPreco);
        evalPV1_Atual.setEnabled(false);

        evalPV2_Atual=findViewById(R.id.evalPV2_Atual);
        evalPV2_Atual.setNumDec(MainMod.Config_CasaDecPreco);
        evalPV2_Atual.setEnabled(false);

        evalPV3_Atual=findViewById(R.id.evalPV3_Atual);
        evalPV3_Atual.setNumDec(MainMod.Config_CasaDecPreco);
        evalPV3_Atual.setEnabled(false);

        evalPV4_Atual=findViewById(R.id.evalPV4_Atual);
        evalPV4_Atual.setNumDec(MainMod.Config_CasaDecPreco);
        evalPV4_Atual.setEnabled(false);

        evalPV5_Atual=findViewById(R.id.evalPV5_Atual);
        evalPV5_Atual.setNumDec(MainMod.Config_CasaDecPreco);
        evalPV5_Atual.setEnabled(false);

        evalPV6_Atual=findViewById(R.id.evalPV6_Atual);
        evalPV6_Atual.setNumDec(MainMod.Config_CasaDecPreco);
        evalPV6_Atual.setEnabled(false);

        evalPV7_Atual=findViewById(R.id.evalPV7_Atual);
        evalPV7_Atual.setNumDec(MainMod.Config_CasaDecPreco);
        evalPV7_Atual.setEnabled(false);

        evalPVP_Atual=findViewById(R.id.evalPVP_Atual);
        evalPVP_Atual.setNumDec(MainMod.Config_CasaDecPreco);
        evalPVP_Atual.setEnabled(false);

        evalPVA_Atual=findViewById(R.id.evalPVA_Atual);
        evalPVA_Atual.setNumDec(MainMod.Config_CasaDecPreco);
        evalPVA_Atual.setEnabled(false);

        evalPVPMax_Atual=findViewById(R.id.evalPVPMax_Atual);
        evalPVPMax_Atual.setNumDec(MainMod.Config_CasaDecPreco);
        evalPVPMax_Atual.setEnabled(false);

        evalPV1_Novo=findViewById(R.id.evalPV1_Novo);
        evalPV1_Novo.setNumDec(MainMod.Config_CasaDecPreco);
        evalPV1_Novo.setEnabled(false);
        evalPV1_Novo.setEditOnAlert(true);

        evalPV2_Novo=findViewById(R.id.evalPV2_Novo);
        evalPV2_Novo.setNumDec(MainMod.Config_CasaDecPreco);
        evalPV2_Novo.setEnabled(false);
        evalPV2_Novo.setEditOnAlert(true);

        evalPV3_Novo=findViewById(R.id.evalPV3_Novo);
        evalPV3_Novo.setNumDec(MainMod.Config_CasaDecPreco);
        evalPV3_Novo.setEnabled(false);
        evalPV3_Novo.setEditOnAlert(true);

        evalPV4_Novo=findViewById(R.id.evalPV4_Novo);
        evalPV4_Novo.setNumDec(MainMod.Config_CasaDecPreco);
        evalPV4_Novo.setEnabled(false);
        evalPV4_Novo.setEditOnAlert(true);

        evalPV5_Novo=findViewById(R.id.evalPV5_Novo);
        evalPV5_Novo.setNumDec(MainMod.Config_CasaDecPreco);
        evalPV5_Novo.setEnabled(false);
        evalPV5_Novo.setEditOnAlert(true);

        evalPV6_Novo=findViewById(R.id.evalPV6_Novo);
        evalPV6_Novo.setNumDec(MainMod.Config_CasaDecPreco);
        evalPV6_Novo.setEnabled(false);
        evalPV6_Novo.setEditOnAlert(true);

        evalPV7_Novo=findViewById(R.id.evalPV7_Novo);
        evalPV7_Novo.setNumDec(MainMod.Config_CasaDecPreco);
        evalPV7_Novo.setEnabled(false);
        evalPV7_Novo.setEditOnAlert(true);

        evalPVA_Novo=findViewById(R.id.evalPVA_Novo);
        evalPVA_Novo.setNumDec(MainMod.Config_CasaDecPreco);
        evalPVA_Novo.setEnabled(false);
        evalPVA_Novo.setEditOnAlert(true);

        evalPVP_Novo=findViewById(R.id.evalPVP_Novo);
        evalPVP_Novo.setNumDec(MainMod.Config_CasaDecPreco);
        evalPVP_Novo.setEnabled(false);
        evalPVP_Novo.setEditOnAlert(true);

        evalPVPMax_Novo=findViewById(R.id.evalPVPMax_Novo);
        evalPVPMax_Novo.setNumDec(MainMod.Config_CasaDecPreco);
        evalPVPMax_Novo.setEnabled(false);
        evalPVPMax_Novo.setEditOnAlert(true);

        evalApoioCalc_PVPMax=findViewById(R.id.evalApoioCalc_PVPMax);
        evalApoioCalc_PVPMax.setNumDec(MainMod.Config_CasaDecPreco);
        evalApoioCalc_PVPMax.setEnabled(false);
        evalApoioCalc_PVPMax.setEditOnAlert(true);

        evalApoioCalc_PVP=findViewById(R.id.evalApoioCalc_PVP);
        evalApoioCalc_PVP.setNumDec(MainMod.Config_CasaDecPreco);
        evalApoioCalc_PVP.setEnabled(false);
        evalApoioCalc_PVP.setEditOnAlert(true);

        evalApoioCalc_PVA=findViewById(R.id.evalApoioCalc_PVA);
        evalApoioCalc_PVA.setNumDec(MainMod.Config_CasaDecPreco);
        evalApoioCalc_PVA.setEnabled(false);
        evalApoioCalc_PVA.setEditOnAlert(true);

        evalApoioCalc_PVF=findViewById(R.id.evalApoioCalc_PVF);
        evalApoioCalc_PVF.setNumDec(MainMod.Config_CasaDecPreco);
        evalApoioCalc_PVF.setEnabled(false);
        evalApoioCalc_PVF.setEditOnAlert(true);

        evalApoioCalc_Arredonda=findViewById(R.id.evalApoioCalc_Arredonda);
        // Zero decimals, because this field holds a count of rounding places rather than an
        // amount.
        evalApoioCalc_Arredonda.setNumDec(0);
        evalApoioCalc_Arredonda.setEnabled(false);
        evalApoioCalc_Arredonda.setEditOnAlert(true);

        //Buttons
        butActualizaPV=findViewById(R.id.butActualizaPV);
        butActualizaTabPrecoLote=findViewById(R.id.butActualizaTabPrecoLote);
        butContinuar=findViewById(R.id.butContinuar);
        butCancelar=findViewById(R.id.butCancelar);

        //TextViews
        txtApoioCalc_CompartReceita=findViewById(R.id.txtApoioCalc_CompartReceita);

        thisInstance=this;
    }

    /**
     * Stores the inputs, applies access rights, wires the handlers, restores the checkbox and
     * rounding settings, starts AT_LoadDados and shows the dialog; the fields fill in only when
     * the task's onPostExecute runs. ClsUser must be non-null whenever PrecoOrigem is not zero,
     * because its access flags are then read directly.
     */
    public void ShowDialog(final Utilizador ClsUser,
                           String CliFor,
                           String Entidade,
                           String Produto,
                           String Lote,
                           double PrecoOrigem,
                           final boolean ComValoresDeReferencia,
                           MCPreco_RetVal RetValAtual) {
        // Kept as given; the zero-price branch below replaces it before returning.
        mValAct=RetValAtual;

        mCliFor=CliFor;
        mEntidade=Entidade;
        mProduto=Produto;
        mLote=Lote;
        mPrecoOrigem=PrecoOrigem;
        mComValoresDeReferencia=ComValoresDeReferencia;

        setTitle("Margens de Comercialização");
        // Clients hide the price-update block and suppliers hide the product-sheet reading block;
        // any other CliFor value keeps both visible.
        if (mCliFor.equals("C")) {
            loActualizaPrecos.setVisibility(View.GONE);
        }
        if (mCliFor.equals("F")) {
            loPrecoFicha.setVisibility(View.GONE);
        }

        // Exact zero means there is no price to apply a margin to. The caller gets code 0 with an
        // empty MCPreco_RetVal, no handler is wired, no load runs, and show is never called, so
        // the dialog stays hidden.
        if (PrecoOrigem==0.0) {
            mValAct=new MCPreco_RetVal();
            if (mOnClose!=null)
                mOnClose.DialogClosed(0,mValAct);
            return;
        }

        // Without margin-change access the seven margin fields lose their alert editing. The
        // update-PV button then keeps its layout state, because it is enabled or disabled only in
        // the else branch.
        if (ClsUser.MC_AccessoAlteraMargens==0) {
            evalArm_Perc.setEditOnAlert(false);
            evalArm_Valor.setEditOnAlert(false);
            evalFarm_Perc.setEditOnAlert(false);
            evalFarm_Valor.setEditOnAlert(false);
            evalFarm_Fee.setEditOnAlert(false);
            evalFarm_INF.setEditOnAlert(false);
            evalPortaria1041.setEditOnAlert(false);
        } else {
            // Overriding the maximums needs both the change access above and this flag set to 1.
            if (ClsUser.MC_AcessoPermiteUltrapassarMargens==1) mPodeUltrapassarMargens=true;
            butActualizaPV.setEnabled(Funcoes.IntToBool(ClsUser.MC_AccessoActualizaPV));
        }

        //Cancel Button
        butCancelar=(EButton)findViewById(R.id.butCancelar);
        // Cancel reports code 0 and closes without writing anything; the checkbox and rounding
        // choices are not saved on this path.
        butCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnClose!=null)
                    mOnClose.DialogClosed(0,mValAct);
                dismiss();
            }
        });

        //ContinuarButton
        butContinuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edited margins are copied into mValAct before the recalculation, because
                // MC_Preco_cur receives mValAct and its return value replaces it. If that call
                // throws, the failure is shown and the dialog stays open.
                mValAct.curArm_Valor=evalArm_Valor.getValor();
                mValAct.curArm_Perc=evalArm_Perc.getValor();
                mValAct.curFarm_Valor=evalFarm_Valor.getValor();
                mValAct.curFarm_Perc=evalFarm_Perc.getValor();
                mValAct.curFarm_Fee=evalFarm_Fee.getValor();
                mValAct.curFarm_INF=evalFarm_INF.getValor();
                mValAct.curPort1041=evalPortaria1041.getValor();

                // A fresh helper is opened for each click and closed in finally, including when
                // MC_Preco_cur throws.
                DB_Empresa dbEmpresa = new DB_Empresa(mctx,MainMod.DB_EmpresaName);
                try {
                    dbEmpresa.open();

                    // PVF mode passes false and every other mode passes true as the sixth
                    // argument; the rest of the two calls is identical.
                    if (mModoAplica.equals("PVF")) {
                        mValAct=MedicMC.MC_Preco_cur(mctx,
                                mCliFor,
                                mEntidade,
                                mProduto,
                                mPrecoOrigem,
                                false,
                                false,
                                dbEmpresa.Database(),
                                mValAct);

                    } else {
                        mValAct=MedicMC.MC_Preco_cur(mctx,
                                mCliFor,
                                mEntidade,
                                mProduto,
                                mPrecoOrigem,
                                true,
                                false,
                                dbEmpresa.Database(),
                                mValAct);
                    }
                } catch (Exception e) {
                    // Returning here also skips saving the checkbox and rounding settings and
                    // leaves mOnClose uncalled. String.valueOf turns a null message into the text
                    // null, so the alert still receives a string.
                    e.printStackTrace();
                    new Alert(mctx).ShowInfoAlert("Ocorreu uma falha",String.valueOf(e.getMessage()),"Ok");
                    return;
                } finally {
                    // Runs after the catch block as well, so the early return above still releases
                    // the database.
                    if (dbEmpresa.Database().isOpen()) dbEmpresa.Database().close();
                }

                // Checkbox states are saved only after a successful recalculation, as 1 or 0, and
                // are read back into the checkboxes the next time ShowDialog runs.
                Funcoes.SaveSetting_Int(mctx,"MC_ActPV1",Funcoes.BoolToInt(chkActPV1.isChecked()));
                Funcoes.SaveSetting_Int(mctx,"MC_ActPV2",Funcoes.BoolToInt(chkActPV2.isChecked()));
                Funcoes.SaveSetting_Int(mctx,"MC_ActPV3",Funcoes.BoolToInt(chkActPV3.isChecked()));
                Funcoes.SaveSetting_Int(mctx,"MC_ActPV4",Funcoes.BoolToInt(chkActPV4.isChecked()));
                Funcoes.SaveSetting_Int(mctx,"MC_ActPV5",Funcoes.BoolToInt(chkActPV5.isChecked()));
                Funcoes.SaveSetting_Int(mctx,"MC_ActPV6",Funcoes.BoolToInt(chkActPV6.isChecked()));
                Funcoes.SaveSetting_Int(mctx,"MC_ActPV7",Funcoes.BoolToInt(chkActPV7.isChecked()));
                Funcoes.SaveSetting_Int(mctx,"MC_ActPVA",Funcoes.BoolToInt(chkActPVA.isChecked()));
                Funcoes.SaveSetting_Int(mctx,"MC_ActPVP",Funcoes.BoolToInt(chkActPVP.isChecked()));
                Funcoes.SaveSetting_Int(mctx,"MC_ActPVPMax",Funcoes.BoolToInt(chkActPVPMax.isChecked()));

                // The cast truncates the field value, for example 2.0 becomes 2. The field
                // listener already keeps the value within 0 to 4, and ShowDialog falls back to 2
                // when no value was saved.
                Funcoes.SaveSetting_Int(mctx,"MC_Decimais",(int)evalApoioCalc_Arredonda.getValor());

                // Code 1 hands the recalculated mValAct to the caller before the dialog closes.
                if (mOnClose!=null)
                    mOnClose.DialogClosed(1,mValAct);
                dismiss();
            }
        });

        //ActualizaPVButton
        butActualizaPV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // true selects the product-sheet path of AT_ActProduto, which updates Produtos and
                // records each changed price in MedicAlteraPrecos.
                new AT_ActProduto(true).execute();
            }
        });

        //ActualizaTabPrecoLote
        butActualizaTabPrecoLote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // false selects the per-lot path, which replaces the TabProdutoLotePreco row for
                // mProduto and mLote; for suppliers this button is hidden when no lot is given.
                new AT_ActProduto(false).execute();
            }
        });

        //Limita as casas decimais de arredondamento (0 a 4)
        evalApoioCalc_Arredonda.setOnValorChangedListener(new Valor.onValorChangedListener() {
            @Override
            public void onValorChanged(View Sender) {
                // Out-of-range values are pulled back to the nearest bound: -1 becomes 0 and 6
                // becomes 4. Values in between, fractional ones included, are left for the integer
                // cast where the value is used and saved.
                if (evalApoioCalc_Arredonda.getValor()<0) evalApoioCalc_Arredonda.setValor(0.0);
                if (evalApoioCalc_Arredonda.getValor()>4.0) evalApoioCalc_Arredonda.setValor(4.0);
            }
        });
        // Recomputes the suggested prices whenever PVP changes. PVF and PVA come from MedicMC
        // using the current PVPMax and PVP; the raw results go to the aid fields and the rounded
        // results to the new-price fields. PVPMax has no listener of its own, so a new PVPMax
        // takes effect only at the next PVP change.
        evalApoioCalc_PVP.setOnValorChangedListener(new Valor.onValorChangedListener() {
            @Override
            public void onValorChanged(View Sender) {
                if (!mExecCalculos) return;

                // Read on every change, so a new rounding setting affects the next PVP edit but
                // does not re-round prices already proposed.
                int PCasasDecimaisArredondamento=(int)evalApoioCalc_Arredonda.getValor();

                DB_Empresa dbEmpresa = new DB_Empresa(mctx,MainMod.DB_EmpresaName);

                //PVF
                double PVF=MedicMC.MC_CalculaPVF(mctx,mCliFor,mEntidade,mProduto,evalApoioCalc_PVPMax.getValor(),evalApoioCalc_PVP.getValor(),dbEmpresa.Database());
                evalApoioCalc_PVF.setValor(PVF);
                // With 2 decimals, a PVF of 12.3456 is shown unrounded in the aid field, while the
                // value passed through Funcoes.Arredonda to two places goes to the new-price
                // fields.
                double PVF_Arr=Funcoes.Arredonda(PVF,PCasasDecimaisArredondamento);

                //PVA
                double PVA=MedicMC.MC_CalculaPVA(mctx,mCliFor,mEntidade,mProduto,evalApoioCalc_PVPMax.getValor(),evalApoioCalc_PVP.getValor(),dbEmpresa.Database());
                evalApoioCalc_PVA.setValor(PVA);
                double PVA_Arr=Funcoes.Arredonda(PVA,PCasasDecimaisArredondamento);

                // The reimbursement label is written only for reimbursed products; for the others
                // the label keeps the visibility and text it already has.
                if (mMedicCompart) {
                    if (evalApoioCalc_PVPMax.getValor()!=0.0) {
                        // Worked example: PVPMax 10.00 and PVP 8.00 give (10-8)/10*100 = 20,
                        // shown with 4 decimals. The surrounding check keeps PVPMax = 0 from
                        // reaching the division.
                        double TxReceita=(evalApoioCalc_PVPMax.getValor()-evalApoioCalc_PVP.getValor())/evalApoioCalc_PVPMax.getValor()*100;
                        txtApoioCalc_CompartReceita.setText("Comparticipado: Tx.:" +Funcoes.FDNum(TxReceita, 4) + "\n" + "(caso seja igual ou superior a "+Funcoes.FDNum(evalPortaria1041.getValor(),evalPortaria1041.getNumDec())+"% não será aplicada a dedução");
                    } else {
                        // A PVPMax of zero gives a label without the rate, because no percentage
                        // can be formed from it.
                        txtApoioCalc_CompartReceita.setText("Comparticipado");
                    }
                }

                // All seven client prices get the same rounded PVF, and PVA gets its own rounded
                // value; these replace whatever the load or an earlier PVP change put there.
                evalPV1_Novo.setValor(PVF_Arr);
                evalPV2_Novo.setValor(PVF_Arr);
                evalPV3_Novo.setValor(PVF_Arr);
                evalPV4_Novo.setValor(PVF_Arr);
                evalPV5_Novo.setValor(PVF_Arr);
                evalPV6_Novo.setValor(PVF_Arr);
                evalPV7_Novo.setValor(PVF_Arr);
                evalPVA_Novo.setValor(PVA_Arr);
                // PVP and PVPMax are copied unrounded from the aid inputs, so they keep the
                // configured price decimals.
                evalPVP_Novo.setValor(evalApoioCalc_PVP.getValor());
                evalPVPMax_Novo.setValor(evalApoioCalc_PVPMax.getValor());
            }
        });
        //Markup Armazem %
        evalArm_Perc.setOnValorChangedListener(new Valor.onValorChangedListener() {
            // Caps the warehouse percentage at its bracket maximum with a warning, unless
            // overriding is allowed. For example, with a maximum of 25.00 an entry of 30.00
            // becomes 25.00 and the alert quotes the maximum with two decimals. With a maximum of
            // 0.0, any positive entry becomes 0.0.
            @Override
            public void onValorChanged(View Sender) {
                // Negative values are always raised to zero, as in the other margin fields.
                if (!mPodeUltrapassarMargens) {
                    if (evalArm_Perc.getValor() > curMAX_Arm_Perc) {
                        evalArm_Perc.setValor(curMAX_Arm_Perc);
                        new Alert(mctx).ShowInfoAlert("Atenção:","Ultrapassou o valor máximo definido ("+ Funcoes.FDNum(curMAX_Arm_Perc,2)+")", "Ok");
                    }
                }
                if (evalArm_Perc.getValor()<0) evalArm_Perc.setValor(0.0);
            }
        });
        //Markup Armazem Valor
        evalArm_Valor.setOnValorChangedListener(new Valor.onValorChangedListener() {
            @Override
            public void onValorChanged(View Sender) {
                // The cap is checked before the zero floor, so a negative entry never triggers the
                // warning and simply ends at 0; the maximum is quoted with the price decimals.
                if (!mPodeUltrapassarMargens) {
                    if (evalArm_Valor.getValor() > curMAX_Arm_Valor) {
                        evalArm_Valor.setValor(curMAX_Arm_Valor);
                        new Alert(mctx).ShowInfoAlert("Atenção:","Ultrapassou o valor máximo definido ("+ Funcoes.FDNum(curMAX_Arm_Valor,MainMod.Config_CasaDecPreco)+")", "Ok");
                    }
                }
                if (evalArm_Valor.getValor()<0) evalArm_Valor.setValor(0.0);
            }
        });
        //Markup Farmácia Fee
        evalFarm_Fee.setOnValorChangedListener(new Valor.onValorChangedListener() {
            @Override
            public void onValorChanged(View Sender) {
                // The fee uses the same cap-then-floor order; when overriding is allowed, only the
                // floor applies.
                if (!mPodeUltrapassarMargens) {
                    if (evalFarm_Fee.getValor() > curMAX_Farm_Fee) {
                        evalFarm_Fee.setValor(curMAX_Farm_Fee);
                        new Alert(mctx).ShowInfoAlert("Atenção:","Ultrapassou o valor máximo definido ("+ Funcoes.FDNum(curMAX_Farm_Fee,MainMod.Config_CasaDecPreco)+")", "Ok");
                    }
                }
                if (evalFarm_Fee.getValor()<0) evalFarm_Fee.setValor(0.0);
            }
        });
        //Markup Farmácia INF
        evalFarm_INF.setOnValorChangedListener(new Valor.onValorChangedListener() {
            @Override
            public void onValorChanged(View Sender) {
                // The INF maximum comes from the bracket column Farm_INF, and the alert appears on
                // each change that gets capped.
                if (!mPodeUltrapassarMargens) {
                    if (evalFarm_INF.getValor() > curMAX_Farm_INF) {
                        evalFarm_INF.setValor(curMAX_Farm_INF);
                        new Alert(mctx).ShowInfoAlert("Atenção:","Ultrapassou o valor máximo definido ("+ Funcoes.FDNum(curMAX_Farm_INF,MainMod.Config_CasaDecPreco)+")", "Ok");
                    }
                }
                if (evalFarm_INF.getValor()<0) evalFarm_INF.setValor(0.0);
            }
        });
        //Markup Farmácia %
        evalFarm_Perc.setOnValorChangedListener(new Valor.onValorChangedListener() {
            @Override
            public void onValorChanged(View Sender) {
                // This alert formats its maximum with the price decimals, unlike the warehouse
                // percentage, which uses two.
                if (!mPodeUltrapassarMargens) {
                    if (evalFarm_Perc.getValor() > curMAX_Farm_Perc) {
                        evalFarm_Perc.setValor(curMAX_Farm_Perc);
                        new Alert(mctx).ShowInfoAlert("Atenção:","Ultrapassou o valor máximo definido ("+ Funcoes.FDNum(curMAX_Farm_Perc,MainMod.Config_CasaDecPreco)+")", "Ok");
                    }
                }
                if (evalFarm_Perc.getValor()<0) evalFarm_Perc.setValor(0.0);
            }
        });
        //Markup Farmácia Valor
        evalFarm_Valor.setOnValorChangedListener(new Valor.onValorChangedListener() {
            @Override
            public void onValorChanged(View Sender) {
                // A value equal to the maximum is accepted; only a greater value is capped.
                if (!mPodeUltrapassarMargens) {
                    if (evalFarm_Valor.getValor() > curMAX_Farm_Valor) {
                        evalFarm_Valor.setValor(curMAX_Farm_Valor);
                        new Alert(mctx).ShowInfoAlert("Atenção:","Ultrapassou o valor máximo definido ("+ Funcoes.FDNum(curMAX_Farm_Valor,MainMod.Config_CasaDecPreco)+")", "Ok");
                    }
                }
                if (evalFarm_Valor.getValor()<0) evalFarm_Valor.setValor(0.0);
            }
        });
        //Portaria 1041
        evalPortaria1041.setOnValorChangedListener(new Valor.onValorChangedListener() {
            @Override
            public void onValorChanged(View Sender) {
                // The Portaria 1041 limit comes from the Port1041 column; for a product marked "0"
                // the field is also zeroed and locked after loading.
                if (!mPodeUltrapassarMargens) {
                    if (evalPortaria1041.getValor() > curMAX_Portaria1041) {
                        evalPortaria1041.setValor(curMAX_Portaria1041);
                        new Alert(mctx).ShowInfoAlert("Atenção:","Ultrapassou o valor máximo definido ("+ Funcoes.FDNum(curMAX_Portaria1041,MainMod.Config_CasaDecPreco)+")", "Ok");
                    }
                }
                if (evalPortaria1041.getValor()<0) evalPortaria1041.setValor(0.0);
            }
        });

        //CheckBox
        chkActPV1.setChecked(Funcoes.IntToBool(Funcoes.GetSettings_Int(mctx,"MC_ActPV1")));
        // Restores the choices saved by the last successful Continuar before loading starts.
        chkActPV2.setChecked(Funcoes.IntToBool(Funcoes.GetSettings_Int(mctx,"MC_ActPV2")));
        chkActPV3.setChecked(Funcoes.IntToBool(Funcoes.GetSettings_Int(mctx,"MC_ActPV3")));
        chkActPV4.setChecked(Funcoes.IntToBool(Funcoes.GetSettings_Int(mctx,"MC_ActPV4")));
        chkActPV5.setChecked(Funcoes.IntToBool(Funcoes.GetSettings_Int(mctx,"MC_ActPV5")));
        chkActPV6.setChecked(Funcoes.IntToBool(Funcoes.GetSettings_Int(mctx,"MC_ActPV6")));
        chkActPV7.setChecked(Funcoes.IntToBool(Funcoes.GetSettings_Int(mctx,"MC_ActPV7")));
        chkActPVA.setChecked(Funcoes.IntToBool(Funcoes.GetSettings_Int(mctx,"MC_ActPVA")));
        chkActPVP.setChecked(Funcoes.IntToBool(Funcoes.GetSettings_Int(mctx,"MC_ActPVP")));
        chkActPVPMax.setChecked(Funcoes.IntToBool(Funcoes.GetSettings_Int(mctx,"MC_ActPVPMax")));

        // The saved rounding places default to 2 when none are stored; the range listener is
        // already attached by this point.
        evalApoioCalc_Arredonda.setValor(Funcoes.GetSettings_Int(mctx,"MC_Decimais",2));

        //Load Data
        new AT_LoadDados().execute();

        // execute has already run the load task's onPreExecute, so its progress dialog is created
        // before this dialog is shown; the fields fill in when onPostExecute runs.
        this.show();
    }

    //---------------------------------------------------------------------------------------------------------------------------------------------------------------
    //TASK´s
    //---------------------------------------------------------------------------------------------------------------------------------------------------------------
    private class AT_LoadDados extends AsyncTask<Void, Void, Void> {
        /**
         * Progress dialog that cannot be cancelled, shown for the whole load.
         */
        private ProgressDialog pgDial;
        /**
         * Set when no bracket row covers the origin price; onPostExecute then still fills the
         * fields and afterwards closes the dialog with code 0.
         */
        private boolean mDismiss=false;

        //RetDados
        private double retArm_Perc=0.0D;
        /**
         * Bracket margins staged in the background and copied to the fields in onPostExecute. They
         * stay 0.0 with reference values, with an empty mode, or when the second bracket query
         * finds no row.
         */
        private double retArm_Valor=0.0D;
        private double retFarm_Perc=0.0D;
        private double retFarm_Valor=0.0D;
        private double retFarm_Fee=0.0D;
        private double retFarm_Inf=0.0D;
        private double retPortaria1041=0.0D;
        private String retEscalao="";

        /**
         * Product values staged in the background. They keep their defaults when the mode is empty
         * or the code has no row, so the fields show 0 and the reimbursement checks see neither
         * "0" nor "1".
         */
        private String retPro_MedicComparticipado="";
        private double retPro_PrecoVendaArm=0.0D;
        private double retPro_PrecoVendaArmPVP=0.0D;
        private double retPro_PrecoVendaArmPVPMax=0.0D;

        /**
         * Stored prices 1 to 7, shown as reading values for clients and as current values for
         * suppliers.
         */
        private double retPro_PrecoVenda1=0.0D;
        private double retPro_PrecoVenda2=0.0D;
        private double retPro_PrecoVenda3=0.0D;
        private double retPro_PrecoVenda4=0.0D;
        private double retPro_PrecoVenda5=0.0D;
        private double retPro_PrecoVenda6=0.0D;
        private double retPro_PrecoVenda7=0.0D;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pgDial = ProgressDialog.show(mctx, "Aguarde por favor", "Carregando dados", true,false);
        }

        /**
         * Reads the mode, the bracket limits and margins, and the product's prices in one database
         * session. Results go to the task fields and to mModoAplica, the curMAX limits and
         * mMedicCompart, which the UI reads once onPostExecute runs.
         */
        @Override
        @SuppressLint("Range")
        protected Void doInBackground(Void... voids) {
            String sSQL;

            DB_Empresa dbEmpresa = new DB_Empresa(mctx,MainMod.DB_EmpresaName);
            try {
                dbEmpresa.open();

                //Modo aplica
                mModoAplica=Funcoes.ResultaCampo_str("TabMargensEntidade", "Modo", "", "", "", dbEmpresa.Database());
                // An empty or blank mode skips every query, so the limits stay 0.0 and no product
                // prices are loaded.
                if (mModoAplica.trim().length()>0) {
                    //Escalão por defeito
                    String sSQL_Campo=MedicMC.MC_SQL_Patamar_str(mCliFor,mEntidade,dbEmpresa.Database());
                    // The query binds CliFor and the same price twice, selecting rows whose
                    // LimiteMinimo is at most that price and whose LimiteMaximo is at least that
                    // price; the text from MC_SQL_Patamar_str is concatenated between these
                    // conditions. For example, a price of 7.5 matches a row with limits 5 and 10.
                    // When several rows match, only the first one returned is used.
                    sSQL = "Select * from TabMargensEntidade Where CliFor=? " +
                            sSQL_Campo +
                            " and LimiteMinimo <=? and LimiteMaximo >=? ";

                    Cursor cQueryMargens=dbEmpresa.Database().rawQuery(sSQL, new String[]{mCliFor,String.valueOf(mPrecoOrigem),String.valueOf(mPrecoOrigem)});
                    // No row for the origin price ends the task early; the finally block still
                    // closes the database, and onPostExecute still runs.
                    if (!cQueryMargens.moveToNext()) {
                        //Sem escalão para o preço de origem: o diálogo é fechado
                        cQueryMargens.close();
                        mDismiss=true;
                        return null;
                    }
                    // These limits come from the origin-price bracket in every mode; PVF mode may
                    // replace them below.
                    curMAX_Arm_Perc=cQueryMargens.getDouble(cQueryMargens.getColumnIndex("Arm_Perc"));
                    curMAX_Arm_Valor=cQueryMargens.getDouble(cQueryMargens.getColumnIndex("Arm_Valor"));
                    curMAX_Farm_Perc=cQueryMargens.getDouble(cQueryMargens.getColumnIndex("Farm_Perc"));
                    curMAX_Farm_Valor=cQueryMargens.getDouble(cQueryMargens.getColumnIndex("Farm_Valor"));
                    curMAX_Farm_Fee=cQueryMargens.getDouble(cQueryMargens.getColumnIndex("Farm_Fee"));
                    curMAX_Farm_INF=cQueryMargens.getDouble(cQueryMargens.getColumnIndex("Farm_INF"));
                    curMAX_Portaria1041=cQueryMargens.getDouble(cQueryMargens.getColumnIndex("Port1041"));
                    cQueryMargens.close();

                    // With reference values, the margin fields keep 0.0 and only the limits loaded
                    // above apply.
                    if (!mComValoresDeReferencia) {
                        //Aplica Escalão
                        if (mModoAplica.equals("PVF")) {
                            // PVF mode picks the bracket by the caller's current PVP in mValAct.
                            // The other modes use the origin price again, so they apply the same
                            // conditions as the limit query.
                            cQueryMargens = dbEmpresa.Database().rawQuery(sSQL, new String[]{mCliFor, String.valueOf(mValAct.curPVP), String.valueOf(mValAct.curPVP)});
                        } else {
                            cQueryMargens = dbEmpresa.Database().rawQuery(sSQL, new String[]{mCliFor, String.valueOf(mPrecoOrigem), String.valueOf(mPrecoOrigem)});
                        }
                        // A missing row here leaves the margins at 0.0 without closing the dialog,
                        // unlike the first query.
                        if (cQueryMargens.moveToNext()) {
                            retArm_Perc = cQueryMargens.getDouble(cQueryMargens.getColumnIndex("Arm_Perc"));
                            retArm_Valor = cQueryMargens.getDouble(cQueryMargens.getColumnIndex("Arm_Valor"));
                            retFarm_Perc = cQueryMargens.getDouble(cQueryMargens.getColumnIndex("Farm_Perc"));
                            retFarm_Valor = cQueryMargens.getDouble(cQueryMargens.getColumnIndex("Farm_Valor"));
                            retFarm_Fee = cQueryMargens.getDouble(cQueryMargens.getColumnIndex("Farm_Fee"));
                            retFarm_Inf = cQueryMargens.getDouble(cQueryMargens.getColumnIndex("Farm_INF"));
                            retPortaria1041 = cQueryMargens.getDouble(cQueryMargens.getColumnIndex("Port1041"));
                            retEscalao = cQueryMargens.getString(cQueryMargens.getColumnIndex("Escalao"));

                            // Only in PVF mode do the limits follow the PVP bracket, so the limits
                            // and the proposed margins come from the same row.
                            if (mModoAplica.equals("PVF")) {
                                curMAX_Arm_Perc = cQueryMargens.getDouble(cQueryMargens.getColumnIndex("Arm_Perc"));
                                curMAX_Arm_Valor = cQueryMargens.getDouble(cQueryMargens.getColumnIndex("Arm_Valor"));
                                curMAX_Farm_Perc = cQueryMargens.getDouble(cQueryMargens.getColumnIndex("Farm_Perc"));
                                curMAX_Farm_Valor = cQueryMargens.getDouble(cQueryMargens.getColumnIndex("Farm_Valor"));
                                curMAX_Farm_Fee = cQueryMargens.getDouble(cQueryMargens.getColumnIndex("Farm_Fee"));
                                curMAX_Farm_INF = cQueryMargens.getDouble(cQueryMargens.getColumnIndex("Farm_INF"));
                                curMAX_Portaria1041 = cQueryMargens.getDouble(cQueryMargens.getColumnIndex("Port1041"));
                            }
                        }
                        cQueryMargens.close();
                    }

                    //MedicamentoComparticipado e RetornaPreçosAssociados
                    Cursor cPrecos=dbEmpresa.Database().rawQuery("Select MedicComparticipado,PrecoVendaArm,PrecoVendaArmPVP,PrecoVendaArmPVPMax," +
                                "PrecoVenda1,PrecoVenda2,PrecoVenda3,PrecoVenda4,PrecoVenda5," +
                                "PrecoVenda6,PrecoVenda7 " +
                            "from Produtos " +
                            "where Codigo=?",new String[]{mProduto});
                    // Only the first product row with this code is read.
                    if (cPrecos.moveToNext()) {
                        retPro_MedicComparticipado=cPrecos.getString(cPrecos.getColumnIndex("MedicComparticipado"));
                        retPro_PrecoVendaArm=cPrecos.getDouble(cPrecos.getColumnIndex("PrecoVendaArm"));
                        retPro_PrecoVendaArmPVP=cPrecos.getDouble(cPrecos.getColumnIndex("PrecoVendaArmPVP"));
                        retPro_PrecoVendaArmPVPMax=cPrecos.getDouble(cPrecos.getColumnIndex("PrecoVendaArmPVPMax"));

                        retPro_PrecoVenda1=cPrecos.getDouble(cPrecos.getColumnIndex("PrecoVenda1"));
                        retPro_PrecoVenda2=cPrecos.getDouble(cPrecos.getColumnIndex("PrecoVenda2"));
                        retPro_PrecoVenda3=cPrecos.getDouble(cPrecos.getColumnIndex("PrecoVenda3"));
                        retPro_PrecoVenda4=cPrecos.getDouble(cPrecos.getColumnIndex("PrecoVenda4"));
                        retPro_PrecoVenda5=cPrecos.getDouble(cPrecos.getColumnIndex("PrecoVenda5"));
                        retPro_PrecoVenda6=cPrecos.getDouble(cPrecos.getColumnIndex("PrecoVenda6"));
                        retPro_PrecoVenda7=cPrecos.getDouble(cPrecos.getColumnIndex("PrecoVenda7"));
                    }
                    cPrecos.close();
               }

                // Evaluated even when the mode is empty, in which case the default empty text
                // leaves it false, unless an exception skipped this step.
                mMedicCompart=false;
                if (retPro_MedicComparticipado.equals("1")) mMedicCompart=true;

            } catch (Exception e) {
                // Load errors are only printed. The task still returns normally, and onPostExecute
                // fills the fields with the values read so far.
                System.out.println(e.getMessage());
            } finally {
                if (dbEmpresa.Database().isOpen()) dbEmpresa.Database().close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The flag is cleared while the fields are set, so PVP change notifications during
            // filling return at once in the support listener.
            mExecCalculos=false;

            // Margins are filled for every CliFor value; with reference values or no second
            // bracket row they show 0.0.
            evalArm_Perc.setValor(retArm_Perc);
            evalArm_Valor.setValor(retArm_Valor);
            evalFarm_Perc.setValor(retFarm_Perc);
            evalFarm_Valor.setValor(retFarm_Valor);
            evalFarm_Fee.setValor(retFarm_Fee);
            evalFarm_INF.setValor(retFarm_Inf);
            evalPortaria1041.setValor(retPortaria1041);

            // Client layout: the stored prices go to the read-only reading fields.
            if (mCliFor.equals("C")) {
                evalLeitura_PV1.setValor(retPro_PrecoVenda1);
                evalLeitura_PV2.setValor(retPro_PrecoVenda2);
                evalLeitura_PV3.setValor(retPro_PrecoVenda3);
                evalLeitura_PV4.setValor(retPro_PrecoVenda4);
                evalLeitura_PV5.setValor(retPro_PrecoVenda5);
                evalLeitura_PV6.setValor(retPro_PrecoVenda6);
                evalLeitura_PV7.setValor(retPro_PrecoVenda7);
                evalLeitura_PVA.setValor(retPro_PrecoVendaArm);
                evalLeitura_PVP.setValor(retPro_PrecoVendaArmPVP);
                evalLeitura_PVPMax.setValor(retPro_PrecoVendaArmPVPMax);

                //Se preço origem<>PVA Marca Com Fundo Vermelho
                if (mPrecoOrigem!=retPro_PrecoVendaArm) {
                    // A red background with white text flags that the PVA stored on the product
                    // differs from the origin price. The comparison is exact, so 10.0 against
                    // 10.001 is flagged.
                    evalLeitura_PVA.setBackgroundColor(mctx.getResources().getColor(R.color.red));
                    evalLeitura_PVA.setTextColor(mctx.getResources().getColor(R.color.branco));
                }

                //Verifica se o produto é comparticipado
                if (retPro_MedicComparticipado.equals("0")) {
                    // A product marked "0" cannot carry a Portaria 1041 value: the field is locked
                    // and set to 0.0, which Continuar then copies into curPort1041.
                    evalPortaria1041.setEditOnAlert(false);
                    evalPortaria1041.setValor(0.0D);
                }

                // All seven reading rows start hidden, and only PVF mode brings them back.
                loLeituraPrecoVenda1.setVisibility(View.GONE);
                loLeituraPrecoVenda2.setVisibility(View.GONE);
                loLeituraPrecoVenda3.setVisibility(View.GONE);
                loLeituraPrecoVenda4.setVisibility(View.GONE);
                loLeituraPrecoVenda5.setVisibility(View.GONE);
                loLeituraPrecoVenda6.setVisibility(View.GONE);
                loLeituraPrecoVenda7.setVisibility(View.GONE);

                //Se MODO for PVF bloqueia a edição das margens e marca valores a vermelho
                if (mModoAplica.equals("PVF")) {
                    // PVF mode locks every margin field, overriding the access-based choice made
                    // in ShowDialog.
                    evalArm_Perc.setEditOnAlert(false);
                    evalArm_Valor.setEditOnAlert(false);
                    evalFarm_Perc.setEditOnAlert(false);
                    evalFarm_Valor.setEditOnAlert(false);
                    evalFarm_Fee.setEditOnAlert(false);
                    evalFarm_INF.setEditOnAlert(false);
                    evalPortaria1041.setEditOnAlert(false);

                    loLeituraPrecoVenda1.setVisibility(View.VISIBLE);
                    loLeituraPrecoVenda2.setVisibility(View.VISIBLE);
                    loLeituraPrecoVenda3.setVisibility(View.VISIBLE);
                    loLeituraPrecoVenda4.setVisibility(View.VISIBLE);
                    loLeituraPrecoVenda5.setVisibility(View.VISIBLE);
                    loLeituraPrecoVenda6.setVisibility(View.VISIBLE);
                    loLeituraPrecoVenda7.setVisibility(View.VISIBLE);

                    // Only stored prices above zero are compared, so an unset price is never
                    // flagged. For example, an origin price of 8.00 flags a PV1 of 8.50 but not a
                    // PV1 of 0.0.
                    if ((retPro_PrecoVenda1>0.0) && (mPrecoOrigem!=retPro_PrecoVenda1)) {
                        evalLeitura_PV1.setBackgroundColor(mctx.getResources().getColor(R.color.red));
                        evalLeitura_PV1.setTextColor(mctx.getResources().getColor(R.color.branco));
                    }
                    if ((retPro_PrecoVenda2>0.0) && (mPrecoOrigem!=retPro_PrecoVenda2)) {
                        evalLeitura_PV2.setBackgroundColor(mctx.getResources().getColor(R.color.red));
                        evalLeitura_PV2.setTextColor(mctx.getResources().getColor(R.color.branco));
                    }
                    if ((retPro_PrecoVenda3>0.0) && (mPrecoOrigem!=retPro_PrecoVenda3)) {
                        evalLeitura_PV3.setBackgroundColor(mctx.getResources().getColor(R.color.red));
                        evalLeitura_PV3.setTextColor(mctx.getResources().getColor(R.color.branco));
                    }
                    if ((retPro_PrecoVenda4>0.0) && (mPrecoOrigem!=retPro_PrecoVenda4)) {
                        evalLeitura_PV4.setBackgroundColor(mctx.getResources().getColor(R.color.red));
                        evalLeitura_PV4.setTextColor(mctx.getResources().getColor(R.color.branco));
                    }
                    if ((retPro_PrecoVenda5>0.0) && (mPrecoOrigem!=retPro_PrecoVenda5)) {
                        evalLeitura_PV5.setBackgroundColor(mctx.getResources().getColor(R.color.red));
                        evalLeitura_PV5.setTextColor(mctx.getResources().getColor(R.color.branco));
                    }
                    if ((retPro_PrecoVenda6>0.0) && (mPrecoOrigem!=retPro_PrecoVenda6)) {
                        evalLeitura_PV6.setBackgroundColor(mctx.getResources().getColor(R.color.red));
                        evalLeitura_PV6.setTextColor(mctx.getResources().getColor(R.color.branco));
                    }
                    if ((retPro_PrecoVenda7>0.0) && (mPrecoOrigem!=retPro_PrecoVenda7)) {
                        evalLeitura_PV7.setBackgroundColor(mctx.getResources().getColor(R.color.red));
                        evalLeitura_PV7.setTextColor(mctx.getResources().getColor(R.color.branco));
                    }
                }
            }

            //Preços Fornecedores
            if (mCliFor.equals("F")) {
                //Se o lote não estiver indicado não permite alterar preços individuais vindos da tabela
                if (mLote.trim().length()==0)
                    butActualizaTabPrecoLote.setVisibility(View.GONE);

                // Supplier layout: the current prices fill the read-only column, and the new-price
                // column is seeded according to the mode.
                evalPV1_Atual.setValor(retPro_PrecoVenda1);
                evalPV2_Atual.setValor(retPro_PrecoVenda2);
                evalPV3_Atual.setValor(retPro_PrecoVenda3);
                evalPV4_Atual.setValor(retPro_PrecoVenda4);
                evalPV5_Atual.setValor(retPro_PrecoVenda5);
                evalPV6_Atual.setValor(retPro_PrecoVenda6);
                evalPV7_Atual.setValor(retPro_PrecoVenda7);
                evalPVA_Atual.setValor(retPro_PrecoVendaArm);
                evalPVP_Atual.setValor(retPro_PrecoVendaArmPVP);
                evalPVPMax_Atual.setValor(retPro_PrecoVendaArmPVPMax);

                // PVA mode proposes the origin price for PV1 to PV7 and PVA; for example, an
                // origin price of 9.90 fills all eight new fields with 9.90.
                if (mModoAplica.equals("PVA")) {
                    evalPV1_Novo.setValor(mPrecoOrigem);
                    evalPV2_Novo.setValor(mPrecoOrigem);
                    evalPV3_Novo.setValor(mPrecoOrigem);
                    evalPV4_Novo.setValor(mPrecoOrigem);
                    evalPV5_Novo.setValor(mPrecoOrigem);
                    evalPV6_Novo.setValor(mPrecoOrigem);
                    evalPV7_Novo.setValor(mPrecoOrigem);
                    evalPVA_Novo.setValor(mPrecoOrigem);
                    //Se preço origem<>PVA atual marca com fundo vermelho
                    if (mPrecoOrigem!=retPro_PrecoVendaArm) {
                        // Flags a current PVA that is not exactly equal to the origin price.
                        evalPVA_Atual.setBackgroundColor(mctx.getResources().getColor(R.color.red));
                        evalPVA_Atual.setTextColor(mctx.getResources().getColor(R.color.branco));
                    }
                }

                // PVF mode starts from the stored prices, which the PVP support listener replaces
                // once PVP changes; other modes leave these new fields as they were.
                if (mModoAplica.equals("PVF")) {
                    evalPV1_Novo.setValor(retPro_PrecoVenda1);
                    evalPV2_Novo.setValor(retPro_PrecoVenda2);
                    evalPV3_Novo.setValor(retPro_PrecoVenda3);
                    evalPV4_Novo.setValor(retPro_PrecoVenda4);
                    evalPV5_Novo.setValor(retPro_PrecoVenda5);
                    evalPV6_Novo.setValor(retPro_PrecoVenda6);
                    evalPV7_Novo.setValor(retPro_PrecoVenda7);
                    evalPVA_Novo.setValor(retPro_PrecoVendaArm);
                }
                // The PVP and PVPMax proposals start at the stored values in every mode.
                evalPVP_Novo.setValor(retPro_PrecoVendaArmPVP);
                evalPVPMax_Novo.setValor(retPro_PrecoVendaArmPVPMax);

                //Verifica se o produto é comparticipado
                if (retPro_MedicComparticipado.equals("0")) {
                    // Same lock-and-zero rule as in the client branch, applied here to suppliers.
                    evalPortaria1041.setEditOnAlert(false);
                    evalPortaria1041.setValor(0.0D);
                }

                //Apoio ao cálculo de Preços Venda
                loApoioCalculos.setVisibility(View.GONE);
                // The calculation aid is hidden first, and only PVF mode shows it; that mode also
                // locks the margins, as in the client branch.
                if (mModoAplica.equals("PVF")) {
                    loApoioCalculos.setVisibility(View.VISIBLE);

                    //Se MODO for PVF bloqueia a edição das margens
                    evalArm_Perc.setEditOnAlert(false);
                    evalArm_Valor.setEditOnAlert(false);
                    evalFarm_Perc.setEditOnAlert(false);
                    evalFarm_Valor.setEditOnAlert(false);
                    evalFarm_Fee.setEditOnAlert(false);
                    evalFarm_INF.setEditOnAlert(false);
                    evalPortaria1041.setEditOnAlert(false);

                    // The aid inputs are seeded with the stored PVPMax and PVP while mExecCalculos
                    // is false, so the seeding itself produces no recalculation.
                    evalApoioCalc_PVPMax.setValor(retPro_PrecoVendaArmPVPMax);
                    evalApoioCalc_PVP.setValor(retPro_PrecoVendaArmPVP);

                    // The reimbursement label appears only for "1"; "0" and the empty default both
                    // hide it.
                    if (retPro_MedicComparticipado.equals("1")) {
                        txtApoioCalc_CompartReceita.setVisibility(View.VISIBLE);
                    } else {
                        txtApoioCalc_CompartReceita.setVisibility(View.GONE);
                    }
                }
            }
            // From here on, PVP edits recompute the proposals.
            mExecCalculos=true;

            // The progress dialog is dismissed before the possible close below, so no progress
            // window is left after the dialog goes away.
            pgDial.dismiss();

            // The missing-bracket case is reported only now, after the fields were filled, with
            // code 0 and mValAct as the caller passed it.
            if (mDismiss) {
                if (mOnClose!=null)
                    mOnClose.DialogClosed(0,mValAct);
                thisInstance.dismiss();
            }
        }
    }
    /**
     * Writes the checked new prices for mProduto; the constructor flag selects the product-sheet
     * path (true) or the per-lot path (false). Failures are kept in lastErrorMsg and shown after
     * the progress dialog closes.
     */
    private class AT_ActProduto extends AsyncTask<Void, Void, Void> {
        private ProgressDialog pgDial;
        /**
         * true selects the Produtos update with MedicAlteraPrecos rows; false selects the
         * TabProdutoLotePreco row.
         */
        private boolean mFicha;

        //cópia de valores na UI Thread
        private boolean ActPV1,ActPV2,ActPV3,ActPV4,ActPV5,ActPV6,ActPV7,ActPVA,ActPVP,ActPVPMax;
        /**
         * Snapshots taken on the UI thread in onPreExecute, so doInBackground reads plain fields
         * and never touches the views.
         */
        private double PV1_Novo,PV2_Novo,PV3_Novo,PV4_Novo,PV5_Novo,PV6_Novo,PV7_Novo,PVA_Novo,PVP_Novo,PVPMax_Novo;

        //Geral
        private String lastErrorMsg="";

        public AT_ActProduto(boolean aFicha) {
            mFicha=aFicha;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pgDial = ProgressDialog.show(mctx, "Aguarde por favor", "Carregando dados", true,false);

            // The checkbox and value snapshots are taken when the task starts; edits made while it
            // runs are not written.
            ActPV1=chkActPV1.isChecked();
            ActPV2=chkActPV2.isChecked();
            ActPV3=chkActPV3.isChecked();
            ActPV4=chkActPV4.isChecked();
            ActPV5=chkActPV5.isChecked();
            ActPV6=chkActPV6.isChecked();
            ActPV7=chkActPV7.isChecked();
            ActPVA=chkActPVA.isChecked();
            ActPVP=chkActPVP.isChecked();
            ActPVPMax=chkActPVPMax.isChecked();

            PV1_Novo=evalPV1_Novo.getValor();
            PV2_Novo=evalPV2_Novo.getValor();
            PV3_Novo=evalPV3_Novo.getValor();
            PV4_Novo=evalPV4_Novo.getValor();
            PV5_Novo=evalPV5_Novo.getValor();
            PV6_Novo=evalPV6_Novo.getValor();
            PV7_Novo=evalPV7_Novo.getValor();
            PVA_Novo=evalPVA_Novo.getValor();
            PVP_Novo=evalPVP_Novo.getValor();
            PVPMax_Novo=evalPVPMax_Novo.getValor();
        }

        /**
         * Statements run one after another; if an exception stops the run midway, those already
         * executed stay applied, and the message is kept for the alert.
         */
        @Override
        protected Void doInBackground(Void... params) {
            DB_Empresa dbEmpresa = new DB_Empresa(mctx,MainMod.DB_EmpresaName);
            try {
                dbEmpresa.open();

                // Product-sheet path: each checked price is both staged for the Produtos update
                // and recorded in MedicAlteraPrecos.
                if (mFicha) {
                    ContentValues Crit = new ContentValues();
                    // Tracks whether any price was checked; with none checked, Produtos is not
                    // touched and the task finishes with no write and no alert.
                    boolean ActProd=false;
                    if (ActPV1) {
                        ActProd=true;
                        // For example, with only PV1 and PVP checked, Crit holds PrecoVenda1 and
                        // PrecoVendaArmPVP, and the update leaves the other price columns
                        // unchanged.
                        Crit.put("PrecoVenda1", PV1_Novo);

                        //Passa o preço alterado para o 'MedicAlteraPrecos'
                        dbEmpresa.Database().execSQL("Delete from MedicAlteraPrecos Where Produto=? and Campo=?", new String[]{mProduto,"PrecoVenda1"});

                        // Delete followed by insert leaves one row per product and field from this
                        // code, with Enviado set to 0; the earlier row is removed whatever its
                        // Enviado value was.
                        ContentValues CritPV = new ContentValues();
                        CritPV.put("Produto",mProduto);
                        CritPV.put("Campo","PrecoVenda1");
                        CritPV.put("PrecoAlt",PV1_Novo);
                        CritPV.put("Enviado",0);
                        dbEmpresa.Database().insert("MedicAlteraPrecos",null,CritPV);
                    }
                    if (ActPV2) {
                        ActProd=true;
                        Crit.put("PrecoVenda2", PV2_Novo);

                        //Passa o preço alterado para o 'MedicAlteraPrecos'
                        dbEmpresa.Database().execSQL("Delete from MedicAlteraPrecos Where Produto=? and Campo=?", new String[]{mProduto,"PrecoVenda2"});

                        ContentValues CritPV = new ContentValues();
                        CritPV.put("Produto",mProduto);
                        CritPV.put("Campo","PrecoVenda2");
                        CritPV.put("PrecoAlt",PV2_Novo);
                        CritPV.put("Enviado",0);
                        dbEmpresa.Database().insert("MedicAlteraPrecos",null,CritPV);
                    }
                    if (ActPV3) {
                        ActProd=true;
                        Crit.put("PrecoVenda3", PV3_Novo);

                        //Passa o preço alterado para o 'MedicAlteraPrecos'
                        dbEmpresa.Database().execSQL("Delete from MedicAlteraPrecos Where Produto=? and Campo=?", new String[]{mProduto,"PrecoVenda3"});

                        ContentValues CritPV = new ContentValues();
                        CritPV.put("Produto",mProduto);
                        CritPV.put("Campo","PrecoVenda3");
                        CritPV.put("PrecoAlt",PV3_Novo);
                        CritPV.put("Enviado",0);
                        dbEmpresa.Database().insert("MedicAlteraPrecos",null,CritPV);
                    }
                    if (ActPV4) {
                        ActProd=true;
                        Crit.put("PrecoVenda4", PV4_Novo);

                        //Passa o preço alterado para o 'MedicAlteraPrecos'
                        dbEmpresa.Database().execSQL("Delete from MedicAlteraPrecos Where Produto=? and Campo=?", new String[]{mProduto,"PrecoVenda4"});

                        ContentValues CritPV = new ContentValues();
                        CritPV.put("Produto",mProduto);
                        CritPV.put("Campo","PrecoVenda4");
                        CritPV.put("PrecoAlt",PV4_Novo);
                        CritPV.put("Enviado",0);
                        dbEmpresa.Database().insert("MedicAlteraPrecos",null,CritPV);
                    }
                    if (ActPV5) {
                        ActProd=true;
                        Crit.put("PrecoVenda5", PV5_Novo);

                        //Passa o preço alterado para o 'MedicAlteraPrecos'
                        dbEmpresa.Database().execSQL("Delete from MedicAlteraPrecos Where Produto=? and Campo=?", new String[]{mProduto,"PrecoVenda5"});

                        ContentValues CritPV = new ContentValues();
                        CritPV.put("Produto",mProduto);
                        CritPV.put("Campo","PrecoVenda5");
                        CritPV.put("PrecoAlt",PV5_Novo);
                        CritPV.put("Enviado",0);
                        dbEmpresa.Database().insert("MedicAlteraPrecos",null,CritPV);
                    }
                    if (ActPV6) {
                        ActProd=true;
                        Crit.put("PrecoVenda6", PV6_Novo);

                        //Passa o preço alterado para o 'MedicAlteraPrecos'
                        dbEmpresa.Database().execSQL("Delete from MedicAlteraPrecos Where Produto=? and Campo=?", new String[]{mProduto,"PrecoVenda6"});

                        ContentValues CritPV = new ContentValues();
                        CritPV.put("Produto",mProduto);
                        CritPV.put("Campo","PrecoVenda6");
                        CritPV.put("PrecoAlt",PV6_Novo);
                        CritPV.put("Enviado",0);
                        dbEmpresa.Database().insert("MedicAlteraPrecos",null,CritPV);
                    }
                    if (ActPV7) {
                        ActProd=true;
                        Crit.put("PrecoVenda7", PV7_Novo);

                        //Passa o preço alterado para o 'MedicAlteraPrecos'
                        dbEmpresa.Database().execSQL("Delete from MedicAlteraPrecos Where Produto=? and Campo=?", new String[]{mProduto,"PrecoVenda7"});

                        ContentValues CritPV = new ContentValues();
                        CritPV.put("Produto",mProduto);
                        CritPV.put("Campo","PrecoVenda7");
                        CritPV.put("PrecoAlt",PV7_Novo);
                        CritPV.put("Enviado",0);
                        dbEmpresa.Database().insert("MedicAlteraPrecos",null,CritPV);
                    }
                    if (ActPVA) {
                        ActProd=true;
                        Crit.put("PrecoVendaArm", PVA_Novo);

                        //Passa o preço alterado para o 'MedicAlteraPrecos'
                        dbEmpresa.Database().execSQL("Delete from MedicAlteraPrecos Where Produto=? and Campo=?", new String[]{mProduto,"PrecoVendaArm"});

                        ContentValues CritPV = new ContentValues();
                        CritPV.put("Produto",mProduto);
                        CritPV.put("Campo","PrecoVendaArm");
                        CritPV.put("PrecoAlt",PVA_Novo);
                        CritPV.put("Enviado",0);
                        dbEmpresa.Database().insert("MedicAlteraPrecos",null,CritPV);
                    }
                    if (ActPVP) {
                        ActProd=true;
                        Crit.put("PrecoVendaArmPVP", PVP_Novo);

                        //Passa o preço alterado para o 'MedicAlteraPrecos'
                        dbEmpresa.Database().execSQL("Delete from MedicAlteraPrecos Where Produto=? and Campo=?", new String[]{mProduto,"PrecoVendaArmPVP"});

                        ContentValues CritPV = new ContentValues();
                        CritPV.put("Produto",mProduto);
                        CritPV.put("Campo","PrecoVendaArmPVP");
                        CritPV.put("PrecoAlt",PVP_Novo);
                        CritPV.put("Enviado",0);
                        dbEmpresa.Database().insert("MedicAlteraPrecos",null,CritPV);
                    }
                    if (ActPVPMax) {
                        ActProd=true;
                        Crit.put("PrecoVendaArmPVPMax", PVPMax_Novo);

                        //Passa o preço alterado para o 'MedicAlteraPrecos'
                        dbEmpresa.Database().execSQL("Delete from MedicAlteraPrecos Where Produto=? and Campo=?", new String[]{mProduto,"PrecoVendaArmPVPMax"});

                        ContentValues CritPV = new ContentValues();
                        CritPV.put("Produto",mProduto);
                        CritPV.put("Campo","PrecoVendaArmPVPMax");
                        CritPV.put("PrecoAlt",PVPMax_Novo);
                        CritPV.put("Enviado",0);
                        dbEmpresa.Database().insert("MedicAlteraPrecos",null,CritPV);
                    }

                    // A single update applies every staged column to the rows whose Codigo equals
                    // mProduto.
                    if (ActProd)
                        dbEmpresa.Database().update("Produtos",Crit,"Codigo=?",new String[]{mProduto});
                } else {
                    //Apaga registos do mesmo 'Produto+Lote' da tabela 'TabProdutoLotePreco'
                    dbEmpresa.Database().execSQL("Delete from TabProdutoLotePreco Where Produto=? and Lote=?",new String[]{mProduto,mLote});

                    // Lot path: every price column is written, with 0.0 for unchecked prices,
                    // together with Act_Activa 1, PrecoVenda 0.0 and an empty Armazem. For
                    // example, with only PVA checked at 9.90, the new row holds Act_PrecoVendaArm
                    // 9.90 and 0.0 in the other nine price columns.
                    ContentValues Crit = new ContentValues();
                    Crit.put("Produto", mProduto);
                    Crit.put("Lote", mLote);
                    Crit.put("Act_Activa", 1);
                    Crit.put("PrecoVenda", 0.0D);
                    Crit.put("Act_PVP1", 0.0D);
                    Crit.put("Act_PVP2", 0.0D);
                    Crit.put("Act_PVP3", 0.0D);
                    Crit.put("Act_PVP4", 0.0D);
                    Crit.put("Act_PVP5", 0.0D);
                    Crit.put("Act_PVP6", 0.0D);
                    Crit.put("Act_PVP7", 0.0D);
                    Crit.put("Act_PrecoVendaArm", 0.0D);
                    Crit.put("Act_PrecoVendaArmPVP", 0.0D);
                    Crit.put("Act_PrecoVendaArmPVPMax", 0.0D);
                    Crit.put("Armazem", "");

                    // Each checked price replaces its 0.0 placeholder under the same key.
                    if (ActPV1) {
                        Crit.remove("Act_PVP1");
                        Crit.put("Act_PVP1", PV1_Novo);
                    }
                    if (ActPV2) {
                        Crit.remove("Act_PVP2");
                        Crit.put("Act_PVP2", PV2_Novo);
                    }
                    if (ActPV3) {
                        Crit.remove("Act_PVP3");
                        Crit.put("Act_PVP3", PV3_Novo);
                    }
                    if (ActPV4) {
                        Crit.remove("Act_PVP4");
                        Crit.put("Act_PVP4", PV4_Novo);
                    }
                    if (ActPV5) {
                        Crit.remove("Act_PVP5");
                        Crit.put("Act_PVP5", PV5_Novo);
                    }
                    if (ActPV6) {
                        Crit.remove("Act_PVP6");
                        Crit.put("Act_PVP6", PV6_Novo);
                    }
                    if (ActPV7) {
                        Crit.remove("Act_PVP7");
                        Crit.put("Act_PVP7", PV7_Novo);
                    }
                    if (ActPVA) {
                        Crit.remove("Act_PrecoVendaArm");
                        Crit.put("Act_PrecoVendaArm", PVA_Novo);
                    }
                    if (ActPVP) {
                        Crit.remove("Act_PrecoVendaArmPVP");
                        Crit.put("Act_PrecoVendaArmPVP", PVP_Novo);
                    }
                    if (ActPVPMax) {
                        Crit.remove("Act_PrecoVendaArmPVPMax");
                        Crit.put("Act_PrecoVendaArmPVPMax", PVPMax_Novo);
                    }

                    // Inserted after the delete above, so this code leaves a single row for the
                    // product and lot.
                    dbEmpresa.Database().insert("TabProdutoLotePreco",null,Crit);
                }
            } catch (Exception e) {
                // toString keeps the exception class together with its message, so the alert text
                // is not blank even when getMessage is null.
                lastErrorMsg=e.toString();
            } finally {
                // The database is closed on both the success and the failure path before
                // onPostExecute reports.
                if (dbEmpresa.Database().isOpen()) dbEmpresa.Database().close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // No success message is shown; only a non-blank lastErrorMsg produces an alert.
            pgDial.dismiss();

            if (lastErrorMsg.trim().length()>0)
                new Alert(mctx).ShowInfoAlert("Ocorreu uma falha",lastErrorMsg,"Ok");
        }
    }

}
