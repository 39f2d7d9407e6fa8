/*
 * Shows a dialog that cannot be cancelled by Back or an outside tap and lets the user replace the
 * separation zone of a pre-invoice, identified by type, number and year, either by typing it or by
 * scanning it with a Zebra barcode scanner. Ok checks that a zone was given and starts the
 * SetZonaSep task, which sends the zone in upper case to a SOAP web service on a background
 * thread. On success, or on Cancel, the scanner receiver is unregistered, the dialog closes and
 * the registered listener is told the outcome. On failure an alert shows the error and the dialog
 * stays open for another try.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import java.net.ConnectException;
import java.util.ArrayList;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class dlg_SelZonaSep extends Dialog { 

    //#region VARIABLES
    
    private EditText txtZonaSepAct, txtZonaSepNew;
    private Button butCancelar;
    private Button butOk;
	    
    /**
     * Host context. The constructor casts it to Activity for the scanner, so it must be an
     * Activity.
     */
    private Context mctx;
    
    /**
     * Current zone passed in. It is shown in its field and returned unchanged to the listener on
     * Cancel.
     */
    private String   mZonaSepAct = "";
    private String   mPreFac_Tipo = "";
    private String   mPreFac_Numero = "";
    private String   mPreFac_Ano = "";
    /**
     * Registered at the end of the constructor. Both exits, Cancel and a successful update, call
     * UnregisterReceiver before dismiss.
     */
    private ZebraScanner mZebraScanner;
	
    /**
     * Optional. Both exits check it for null, so a dialog without a listener simply closes.
     */
    private onSelZonaSepListener mSelZonaSepListener = null;
    public void setonSelZonaSepListenerListener(onSelZonaSepListener listener) { mSelZonaSepListener = listener; }

    private boolean mValidou = false;

    //#endregion

    //#region CONSTRUTOR 

    public dlg_SelZonaSep(Context context, String ZonaSepAct, String PreFac_Tipo, String PreFac_numero, String PreFac_ano) { 
    	super(context); 
    	mctx = context;
    	mZonaSepAct = ZonaSepAct;
    	mPreFac_Tipo = PreFac_Tipo;
    	mPreFac_Numero = PreFac_numero;
    	mPreFac_Ano = PreFac_ano;

        // The no-title feature must be requested before setContentView, or the window throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.dlg_selzonasep); 

    	//tamanho da janela
    	Funcoes.void_SizeDialog_Perc(mctx, this, 0.50f, 1.00f);
    	// Back and outside taps cannot close the dialog, so Ok and Cancel are the only exits.
    	this.setCancelable(false);
    	
    	//criar os componentes
    	txtZonaSepAct = (EditText) findViewById(R.id.txtZonaSepAct);
        txtZonaSepAct.setText(mZonaSepAct);

        //sem valor
        if (mZonaSepAct.length() == 0) {
            txtZonaSepAct.setText("Zona aínda não definida");
        }

    	txtZonaSepNew = (EditText) findViewById(R.id.txtZonaSepNew);
    	butOk = (Button) findViewById(R.id.butOk); 
    	butOk.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
	    		txtZonaSepNew.setText(txtZonaSepNew.getText().toString());

                //se a zona não for indicada
            if (txtZonaSepNew.getText().toString().trim().length()== 0) {
                txtZonaSepNew.requestFocus();
                new Alert(mctx).ShowInfoAlert("Atenção",  "Não pode continuar sem indicar a Zona de separação!", "Ok");
            }
            else {
                // A new task instance is made on each click, since an AsyncTask can execute only
                // once.
                SetZonaSep setZonaSep = new SetZonaSep();
                setZonaSep.execute();
            }
			}
    	});
    	
    	butCancelar = (Button) findViewById(R.id.butCancelar); 
    	butCancelar.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
                // desregista broadcast
                mZebraScanner.UnregisterReceiver();

                // Cancel reports false together with the unchanged current zone.
                dlg_SelZonaSep.this.dismiss();
                if (mSelZonaSepListener != null) {
                    mSelZonaSepListener.onSelZonaSep(false, mZonaSepAct);}
			}
    	});
     
        //scanner de códigos de barras
        mZebraScanner = new ZebraScanner((Activity) mctx);
        mZebraScanner.SetOnScanReceivedListener(new ZebraScanner.ScanReceivedListener() {
            @Override
            public void ScanReceived(String codeValue, ArrayList<byte[]> arrMedia) {
                // A scan overwrites whatever was typed in the new-zone field.
                txtZonaSepNew.setText(codeValue);
            }
        });

        //activa a leitura dos códigos de barras a partir daqui
        mZebraScanner.RegisterReceiver();
    }
    
    //#region INTERFACE

    public interface onSelZonaSepListener { 
    	/**
    	 * retorno is true with the new upper-case zone after a successful update, and false with
    	 * the original zone after Cancel.
    	 */
    	public abstract void onSelZonaSep(boolean retorno, String retZonaSep);
    }

    //#endregion

    //ASYNCTASK - Update da zona

    private class SetZonaSep extends AsyncTask<Void, Void, Boolean> {

        private ProgressDialog dialog;

        private String mZonaSep = "";
        private String mLastErrorMsg = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Indeterminate and not cancelable, so the user waits for the call to end.
            dialog = ProgressDialog.show(mctx, "Aguarde por favor", "Alterando zona de separação", true, false);
            // The zone is read here on the UI thread, because doInBackground must not touch views.
            // Edits made after this point do not change what is sent.
            mZonaSep = txtZonaSepNew.getText().toString();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            WS_FuncoesComuns.lastErrorMsg = "";

            String SOAP_ACTION = "http://tempuri.org/IAndroidImport/AUtil_ConfDocCli_SetZonaSep";
            String METHOD_NAME = "AUtil_ConfDocCli_SetZonaSep";

            String WS_SERVICE_URL = MainMod.WS_AUtilService_ServerAddress;

            boolean result = true;

            //namespace e o nomedo método
            SoapObject request = new SoapObject("http://tempuri.org/", METHOD_NAME);

            //propriedades que se vão passar
            //ligação
            PropertyInfo pi1 = new PropertyInfo();
            // The first five properties carry the connection: i_pp gets a fixed value, and the
            // rest get the SQL server, database, login and password from MainMod.
            pi1.setName("i_pp");
            pi1.setValue("<SERVICE_PIN>");
            request.addProperty(pi1);

            //server
            PropertyInfo pi2 = new PropertyInfo();
            pi2.setName("i_ser");
            pi2.setValue(MainMod.WS_AUtilService_SQLServer);
            request.addProperty(pi2);

            //db
            PropertyInfo pi3 = new PropertyInfo();
            pi3.setName("i_db");
            pi3.setValue(MainMod.WS_AUtilService_SQLDataBase);
            request.addProperty(pi3);

            //login
            PropertyInfo pi4 = new PropertyInfo();
            pi4.setName("i_l");
            pi4.setValue(MainMod.WS_AUtilService_SQLLogin);
            request.addProperty(pi4);

            //password
            PropertyInfo pi5 = new PropertyInfo();
            pi5.setName("i_p");
            pi5.setValue(MainMod.WS_AUtilService_SQLPassword);
            request.addProperty(pi5);

            //tipo da pré-fatura
            PropertyInfo pi6 = new PropertyInfo();
            pi6.setName("prefac_tipo");
            pi6.setValue(mPreFac_Tipo);
            request.addProperty(pi6);

            //número da pré-fatura
            PropertyInfo pi7 = new PropertyInfo();
            pi7.setName("prefac_numero");
            pi7.setValue(mPreFac_Numero);
            request.addProperty(pi7);

            //ano da pré-fatura
            PropertyInfo pi8 = new PropertyInfo();
            pi8.setName("prefac_ano");
            pi8.setValue(mPreFac_Ano);
            request.addProperty(pi8);

            //zona de separação
            PropertyInfo pi9 = new PropertyInfo();
            pi9.setName("zonasep");
            // Sent upper-cased, so a typed "a12" goes as "A12", the same value later handed to the
            // listener.
            pi9.setValue(mZonaSep.toUpperCase());
            request.addProperty(pi9);

            System.setProperty("http.keepAlive", "false");

            //cria o envelope
            //Envio de envelope SOAP 1.1
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // Makes ksoap2 serialize the request in the form a .NET service expects.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            //cria o objecto transport a partir do endereço do serviço
            HttpTransportSE aht = new HttpTransportSE(WS_SERVICE_URL, 600000);
            try {
                aht.call(SOAP_ACTION, envelope);

                // Any reply not starting with exp_ counts as success; the reply text is otherwise
                // ignored.
                String resultData = envelope.getResponse().toString();

                //em caso de exception
                if (resultData.toLowerCase().startsWith("exp_")) {
                    // The prefix check ignores case, so "EXP_Zona inválida" gives the message
                    // "Zona inválida".
                    mLastErrorMsg = resultData.substring("exp_".length());
                    result = false;
                }
            }
            //quando não existe ligação ao wifi ou ao servidor de sql
            catch (java.net.ConnectException e) {
                // ConnectException is caught before the general Exception so the user gets a hint
                // about connection settings instead of a raw message.
                result = false;
                mLastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
            }

            catch (Exception e) {
                result = false;
                mLastErrorMsg = e.getMessage();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The progress dialog is closed first on both outcomes.
            dialog.dismiss();

            if (result) {
                // desregista broadcast
                mZebraScanner.UnregisterReceiver();

                dlg_SelZonaSep.this.dismiss();
                //devolve a nova zona de separação
                if (mSelZonaSepListener != null) {
                    mSelZonaSepListener.onSelZonaSep(true, mZonaSep.toUpperCase());
                }
            } else {
                // On failure the dialog and scanner stay active so the user can correct the zone
                // and retry.
                new Alert(mctx).ShowInfoAlert("Falha ao alterar a zona de separação", mLastErrorMsg, "Ok");
            }
        }
    }

    //#endregion FUNÇÕES 
    }
