/*
 * Downloads data for one product from a SOAP service in the background and writes it into the
 * app's databases directory as the file named by MainMod.DB_TransfName. The request carries the
 * SQL and licence connection settings from MainMod plus Produto. The Base64 reply is decoded and
 * written to disk. AsyncTask runs onPreExecute first: it fires the begin listener and then shows a
 * progress dialog. doInBackground then does the call and file write, recording any failure text in
 * lastErrorMsg. onPostExecute last closes the dialog, alerts on failure and passes the result and
 * message to the finished listener.
 */
package pt.elsif.autil;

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

public class ImportaTabelas extends AsyncTask<Void, Void, Boolean> {
	/**
	 * Must be set before execute(): onPreExecute builds the dialog with it, doInBackground takes
	 * the package name from it for the output path, and onPostExecute uses it for the sound and
	 * alert.
	 */
	public Context Ctx;
	
	/**
	 * Sent unchanged as the "Produto" request property; the empty default is sent as is.
	 */
	public String Produto = "";

	/**
	 * Both callbacks are optional; a null listener just means no notification.
	 */
	private ImportaBeginListener onImportaBegin = null;
	private ImportaFinishedListener onImportaFinished = null;

	public interface ImportaBeginListener {
		abstract void onImportaBegin();
	}

	public void setOnImportaBeginListener(ImportaBeginListener D) {
		onImportaBegin = D;
	}

	public interface ImportaFinishedListener {
		abstract void onImportaFinished(boolean result, String SpecialError);
	}

	public void setOnImportaFinishedListener(ImportaFinishedListener D) {
		onImportaFinished = D;
	}

	private ProgressDialog pgdial;
	/**
	 * Reset at the start of each run, so a successful run reports an empty string; written on the
	 * background thread and read in onPostExecute, which AsyncTask runs only after doInBackground
	 * returns.
	 */
	private String lastErrorMsg = "";

	@Override
	protected Boolean doInBackground(Void... params) {
		lastErrorMsg = "";

		SoapObject java_Request;
		PropertyInfo java_prop;
		String serverAdress;
		SoapSerializationEnvelope java_Envelope;
		HttpTransportSE http_Transport;

		serverAdress = MainMod.WS_AUtilService_ServerAddress;

		java_Request = new SoapObject("http://tempuri.org/", "GetAUtilDadosProduto");
		{
			// SQL Setup

			// ServerIP
			java_prop = new PropertyInfo();
			java_prop.setName("sqlServer");
			java_prop.setValue(MainMod.WS_AUtilService_SQLServer);
			java_Request.addProperty(java_prop);

			// DatabaseName
			java_prop = new PropertyInfo();
			java_prop.setName("dbName");
			java_prop.setValue(MainMod.WS_AUtilService_SQLDataBase);
			java_Request.addProperty(java_prop);

			// UserName
			java_prop = new PropertyInfo();
			java_prop.setName("uid");
			java_prop.setValue(MainMod.WS_AUtilService_SQLLogin);
			java_Request.addProperty(java_prop);

			// Password
			java_prop = new PropertyInfo();
			java_prop.setName("pwd");
			java_prop.setValue(MainMod.WS_AUtilService_SQLPassword);
			java_Request.addProperty(java_prop);

			// Produto
			java_prop = new PropertyInfo();
			java_prop.setName("Produto");
			java_prop.setValue(Produto);
			java_Request.addProperty(java_prop);

		}

		// Licence server
		java_prop = new PropertyInfo();
		java_prop.setName("sl");
		java_prop.setValue(MainMod.WS_AUtilService_SQLServerLIC);
		java_Request.addProperty(java_prop);

		java_prop = new PropertyInfo();
		java_prop.setName("ul");
		java_prop.setValue(MainMod.WS_AUtilService_SQLLoginLIC);
		java_Request.addProperty(java_prop);

		java_prop = new PropertyInfo();
		java_prop.setName("pl");
		java_prop.setValue(MainMod.WS_AUtilService_SQLPasswordLIC);
		java_Request.addProperty(java_prop);

		// Sets a process-wide system property, so it affects every HTTP connection in the app, not
		// just this call.
		System.setProperty("http.keepAlive", "false");

		java_Envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// Makes ksoap2 serialize the envelope in the form .NET SOAP services expect.
		java_Envelope.dotNet = true;
		java_Envelope.setOutputSoapObject(java_Request);

		// The timeout is in milliseconds: 600000 ms is 10 minutes, room for a large product
		// download.
		http_Transport = new HttpTransportSE(serverAdress, 600000);
		try {
			http_Transport.call("http://tempuri.org/IAndroidImport/GetAUtilDadosProduto", java_Envelope);
			// The single response value is either an error text or the Base64-encoded file
			// contents.
			String xresult = java_Envelope.getResponse().toString();

			{
				// The server reports errors as a string starting with "exp_"
				if (xresult.toLowerCase().startsWith("exp_")) {
					lastErrorMsg = xresult;
					return false;
				}

				// The whole payload is decoded in memory before anything is written.
				byte[] stream = Base64.decode(xresult);

				boolean reswrite = true;
				try {
					// FileOutputStream opens without append, so an existing file of that name is
					// truncated and replaced.
					File fileImport_databases = new File("//data/data/" + Ctx.getPackageName() + "/databases/" + MainMod.DB_TransfName);

					FileOutputStream fOut = new FileOutputStream(fileImport_databases);
					try {
						fOut.write(stream);
					}
					finally {
						// Closes the stream even when write throws; a failure here also lands in
						// the catch below and turns the result into false.
						fOut.close();
					}
				}
				catch (Exception e) {
					reswrite = false;
					lastErrorMsg = e.getMessage();
				}

				return reswrite;
			}
		}
		catch (ConnectException e) {
			// Caught before the general Exception so that a refused connection gets this fixed
			// explanatory message instead of the raw exception text.
			lastErrorMsg = "Verifique os par\u00e2metros de Liga\u00e7\u00e3o ao servidor e se o mesmo tem o servi\u00e7o de importa\u00e7\u00e3o dispon\u00edvel.";
			return false;
		}
		catch (Exception e) {
			lastErrorMsg = e.getMessage();
			return false;
		}

	}

	protected void onPostExecute(final Boolean success) {
		super.onPostExecute(success);

		// The dialog was created in onPreExecute, which AsyncTask always runs before this method.
		pgdial.dismiss();

		// A failure plays the fail sound and shows lastErrorMsg; the finished listener below still
		// runs afterwards for both outcomes.
		if (!success) {
			VibraSounds.Play_Fail(Ctx);
			Alert D = new Alert(Ctx);
			D.ShowInfoAlert("Erro", lastErrorMsg, "Ok").show();
		}

		if (onImportaFinished != null) {
			onImportaFinished.onImportaFinished(success, lastErrorMsg);
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (onImportaBegin != null) {
			onImportaBegin.onImportaBegin();
		}
		// The trailing true makes the dialog indeterminate, since no progress is reported; it
		// appears after the begin listener has run.
		pgdial = ProgressDialog.show(Ctx, "Aguarde por Favor!", "Transferindo Dados ...", true);
	}
	
}
