package pt.elsif.autil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class frmConferenciaEncFor_2_Ins extends Activity {

    // Components

	private EToggleButton chkLancaScanner;
	private Button butTerminar;
	private ImageButton butLancar;



	private Context mctx;

    // Globals
    private String mNumEnc = "";
    private boolean mAllowRead = false;
    private ConteudoCodBarras mConteudoCodBarras;

    private ArrayList<CEncomendaConferencia> mRecsConferir;
    private ArrayList<CEncomendaConferencia> mRecsConferidos;

    
    
    public class CEncomendaConferencia implements Cloneable {
        public String NumOrdem="";
        public int Pro_Lote=0;
        public int Pro_Referencia=0;
        public String Produto="";
        public String Descricao="";
        public double Quantidade=0d;
        public String Armazem="";
        public String Localizacao="";
        public String LoteC="";
        public String LoteD="";
        public String LoteDataFabrico="";
        public String LoteDataValidade="";
        public int Pro_ControlaDataValidade_Fabrico=0;
        public String EstacaoC="";
        public String EstacaoD="";
        public String SexoC="";
        public String SexoD="";
        public String ReferenciaC="";
        public String ReferenciaD="";
        public String ModeloC="";
        public String ModeloD="";
        public String CorC="";
        public String CorD="";
        public String TamanhoC="";
        public String TamanhoD="";
        public String ComprimentoC="";
        public String ComprimendoD="";

		public String Fornece = "";
        public String Identifica="";
        public String SAFT_SerialNumber = "";



       
        public double Preco=0d;
        public int PrecoAlterado=0;
        public String UDI="";

        public double MC_Arm_Perc=0d;
        public double MC_Arm_Valor=0d;
        public double MC_Farm_Perc=0d;
        public double MC_Farm_Valor=0d;
        public double MC_Farm_Fee=0d;
        public double MC_Farm_INF=0d;

        public double MC_PrecoBase=0d;
        public double MC_ValorMargem=0d;
        public String MC_Escalao="";
        public double MC_PVP=0d;
        public double MC_PVPMax=0d;
        public double MC_PVA=0d;
        public double MC_IvaTaxaCompra=0d;
        public double MC_Port1041=0d;

        public int NumRegisto=0;


        /**
         * The keys are plain concatenations; lines that differ only in fields left out (quantity,
         * price, lots) share a key, and each shorter key also drops Localizacao and then Armazem.
         */
        public String getChaveProArmLoc() { return Produto + Armazem + Localizacao +EstacaoC + SexoC + ReferenciaC + ModeloC + CorC + TamanhoC + ComprimentoC + Fornece; }
        public String getChaveProArm() { return Produto + Armazem +  EstacaoC + SexoC + ReferenciaC + ModeloC + CorC + TamanhoC + ComprimentoC + Fornece; }
        public String getChavePro() { return Produto +  EstacaoC + SexoC + ReferenciaC + ModeloC + CorC + TamanhoC + ComprimentoC + Fornece; }

        @Override
        protected Object clone() throws CloneNotSupportedException {
            // A shallow copy is enough because every field is a primitive or an immutable String.
            return super.clone();
        }
    }

	public class CEncomendaConferenciaComparator implements Comparator<CEncomendaConferencia>
	{

		@Override
		public int compare(CEncomendaConferencia rec1, CEncomendaConferencia rec2) {
			// Descending order: higher NumRegisto comes first, e.g. compare(7, 3) gives 3 - 7 =
			// -4, so 7 sorts before 3.
			return rec2.NumRegisto - rec1.NumRegisto;
		}

	}



	/**
	 * Deletes one DocFor row by NumRegisto, its orphaned movements and its entry in
	 * mRecsConferidos.
	 */
	private class EliminaLancaConf extends AsyncTask<Void, Void, Boolean>
    {
        private ProgressDialog pgDial;
        private String mRetMsg="";
        private boolean mFinishActivity = false;
        private int mNumRegisto;

        public EliminaLancaConf(int NumRegisto){
            mNumRegisto = NumRegisto;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pgDial = ProgressDialog.show(mctx, "Aguarde", "Eliminando Conferência", true, false);
            // Reads stay off while the delete runs and are turned back on in onPostExecute
            // whatever the result.
            mAllowRead = false;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            DB_Empresa db_Emp = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
            boolean rBool = false;
            try{

                db_Emp.open();
                db_Emp.Database().delete("DocFor", "NumRegisto=?", new String[]{String.valueOf(mNumRegisto)});
                // Must run after the DocFor delete: it removes every movement whose
                // IdentificaOrigem no longer has any DocFor row, so the deleted line's movements
                // go with it.
                db_Emp.ExecSQL("Delete from MVO_Movimentos Where (Select count(NumRegisto) from DocFor Where DocFor.Identifica = MVO_Movimentos.IdentificaOrigem)=0");

                // Only the first entry with that NumRegisto is removed from the list.
                for(int i=0;i<mRecsConferidos.size(); i++){
                    if(mRecsConferidos.get(i).NumRegisto==mNumRegisto) {
                        mRecsConferidos.remove(i);
                        break;
                    }
                }
                rBool=true;
            } catch(Exception ex)
            {
                Log.e("ConfEncFor_DelLinha", ex.getMessage(), ex);
            } finally{
                if (db_Emp.Database().isOpen()) { db_Emp.close(); }
            }
            return rBool;
        }


        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            pgDial.dismiss();

            mAllowRead = true;
            mConteudoCodBarras=null;
            LimpaCtrls(true);

            if (!result){

                Alert alert= new Alert(mctx);
                alert.ShowInfoAlert("Falha na eliminação do registo", mRetMsg, "Ok");
                return;
            } else{
		        AcertaConferidos_Conferir(false);
		        setAdapters();
            }


        }
    }


	private class LancaProduto extends AsyncTask<Void, Void, Boolean>
	{
		private ProgressDialog pgDial;
		private String mRetMsg="";

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			pgDial.dismiss();

			// Apaga o codigo de barras lido
			mConteudoCodBarras=null;
			mAllowRead=true;
			// Lancar is enabled only when launching straight from the scanner is unchecked.
			butLancar.setEnabled(!chkLancaScanner.isChecked());

			// Acerta os registos
			AcertaConferidos_Conferir(true);

			if (!result){
				// After a failed save, reads stay blocked until the alert is answered, where the
				// listener turns them back on.
				mAllowRead = false;

				Alert alert= new Alert(mctx);
				alert.setOnRetAlertListener(new Alert.RetAlertListener() {
					@Override
					public void RetAlert(Context ctx, int Resposta, String Texto1, String Texto2, String Identifica) {
						mAllowRead= true;

					}

				});

				alert.ShowInfoAlert(
						"Falha  na gravação do registo",
						mRetMsg,
						"Ok");
				return;
			}
			else{
				LimpaCtrls(true);

				// When no line is left to check, Terminar is triggered automatically.
				if (mRecsConferir.size()==0){
					butTerminar.performClick();
				}


			}


		}
	}


	/**
	 * Copies this order's DocFor rows and their movements into a per-order database, sends that
	 * file to the web service, and on success deletes them from the company database.
	 */
	private class EnvioConferencia extends AsyncTask<Void, Void, Boolean>
	{
		private ProgressDialog pgDial;
		private String mRetMsg="";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pgDial = ProgressDialog.show(mctx, "Aguarde por favor", "Enviando dados", true, false);


		}


		@Override
		protected Boolean doInBackground(Void... params) {
			DB_Empresa mDB_Empresa= new DB_Empresa(mctx, MainMod.DB_EmpresaName);

			// One transfer database per order, e.g. DB_TransfName followed by mNumEnc.
			String NDBF= MainMod.DB_TransfName + mNumEnc;
			DB_Transf mDB_Transf= new DB_Transf(mctx, NDBF);


			boolean mResult=false;
			// Indica se a transação na base da empresa foi iniciada
			boolean mEncerradoEmpresa=false;

			ArrayList<String> mListDocumentos= new ArrayList<String>();

			Cursor cRec;

			try
			{
				mDB_Empresa.open(); // Abre

				// ########################################
				// Abre AUTILTRANS
				mDB_Transf.open();
				// The table definitions are taken from the company database, so both copies share
				// the same columns.
				FuncoesDB.ExecStatement(mDB_Transf.Database(), FuncoesDB.getTableScript(mctx,MainMod.DB_EmpresaName,"DocFor") );
				FuncoesDB.ExecStatement(mDB_Transf.Database(), FuncoesDB.getTableScript(mctx,MainMod.DB_EmpresaName,"MVO_Movimentos") );
				// ########################################

				FuncoesDB.CreateTable(mDB_Transf.Database(),"Configura");
				FuncoesDB.AlterTable(mDB_Transf.Database(), "Configura", "Comando", "text null COLLATE NOCASE");

				// Passa os ParamONLY
				cRec = mDB_Empresa.Database().rawQuery("Select comando from ParamGeral", null);
				if (cRec!=null) {
					while (cRec.moveToNext()) {

						ContentValues rec= new ContentValues();
						rec.put("Comando", cRec.getString(cRec.getColumnIndex("Comando")));

						mDB_Transf.ExecSQL("Delete from configura");
						mDB_Transf.Insert("Configura", rec);

					}
					cRec.close();
				}
				
				

				// limpa as tabelas
				mDB_Transf.ExecSQL("Delete from DocFor");
				mDB_Transf.ExecSQL("Delete from MVO_Movimentos");
				
				
				mListDocumentos= new ArrayList<String>();

				// Consulta os documentos
				cRec= mDB_Empresa.Database().rawQuery("Select * from DocFor Where NumEnc=? ", new String[]{mNumEnc});
				while (cRec.moveToNext()) {
					ContentValues rec= new ContentValues();
					DatabaseUtils.cursorRowToContentValues(cRec, rec);
					
					// NumRegisto is dropped so the copy does not carry the local row key.
					rec.remove("NumRegisto");
					
					mDB_Transf.Database().insertOrThrow("DocFor", null, rec);
					// Identifica of each copied document selects which movements are copied below
					// and later deleted.
					mListDocumentos.add(rec.getAsString("Identifica"));
					
				}
				cRec.close();
				
				// Envio dos movimentos
				for (String mIdentifica : mListDocumentos){

					cRec= mDB_Empresa.Database().rawQuery("Select * from MVO_Movimentos Where IdentificaOrigem=?", new String[]{mIdentifica});
					while (cRec.moveToNext()) {
						ContentValues rec= new ContentValues();
						DatabaseUtils.cursorRowToContentValues(cRec, rec);
						
						rec.remove("NumRegisto");						
						mDB_Transf.Database().insertOrThrow("MVO_Movimentos", null, rec);
						
					}
					cRec.close();
					
				}
				
				// The send happens before anything is removed from the company database, so local
				// rows are deleted only after the server has accepted the file.
				mResult= ConferenciaToWebService(NDBF);

				if (mResult) {
					// Remove da base da empresa os documentos enviados
					mDB_Empresa.Database().beginTransaction();
					mEncerradoEmpresa=true;

					ContentValues rec= new ContentValues();
					rec.put("Enviado", 1);

					mDB_Empresa.Database().delete("DocFor", "NumEnc=?", new String[]{mNumEnc});
					for (String mIdentifica : mListDocumentos){
						mDB_Empresa.Database().delete("MVO_Movimentos", "IdentificaOrigem=?", new String[]{mIdentifica});
					}
					mDB_Empresa.Database().setTransactionSuccessful();
				}

				// Elimina a base temporária
				new File("//data/data/" + getClass().getPackage().getName() + "/databases/" + NDBF).delete();


			} catch (Exception e) {
				mResult=false;
				mRetMsg=e.getMessage();
			} finally{
				// Fecha o trabalho
				if(mEncerradoEmpresa){ mDB_Empresa.Database().endTransaction();	}
				if(mDB_Empresa.Database().isOpen()) {mDB_Empresa.close();}

				if (mDB_Transf.Database().isOpen()) { mDB_Transf.close(); }

			}

			return mResult;
		}


		private boolean ConferenciaToWebService(String NomeBaseDados)
		{
			// *******************************************************************************************
			String URL_Servico = MainMod.WS_AUtilService_ServerAddress;

			// *****************************************************
			// Inicializa o objecto soap definindo o namespace e funcao
			SoapObject request = new SoapObject("http://tempuri.org/","AUtil_RecolhasDocFor");

			// Password ProP
			PropertyInfo SoapParameter = new PropertyInfo();
			SoapParameter.setName("pp"); SoapParameter.setValue("YOUR_PP_PASSWORD");
			request.addProperty(SoapParameter);

			// Data
			SoapParameter = new PropertyInfo();
			SoapParameter.setName("Data"); SoapParameter.setValue("");
			request.addProperty(SoapParameter);
			
			
			// Password
			SoapParameter = new PropertyInfo();
			SoapParameter.setName("AssemblyKeyp");
			try {
				SoapParameter.setValue(new String(MainMod.AssemblyKeyP, "UTF8"));
			} catch (Exception e) {
			}			
			request.addProperty(SoapParameter);

			// Server name
			SoapParameter = new PropertyInfo();
			SoapParameter.setName("s"); SoapParameter.setValue(MainMod.WS_AUtilService_SQLServer);
			request.addProperty(SoapParameter);

			// DataBase name
			SoapParameter = new PropertyInfo();
			SoapParameter.setName("db"); SoapParameter.setValue(MainMod.WS_AUtilService_SQLDataBase);
			request.addProperty(SoapParameter);

			// login 
			SoapParameter = new PropertyInfo();
			SoapParameter.setName("u"); SoapParameter.setValue(MainMod.WS_AUtilService_SQLLogin);
			request.addProperty(SoapParameter);

			// password do login 
			SoapParameter = new PropertyInfo();
			SoapParameter.setName("p"); SoapParameter.setValue(MainMod.WS_AUtilService_SQLPassword);
			request.addProperty(SoapParameter);
			// ***************************************************************************************************

			byte[] mDataBuffer= new byte[1];

			try {
				File mFile = new File("//data/data/" + getClass().getPackage().getName() + "/databases/" + NomeBaseDados);
				// The whole SQLite file is read into memory and sent as the db_data bytes.
				mDataBuffer = new byte[(int) mFile.length()];

				FileInputStream fis = new FileInputStream(mFile);
				fis.read(mDataBuffer);
				fis.close();
			} catch (Exception e) {
				VibraSounds.Play_Fail(mctx);
				Toast.makeText(mctx, e.getMessage(), Toast.LENGTH_LONG).show();

			}

			// Nome do ficheiro da DB de sincronização
			String NomeFicheiroSincronismo = "";
			try
			{
				// Cria um ficheiro temporário

				File file = File.createTempFile("AUTLTrans", null);
				NomeFicheiroSincronismo = file.getName();
				file.delete();

			}catch (IOException e) {
				e.printStackTrace();
			}
			SoapParameter = new PropertyInfo();
			SoapParameter.setName("db_filename"); SoapParameter.setValue(MainMod.DB_EmpresaNameTempTransf + "_" + NomeFicheiroSincronismo);
			request.addProperty(SoapParameter);

			// BUFFER da base de dados a enviar
			SoapParameter = new PropertyInfo();
			SoapParameter.setName("db_data"); SoapParameter.setValue(mDataBuffer);
			request.addProperty(SoapParameter);

			//******************************************************************************
			// Dados de licenciamento
			SoapParameter = new PropertyInfo();
			SoapParameter.setName("sl"); SoapParameter.setValue(MainMod.WS_AUtilService_SQLServerLIC);
			request.addProperty(SoapParameter);

			SoapParameter = new PropertyInfo();
			SoapParameter.setName("ul"); SoapParameter.setValue(MainMod.WS_AUtilService_SQLLoginLIC);
			request.addProperty(SoapParameter);

			SoapParameter = new PropertyInfo();
			SoapParameter.setName("pl"); SoapParameter.setValue(MainMod.WS_AUtilService_SQLPasswordLIC);
			request.addProperty(SoapParameter);

			// Cria o Envelope para poder enviar a obeject soap numa conexao http
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			// dotNet makes ksoap2 use the serialization that .NET SOAP services expect.
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);

			// Integer.MAX_VALUE as timeout lets a large upload wait without a practical limit.
			HttpTransportSE transporte = new HttpTransportSE(URL_Servico, Integer.MAX_VALUE);

			String result="";

			try{
				(new MarshalBase64()).register(envelope);

				transporte.call("http://tempuri.org/IAndroidImport/AUtil_RecolhasDocFor", envelope);
				result = envelope.getResponse().toString();

				// Only "0" or a reply starting with "inf_" counts as success; any other text is
				// reported as a server error.
				if(result.equals("0") || result.startsWith("inf_")){
					DB_Empresa mDB_Empresa= new DB_Empresa(mctx, MainMod.DB_EmpresaName);
					mDB_Empresa.open();
					mDB_Empresa.close();
				}else{
					mRetMsg = "Ocorreu um erro no servidor.\n" + result;

					return false;
				}

				// ***** AUtilTrans *****
				DB_Transf mDB_Transf = new DB_Transf(mctx, MainMod.DB_EmpresaNameTempTransf);
				mDB_Transf.open();

				mDB_Transf.Database().execSQL("delete from DocFor ");
				mDB_Transf.close();
				

			}catch(Exception e)
			{
				mRetMsg=e.getMessage();
				return false;
			}

			if (result.startsWith("inf_")){	
				// Strips the "inf_" prefix, e.g. "inf_Aviso" becomes "Aviso".
				mRetMsg=result.substring(4);
			}
			
			return true;
		}



		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			pgDial.dismiss();

			if (!result)
			{
				Alert alt= new Alert(mctx);
				alt.ShowInfoAlert("Atenção:", "Ocorreu uma falha no envio dos dados \n" + mRetMsg, "Ok");
				
			}else{
				// RESULT_OK is set only after a successful send.
				setResult(RESULT_OK);
				doFinishWork();
				
			}

		}




	}




}
