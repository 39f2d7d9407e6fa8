/*
 * Imports a stock-count SQLite database from a SOAP web service, and sends the local one back to
 * be written into SQL Server, each time behind a progress dialog. Importa stores the filter values
 * and starts ImportaDados, which asks the server to prepare a file, polls until it is ready, then
 * downloads it in Base64 chunks over the local database file. Exporta starts EnviaDBTOSrv, which
 * uploads the local file in chunks and, if no chunk reply reports an error, chains
 * ContagemExistenciasToSQL to ask the server to integrate it. All three tasks share m_dialog and
 * lastErrorMsg, and report the outcome through the optional onTerminouListener.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ContagemExistenciasSendRec
{

	private Context mctx;
	private ProgressDialog m_dialog;
	private Activity m_activity;
	/**
	 * Written by every task and read by the post-execute steps; import clears it at the start, and
	 * export treats any reply longer than one character as an error text.
	 */
	private String lastErrorMsg = "";
	/**
	 * Filter values set by Importa and sent as SOAP parameters by ImportaDados.doInBackground;
	 * Exporta sets only m_utilizador.
	 */
	private String m_forneceexterno = "";
	private String m_grupo = "";
	private String m_familia = "";
	private String m_subfamilia = "";
	private String m_utilizador = "";
	private String m_situacao = "";

	/**
	 * Optional; every callback site checks for null, so a missing listener only skips the
	 * notification.
	 */
	private onTerminouListener onTerminou = null;
	public interface onTerminouListener
	{
		public abstract void onTerminou(boolean success, String result);
	}
	public void setOnTerminouListener(onTerminouListener pListener)
	{
		onTerminou = pListener;
	}

	/**
	 * Lets the inner task classes reach the outer fields and listener through one named reference.
	 */
	private ContagemExistenciasSendRec thisInstance = this;

	/**
	 * Must be called on the UI thread, since it shows the dialog and starts an AsyncTask; the
	 * dialog made here replaces the one built in the constructor.
	 */
	public void Importa(String utilizador, String forneceexterno, String grupo, String familia, String subfamilia,
		String situacao)
	{
		m_utilizador = utilizador;
		m_forneceexterno = forneceexterno;
		m_grupo = grupo;
		m_familia = familia;
		m_subfamilia = subfamilia;
		m_situacao = situacao;
		m_dialog = ProgressDialog.show(this.mctx, "Aguarde por Favor!", "", true);
		new ImportaDados().execute();
	}

	/**
	 * The local database file name from MainMod.DB_ContagemExistencias() is passed as the task's
	 * first parameter and also used by the integration step.
	 */
	public void Exporta(String utilizador)
	{
		m_utilizador = utilizador;
		m_dialog = ProgressDialog.show(this.mctx, "Aguarde por Favor!", "", true);
		new EnviaDBTOSrv().execute(MainMod.DB_ContagemExistencias());
	}

	/**
	 * Runs in three stages: onPreExecute blocks the import while local counts exist,
	 * doInBackground requests, polls and downloads, and onPostExecute reports the result.
	 */
	public class ImportaDados extends AsyncTask<Void, String, Boolean>
	{
		public Context Ctx;

		/**
		 * Returns "" on a transport error or a reply starting with "exp_" (which is stored in
		 * lastErrorMsg), otherwise the raw reply; the caller reads a one-character reply as not
		 * ready yet and a longer one as "name|size".
		 */
		private String CheckFile(String fn)
		{
			String SOAP_METHOD = "CheckFile_New";
			String SOAP_ACTION = "http://tempuri.org/";
			SoapObject request = new SoapObject(SOAP_ACTION, SOAP_METHOD);
			PropertyInfo propInfo;

			propInfo = new PropertyInfo();
			propInfo.setName("i_pp");
			propInfo.setValue("PP_PLACEHOLDER");
			request.addProperty(propInfo);

			propInfo = new PropertyInfo();
			propInfo.setName("fn");
			propInfo.setValue(fn);
			request.addProperty(propInfo);

			HttpTransportSE androidHttpTransport;
			// This system property is process-wide, so it affects every later HTTP connection in
			// the app as well.
			System.setProperty("http.keepAlive", "false");
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			try
			{
				// The timeout is in milliseconds, so each call here waits up to two minutes.
				androidHttpTransport = new HttpTransportSE(MainMod.WS_AUtilService_ServerAddress, 120000);
			}
			catch (Exception exception)
			{
				exception.printStackTrace();
				return "";
			}
			try
			{
				androidHttpTransport.call(SOAP_ACTION + "IAndroidImport/" + SOAP_METHOD, envelope);
				Object response = envelope.getResponse();
				String res = response.toString();
				// The server flags errors with an "exp_" prefix in any letter case, rather than
				// with a SOAP fault.
				if (res.toLowerCase().startsWith("exp_"))
				{
					lastErrorMsg = res;
					return "";
				}
				return res;
			}
			catch (Exception exception)
			{
				lastErrorMsg = exception.getMessage();
				exception.printStackTrace();
				return "";
			}
		}

		@Override
		protected void onProgressUpdate(String... values)
		{

			// Runs on the UI thread with the text passed to publishProgress, e.g. "Copiando dados
			// (25.0%)".
			m_dialog.setMessage(values[0]);
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPreExecute()
		{
			m_dialog.setMessage("Verificando Dados...");
			// A non-zero sum means counts entered on the device that have not been sent;
			// downloading would overwrite that file, so the task is cancelled, and AsyncTask then
			// calls onCancelled instead of onPostExecute, so the listener is not notified.
			if (SomaContagem() != 0)
			{
				m_dialog.dismiss();
				VibraSounds.Play_Fail(mctx);
				Alert m_alertdlg = new Alert(mctx);
				m_alertdlg.ShowInfoAlert("Atenção !", "Existem lançamentos efectuados e ainda por enviar.\nNão Pode Importar Dados!", "Ok").show();
				cancel(true);
			}
			else
			{
				m_dialog.setMessage("Importando Dados do Servidor...");
				super.onPreExecute();
			}
		}

		/**
		 * Reads the local ProdutosRecolhaCF table; returns 0 when the query fails or gives no row,
		 * so an unreadable database does not block the import.
		 */
		private int SomaContagem()
		{
			Cursor c;
			int retorno = 0;
			try
			{
				DB_Transf dbtransf = new DB_Transf(mctx, MainMod.DB_ContagemExistencias());
				dbtransf.open();
				c = dbtransf.Database().rawQuery("Select sum(contagem) from ProdutosRecolhaCF ", null);
				if (c != null)
				{
					if (c.moveToNext())
					{
						retorno = c.getInt(0);
					}
					c.close();
				}
				dbtransf.close();
			}
			catch (Exception exception)
			{
				exception.printStackTrace();
			}
			return retorno;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			m_dialog.dismiss();
			// On failure the user sees lastErrorMsg, which may be empty or null when an exception
			// had no message.
			if (!result)
			{
				VibraSounds.Play_Fail(mctx);
				Alert m_alertdlg = new Alert(mctx);
				// Show Alert
				m_alertdlg.ShowInfoAlert("Erro", lastErrorMsg, "Ok").show();
				if (thisInstance.onTerminou != null)
				{
					thisInstance.onTerminou.onTerminou(false, "");
				}
			}
			else
			{
				if (thisInstance.onTerminou != null)
				{
					thisInstance.onTerminou.onTerminou(true, "");
				}
			}

		}

		@Override
		protected Boolean doInBackground(Void... Void)
		{
			// Cleared first so a message from an earlier run cannot leak into this result.
			lastErrorMsg = "";
			String SOAP_ACTION = "http://tempuri.org/";
			String SOAP_METHOD = "AUTIL_ContagemExistencias2Dev";
			SoapObject request = new SoapObject(SOAP_ACTION, SOAP_METHOD);
			PropertyInfo propInfo;

			propInfo = new PropertyInfo();
			// The "i_" parameters carry connection settings from MainMod; the server uses them,
			// the device only passes them on.
			propInfo.setName("i_pp");
			propInfo.setValue("PP_PLACEHOLDER");
			request.addProperty(propInfo);

			propInfo = new PropertyInfo();
			propInfo.setName("i_ser");
			propInfo.setValue(MainMod.WS_AUtilService_SQLServer);
			request.addProperty(propInfo);

			propInfo = new PropertyInfo();
			propInfo.setName("i_db");
			propInfo.setValue(MainMod.WS_AUtilService_SQLDataBase);
			request.addProperty(propInfo);

			propInfo = new PropertyInfo();
			propInfo.setName("i_l");
			propInfo.setValue(MainMod.WS_AUtilService_SQLLogin);
			request.addProperty(propInfo);

			propInfo = new PropertyInfo();
			propInfo.setName("i_p");
			propInfo.setValue(MainMod.WS_AUtilService_SQLPassword);
			request.addProperty(propInfo);

			propInfo = new PropertyInfo();
			propInfo.setName("sl");
			propInfo.setValue(MainMod.WS_AUtilService_SQLServerLIC);
			request.addProperty(propInfo);

			propInfo = new PropertyInfo();
			propInfo.setName("ul");
			propInfo.setValue(MainMod.WS_AUtilService_SQLLoginLIC);
			request.addProperty(propInfo);

			propInfo = new PropertyInfo();
			propInfo.setName("pl");
			propInfo.setValue(MainMod.WS_AUtilService_SQLPasswordLIC);
			request.addProperty(propInfo);

			propInfo = new PropertyInfo();
			propInfo.setName("utilizador");
			propInfo.setValue(m_utilizador);
			request.addProperty(propInfo);

			propInfo = new PropertyInfo();
			propInfo.setName("deviceid");
			propInfo.setValue(MainMod.Device_ID);
			request.addProperty(propInfo);

			propInfo = new PropertyInfo();
			propInfo.setName("fornecedor");
			propInfo.setValue(m_forneceexterno);
			request.addProperty(propInfo);

			propInfo = new PropertyInfo();
			propInfo.setName("grupo");
			propInfo.setValue(m_grupo);
			request.addProperty(propInfo);

			propInfo = new PropertyInfo();
			propInfo.setName("fam");
			propInfo.setValue(m_familia);
			request.addProperty(propInfo);

			propInfo = new PropertyInfo();
			propInfo.setName("subfam");
			propInfo.setValue(m_subfamilia);
			request.addProperty(propInfo);

			propInfo = new PropertyInfo();
			propInfo.setName("situacao");
			propInfo.setValue(m_situacao);
			request.addProperty(propInfo);

			HttpTransportSE androidHttpTransport;
			System.setProperty("http.keepAlive", "false");
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			try
			{
				androidHttpTransport = new HttpTransportSE(MainMod.WS_AUtilService_ServerAddress, 120000);
			}
			catch (Exception exception)
			{
				exception.printStackTrace();
				return false;
			}
			try
			{
				String res = "";
				double p = 0;
				long FileSize = 0, readFileSize = 0;

				publishProgress("Preparando dados!");
				androidHttpTransport.call(SOAP_ACTION + "IAndroidImport/" + SOAP_METHOD, envelope);
				Object response = envelope.getResponse();
				res = response.toString();
				// A non-"exp_" reply is the handle of the file being prepared on the server; it is
				// passed to CheckFile and GetFileSize.
				if (!res.toLowerCase().startsWith("exp_"))
				{
					String fileName = "";
					long fileSize = 0;
					// Poll the server until the file is ready ("name|size")
					for (;;)
					{
						// Polls every two seconds with no limit on attempts; only an empty
						// CheckFile result (error or "exp_" reply) ends the loop with failure.
						String checkRes = CheckFile(res);
						if (checkRes.length() == 0)
						{
							return false;
						}
						if (checkRes.length() > 1)
						{
							// FileSize bounds the download loop, while fileSize parsed from the
							// "name|size" reply limits each chunk's length at the end of the file.
							FileSize = WS_FuncoesComuns.GetFileSize(res);
							publishProgress("Copiando dados!");
							// For "abc.db|5000", fileName becomes "abc.db" and fileSize 5000.
							fileName = checkRes.substring(0, checkRes.indexOf("|"));
							fileSize = Funcoes.ParseInt(checkRes.substring(checkRes.indexOf("|") + 1));
							break;
						}
						Thread.sleep(2000);
					}

					FileOutputStream fos = null;
					try
					{
						int failcounter;
						// Writes straight over the app's own copy of the count database, so the
						// import replaces all local data.
						File outfile = new File("//data/data/" + mctx.getPackageName() + "/databases/" + MainMod.DB_ContagemExistencias());
						fos = new FileOutputStream(outfile);

						long tamanhoAler = MainMod.FileGet_ChunkSize;
						long PositionAcum = 0;
						failcounter = 0;
						// Chunks are requested by offset and length; with a chunk size of 2000 and
						// fileSize 5000 the requests are (0,2000), (2000,2000) and (4000,1000).
						while (readFileSize < FileSize)
						{
							if (PositionAcum + tamanhoAler > fileSize)
							{
								tamanhoAler = (fileSize - PositionAcum);
							}
							String str = WS_FuncoesComuns.GetFileChuk(fileName, PositionAcum, tamanhoAler);
							// A failed chunk does not advance PositionAcum, so the same range is
							// asked for again; failures are counted over the whole download, not
							// only in a row.
							if (str.trim().startsWith("exp_"))
							{
								// Give up after more than three failed chunk reads
								failcounter++;
								if (failcounter > 3)
								{
									lastErrorMsg = str;
									fos.close();
									return false;
								}
							}
							else
							{
								PositionAcum += tamanhoAler;
								byte[] arrayToSave = Base64.decode(str);
								fos.write(arrayToSave);

								// Progress is counted in decoded bytes, the same unit as FileSize.
								readFileSize += arrayToSave.length;

								// The division is on longs before the cast, so the percent is
								// whole: 1500 of 4000 bytes gives 150000/4000 = 37, shown as 37.0.
								p = (double) (100 * readFileSize / FileSize);
								publishProgress("Copiando dados (" + p + "%)");
							}
						}
						fos.close();

						// Runs only after a complete download, with the server file name from the
						// CheckFile reply.
						WS_FuncoesComuns.KillFile(fileName);
						return true;
					}
					catch (Exception ex)
					{
						lastErrorMsg = ex.getMessage();
						try { if (fos != null) fos.close(); } catch (Exception e) { e.printStackTrace(); }
						return false;
					}
				}
				else
				{
					lastErrorMsg = res;
					return false;
				}
			}
			catch (ConnectException e)
			{
				// A refused connection gets a fixed hint about the server settings instead of the
				// exception text.
				lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
				return false;
			}
			catch (SocketTimeoutException e)
			{
				lastErrorMsg = e.getMessage();
				return false;
			}
			catch (SocketException e)
			{
				lastErrorMsg = e.getMessage();
				return false;
			}
			catch (Exception e)
			{
				lastErrorMsg = e.getMessage();
				return false;
			}
		}
	}

	/**
	 * Input is the local database file name; no value is returned, and the outcome is carried in
	 * lastErrorMsg.
	 */
	private class EnviaDBTOSrv extends AsyncTask<String, String, Void>
	{
		@Override
		protected void onPreExecute()
		{
			// With no records to send the task is cancelled, so neither the upload nor the
			// integration step runs.
			if (MainMod.ContaRegistos(mctx) == 0)
			{
				m_dialog.dismiss();
				VibraSounds.Play_Fail(mctx);
				Alert m_alertdlg = new Alert(mctx);
				// Show Alert
				m_alertdlg.ShowInfoAlert("Atenção !", "Não tem nada para enviar!", "Ok").show();
				cancel(true);
			}
			else
			{
				m_dialog.setTitle("Enviando !!");
				m_dialog.setMessage("Enviando Informação");
				m_dialog.setCancelable(false);
				m_dialog.show();
				super.onPreExecute();
			}
		}

		@Override
		protected Void doInBackground(String... params)
		{
			int ResultLen = 0;
			double p = 0;
			long q = 0, t = 0;

			String m_DB_filename = params[0];
			// Called with the local file name before the first chunk is sent.
			WS_FuncoesComuns.KillFile(m_DB_filename);
			FileInputStream fis = null;
			try
			{
				byte[] FileCont;
				File f = new File("//data/data/" + mctx.getPackageName() + "/databases/" + m_DB_filename);
				// The buffer is the chunk size, or the whole file when it is smaller; the same
				// buffer is reused for every read.
				if (f.length() > MainMod.FileGet_ChunkSize)
				{
					FileCont = new byte[MainMod.FileGet_ChunkSize];
				}
				else
				{
					FileCont = new byte[(int) f.length()];
				}
				t = f.length();
				fis = new FileInputStream(f);
				// read returns how many bytes were filled; ResultLen is passed so the last,
				// shorter chunk is sent with its real length and not the whole buffer.
				while ((ResultLen = fis.read(FileCont)) != -1)
				{
					// Uses the stream position after the read; with t = 300000 and a 100000-byte
					// buffer, the first chunk shows 33.0.
					p = (double) ((fis.getChannel().position() * 100) / t);
					publishProgress("Enviando (" + p + "%)");
					// q is the file offset of this chunk, advanced by ResultLen after each send.
					String strRetorno = WS_FuncoesComuns.SendFileChuk(m_DB_filename, q, ResultLen, FileCont);
					q = q + ResultLen;
					lastErrorMsg = strRetorno;
					// An empty or one-character reply means the chunk was accepted; anything
					// longer stops the upload and stays in lastErrorMsg for onPostExecute.
					if (strRetorno.trim().length() > 1)
					{
						break;
					}
				}

				fis.close();
			}
			catch (Exception ex)
			{
				lastErrorMsg = ex.getMessage();
				try { if (fis != null) fis.close(); } catch (Exception e) { e.printStackTrace(); }
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values)
		{
			// show() makes the dialog visible again in case it was hidden before the update.
			m_dialog.show();
			m_dialog.setMessage(values[0]);
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			// Uses the same rule as the upload loop: a reply longer than one character is an
			// error; otherwise the dialog stays open for the integration step.
			if (lastErrorMsg.trim().length() > 1)
			{
				m_dialog.dismiss();
				if (thisInstance.onTerminou != null)
				{
					thisInstance.onTerminou.onTerminou(false, lastErrorMsg);
				}
			}
			else
			{
				m_dialog.setMessage("Integrando movimentos.");
				// Integration starts only after every chunk was accepted.
				new ContagemExistenciasToSQL().execute();
			}
		}
	}

	/**
	 * ctx must be an Activity, or the cast below throws ClassCastException; the dialog built here
	 * is replaced when Importa or Exporta runs.
	 */
	public ContagemExistenciasSendRec(Context ctx)
	{
		this.mctx = ctx;
		m_activity = (Activity) this.mctx;
		m_dialog = new ProgressDialog(mctx);
	}

	/**
	 * Last step of the export; its result, success or failure, goes to the listener together with
	 * lastErrorMsg.
	 */
	private class ContagemExistenciasToSQL extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... params)
		{
			return ContagemExistenciasToSQL1();
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			try
			{
				// dismiss is wrapped so that an error, for example when the window is already
				// gone, cannot stop the listener from being called.
				m_dialog.dismiss();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			if (result == true)
			{
				if (thisInstance.onTerminou != null)
				{
					thisInstance.onTerminou.onTerminou(true, lastErrorMsg);
				}
			}
			else if (thisInstance.onTerminou != null)
			{
				thisInstance.onTerminou.onTerminou(false, lastErrorMsg);
			}
			super.onPostExecute(result);
		}

		/**
		 * Sends the server the connection settings, the device id, the database file name and the
		 * user, so it can load the uploaded file into SQL Server.
		 */
		private boolean ContagemExistenciasToSQL1()
		{
			String SOAP_ACTION = "http://tempuri.org/";
			String SOAP_METHOD = "Autil_ContagemExistencias2SQL";
			SoapObject request = new SoapObject(SOAP_ACTION, SOAP_METHOD);
			PropertyInfo propInfo;

			propInfo = new PropertyInfo();
			propInfo.setName("pp");
			// This parameter is sent as the number 0, unlike the text value the import calls send.
			propInfo.setValue(0);
			request.addProperty(propInfo);

			propInfo = new PropertyInfo();
			propInfo.setName("s");
			propInfo.setValue(MainMod.WS_AUtilService_SQLServer);
			request.addProperty(propInfo);

			propInfo = new PropertyInfo();
			propInfo.setName("db");
			propInfo.setValue(MainMod.WS_AUtilService_SQLDataBase);
			request.addProperty(propInfo);

			propInfo = new PropertyInfo();
			propInfo.setName("u");
			propInfo.setValue(MainMod.WS_AUtilService_SQLLogin);
			request.addProperty(propInfo);

			propInfo = new PropertyInfo();
			propInfo.setName("p");
			propInfo.setValue(MainMod.WS_AUtilService_SQLPassword);
			request.addProperty(propInfo);

			propInfo = new PropertyInfo();
			propInfo.setName("ls");
			propInfo.setValue(MainMod.WS_AUtilService_SQLServerLIC);
			request.addProperty(propInfo);

			propInfo = new PropertyInfo();
			propInfo.setName("lu");
			propInfo.setValue(MainMod.WS_AUtilService_SQLLoginLIC);
			request.addProperty(propInfo);

			propInfo = new PropertyInfo();
			propInfo.setName("lp");
			propInfo.setValue(MainMod.WS_AUtilService_SQLPasswordLIC);
			request.addProperty(propInfo);

			propInfo = new PropertyInfo();
			propInfo.setName("did");
			propInfo.setValue(MainMod.Device_ID);
			request.addProperty(propInfo);

			propInfo = new PropertyInfo();
			propInfo.setName("db_filename");
			propInfo.setValue(MainMod.DB_ContagemExistencias());
			request.addProperty(propInfo);

			propInfo = new PropertyInfo();
			propInfo.setName("utilizador");
			propInfo.setValue(m_utilizador);
			request.addProperty(propInfo);

			HttpTransportSE androidHttpTransport;
			System.setProperty("http.keepAlive", "false");
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			Object response;
			// Integration can take long, so this transport waits up to ten minutes, against two
			// for the import calls.
			androidHttpTransport = new HttpTransportSE(MainMod.WS_AUtilService_ServerAddress, 600000);
			try
			{
				androidHttpTransport.call(SOAP_ACTION + "IAndroidImport/" + SOAP_METHOD, envelope);
				response = envelope.getResponse();
				String RetMessage = response.toString();
				// Only the exact reply "ok", trimmed and in lower case, counts as success; any
				// other text becomes the error message.
				if (RetMessage.trim().equals("ok"))
				{
					return true;
				}
				else
				{
					lastErrorMsg = RetMessage;
					return false;
				}
			}
			catch (ConnectException e)
			{
				// Same fixed hint as the import uses when the connection is refused.
				lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
				return false;
			}
			catch (Exception exception)
			{
				lastErrorMsg = exception.getMessage();
				exception.printStackTrace();
				return false;
			}
		}
	}
}
