package pt.elsif.autil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ConnectException;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class frmDevolucoesFornecedores extends Activity {
	Utilizador m_utilizador;

	Valor evalPreco;
	ListViewManager lvwMovimentos;
	private boolean mValidadandoPro;

	private String		lastErrorMsg = "";
	private boolean		isWarn = false;

	private String		m_tempdb3Name_1 = "AUtilOnlineTransf_vp.db";								// ficheiro db temporário p/ online c/dados
	private String		m_dbname_listview_movtrocas = "";
	
	Context	m_ctx;

	RegistoTabela_OL m_cliente = null;

	String m_vendedor = "";

	private class GetData_OL_DevolucoesFornecedor_CalcularPreco extends AsyncTask<String, Void, Boolean> {
		private final ProgressDialog dialog = new ProgressDialog(frmDevolucoesFornecedores.this);
		private			  double 		 m_pvp = 0;
		
		public GetData_OL_DevolucoesFornecedor_CalcularPreco(double pvp) {
			m_pvp = pvp;
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			Boolean result = false;
			String m_codprod = params[0];
			String m_ivacompras = params[1];
			
			lastErrorMsg = "";
			
			String sr = MainMod.WS_AUtilService_ServerAddress;
			String soapMethod = null;
			SoapObject request = null;
			soapMethod = "AUtil_OL_DevolucoesFornecedores_CalcularPreco";
			request = new SoapObject("http://tempuri.org/", soapMethod);
			
			PropertyInfo pparam = new PropertyInfo();
			pparam.setName("sqlServer");
			pparam.setValue(MainMod.WS_AUtilService_SQLServer);
			request.addProperty(pparam);

			PropertyInfo pparam_dbName = new PropertyInfo();
			pparam_dbName.setName("dbName");
			pparam_dbName.setValue(MainMod.WS_AUtilService_SQLDataBase);
			request.addProperty(pparam_dbName);

			PropertyInfo pparam_Uid = new PropertyInfo();
			pparam_Uid.setName("uid");
			pparam_Uid.setValue(MainMod.WS_AUtilService_SQLLogin);
			request.addProperty(pparam_Uid);

			PropertyInfo pparam_pwd = new PropertyInfo();
			pparam_pwd.setName("pwd");
			pparam_pwd.setValue(MainMod.WS_AUtilService_SQLPassword);
			request.addProperty(pparam_pwd);
			
			PropertyInfo pparam_codprod = new PropertyInfo();
			pparam_codprod.setName("produto");
			pparam_codprod.setValue(m_codprod);
			request.addProperty(pparam_codprod);

			PropertyInfo pparam_ivacompras = new PropertyInfo();
			pparam_ivacompras.setName("ivacompras");
			pparam_ivacompras.setValue(m_ivacompras);
			request.addProperty(pparam_ivacompras);

			PropertyInfo pparam_pvp = new PropertyInfo();
			pparam_pvp.setType(Double.class);
			pparam_pvp.setName("pvp");
			pparam_pvp.setValue(m_pvp);
			request.addProperty(pparam_pvp);
			
			System.setProperty("http.keepAlive", "false");
			
			SoapSerializationEnvelope sp = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			MarshalDouble md = new MarshalDouble();
			md.register(sp); 
			
			sp.dotNet = true;
			sp.setOutputSoapObject(request);

			HttpTransportSE  androidHttpTransport = new HttpTransportSE(sr,600000); 

			try {
				String SOAP_ACTION = "http://tempuri.org/IAndroidImport/"+soapMethod;
				androidHttpTransport.call(SOAP_ACTION, sp);
				String responses = sp.getResponse().toString();
				if(responses.toLowerCase().startsWith("exp_")){
					isWarn = false;
					m_pvp = 0;
					lastErrorMsg = responses;
				}else if(responses.toLowerCase().startsWith("exi_")){
					m_pvp = 0;
					lastErrorMsg = responses;
					isWarn = true;
				}else{
					m_pvp = Double.valueOf(responses);
					result = true;
				}
			}catch (ConnectException e) {
				lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
			} catch (Exception e) {
				lastErrorMsg = e.getMessage();
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			if(!result) {
				dialog.dismiss();
				VibraSounds.Play_Fail(frmDevolucoesFornecedores.this.m_ctx);
				Alert alert = new Alert( frmDevolucoesFornecedores.this.m_ctx );
				if (!isWarn)
					alert .ShowInfoAlert("ERRO", "Ocorreu um erro ao tentar aceder a informação no servidor!\n" + MainMod.FiltraMsgExcep(lastErrorMsg),"OK").show();
				else
					alert.ShowInfoAlert("Informação", MainMod.FiltraMsgExcep(lastErrorMsg),"OK").show();;
			
				alert.setOnRetAlertListener(new Alert.RetAlertListener() {
					
					@Override
					public void RetAlert(Context context, int alertid, String title, String text, String op) {
						return;
					}
				});
				return;
			}
			
			evalPreco.setValor(m_pvp);
			dialog.dismiss();
			
		}
	}

	private class GetData_OL_DevolucoesFornecedor_1 extends AsyncTask<String, Void, Boolean> {
		private final ProgressDialog dialog = new ProgressDialog(frmDevolucoesFornecedores.this);

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Aguarde por Favor");
			dialog.setCancelable(false);
			dialog.show();
			
			super.onPreExecute();

			// indicação que se encontra em processo de validação
			mValidadandoPro = true; 
		}

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean result = false;
			String m_codprod = params[0];
			String m_armazem = params[1];
			
			lastErrorMsg = "";
			
			String sr = MainMod.WS_AUtilService_ServerAddress;
			String soapMethod = null;
			SoapObject request = null;
			soapMethod = "AUtil_OL_DevolucoesFornecedores_1";
			request = new SoapObject("http://tempuri.org/", soapMethod);
			
			PropertyInfo pparam = new PropertyInfo();
			pparam.setName("sqlServer");
			pparam.setValue(MainMod.WS_AUtilService_SQLServer);
			request.addProperty(pparam);

			PropertyInfo pparam_dbName = new PropertyInfo();
			pparam_dbName.setName("dbName");
			pparam_dbName.setValue(MainMod.WS_AUtilService_SQLDataBase);
			request.addProperty(pparam_dbName);

			PropertyInfo pparam_Uid = new PropertyInfo();
			pparam_Uid.setName("uid");
			pparam_Uid.setValue(MainMod.WS_AUtilService_SQLLogin);
			request.addProperty(pparam_Uid);

			PropertyInfo pparam_pwd = new PropertyInfo();
			pparam_pwd.setName("pwd");
			pparam_pwd.setValue(MainMod.WS_AUtilService_SQLPassword);
			request.addProperty(pparam_pwd);
			
			// parâmetros do pedido
			PropertyInfo cliente = new PropertyInfo();
			cliente.setName("cliente");
			cliente.setValue(m_cliente.Codigo);
			request.addProperty(cliente);

			PropertyInfo pparam_codprod = new PropertyInfo();
			pparam_codprod.setName("produto");
			pparam_codprod.setValue(m_codprod);
			request.addProperty(pparam_codprod);

			PropertyInfo armazem = new PropertyInfo();
			armazem.setName("armazem");
			armazem.setValue(m_armazem);
			request.addProperty(armazem);
			
			PropertyInfo p_utilizador = new PropertyInfo();
			p_utilizador.setName("utilizador");
			p_utilizador.setValue(m_utilizador.Utilizador);
			request.addProperty(p_utilizador);

			PropertyInfo vendedor_pda = new PropertyInfo();
			vendedor_pda.setName("vendedor_pda");
			vendedor_pda.setValue(m_vendedor);
			request.addProperty(vendedor_pda);
			
			System.setProperty("http.keepAlive", "false");
			
			SoapSerializationEnvelope sp = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			sp.dotNet = true;
			sp.setOutputSoapObject(request);

			HttpTransportSE  androidHttpTransport = new HttpTransportSE(sr,600000); 
			
			// Valor Resposta!
			String repos;
			try {
				String SOAP_ACTION = "http://tempuri.org/IAndroidImport/"+soapMethod;
				androidHttpTransport.call(SOAP_ACTION, sp);
				repos = sp.getResponse().toString();
				if(repos.toLowerCase().startsWith("exp_")){
					lastErrorMsg = repos;
				}else{
					// base temporária com os dados a importar obtida em bytes[]
					byte[] decArray = null;
					decArray = Base64.decode(repos);

					// gravação da base temporária
					try {
						File outputFile = null;
						
						outputFile = new File("//data/data/"+ m_ctx.getPackageName() + "/databases/" + m_tempdb3Name_1);
					
						FileOutputStream fos = new FileOutputStream(outputFile);
						fos.write(decArray);
						fos.close();

						result = true;
					} catch(Exception e) {
						lastErrorMsg = e.getMessage();
					}
					
				}
			}catch (ConnectException e) {
				lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
			} catch (Exception e) {
				lastErrorMsg = e.getMessage();
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			mValidadandoPro = false; // reset a estado de validação
			
			if(!result) {
				dialog.dismiss();				
				VibraSounds.Play_Fail(frmDevolucoesFornecedores.this.m_ctx);
				Alert alert = new Alert( frmDevolucoesFornecedores.this.m_ctx );
				alert.ShowInfoAlert("ERRO", "Ocorreu um erro ao tentar aceder a informação no servidor!\n" + MainMod.FiltraMsgExcep(lastErrorMsg),"OK").show();			
				alert.setOnRetAlertListener(new Alert.RetAlertListener() {
					
					@Override
					public void RetAlert(Context context, int alertid, String title, String text, String op) {
						finish();
					}
				});
				return;
			}
			
			new LoadDadosProduto().execute();	// valida produto a partir dos dados recebidos

			dialog.dismiss();
		}
	}

	private class GetData_OL_DevolucoesFornecedor_DelTrocas extends AsyncTask<Void, Void, Boolean> {
			private final	ProgressDialog dialog = new ProgressDialog(frmDevolucoesFornecedores.this);
			private			int 		   m_numregisto = 0;
			private			int 		   m_eliminamov_stk = 0;
		
			public GetData_OL_DevolucoesFornecedor_DelTrocas(int numregisto, int deletemov_stk) {
				super();
				m_numregisto = numregisto;
				m_eliminamov_stk = deletemov_stk;
			}
		
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				
				dialog.setMessage("Aguarde por Favor");
				dialog.setCancelable(false);
				dialog.show();
			}
		
		@Override
		protected Boolean doInBackground(Void... params) {
				Boolean boo = true;

				lastErrorMsg = "";
				
				String sr = MainMod.WS_AUtilService_ServerAddress;
				String soapMethod = null;
				SoapObject request = null;
				soapMethod = "AUtil_OL_DevolucoesFornecedores_DelTrocas";
				request = new SoapObject("http://tempuri.org/", soapMethod);
				
				PropertyInfo pparam = new PropertyInfo();
				pparam.setName("sqlServer");
				pparam.setValue(MainMod.WS_AUtilService_SQLServer);
				request.addProperty(pparam);

				PropertyInfo pparam_dbName = new PropertyInfo();
				pparam_dbName.setName("dbName");
				pparam_dbName.setValue(MainMod.WS_AUtilService_SQLDataBase);
				request.addProperty(pparam_dbName);

				PropertyInfo pparam_Uid = new PropertyInfo();
				pparam_Uid.setName("uid");
				pparam_Uid.setValue(MainMod.WS_AUtilService_SQLLogin);
				request.addProperty(pparam_Uid);

				PropertyInfo pparam_pwd = new PropertyInfo();
				pparam_pwd.setName("pwd");
				pparam_pwd.setValue(MainMod.WS_AUtilService_SQLPassword);
				request.addProperty(pparam_pwd);
			
			// parâmetros do pedido
				PropertyInfo p_nr = new PropertyInfo();
				p_nr.setName("nr");
				p_nr.setType(Integer.class);
				p_nr.setValue(m_numregisto);
				request.addProperty(p_nr);

				PropertyInfo p_utilizador = new PropertyInfo();
				p_utilizador.setName("utilizador");
				p_utilizador.setValue(m_utilizador.Utilizador);
				request.addProperty(p_utilizador);

				PropertyInfo p_vendedor_pda = new PropertyInfo();
				p_vendedor_pda.setName("vendedor_pda");
				p_vendedor_pda.setValue(m_vendedor);
				request.addProperty(p_vendedor_pda);
			
				PropertyInfo p_eliminamov_stk = new PropertyInfo();
				p_eliminamov_stk.setName("eliminamov_stk");
				p_eliminamov_stk.setType(Integer.class);
				p_eliminamov_stk.setValue(m_eliminamov_stk);
				request.addProperty(p_eliminamov_stk);
			
				System.setProperty("http.keepAlive", "false");
				
				SoapSerializationEnvelope sp = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				sp.dotNet = true;
				sp.setOutputSoapObject(request);

				HttpTransportSE  androidHttpTransport = new HttpTransportSE(sr,600000); 
			
				// Valor Resposta!
				String repos;
				try {
					String SOAP_ACTION = "http://tempuri.org/IAndroidImport/"+soapMethod;
					androidHttpTransport.call(SOAP_ACTION, sp);
					repos = sp.getResponse().toString();
					if (repos.toLowerCase().startsWith("exp_")) {
						boo =false;
						lastErrorMsg = repos;
					}
				}catch (ConnectException e) {
					lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
					boo =false;
				} catch (Exception e) {
					lastErrorMsg = e.getMessage();
					boo =false;
				}
				
				return boo;
			}

		@Override
		protected void onPostExecute(Boolean boo) {
			super.onPostExecute(boo);
			
			if(boo) {
				DB_Transf db = new DB_Transf(m_ctx, m_dbname_listview_movtrocas);
				db.open();
				db.Database().execSQL("Delete from MovTrocas Where NumRegisto="+m_numregisto);
				db.close();
				
				lvwMovimentos._Load();

				dialog.dismiss();
			} else { // ocorreu um erro no servidor
				dialog.dismiss();
				
				VibraSounds.Play_Fail(frmDevolucoesFornecedores.this.m_ctx);
				Alert alert = new Alert( frmDevolucoesFornecedores.this.m_ctx );
				alert.ShowInfoAlert("ERRO", "Ocorreu um erro ao tentar aceder a informação no servidor!\n" + MainMod.FiltraMsgExcep(lastErrorMsg),"OK").show();
			
				alert.setOnRetAlertListener(new Alert.RetAlertListener() {
					
					@Override
					public void RetAlert(Context context, int alertid, String title, String text, String op) {
						finish();
					}
				});
			}
		}
	}

	
}
