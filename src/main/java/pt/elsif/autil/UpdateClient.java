/*
 * A button widget that only notifies a listener, plus a background download of a newer APK.
 * InitUpdateClient has to supply the server parameters and the activity before BeginUpdate runs.
 * The task asks the web service whether an update exists, reads the returned path and size, pulls
 * the file in Base64 chunks into Downloads/AUtil, and starts the package installer on the result.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ConnectException;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Menu widget with the "Actualizar" button. The button only tells the listener; BeginUpdate asks
 * the service for a newer package of the app, downloads it in chunks and hands it to the
 * installer.
 */
public class UpdateClient extends LinearLayout {
	private Context mctx;
	private Activity mActivity;
	private Button butUpdate;

	private String mWSAddress = "";
	private String mSQLServer = "";
	private String mSQLLogin = "";
	private String mSQLPwd = "";
	private String mSQLDb = "";
	private String mAppName = "";
	private String mAppPackage = "";
	private String mAppVersion = "";

	/**
	 * The button does nothing until a listener is set; deciding whether to call BeginUpdate is
	 * left to the listener.
	 */
	private ButUpdateClickedListener butUpdateClicked = null;

	public interface ButUpdateClickedListener {
		void onButUpdate(Context ctx);
	}

	public UpdateClient(Context context, AttributeSet attrs) {
		super(context, attrs);
		mctx = context;
		Init();
	}

	private void Init() {
		setOrientation(HORIZONTAL);
		butUpdate = new Button(mctx);
		butUpdate.setText("Actualizar");
		addView(butUpdate, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		butUpdate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (butUpdateClicked != null)
					butUpdateClicked.onButUpdate(mctx);
			}
		});
	}

	public void setButUpdateClickedListener(ButUpdateClickedListener listener) {
		butUpdateClicked = listener;
	}

	/**
	 * Has to run before BeginUpdate, because the task shows its dialog and starts the installer on
	 * mActivity and sends these values to the service.
	 */
	public void InitUpdateClient(Activity activity, String wsAddress, String sqlServer, String sqlLogin, String sqlPwd, String sqlDb, String appName, String appPackage, String appVersion) {
		mActivity = activity;
		mWSAddress = wsAddress;
		mSQLServer = sqlServer;
		mSQLLogin = sqlLogin;
		mSQLPwd = sqlPwd;
		mSQLDb = sqlDb;
		mAppName = appName;
		mAppPackage = appPackage;
		mAppVersion = appVersion;
	}

	public void BeginUpdate() {
		new DescarregaUpdate().execute();
	}

	private class DescarregaUpdate extends AsyncTask<Void, Void, Uri> {
		private ProgressDialog pgdial;
		private String lastErrorMsg = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pgdial = ProgressDialog.show(mActivity, "Aguarde por Favor!", "Descarregando actualização...", true);
		}

		@Override
		protected Uri doInBackground(Void... params) {
			String OPERATION_NAME = "AUtil_CheckUpdate";
			SoapObject request = new SoapObject("http://tempuri.org/", OPERATION_NAME);
			PropertyInfo pi = new PropertyInfo();
			pi.setName("s");
			pi.setValue(mSQLServer);
			request.addProperty(pi);
			pi = new PropertyInfo();
			pi.setName("db");
			pi.setValue(mSQLDb);
			request.addProperty(pi);
			pi = new PropertyInfo();
			pi.setName("u");
			pi.setValue(mSQLLogin);
			request.addProperty(pi);
			pi = new PropertyInfo();
			pi.setName("p");
			pi.setValue(mSQLPwd);
			request.addProperty(pi);
			pi = new PropertyInfo();
			pi.setName("apppackage");
			pi.setValue(mAppPackage);
			request.addProperty(pi);
			pi = new PropertyInfo();
			pi.setName("appversion");
			pi.setValue(mAppVersion);
			request.addProperty(pi);

			// Turns off HTTP keep-alive for the whole process, so each SOAP call opens a fresh
			// connection.
			System.setProperty("http.keepAlive", "false");
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			// Makes ksoap2 build the envelope the way .NET services expect, with namespaced
			// parameters.
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			// The timeout is 120000 ms, which is two minutes per call.
			HttpTransportSE androidHttpTransport = new HttpTransportSE(mWSAddress, 120000);
			try {
				androidHttpTransport.call("http://tempuri.org/IAndroidImport/" + OPERATION_NAME, envelope);
				String resultstr = envelope.getResponse().toString();
				// exi_ = não há versão mais recente; exp_ = erro
				if (resultstr.toLowerCase().startsWith("exi_") || resultstr.toLowerCase().startsWith("exp_")) {
					lastErrorMsg = MainMod.FiltraMsgExcep(resultstr);
					return null;
				}
				// A successful reply has the form "path|size"; for example,
				// "/upd/AUtil.apk|1048576" gives the file name AUtil.apk and 1048576 bytes. A
				// reply with no "|" makes substring throw, and the general catch reports it.
				String db_file = resultstr.substring(0, resultstr.indexOf("|"));
				long tfile = Funcoes.ParseLong(resultstr.substring(resultstr.indexOf("|") + 1));
				String nome = new File(db_file).getName();

				Uri uri;
				OutputStream fs;
				// From Android 10 the file is created through MediaStore Downloads, so no storage
				// permission is needed; older versions write it straight to AUtil on external
				// storage.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					ContentValues contentValues = new ContentValues();
					contentValues.put(MediaStore.DownloadColumns.DISPLAY_NAME, nome);
					contentValues.put(MediaStore.DownloadColumns.MIME_TYPE, "application/vnd.android.package-archive");
					contentValues.put(MediaStore.DownloadColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/AUtil");
					ContentResolver contentResolver = mctx.getContentResolver();
					uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
					fs = contentResolver.openOutputStream(uri);
				} else {
					File dir = new File(Environment.getExternalStorageDirectory(), "AUtil");
					dir.mkdirs();
					File fx = new File(dir, nome);
					uri = Uri.fromFile(fx);
					fs = new FileOutputStream(fx);
				}

				// The last chunk is cut down to what remains; for example, a 2500-byte file with
				// 1000-byte chunks is read as 1000, 1000 and 500 bytes.
				long taille_bloc = MainMod.FileGet_ChunkSize;
				long copiados = 0;
				int loops = 0;
				String conteudo;
				try {
				while (copiados < tfile) {
					if (copiados + taille_bloc > tfile) {
						taille_bloc = tfile - copiados;
					}
					conteudo = WS_FuncoesComuns.GetFileChuk(db_file, copiados, taille_bloc);
					// A failed chunk is retried at the same offset. The loops counter is never
					// reset, so the fourth failure anywhere in the download stops it.
					if (!conteudo.trim().startsWith("exp_")) {
						copiados += taille_bloc;
						fs.write(Base64.decode(conteudo));
					} else {
						loops++;
						if (loops > 3) {
							lastErrorMsg = MainMod.FiltraMsgExcep(conteudo);
							break;
						}
					}
				}
				} finally {
					// Closing in finally keeps the stream from being left open when a chunk read
					// or a write throws.
					fs.close();
				}
				// Asks the server to delete its copy once the loop ends, whether or not the
				// download finished.
				WS_FuncoesComuns.KillFile(db_file);
				// A download stopped early returns null, so onPostExecute shows the last chunk
				// error instead of installing a partial APK.
				if (copiados < tfile) return null;
				return uri;
			} catch (ConnectException cex) {
				lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
			} catch (Exception e) {
				lastErrorMsg = e.getMessage();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Uri result) {
			super.onPostExecute(result);
			pgdial.dismiss();
			if (result == null) {
				new Alert(mActivity).ShowInfoAlert("Actualização " + mAppName, lastErrorMsg, "Ok");
				return;
			}
			// Um Uri de ficheiro só é aceite pelo instalador sem a verificação do StrictMode
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
				StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
			Intent it = new Intent(Intent.ACTION_VIEW);
			it.setDataAndType(result, "application/vnd.android.package-archive");
			// NEW_TASK lets the installer start as its own task, and the read grant lets it open
			// the MediaStore Uri.
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			mActivity.startActivity(it);
		}
	}
}
