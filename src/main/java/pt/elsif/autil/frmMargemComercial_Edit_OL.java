/*
 * A full-screen dialog that shows the commercial margins and sale prices for one product at one
 * origin price, lets the user edit them within stored caps, and returns the result through
 * DialogClosedListener. ShowDialog stores the caller's inputs, applies user permissions, attaches
 * listeners, restores saved checkbox and rounding settings, then starts AT_LoadDados. AT_LoadDados
 * reads the margin band and product prices in the background and fills the fields on the UI
 * thread. Continuar recomputes mValAct through MedicMC_OL.MC_Preco_cur and reports modal result 1,
 * while Cancelar, a zero origin price and a missing band report 0. AT_ActProduto writes the new
 * prices either to Produtos with MedicAlteraPrecos or to TabProdutoLotePreco.
 */
package pt.elsif.autil;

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
 * Construct it with an Activity context, because the constructor casts the context to Activity to
 * read display metrics. Call SetOnDialogClosedListener before ShowDialog so every close path can
 * reach the caller.
 */
class frmMargemComercial_Edit_OL extends Dialog{
    /**
     * Listener called with modal result 1 after a successful Continuar and 0 on every other close.
     * If it is null, closing still works but nobody is told the outcome.
     */
    private DialogClosedListener mOnClose;
    private android.content.Context mctx;
    private String mclientetrocas = "";
    /**
     * Database name passed to a new DB_Transf each time a connection is needed. Every background
     * step and Continuar opens its own connection and closes it in a finally block.
     */
    private String mdb3TransfName ="";
    /**
     * Value object handed back to the listener. Continuar writes the edited margins into it and
     * replaces it with the result of MC_Preco_cur. A zero origin price replaces it with a fresh
     * empty MCPreco_RetVal.
     */
    private MCPreco_RetVal mValAct = null;
    private LinearLayout loPrecoFicha = null;
    private LinearLayout loActualizaPrecos = null;
    /**
     * Compared only with "C" and "F". "C" shows the product price readings, and "F" shows current
     * against new prices plus the update buttons. Any other value skips both branches in
     * onPostExecute.
     */
    private String mCliFor = "";
    private String mEntidade = "";
    private String mProduto = "";
    private String mLote = "";
    /**
     * Filled in the background from the Modo column of TabMargensEntidade. "PVF" and "PVA" pick
     * the layout and the calculation flag. An empty value skips every margin and product query.
     */
    private String mModoAplica = "";
    /**
     * The price used to pick the margin band row. A value of zero ends ShowDialog before the
     * dialog is ever shown.
     */
    private double mPrecoOrigem = 0;
    /**
     * When true, AT_LoadDados leaves the ret margin values at zero, so the margin fields open
     * empty, but the caps are still read.
     */
    private boolean mComValoresDeReferencia = false;
    /**
     * True only when the product's MedicComparticipado column is "1". It controls the
     * reimbursement rate text in the PVP recalculation.
     */
    private boolean mMedicCompart = false;
    /**
     * Upper caps for the seven margin fields, taken from the matched TabMargensEntidade row. They
     * stay 0 until AT_LoadDados has run, and the field listeners enforce them unless
     * mPodeUltrapassarMargens is set.
     */
    private double curMAX_Arm_Perc = 0; private double curMAX_Arm_Valor = 0;
    private double curMAX_Farm_Perc = 0; private double curMAX_Farm_Valor = 0;  private double curMAX_Farm_Fee = 0; private double curMAX_Farm_INF = 0;
    private double curMAX_Portaria1041 = 0;

    /**
     * Set only when the user has margin access and MC_AcessoPermiteUltrapassarMargens equals 1. It
     * lets margin fields go above their caps, but negative values are still raised to 0.
     */
    private boolean mPodeUltrapassarMargens = false;

    private frmMargemComercial_Edit_OL thisInstance = null;
    /**
     * Guards the evalApoioCalc_PVP listener. onPostExecute clears it while it fills fields and
     * sets it again at the end, so only later user edits trigger the PVF and PVA recalculation.
     */
    private boolean mExecCalculos = false;



    /**
     * Rows of read-only product prices in the "C" layout. They are hidden unless the mode is
     * "PVF".
     */
    private LinearLayout loLeituraPrecoVenda1; private LinearLayout loLeituraPrecoVenda2; private LinearLayout loLeituraPrecoVenda3;private LinearLayout loLeituraPrecoVenda4;private LinearLayout loLeituraPrecoVenda5;private LinearLayout loLeituraPrecoVenda6;private LinearLayout loLeituraPrecoVenda7;
    private LinearLayout loApoioCalculos;
    /**
     * Editable margin fields. setEditOnAlert(false) is applied to them when the user lacks margin
     * access or the mode is "PVF". Portaria1041 also gets it when the product is not
     * comparticipado.
     */
    private Valor evalArm_Perc,evalArm_Valor,evalFarm_Perc,evalFarm_Valor,evalFarm_Fee,evalFarm_INF,evalPortaria1041;
    private Valor evalLeitura_PVA, evalLeitura_PVP,evalLeitura_PVPMax,evalLeitura_PV1,evalLeitura_PV2,evalLeitura_PV3,evalLeitura_PV4,evalLeitura_PV5,evalLeitura_PV6,evalLeitura_PV7;
    private CheckBox chkActPV1,chkActPV2,chkActPV3,chkActPV4,chkActPV5,chkActPV6,chkActPV7,chkActPVA,chkActPVP,chkActPVPMax;
    private Valor evalPV1_Atual,evalPV2_Atual,evalPV3_Atual,evalPV4_Atual,evalPV5_Atual,evalPV6_Atual,evalPV7_Atual,evalPVP_Atual,evalPVA_Atual,evalPVPMax_Atual;
    /**
     * New-price fields whose values AT_ActProduto snapshots and writes. In PVF mode the PVP
     * recalculation overwrites them.
     */
    private Valor evalPV1_Novo,evalPV2_Novo,evalPV3_Novo,evalPV4_Novo,evalPV5_Novo,evalPV6_Novo,evalPV7_Novo,evalPVA_Novo, evalPVP_Novo,evalPVPMax_Novo;
    /**
     * Helper inputs for PVF mode. Editing PVP derives PVF and PVA, and Arredonda holds the number
     * of decimals passed to Funcoes.Arredonda.
     */
    private Valor evalApoioCalc_PVPMax,evalApoioCalc_PVP,evalApoioCalc_PVA,evalApoioCalc_PVF,evalApoioCalc_Arredonda;
    private EButton butActualizaPV,butActualizaTabPrecoLote, butContinuar,butCancelar;
    private TextView txtApoioCalc_CompartReceita;





    /**
     * Inflates the layout, sizes the window to the full display, looks up every view and sets
     * decimals and edit flags. No data is loaded here; that waits for ShowDialog.
     */
    public frmMargemComercial_Edit_OL(android.content.Context context) {
        super(context);
        mctx = context;
        // Back and outside touches cannot close the dialog, so it closes only through the code
        // paths that notify mOnClose.
        this.setCancelable(false);
        setContentView(R.layout.frmmargemcomercial_edit);
        DisplayMetrics d = Funcoes.GetDisplayMetrics((Activity) mctx);
        getWindow().setLayout(d.widthPixels, d.heightPixels);

        loPrecoFicha = (LinearLayout) this.findViewById(R.id.loPrecoFicha);
        loActualizaPrecos = (LinearLayout) this.findViewById(R.id.loActualizaPrecos);
        loLeituraPrecoVenda1 = (LinearLayout) this.findViewById(R.id.loLeituraPrecoVenda1);loLeituraPrecoVenda2 = (LinearLayout) this.findViewById(R.id.loLeituraPrecoVenda2);loLeituraPrecoVenda3 = (LinearLayout) this.findViewById(R.id.loLeituraPrecoVenda3);
        loLeituraPrecoVenda4 = (LinearLayout) this.findViewById(R.id.loLeituraPrecoVenda4);loLeituraPrecoVenda5 = (LinearLayout) this.findViewById(R.id.loLeituraPrecoVenda5);loLeituraPrecoVenda6 = (LinearLayout) this.findViewById(R.id.loLeituraPrecoVenda6);
        loLeituraPrecoVenda7 = (LinearLayout) this.findViewById(R.id.loLeituraPrecoVenda7);
        loApoioCalculos = (LinearLayout) this.findViewById(R.id.loApoioCalculos);

        // Margin fields always use 2 decimals, while price fields below follow
        // MainMod.Config_CasaDecPreco.
        evalArm_Perc= (Valor) this.findViewById(R.id.evalArm_Perc);evalArm_Perc.setNumDec(2);evalArm_Perc.setEnabled(false);evalArm_Perc.setEditOnAlert(true);
        evalArm_Valor= (Valor) this.findViewById(R.id.evalArm_Valor);evalArm_Valor.setNumDec(2);evalArm_Valor.setEnabled(false);evalArm_Valor.setEditOnAlert(true);
        evalFarm_Perc= (Valor) this.findViewById(R.id.evalFarm_Perc);evalFarm_Perc.setNumDec(2);evalFarm_Perc.setEnabled(false);evalFarm_Perc.setEditOnAlert(true);
        evalFarm_Valor= (Valor) this.findViewById(R.id.evalFarm_Valor);evalFarm_Valor.setNumDec(2);evalFarm_Valor.setEnabled(false);evalFarm_Valor.setEditOnAlert(true);
        evalFarm_Fee= (Valor) this.findViewById(R.id.evalFarm_Fee);evalFarm_Fee.setNumDec(2);evalFarm_Fee.setEnabled(false);evalFarm_Fee.setEditOnAlert(true);
        evalFarm_INF= (Valor) this.findViewById(R.id.evalFarm_INF);evalFarm_INF.setNumDec(2);evalFarm_INF.setEnabled(false);evalFarm_INF.setEditOnAlert(true);
        evalPortaria1041= (Valor) this.findViewById(R.id.evalPortaria1041);evalPortaria1041.setNumDec(2);evalPortaria1041.setEnabled(false);evalPortaria1041.setEditOnAlert(true);

        // Read-only price readings are disabled, and unlike the editable fields they never receive
        // setEditOnAlert(true).
        evalLeitura_PVA= (Valor) this.findViewById(R.id.evalLeitura_PVA);evalLeitura_PVA.setNumDec(MainMod.Config_CasaDecPreco);evalLeitura_PVA.setEnabled(false);
        evalLeitura_PVP= (Valor) this.findViewById(R.id.evalLeitura_PVP);evalLeitura_PVP.setNumDec(MainMod.Config_CasaDecPreco);evalLeitura_PVP.setEnabled(false);
        evalLeitura_PVPMax= (Valor) this.findViewById(R.id.evalLeitura_PVPMax);evalLeitura_PVPMax.setNumDec(MainMod.Config_CasaDecPreco);evalLeitura_PVPMax.setEnabled(false);
        evalLeitura_PV1= (Valor) this.findViewById(R.id.evalLeitura_PV1);evalLeitura_PV1.setNumDec(MainMod.Config_CasaDecPreco);evalLeitura_PV1.setEnabled(false);
        evalLeitura_PV2= (Valor) this.findViewById(R.id.evalLeitura_PV2);evalLeitura_PV2.setNumDec(MainMod.Config_CasaDecPreco);evalLeitura_PV2.setEnabled(false);
        evalLeitura_PV3= (Valor) this.findViewById(R.id.evalLeitura_PV3);evalLeitura_PV3.setNumDec(MainMod.Config_CasaDecPreco);evalLeitura_PV3.setEnabled(false);
        evalLeitura_PV4= (Valor) this.findViewById(R.id.evalLeitura_PV4);evalLeitura_PV4.setNumDec(MainMod.Config_CasaDecPreco);evalLeitura_PV4.setEnabled(false);
        evalLeitura_PV5= (Valor) this.findViewById(R.id.evalLeitura_PV5);evalLeitura_PV5.setNumDec(MainMod.Config_CasaDecPreco);evalLeitura_PV5.setEnabled(false);
        evalLeitura_PV6= (Valor) this.findViewById(R.id.evalLeitura_PV6);evalLeitura_PV6.setNumDec(MainMod.Config_CasaDecPreco);evalLeitura_PV6.setEnabled(false);
        evalLeitura_PV7= (Valor) this.findViewById(R.id.evalLeitura_PV7);evalLeitura_PV7.setNumDec(MainMod.Config_CasaDecPreco);evalLeitura_PV7.setEnabled(false);


        chkActPV1= (CheckBox) this.findViewById(R.id.chkActPV1);chkActPV2= (CheckBox) this.findViewById(R.id.chkActPV2);chkActPV3= (CheckBox) this.findViewById(R.id.chkActPV3);chkActPV4= (CheckBox) this.findViewById(R.id.chkActPV4);
        chkActPV5= (CheckBox) this.findViewById(R.id.chkActPV5);chkActPV6= (CheckBox) this.findViewById(R.id.chkActPV6);chkActPV7= (CheckBox) this.findViewById(R.id.chkActPV7);
        chkActPVA= (CheckBox) this.findViewById(R.id.chkActPVA);chkActPVP= (CheckBox) this.findViewById(R.id.chkActPVP);chkActPVPMax= (CheckBox) this.findViewById(R.id.chkActPVPMax);

        evalPV1_Atual= (Valor) this.findViewById(R.id.evalPV1_Atual);evalPV1_Atual.setNumDec(MainMod.Config_CasaDecPreco);evalPV1_Atual.setEnabled(false);
        evalPV2_Atual= (Valor) this.findViewById(R.id.evalPV2_Atual);evalPV2_Atual.setNumDec(MainMod.Config_CasaDecPreco);evalPV2_Atual.setEnabled(false);
        evalPV3_Atual= (Valor) this.findViewById(R.id.evalPV3_Atual);evalPV3_Atual.setNumDec(MainMod.Config_CasaDecPreco);evalPV3_Atual.setEnabled(false);
        evalPV4_Atual= (Valor) this.findViewById(R.id.evalPV4_Atual);evalPV4_Atual.setNumDec(MainMod.Config_CasaDecPreco);evalPV4_Atual.setEnabled(false);
        evalPV5_Atual= (Valor) this.findViewById(R.id.evalPV5_Atual);evalPV5_Atual.setNumDec(MainMod.Config_CasaDecPreco);evalPV5_Atual.setEnabled(false);
        evalPV6_Atual= (Valor) this.findViewById(R.id.evalPV6_Atual);evalPV6_Atual.setNumDec(MainMod.Config_CasaDecPreco);evalPV6_Atual.setEnabled(false);
        evalPV7_Atual= (Valor) this.findViewById(R.id.evalPV7_Atual);evalPV7_Atual.setNumDec(MainMod.Config_CasaDecPreco);evalPV7_Atual.setEnabled(false);
        evalPVP_Atual= (Valor) this.findViewById(R.id.evalPVP_Atual);evalPVP_Atual.setNumDec(MainMod.Config_CasaDecPreco);evalPVP_Atual.setEnabled(false);
        evalPVA_Atual= (Valor) this.findViewById(R.id.evalPVA_Atual);evalPVA_Atual.setNumDec(MainMod.Config_CasaDecPreco);evalPVA_Atual.setEnabled(false);
        evalPVPMax_Atual= (Valor) this.findViewById(R.id.evalPVPMax_Atual);evalPVPMax_Atual.setNumDec(MainMod.Config_CasaDecPreco);evalPVPMax_Atual.setEnabled(false);

        evalPV1_Novo= (Valor) this.findViewById(R.id.evalPV1_Novo);evalPV1_Novo.setNumDec(MainMod.Config_CasaDecPreco);evalPV1_Novo.setEnabled(false);evalPV1_Novo.setEditOnAlert(true);
        evalPV2_Novo= (Valor) this.findViewById(R.id.evalPV2_Novo);evalPV2_Novo.setNumDec(MainMod.Config_CasaDecPreco);evalPV2_Novo.setEnabled(false);evalPV2_Novo.setEditOnAlert(true);
        evalPV3_Novo= (Valor) this.findViewById(R.id.evalPV3_Novo);evalPV3_Novo.setNumDec(MainMod.Config_CasaDecPreco);evalPV3_Novo.setEnabled(false);evalPV3_Novo.setEditOnAlert(true);
        evalPV4_Novo= (Valor) this.findViewById(R.id.evalPV4_Novo);evalPV4_Novo.setNumDec(MainMod.Config_CasaDecPreco);evalPV4_Novo.setEnabled(false);evalPV4_Novo.setEditOnAlert(true);
        evalPV5_Novo= (Valor) this.findViewById(R.id.evalPV5_Novo);evalPV5_Novo.setNumDec(MainMod.Config_CasaDecPreco);evalPV5_Novo.setEnabled(false);evalPV5_Novo.setEditOnAlert(true);
        evalPV6_Novo= (Valor) this.findViewById(R.id.evalPV6_Novo);evalPV6_Novo.setNumDec(MainMod.Config_CasaDecPreco);evalPV6_Novo.setEnabled(false);evalPV6_Novo.setEditOnAlert(true);
        evalPV7_Novo= (Valor) this.findViewById(R.id.evalPV7_Novo);evalPV7_Novo.setNumDec(MainMod.Config_CasaDecPreco);evalPV7_Novo.setEnabled(false);evalPV7_Novo.setEditOnAlert(true);
        evalPVA_Novo= (Valor) this.findViewById(R.id.evalPVA_Novo);evalPVA_Novo.setNumDec(MainMod.Config_CasaDecPreco);evalPVA_Novo.setEnabled(false);evalPVA_Novo.setEditOnAlert(true);
        evalPVP_Novo= (Valor) this.findViewById(R.id.evalPVP_Novo);evalPVP_Novo.setNumDec(MainMod.Config_CasaDecPreco);evalPVP_Novo.setEnabled(false);evalPVP_Novo.setEditOnAlert(true);
        evalPVPMax_Novo= (Valor) this.findViewById(R.id.evalPVPMax_Novo);evalPVPMax_Novo.setNumDec(MainMod.Config_CasaDecPreco);evalPVPMax_Novo.setEnabled(false);evalPVPMax_Novo.setEditOnAlert(true);

        evalApoioCalc_PVPMax= (Valor) this.findViewById(R.id.evalApoioCalc_PVPMax);evalApoioCalc_PVPMax.setNumDec(MainMod.Config_CasaDecPreco);evalApoioCalc_PVPMax.setEnabled(false);evalApoioCalc_PVPMax.setEditOnAlert(true);
        evalApoioCalc_PVP= (Valor) this.findViewById(R.id.evalApoioCalc_PVP);evalApoioCalc_PVP.setNumDec(MainMod.Config_CasaDecPreco);evalApoioCalc_PVP.setEnabled(false);evalApoioCalc_PVP.setEditOnAlert(true);
        evalApoioCalc_PVA= (Valor) this.findViewById(R.id.evalApoioCalc_PVA);evalApoioCalc_PVA.setNumDec(MainMod.Config_CasaDecPreco);evalApoioCalc_PVA.setEnabled(false);evalApoioCalc_PVA.setEditOnAlert(true);
        evalApoioCalc_PVF= (Valor) this.findViewById(R.id.evalApoioCalc_PVF);evalApoioCalc_PVF.setNumDec(MainMod.Config_CasaDecPreco);evalApoioCalc_PVF.setEnabled(false);evalApoioCalc_PVF.setEditOnAlert(true);
        // Arredonda shows whole numbers because it counts decimal places. Its listener keeps it
        // between 0 and 4.
        evalApoioCalc_Arredonda= (Valor) this.findViewById(R.id.evalApoioCalc_Arredonda);evalApoioCalc_Arredonda.setNumDec(0);evalApoioCalc_Arredonda.setEnabled(false);evalApoioCalc_Arredonda.setEditOnAlert(true);


        butActualizaPV= (EButton) this.findViewById(R.id.butActualizaPV);
        butActualizaTabPrecoLote= (EButton) this.findViewById(R.id.butActualizaTabPrecoLote);
        butContinuar= (EButton) this.findViewById(R.id.butContinuar);
        butCancelar= (EButton) this.findViewById(R.id.butCancelar);

        txtApoioCalc_CompartReceita= (TextView) this.findViewById(R.id.txtApoioCalc_CompartReceita);

        this.thisInstance = this;

    }

    /**
     * ModalResult is 1 only from Continuar after MC_Preco_cur succeeds. pValAct is the dialog's
     * current mValAct in every case.
     */
    public interface DialogClosedListener{
        public abstract void DialogClosed(int ModalResult,MCPreco_RetVal pValAct);
    }

    public void SetOnDialogClosedListener(DialogClosedListener ev){
        mOnClose = ev;
    }

    /**
     * Stores the inputs, chooses the layout by pCliFor, checks the zero-price exit, applies user
     * rights, attaches listeners, restores settings and then loads the data. Call it once per
     * instance, after the listener is set.
     */
    public void ShowDialog(String pdb3TransfName,String pclientetrocas,Utilizador pUser,String pCliFor,String pEntidade,String pProduto,String pLote,  double pPrecoOrigem,boolean pComValoresReferencia, MCPreco_RetVal pValAct) {
        mclientetrocas = pclientetrocas;
        mdb3TransfName = pdb3TransfName;
        mValAct = pValAct;
        mCliFor = pCliFor;
        mEntidade = pEntidade;
        mProduto = pProduto;
        mLote = pLote;
        mPrecoOrigem = pPrecoOrigem;
        mComValoresDeReferencia = pComValoresReferencia;

        this.setTitle("Margens de Comercialização");

        // "C" hides the update-prices panel and "F" hides the product-price panel. These settings
        // are made before the zero-price check, but that exit never shows the dialog anyway.
        if(pCliFor.equals("C")){
            loActualizaPrecos.setVisibility(View.GONE);
        }
        if(pCliFor.equals("F")){loPrecoFicha.setVisibility(View.GONE);}


        // A zero origin price cannot match a margin band. The listener gets result 0 with a new
        // empty value object instead of the caller's pValAct, and the dialog is never shown.
        if(pPrecoOrigem == 0){
            mValAct = new MCPreco_RetVal();
            if(mOnClose != null) mOnClose.DialogClosed(0,mValAct);
            return;
        }

        // Without margin access, all seven margin fields lose edit-on-alert, and butActualizaPV
        // keeps its layout state. With access, the user may be allowed to exceed caps, and
        // butActualizaPV follows MC_AccessoActualizaPV.
        if(pUser.MC_AccessoAlteraMargens == 0){
            evalArm_Perc.setEditOnAlert(false);  evalArm_Valor.setEditOnAlert(false);evalFarm_Valor.setEditOnAlert(false);evalFarm_Perc.setEditOnAlert(false);
            evalFarm_Fee.setEditOnAlert(false);evalFarm_INF.setEditOnAlert(false);evalPortaria1041.setEditOnAlert(false);
        }else {
            if(pUser.MC_AcessoPermiteUltrapassarMargens == 1) mPodeUltrapassarMargens = true;
            butActualizaPV.setEnabled(Funcoes.IntToBool(pUser.MC_AccessoActualizaPV));
        }


        butCancelar=(EButton) findViewById(R.id.butCancelar);
        butCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel returns mValAct unchanged. That is the caller's pValAct, because nothing
                // has replaced it yet.
                if(mOnClose != null) mOnClose.DialogClosed(0, mValAct);
                dismiss();
            }
        });

        butContinuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies the edited margins into mValAct before the recomputation, so the object
                // passed to MC_Preco_cur carries the user's values.
                mValAct.curArm_Valor = evalArm_Valor.getValor();mValAct.curArm_Perc = evalArm_Perc.getValor();
                mValAct.curFarm_Valor = evalFarm_Valor.getValor();mValAct.curFarm_Perc = evalFarm_Perc.getValor();
                mValAct.curFarm_Fee  = evalFarm_Fee.getValor();mValAct.curFarm_INF  = evalFarm_INF.getValor();
                mValAct.curPort1041  = evalPortaria1041.getValor();

                DB_Transf db3Transf = new DB_Transf(mctx,mdb3TransfName);
                try{
                    db3Transf.open();
                    // PVF mode passes false as the first flag and every other mode passes true.
                    // The second flag is always false.
                    if(mModoAplica.equals("PVF")){
                        mValAct = MedicMC_OL.MC_Preco_cur(mctx,mCliFor,mEntidade,mProduto,mPrecoOrigem,false,false,db3Transf.Database(),mValAct);
                    }else{
                        mValAct = MedicMC_OL.MC_Preco_cur(mctx,mCliFor,mEntidade,mProduto,mPrecoOrigem,true,false,db3Transf.Database(),mValAct);
                    }

                }catch (Exception ex){
                    ex.printStackTrace();
                    new Alert(mctx).ShowInfoAlert("Ocorreu uma falha",String.valueOf(ex.getMessage()),"Ok");
                    return;
                }finally {
                    // Runs even on the early return, so the connection is closed on both success
                    // and failure.
                    if(db3Transf.Database().isOpen())db3Transf.Database().close();
                }

                // Stores each checkbox as 0 or 1 under its own MC_Act key. The keys are read back
                // near the end of ShowDialog, so the choices carry over to the next dialog.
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
                // Stores the rounding decimals as an int. On the next ShowDialog it is read with a
                // default of 2.
                Funcoes.SaveSetting_Int(mctx,"MC_Decimais",(int) evalApoioCalc_Arredonda.getValor());


                // Result 1 hands the recomputed mValAct to the caller before closing.
                if(mOnClose != null) mOnClose.DialogClosed(1,mValAct);
                dismiss();
            }
        });

        // Passes true to AT_ActProduto, which updates the product record and logs each change in
        // MedicAlteraPrecos.
        butActualizaPV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                (new AT_ActProduto(true)).execute();
            }
        });

        // Passes false to AT_ActProduto, which replaces the row for this product and lot in
        // TabProdutoLotePreco.
        butActualizaTabPrecoLote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                (new AT_ActProduto(false)).execute();
            }
        });

        // Keeps the decimal count between 0 and 4; for example, entering 6 leaves 4 and entering
        // -1 leaves 0.
        evalApoioCalc_Arredonda.setOnValorChangedListener(new Valor.onValorChangedListener() {
            @Override
            public void onValorChanged(View view) {
                if(evalApoioCalc_Arredonda.getValor() < 0) evalApoioCalc_Arredonda.setValor(0);
                if(evalApoioCalc_Arredonda.getValor() > 4) evalApoioCalc_Arredonda.setValor(4);
            }
        });

        // When PVP changes, PVF and PVA are derived from the helper PVPMax and PVP. The unrounded
        // values go to the helper fields, and values rounded to ndec go to the new-price fields.
        evalApoioCalc_PVP.setOnValorChangedListener(new Valor.onValorChangedListener() {
            @Override
            public void onValorChanged(View view) {
                // Skips programmatic changes made while onPostExecute fills the fields, including
                // its seeding of this PVP field.
                if(mExecCalculos == false) return;

                int ndec = (int) evalApoioCalc_Arredonda.getValor();
                DB_Transf db3Transf = new DB_Transf(mctx,mdb3TransfName);
                double PVF = MedicMC_OL.MC_CalculaPVF(mctx,mCliFor,mEntidade,mProduto,evalApoioCalc_PVPMax.getValor(),evalApoioCalc_PVP.getValor(),db3Transf.Database());
                evalApoioCalc_PVF.setValor(PVF);
                double PVFArl = Funcoes.Arredonda(PVF,ndec);

                double PVA = MedicMC_OL.MC_CalculaPVA(mctx, mCliFor, mEntidade, mProduto, evalApoioCalc_PVPMax.getValor(), evalApoioCalc_PVP.getValor(),db3Transf.Database());
                evalApoioCalc_PVA.setValor(PVA);
                double PVAArl = Funcoes.Arredonda(PVA,ndec);

                // Shows the reimbursement rate only for comparticipado products. The label is
                // visible in PVF mode only when MedicComparticipado is "1".
                if(mMedicCompart){
                    // Guards the division; with a PVPMax of 0 only the plain "Comparticipado"
                    // label is written.
                    if(evalApoioCalc_PVPMax.getValor() != 0){
                        // Percentage gap between PVPMax and PVP. For example, PVPMax 20 and PVP 15
                        // give (20 − 15) / 20 × 100 = 25.
                        double TxPV = ((evalApoioCalc_PVPMax.getValor() - evalApoioCalc_PVP.getValor()) / evalApoioCalc_PVPMax.getValor() * 100);
                        txtApoioCalc_CompartReceita.setText("Comparticipado: Tx.:" + Funcoes.FDNum(TxPV,4) +
                                "\n(caso seja igual ou superior a " + Funcoes.FDNum(evalPortaria1041.getValor(),evalPortaria1041.getNumDec())+"% não será aplicada a dedução");
                    }else{
                        txtApoioCalc_CompartReceita.setText("Comparticipado");
                    }

                }

                // PV1 to PV7 all get the rounded PVF and PVA gets the rounded PVA. PVP and PVPMax
                // are copied unrounded, so any manual edits in these fields are lost on the next
                // PVP change.
                evalPV1_Novo.setValor(PVFArl);evalPV2_Novo.setValor(PVFArl);evalPV3_Novo.setValor(PVFArl);evalPV4_Novo.setValor(PVFArl);
                evalPV5_Novo.setValor(PVFArl);evalPV6_Novo.setValor(PVFArl);evalPV7_Novo.setValor(PVFArl);evalPVA_Novo.setValor(PVAArl);
                evalPVP_Novo.setValor(evalApoioCalc_PVP.getValor());evalPVPMax_Novo.setValor(evalApoioCalc_PVPMax.getValor());
            }
        });





        // The cap rule shared by all seven margin fields: without permission to exceed, a value
        // above the cap is reset to the cap and an alert shows it. A negative value then becomes 0
        // in any case. For example, with a cap of 8, entering 10 leaves 8.
        evalArm_Perc.setOnValorChangedListener(new Valor.onValorChangedListener() {
            @Override
            public void onValorChanged(View view) {
                if(mPodeUltrapassarMargens == false && evalArm_Perc.getValor() > curMAX_Arm_Perc){
                    evalArm_Perc.setValor(curMAX_Arm_Perc);
                    new Alert(mctx).ShowInfoAlert("Atenção:","Ultrapassou o valor máximo definido ("+ Funcoes.FDNum(curMAX_Arm_Perc,2)+")","Ok");
                }
                if(evalArm_Perc.getValor() < 0)  evalArm_Perc.setValor(0);
            }
        });
        // Same rule as the percentage field. This alert and the ones below format the cap with
        // Config_CasaDecPreco decimals, where the percentage field uses 2.
        evalArm_Valor.setOnValorChangedListener(new Valor.onValorChangedListener() {
            @Override
            public void onValorChanged(View view) {
                if(!mPodeUltrapassarMargens && evalArm_Valor.getValor() > curMAX_Arm_Valor){
                    evalArm_Valor.setValor(curMAX_Arm_Valor);
                    new Alert(mctx).ShowInfoAlert("Atenção:","Ultrapassou o valor máximo definido ("+ Funcoes.FDNum(curMAX_Arm_Valor,MainMod.Config_CasaDecPreco)+")","Ok");
                }
                if(evalArm_Valor.getValor() < 0)  evalArm_Valor.setValor(0);
            }
        });
        evalFarm_Fee.setOnValorChangedListener(new Valor.onValorChangedListener() {
            @Override
            public void onValorChanged(View view) {
                if(!mPodeUltrapassarMargens && evalFarm_Fee.getValor() > curMAX_Farm_Fee){
                    evalFarm_Fee.setValor(curMAX_Farm_Fee);
                    new Alert(mctx).ShowInfoAlert("Atenção:","Ultrapassou o valor máximo definido ("+ Funcoes.FDNum(curMAX_Farm_Fee,MainMod.Config_CasaDecPreco)+")","Ok");
                }
                if(evalFarm_Fee.getValor() < 0)  evalFarm_Fee.setValor(0);
            }
        });
        evalFarm_INF.setOnValorChangedListener(new Valor.onValorChangedListener() {
            @Override
            public void onValorChanged(View view) {
                if(!mPodeUltrapassarMargens && evalFarm_INF.getValor() > curMAX_Farm_INF){
                    evalFarm_INF.setValor(curMAX_Farm_INF);
                    new Alert(mctx).ShowInfoAlert("Atenção:","Ultrapassou o valor máximo definido ("+ Funcoes.FDNum(curMAX_Farm_INF,MainMod.Config_CasaDecPreco)+")","Ok");
                }
                if(evalFarm_INF.getValor() < 0)  evalFarm_INF.setValor(0);
            }
        });
        evalFarm_Perc.setOnValorChangedListener(new Valor.onValorChangedListener() {
            @Override
            public void onValorChanged(View view) {
                if(!mPodeUltrapassarMargens && evalFarm_Perc.getValor() > curMAX_Farm_Perc){
                    evalFarm_Perc.setValor(curMAX_Farm_Perc);
                    new Alert(mctx).ShowInfoAlert("Atenção:","Ultrapassou o valor máximo definido ("+ Funcoes.FDNum(curMAX_Farm_Perc,MainMod.Config_CasaDecPreco)+")","Ok");
                }
                if(evalFarm_Perc.getValor() < 0)  evalFarm_Perc.setValor(0);
            }
        });
        evalFarm_Valor.setOnValorChangedListener(new Valor.onValorChangedListener() {
            @Override
            public void onValorChanged(View view) {
                if(!mPodeUltrapassarMargens && evalFarm_Valor.getValor() > curMAX_Farm_Valor){
                    evalFarm_Valor.setValor(curMAX_Farm_Valor);
                    new Alert(mctx).ShowInfoAlert("Atenção:","Ultrapassou o valor máximo definido ("+ Funcoes.FDNum(curMAX_Farm_Valor,MainMod.Config_CasaDecPreco)+")","Ok");
                }
                if(evalFarm_Valor.getValor() < 0)  evalFarm_Valor.setValor(0);
            }
        });
        // Portaria1041 is also the threshold shown in the reimbursement text of the PVP
        // recalculation, so changing it also changes that message.
        evalPortaria1041.setOnValorChangedListener(new Valor.onValorChangedListener() {
            @Override
            public void onValorChanged(View view) {
                if(!mPodeUltrapassarMargens && evalPortaria1041.getValor() > curMAX_Portaria1041){
                    evalPortaria1041.setValor(curMAX_Portaria1041);
                    new Alert(mctx).ShowInfoAlert("Atenção:","Ultrapassou o valor máximo definido ("+ Funcoes.FDNum(curMAX_Portaria1041,MainMod.Config_CasaDecPreco)+")","Ok");
                }
                if(evalPortaria1041.getValor() < 0)  evalPortaria1041.setValor(0);
            }
        });

        // Restores the update choices saved by the last Continuar. A key with no saved value is
        // read without a default here, unlike MC_Decimais, which defaults to 2.
        chkActPV1.setChecked(Funcoes.IntToBool(Funcoes.GetSettings_Int(mctx,"MC_ActPV1")));
        chkActPV2.setChecked(Funcoes.IntToBool(Funcoes.GetSettings_Int(mctx,"MC_ActPV2")));
        chkActPV3.setChecked(Funcoes.IntToBool(Funcoes.GetSettings_Int(mctx,"MC_ActPV3"))); chkActPV4.setChecked(Funcoes.IntToBool(Funcoes.GetSettings_Int(mctx,"MC_ActPV4")));
        chkActPV5.setChecked(Funcoes.IntToBool(Funcoes.GetSettings_Int(mctx,"MC_ActPV5"))); chkActPV6.setChecked(Funcoes.IntToBool(Funcoes.GetSettings_Int(mctx,"MC_ActPV6")));
        chkActPV7.setChecked(Funcoes.IntToBool(Funcoes.GetSettings_Int(mctx,"MC_ActPV7"))); chkActPVA.setChecked(Funcoes.IntToBool(Funcoes.GetSettings_Int(mctx,"MC_ActPVA")));
        chkActPVP.setChecked(Funcoes.IntToBool(Funcoes.GetSettings_Int(mctx,"MC_ActPVP"))); chkActPVPMax.setChecked(Funcoes.IntToBool(Funcoes.GetSettings_Int(mctx,"MC_ActPVPMax")));
        evalApoioCalc_Arredonda.setValor(Funcoes.GetSettings_Int(mctx,"MC_Decimais",2));

        (new AT_LoadDados()).execute();
        this.show();
    }


    /**
     * Reads the margin band and the product prices into ret fields on a background thread, then
     * applies them to the views in onPostExecute. Values that are never found stay at 0 or an
     * empty string.
     */
    private class AT_LoadDados extends AsyncTask<Void, Void, Void>{
        private ProgressDialog pgDial;
        /**
         * Set only when no band matches the origin price. onPostExecute then reports result 0 and
         * closes the dialog.
         */
        private boolean mDismiss = false;

        private double retArm_Perc = 0;private double retArm_Valor = 0;
        private double retFarm_Perc = 0;private double retFarm_Valor = 0;private double retFarm_Fee = 0;private double retFarm_Inf = 0;
        private double retPortaria1041 = 0;

        private String retEscalao = "";
        private String retPro_MedicComparticipado = "";
        private double retPro_PrecoVendaArm = 0;private double retPro_PrecoVendaArmPVP = 0;private double retPro_PrecoVendaArmPVPMax = 0;
        private double retPro_PrecoVenda1 = 0;
        private double retPro_PrecoVenda2 = 0; private double retPro_PrecoVenda3 = 0; private double retPro_PrecoVenda4 = 0; private double retPro_PrecoVenda5 = 0; private double retPro_PrecoVenda6 = 0; private double retPro_PrecoVenda7 = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog is not cancellable, so it stays up until onPostExecute dismisses
            // it.
            pgDial = ProgressDialog.show(mctx, "Aguarde por favor","Carregando dados", true, false);
        }

        @Override
        protected Void doInBackground(Void... voids) {
                DB_Transf db3Transf = new DB_Transf(mctx,mdb3TransfName);
                try{
                    db3Transf.open();

                    // mModoAplica is written here on the worker thread and read later by
                    // onPostExecute and Continuar on the UI thread. An empty mode skips every
                    // query, leaving all fields at zero.
                    mModoAplica = Funcoes.ResultaCampo_str("TabMargensEntidade","Modo",  "","","",db3Transf.Database());
                    if(mModoAplica.trim().length() > 0){
                        // The band is the row whose LimiteMinimo and LimiteMaximo enclose the
                        // price, further filtered by the Patamar SQL fragment. For example, with
                        // bands 0–10 and 10.01–50, a price of 12 picks the second band. If several
                        // rows match, only the first is used.
                        String mSQLPatam = MedicMC_OL.MC_SQL_Patamar_str(mCliFor,mEntidade,db3Transf.Database());
                        Cursor cr = db3Transf.Database().rawQuery("Select * from TabMargensEntidade Where CliFor=? "+ mSQLPatam+ " and LimiteMinimo <=? and LimiteMaximo >=? ",
                                new String[]{mCliFor, String.valueOf(mPrecoOrigem), String.valueOf(mPrecoOrigem)});
                        // Sem escalão para o preço de origem: o diálogo fecha-se sem alterações
                        if(!cr.moveToNext()){
                            cr.close();
                            mDismiss = true;
                            return null;
                        }
                        // The caps come from the band at the origin price.
                        curMAX_Arm_Perc = cr.getDouble(cr.getColumnIndex("Arm_Perc")); curMAX_Arm_Valor = cr.getDouble(cr.getColumnIndex("Arm_Valor"));
                        curMAX_Farm_Perc = cr.getDouble(cr.getColumnIndex("Farm_Perc")); curMAX_Farm_Valor = cr.getDouble(cr.getColumnIndex("Farm_Valor"));
                        curMAX_Farm_Fee = cr.getDouble(cr.getColumnIndex("Farm_Fee")); curMAX_Farm_INF = cr.getDouble(cr.getColumnIndex("Farm_INF"));
                        curMAX_Portaria1041 = cr.getDouble(cr.getColumnIndex("Port1041"));
                        cr.close();

                        // With reference values, the ret margins stay 0, so the fields open empty
                        // while the caps remain in force.
                        if(!mComValoresDeReferencia) {
                            // In PVF mode the band is looked up by mValAct.curPVP instead of the
                            // origin price. If no row matches, the margins stay 0 and the dialog
                            // remains open.
                            if (mModoAplica.equals("PVF")) {
                                Cursor cr2 = db3Transf.Database().rawQuery("Select * from TabMargensEntidade Where CliFor=? " + mSQLPatam + " and LimiteMinimo <=? and LimiteMaximo >=? ",
                                        new String[]{mCliFor, String.valueOf(mValAct.curPVP), String.valueOf(mValAct.curPVP)});
                                if (cr2.moveToNext()) {
                                    retArm_Perc = cr2.getDouble(cr2.getColumnIndex("Arm_Perc")); retArm_Valor = cr2.getDouble(cr2.getColumnIndex("Arm_Valor"));
                                    retFarm_Perc = cr2.getDouble(cr2.getColumnIndex("Farm_Perc")); retFarm_Valor = cr2.getDouble(cr2.getColumnIndex("Farm_Valor"));
                                    retFarm_Fee = cr2.getDouble(cr2.getColumnIndex("Farm_Fee")); retFarm_Inf = cr2.getDouble(cr2.getColumnIndex("Farm_INF"));
                                    retPortaria1041 = cr2.getDouble(cr2.getColumnIndex("Port1041")); retEscalao = cr2.getString(cr2.getColumnIndex("Escalao"));

                                    curMAX_Arm_Perc = cr2.getDouble(cr.getColumnIndex("Arm_Perc")); curMAX_Arm_Valor = cr2.getDouble(cr.getColumnIndex("Arm_Valor"));
                                    curMAX_Farm_Perc = cr2.getDouble(cr.getColumnIndex("Farm_Perc")); curMAX_Farm_Valor = cr2.getDouble(cr.getColumnIndex("Farm_Valor"));
                                    curMAX_Farm_Fee = cr2.getDouble(cr.getColumnIndex("Farm_Fee")); curMAX_Farm_INF = cr2.getDouble(cr.getColumnIndex("Farm_INF"));
                                    curMAX_Portaria1041 = cr2.getDouble(cr.getColumnIndex("Port1041"));

                                }
                                cr2.close();
                            } else {
                                // Other modes read the same origin-price band again, this time for
                                // the margin values and Escalao.
                                Cursor cr2 = db3Transf.Database().rawQuery("Select * from TabMargensEntidade Where CliFor=? " + mSQLPatam + " and LimiteMinimo <=? and LimiteMaximo >=? ",
                                        new String[]{mCliFor, String.valueOf(mPrecoOrigem), String.valueOf(mPrecoOrigem)});
                                if (cr2.moveToNext()) {
                                    retArm_Perc = cr2.getDouble(cr2.getColumnIndex("Arm_Perc")); retArm_Valor = cr2.getDouble(cr2.getColumnIndex("Arm_Valor"));
                                    retFarm_Perc = cr2.getDouble(cr2.getColumnIndex("Farm_Perc")); retFarm_Valor = cr2.getDouble(cr2.getColumnIndex("Farm_Valor"));
                                    retFarm_Fee = cr2.getDouble(cr2.getColumnIndex("Farm_Fee")); retFarm_Inf = cr2.getDouble(cr2.getColumnIndex("Farm_INF"));
                                    retPortaria1041 = cr2.getDouble(cr2.getColumnIndex("Port1041")); retEscalao = cr2.getString(cr2.getColumnIndex("Escalao"));
                                }
                                cr2.close();
                            }
                        }

                        // Reads the product row by Codigo. If the product is missing, every price
                        // stays 0 and MedicComparticipado stays empty.
                        Cursor crPro = db3Transf.Database().rawQuery("Select MedicComparticipado,PrecoVendaArm,PrecoVendaArmPVP,PrecoVendaArmPVPMax,PrecoVenda1,PrecoVenda2,PrecoVenda3,PrecoVenda4,PrecoVenda5,PrecoVenda6,PrecoVenda7 from Produtos where Codigo=?",new String[]{mProduto});
                        if(crPro.moveToNext()){
                            retPro_MedicComparticipado = crPro.getString(crPro.getColumnIndex("MedicComparticipado"));
                            retPro_PrecoVendaArm = crPro.getDouble(crPro.getColumnIndex("PrecoVendaArm"));
                            retPro_PrecoVendaArmPVP = crPro.getDouble(crPro.getColumnIndex("PrecoVendaArmPVP"));
                            retPro_PrecoVendaArmPVPMax = crPro.getDouble(crPro.getColumnIndex("PrecoVendaArmPVPMax"));

                            retPro_PrecoVenda1 = crPro.getDouble(crPro.getColumnIndex("PrecoVenda1"));
                            retPro_PrecoVenda2 = crPro.getDouble(crPro.getColumnIndex("PrecoVenda2"));
                            retPro_PrecoVenda3 = crPro.getDouble(crPro.getColumnIndex("PrecoVenda3"));
                            retPro_PrecoVenda4 = crPro.getDouble(crPro.getColumnIndex("PrecoVenda4"));
                            retPro_PrecoVenda5 = crPro.getDouble(crPro.getColumnIndex("PrecoVenda5"));
                            retPro_PrecoVenda6 = crPro.getDouble(crPro.getColumnIndex("PrecoVenda6"));
                            retPro_PrecoVenda7 = crPro.getDouble(crPro.getColumnIndex("PrecoVenda7"));

                        }
                        crPro.close();

                    }

                    // Only the exact string "1" marks the product as comparticipado; an empty
                    // value or "0" gives false.
                    mMedicCompart = false;
                    if(retPro_MedicComparticipado.equals("1")) mMedicCompart = true;

                }catch (Exception ex){
                    System.out.println(ex.getMessage());
                }finally {
                    if(db3Transf.Database().isOpen())db3Transf.Database().close();
                }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);

            // Turned off before any setValor call so that seeding the helper PVP cannot trigger
            // the PVF and PVA recalculation.
            mExecCalculos = false;
            evalArm_Perc.setValor(retArm_Perc);evalArm_Valor.setValor(retArm_Valor);
            evalFarm_Perc.setValor(retFarm_Perc);evalFarm_Valor.setValor(retFarm_Valor);evalFarm_Fee.setValor(retFarm_Fee);evalFarm_INF.setValor(retFarm_Inf);
            evalPortaria1041.setValor(retPortaria1041);


            // The "C" layout shows the product's stored prices. The PVA reading turns red on white
            // text when it differs exactly from the origin price.
            if(mCliFor.equals("C")){
                evalLeitura_PV1.setValor(retPro_PrecoVenda1);evalLeitura_PV2.setValor(retPro_PrecoVenda2);evalLeitura_PV3.setValor(retPro_PrecoVenda3);
                evalLeitura_PV4.setValor(retPro_PrecoVenda4);evalLeitura_PV5.setValor(retPro_PrecoVenda5);evalLeitura_PV6.setValor(retPro_PrecoVenda6);evalLeitura_PV7.setValor(retPro_PrecoVenda7);
                evalLeitura_PVA.setValor(retPro_PrecoVendaArm);evalLeitura_PVP.setValor(retPro_PrecoVendaArmPVP);evalLeitura_PVPMax.setValor(retPro_PrecoVendaArmPVPMax);

                if(mPrecoOrigem != retPro_PrecoVendaArm){
                    evalLeitura_PVA.setBackgroundColor(mctx.getResources().getColor(R.color.red));
                    evalLeitura_PVA.setTextColor(mctx.getResources().getColor(R.color.branco));
                }
                // Only "0" locks Portaria1041 and zeroes it; an empty MedicComparticipado from a
                // missing product leaves the field as loaded.
                if(retPro_MedicComparticipado.equals("0")){evalPortaria1041.setEditOnAlert(false);evalPortaria1041.setValor(0);}

                // All seven price rows are hidden first and shown again only in PVF mode. There,
                // any positive price that differs from the origin price is highlighted, and zero
                // prices are never highlighted.
                loLeituraPrecoVenda1.setVisibility(View.GONE);loLeituraPrecoVenda2.setVisibility(View.GONE);loLeituraPrecoVenda3.setVisibility(View.GONE);
                loLeituraPrecoVenda4.setVisibility(View.GONE);loLeituraPrecoVenda5.setVisibility(View.GONE);loLeituraPrecoVenda6.setVisibility(View.GONE);loLeituraPrecoVenda7.setVisibility(View.GONE);

                // PVF mode locks every margin field in the "C" layout as well.
                if(mModoAplica.equals("PVF")){
                    evalArm_Perc.setEditOnAlert(false);evalArm_Valor.setEditOnAlert(false);evalFarm_Perc.setEditOnAlert(false);evalFarm_Valor.setEditOnAlert(false);
                    evalFarm_Fee.setEditOnAlert(false);evalFarm_INF.setEditOnAlert(false);evalPortaria1041.setEditOnAlert(false);

                    loLeituraPrecoVenda1.setVisibility(View.VISIBLE);loLeituraPrecoVenda2.setVisibility(View.VISIBLE);loLeituraPrecoVenda3.setVisibility(View.VISIBLE);
                    loLeituraPrecoVenda4.setVisibility(View.VISIBLE);loLeituraPrecoVenda5.setVisibility(View.VISIBLE);loLeituraPrecoVenda6.setVisibility(View.VISIBLE);loLeituraPrecoVenda7.setVisibility(View.VISIBLE);

                    if(retPro_PrecoVenda1 > 0){if(mPrecoOrigem != retPro_PrecoVenda1){evalLeitura_PV1.setBackgroundColor(mctx.getResources().getColor(R.color.red));evalLeitura_PV1.setTextColor(mctx.getResources().getColor(R.color.branco));}}
                    if(retPro_PrecoVenda2 > 0){if(mPrecoOrigem != retPro_PrecoVenda2){evalLeitura_PV2.setBackgroundColor(mctx.getResources().getColor(R.color.red));evalLeitura_PV2.setTextColor(mctx.getResources().getColor(R.color.branco));}}
                    if(retPro_PrecoVenda3 > 0){if(mPrecoOrigem != retPro_PrecoVenda3){evalLeitura_PV3.setBackgroundColor(mctx.getResources().getColor(R.color.red));evalLeitura_PV3.setTextColor(mctx.getResources().getColor(R.color.branco));}}
                    if(retPro_PrecoVenda4 > 0){if(mPrecoOrigem != retPro_PrecoVenda4){evalLeitura_PV4.setBackgroundColor(mctx.getResources().getColor(R.color.red));evalLeitura_PV4.setTextColor(mctx.getResources().getColor(R.color.branco));}}
                    if(retPro_PrecoVenda5 > 0){if(mPrecoOrigem != retPro_PrecoVenda5){evalLeitura_PV5.setBackgroundColor(mctx.getResources().getColor(R.color.red));evalLeitura_PV5.setTextColor(mctx.getResources().getColor(R.color.branco));}}
                    if(retPro_PrecoVenda6 > 0){if(mPrecoOrigem != retPro_PrecoVenda6){evalLeitura_PV6.setBackgroundColor(mctx.getResources().getColor(R.color.red));evalLeitura_PV6.setTextColor(mctx.getResources().getColor(R.color.branco));}}
                    if(retPro_PrecoVenda7 > 0){if(mPrecoOrigem != retPro_PrecoVenda7){evalLeitura_PV7.setBackgroundColor(mctx.getResources().getColor(R.color.red));evalLeitura_PV7.setTextColor(mctx.getResources().getColor(R.color.branco));}}
                }
            }

            // In the "F" layout the lot-update button is hidden when the lot code is blank after
            // trimming, because the lot row is keyed by that code.
            if(mCliFor.equals("F")){
                if(mLote.trim().length() == 0) butActualizaTabPrecoLote.setVisibility(View.GONE);
                evalPV1_Atual.setValor(retPro_PrecoVenda1);evalPV2_Atual.setValor(retPro_PrecoVenda2);evalPV3_Atual.setValor(retPro_PrecoVenda3);
                evalPV4_Atual.setValor(retPro_PrecoVenda4);evalPV5_Atual.setValor(retPro_PrecoVenda5);evalPV6_Atual.setValor(retPro_PrecoVenda6); evalPV7_Atual.setValor(retPro_PrecoVenda7);
                evalPVA_Atual.setValor(retPro_PrecoVendaArm);evalPVP_Atual.setValor(retPro_PrecoVendaArmPVP);evalPVPMax_Atual.setValor(retPro_PrecoVendaArmPVPMax);

                // In PVA mode the new prices PV1 to PV7 and PVA start at the origin price. The
                // current PVA is highlighted when it differs, for example when the origin price is
                // 4.50 and the stored PVA is 4.20.
                if(mModoAplica.equals("PVA")){
                    evalPV1_Novo.setValor(mPrecoOrigem);evalPV2_Novo.setValor(mPrecoOrigem);evalPV3_Novo.setValor(mPrecoOrigem);
                    evalPV4_Novo.setValor(mPrecoOrigem);evalPV5_Novo.setValor(mPrecoOrigem);evalPV6_Novo.setValor(mPrecoOrigem);
                    evalPV7_Novo.setValor(mPrecoOrigem);evalPVA_Novo.setValor(mPrecoOrigem);
                    if(mPrecoOrigem != retPro_PrecoVendaArm){
                        evalPVA_Atual.setBackgroundColor(mctx.getResources().getColor(R.color.red));
                        evalPVA_Atual.setTextColor(mctx.getResources().getColor(R.color.branco));
                    }
                }
                // In PVF mode the new prices start as copies of the current ones and change only
                // when the user edits the helper PVP.
                if(mModoAplica.equals("PVF")){
                    evalPV1_Novo.setValor(retPro_PrecoVenda1);evalPV2_Novo.setValor(retPro_PrecoVenda2);evalPV3_Novo.setValor(retPro_PrecoVenda3);
                    evalPV4_Novo.setValor(retPro_PrecoVenda4);evalPV5_Novo.setValor(retPro_PrecoVenda5);evalPV6_Novo.setValor(retPro_PrecoVenda6);
                    evalPV7_Novo.setValor(retPro_PrecoVenda7);evalPVA_Novo.setValor(retPro_PrecoVendaArm);
                }
                // PVP and PVPMax always start from the stored product values, whatever the mode.
                evalPVP_Novo.setValor(retPro_PrecoVendaArmPVP);evalPVPMax_Novo.setValor(retPro_PrecoVendaArmPVPMax);

                if(retPro_MedicComparticipado.equals("0")){evalPortaria1041.setEditOnAlert(false);evalPortaria1041.setValor(0);}

                // The calculation helper panel is visible only in PVF mode, and that mode also
                // locks the margins.
                loApoioCalculos.setVisibility(View.GONE);
                if(mModoAplica.equals("PVF")){
                    loApoioCalculos.setVisibility(View.VISIBLE);

                    evalArm_Perc.setEditOnAlert(false);evalArm_Valor.setEditOnAlert(false);evalFarm_Perc.setEditOnAlert(false);evalFarm_Valor.setEditOnAlert(false);
                    evalFarm_Fee.setEditOnAlert(false);evalFarm_INF.setEditOnAlert(false);evalPortaria1041.setEditOnAlert(false);

                    // Seeds the helpers with the stored PVPMax and PVP while mExecCalculos is
                    // still false, so no recalculation runs yet.
                    evalApoioCalc_PVPMax.setValor(retPro_PrecoVendaArmPVPMax);
                    evalApoioCalc_PVP.setValor(retPro_PrecoVendaArmPVP);

                    if(retPro_MedicComparticipado.equals("1")){
                        txtApoioCalc_CompartReceita.setVisibility(View.VISIBLE);
                    }else{
                        txtApoioCalc_CompartReceita.setVisibility(View.GONE);
                    }
                }
            }

            // From here on, user edits to the helper PVP recalculate the new prices.
            mExecCalculos = true;
            pgDial.dismiss();
            // The margin band lookup found nothing, so the dialog closes and reports result 0
            // instead of showing empty margins.
            if(mDismiss){
                if(mOnClose != null) mOnClose.DialogClosed(0,mValAct);
                dismiss();
            }

        }
    }

    /**
     * Writes the checked new prices to the database. onPreExecute copies the checkbox and field
     * values on the UI thread, so the background step never touches views.
     */
    private class AT_ActProduto extends AsyncTask<Void, Void, Void>{
        private ProgressDialog pgDial;
        /**
         * Holds the text of any exception from the background step. A non-empty value makes
         * onPostExecute show an alert.
         */
        private String lastErrorMsg = "";
        private boolean mFicha;

        private boolean ActPV1,ActPV2,ActPV3,ActPV4,ActPV5,ActPV6,ActPV7,ActPVA,ActPVP,ActPVPMax;
        private double PV1_Novo,PV2_Novo,PV3_Novo,PV4_Novo,PV5_Novo,PV6_Novo,PV7_Novo,PVA_Novo,PVP_Novo,PVPMax_Novo;

        /**
         * True targets the product record, as used by butActualizaPV; false targets the lot price
         * table, as used by butActualizaTabPrecoLote.
         */
        public AT_ActProduto(boolean pmFicha){mFicha = pmFicha;}
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pgDial = ProgressDialog.show(mctx, "Aguarde por favor","Carregando dados", true, false);
            ActPV1 = chkActPV1.isChecked();ActPV2 = chkActPV2.isChecked();ActPV3 = chkActPV3.isChecked();ActPV4 = chkActPV4.isChecked();ActPV5 = chkActPV5.isChecked();
            ActPV6 = chkActPV6.isChecked();ActPV7 = chkActPV7.isChecked();ActPVA = chkActPVA.isChecked();ActPVP = chkActPVP.isChecked();ActPVPMax = chkActPVPMax.isChecked();

            PV1_Novo = evalPV1_Novo.getValor();PV2_Novo = evalPV2_Novo.getValor();PV3_Novo = evalPV3_Novo.getValor();PV4_Novo = evalPV4_Novo.getValor();PV5_Novo = evalPV5_Novo.getValor();
            PV6_Novo = evalPV6_Novo.getValor();PV7_Novo = evalPV7_Novo.getValor();PVA_Novo = evalPVA_Novo.getValor();PVP_Novo = evalPVP_Novo.getValor();PVPMax_Novo = evalPVPMax_Novo.getValor();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            DB_Transf db3Transf = new DB_Transf(mctx,mdb3TransfName);
            try{
                db3Transf.open();

                // Each checked price is added to one Produtos update and also logged as a
                // MedicAlteraPrecos row with Enviado 0. These statements run one by one without a
                // transaction, so an exception midway leaves the earlier writes in place.
                if(mFicha){
                    boolean actualizou = false;
                    ContentValues cvProd = new ContentValues();
                    if(ActPV1){
                        actualizou = true;
                        cvProd.put("PrecoVenda1",PV1_Novo);
                        // Deleting before inserting keeps a single pending row per product and
                        // field, holding the latest value.
                        db3Transf.Database().execSQL("Delete from MedicAlteraPrecos Where Produto=? and Campo=?",new String[]{mProduto,"PrecoVenda1"});
                        ContentValues cv = new ContentValues();cv.put("Produto",mProduto);cv.put("Campo","PrecoVenda1");cv.put("PrecoAlt",PV1_Novo);cv.put("Enviado",0);
                        db3Transf.Database().insert("MedicAlteraPrecos",null,cv);
                    }
                    if(ActPV2){
                        actualizou = true; cvProd.put("PrecoVenda2",PV2_Novo);
                        db3Transf.Database().execSQL("Delete from MedicAlteraPrecos Where Produto=? and Campo=?",new String[]{mProduto,"PrecoVenda2"});
                        ContentValues cv = new ContentValues();cv.put("Produto",mProduto);cv.put("Campo","PrecoVenda2");cv.put("PrecoAlt",PV2_Novo);cv.put("Enviado",0);
                        db3Transf.Database().insert("MedicAlteraPrecos",null,cv);
                    }
                    if(ActPV3){
                        actualizou = true; cvProd.put("PrecoVenda3",PV3_Novo);
                        db3Transf.Database().execSQL("Delete from MedicAlteraPrecos Where Produto=? and Campo=?",new String[]{mProduto,"PrecoVenda3"});
                        ContentValues cv = new ContentValues();cv.put("Produto",mProduto);cv.put("Campo","PrecoVenda3");cv.put("PrecoAlt",PV3_Novo);cv.put("Enviado",0);
                        db3Transf.Database().insert("MedicAlteraPrecos",null,cv);
                    }
                    if(ActPV4){
                        actualizou = true; cvProd.put("PrecoVenda4",PV4_Novo);
                        db3Transf.Database().execSQL("Delete from MedicAlteraPrecos Where Produto=? and Campo=?",new String[]{mProduto,"PrecoVenda4"});
                        ContentValues cv = new ContentValues();cv.put("Produto",mProduto);cv.put("Campo","PrecoVenda4");cv.put("PrecoAlt",PV4_Novo);cv.put("Enviado",0);
                        db3Transf.Database().insert("MedicAlteraPrecos",null,cv);
                    }
                    if(ActPV5){
                        actualizou = true; cvProd.put("PrecoVenda5",PV5_Novo);
                        db3Transf.Database().execSQL("Delete from MedicAlteraPrecos Where Produto=? and Campo=?",new String[]{mProduto,"PrecoVenda5"});
                        ContentValues cv = new ContentValues();cv.put("Produto",mProduto);cv.put("Campo","PrecoVenda5");cv.put("PrecoAlt",PV5_Novo);cv.put("Enviado",0);
                        db3Transf.Database().insert("MedicAlteraPrecos",null,cv);
                    }
                    if(ActPV6){
                        actualizou = true; cvProd.put("PrecoVenda6",PV6_Novo);
                        db3Transf.Database().execSQL("Delete from MedicAlteraPrecos Where Produto=? and Campo=?",new String[]{mProduto,"PrecoVenda6"});
                        ContentValues cv = new ContentValues();cv.put("Produto",mProduto);cv.put("Campo","PrecoVenda6");cv.put("PrecoAlt",PV6_Novo);cv.put("Enviado",0);
                        db3Transf.Database().insert("MedicAlteraPrecos",null,cv);
                    }
                    if(ActPV7){
                        actualizou = true; cvProd.put("PrecoVenda7",PV7_Novo);
                        db3Transf.Database().execSQL("Delete from MedicAlteraPrecos Where Produto=? and Campo=?",new String[]{mProduto,"PrecoVenda7"});
                        ContentValues cv = new ContentValues();cv.put("Produto",mProduto);cv.put("Campo","PrecoVenda7");cv.put("PrecoAlt",PV7_Novo);cv.put("Enviado",0);
                        db3Transf.Database().insert("MedicAlteraPrecos",null,cv);
                    }
                    if(ActPVA){
                        actualizou = true; cvProd.put("PrecoVendaArm",PVA_Novo);
                        db3Transf.Database().execSQL("Delete from MedicAlteraPrecos Where Produto=? and Campo=?",new String[]{mProduto,"PrecoVendaArm"});
                        ContentValues cv = new ContentValues();cv.put("Produto",mProduto);cv.put("Campo","PrecoVendaArm");cv.put("PrecoAlt",PVA_Novo);cv.put("Enviado",0);
                        db3Transf.Database().insert("MedicAlteraPrecos",null,cv);

                    }
                    if(ActPVP){
                        actualizou = true; cvProd.put("PrecoVendaArmPVP",PVP_Novo);
                        db3Transf.Database().execSQL("Delete from MedicAlteraPrecos Where Produto=? and Campo=?",new String[]{mProduto,"PrecoVendaArmPVP"});
                        ContentValues cv = new ContentValues();cv.put("Produto",mProduto);cv.put("Campo","PrecoVendaArmPVP");cv.put("PrecoAlt",PVP_Novo);cv.put("Enviado",0);
                        db3Transf.Database().insert("MedicAlteraPrecos",null,cv);

                    }
                    if(ActPVPMax){
                        actualizou = true; cvProd.put("PrecoVendaArmPVPMax",PVPMax_Novo);
                        db3Transf.Database().execSQL("Delete from MedicAlteraPrecos Where Produto=? and Campo=?",new String[]{mProduto,"PrecoVendaArmPVPMax"});
                        ContentValues cv = new ContentValues();cv.put("Produto",mProduto);cv.put("Campo","PrecoVendaArmPVPMax");cv.put("PrecoAlt",PVPMax_Novo);cv.put("Enviado",0);
                        db3Transf.Database().insert("MedicAlteraPrecos",null,cv);
                    }

                    // Skips the update when nothing is checked, because SQLiteDatabase.update
                    // rejects empty ContentValues. In that case nothing is written and no message
                    // appears.
                    if(actualizou){
                        db3Transf.Database().update("Produtos",cvProd,"Codigo=?",new String[]{mProduto});
                    }

                }else{
                    // Replaces this product and lot's row. Each Act field starts at 0.0 and only
                    // checked prices get their new value. For example, checking only PV2 at 3.10
                    // stores Act_PVP2 as 3.10 and every other Act field as 0.0.
                    db3Transf.Database().execSQL("Delete from TabProdutoLotePreco Where Produto=? and Lote=?",new String[]{mProduto,mLote});
                    ContentValues cv = new ContentValues();cv.put("Produto",mProduto);cv.put("Lote",mLote);cv.put("Act_Activa",1);
                    cv.put("PrecoVenda",0.0);cv.put("Act_PVP1",0.0);cv.put("Act_PVP2",0.0);cv.put("Act_PVP3",0.0);cv.put("Act_PVP4",0.0);cv.put("Act_PVP5",0.0);cv.put("Act_PVP6",0.0);cv.put("Act_PVP7",0.0);
                    cv.put("Act_PrecoVendaArm",0.0);cv.put("Act_PrecoVendaArmPVP",0.0);cv.put("Act_PrecoVendaArmPVPMax",0.0);
                    cv.put("Armazem","");
                    if(ActPV1){cv.remove("Act_PVP1");cv.put("Act_PVP1",PV1_Novo);}
                    if(ActPV2){cv.remove("Act_PVP2");cv.put("Act_PVP2",PV2_Novo);}
                    if(ActPV3){cv.remove("Act_PVP3");cv.put("Act_PVP3",PV3_Novo);}
                    if(ActPV4){cv.remove("Act_PVP4");cv.put("Act_PVP4",PV4_Novo);}
                    if(ActPV5){cv.remove("Act_PVP5");cv.put("Act_PVP5",PV5_Novo);}
                    if(ActPV6){cv.remove("Act_PVP6");cv.put("Act_PVP6",PV6_Novo);}
                    if(ActPV7){cv.remove("Act_PVP7");cv.put("Act_PVP7",PV7_Novo);}
                    if(ActPVA){cv.remove("Act_PrecoVendaArm"); cv.put("Act_PrecoVendaArm",PVA_Novo);}
                    if(ActPVP){cv.remove("Act_PrecoVendaArmPVP"); cv.put("Act_PrecoVendaArmPVP",PVP_Novo);}
                    if(ActPVPMax){cv.remove("Act_PrecoVendaArmPVPMax"); cv.put("Act_PrecoVendaArmPVPMax",PVPMax_Novo);}
                    // The row is always written with Act_Activa 1, PrecoVenda 0.0 and an empty
                    // Armazem, even when no price is checked.
                    db3Transf.Database().insert("TabProdutoLotePreco",null,cv);

                }


            }catch (Exception ex){
                // toString keeps the exception class as well as its message for the alert.
                lastErrorMsg = ex.toString();
            }finally {
                if(db3Transf.Database().isOpen())db3Transf.Database().close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            // On success no message is shown and the dialog stays open, so Continuar or Cancelar
            // must still be pressed.
            pgDial.dismiss();

            if(lastErrorMsg.trim().length() > 0){
                new Alert(mctx).ShowInfoAlert("Ocorreu uma falha",lastErrorMsg,"Ok");
            }
        }
    }
}
