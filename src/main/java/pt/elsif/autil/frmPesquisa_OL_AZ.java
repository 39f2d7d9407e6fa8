/*
 * Lets the user pick a starting letter for an online search over a chosen table. On creation it
 * reads the table and filter values from its extras, builds an empty scrollable grid, and starts a
 * background task. That task sends the values to a SOAP service and writes the Base64 reply over
 * the local search database file. Only after that write succeeds is the grid filled with one
 * button per letter read from that file's AZ table. Tapping a letter opens frmPesquisa_OL_AAZZ for
 * a result, and a confirmed letter is passed back to this screen's caller before it closes.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ConnectException;
import java.util.ArrayList;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class frmPesquisa_OL_AZ extends AppBaseActivity
{
	Context ctx;
	private String mgrup;
	private String mfam;
	private String msubfam;
	private String mcodigo;
	private String mdescricao;
	private String mtabela;
	private String mcontribuinte;
	private String mobrascli;
	/**
	 * Written by the background task and read in its onPostExecute; it holds either a server reply
	 * starting with exp_ or an exception message.
	 */
	String lastErrorMsg;
	TableLayout m_grelha;

	/**
	 * Set once in onCreate; when true, the letter buttons use the larger text size.
	 */
	private boolean bigscr;
	/**
	 * Kept so onDestroy can cancel the task and close its progress dialog.
	 */
	private GetLetrasPesq_OL ttask_getletras;

	/**
	 * Each argument is stored under the key that onCreate looks for, so the keys here and there
	 * must match or the field stays null.
	 */
	public static Intent GetBaseIntent(Context pctx, String ptabela, String pgrup, String pfam, String psubfam, String pcod, String pdesc, String pcontrib, String pobrascli)
	{
		Intent in = new Intent(pctx, frmPesquisa_OL_AZ.class);
		Bundle bnd = new Bundle();
		bnd.putString("tabela", ptabela);
		bnd.putString("grupo", pgrup);
		bnd.putString("familia", pfam);
		bnd.putString("subfamilia", psubfam);
		bnd.putString("codigo", pcod);
		bnd.putString("descricao", pdesc);
		bnd.putString("contribuinte", pcontrib);
		bnd.putString("obrascli", pobrascli);
		in.putExtras(bnd);
		return in;
	}

	@Override
	protected void onDestroy()
	{
		// cancel(false) does not interrupt a web call already running, but it stops onPostExecute
		// from running, so LoadAZ and the error alert are not reached after destruction; the
		// dialog is dismissed here instead.
		if (ttask_getletras != null)
		{
			ttask_getletras.cancel(false);
			ttask_getletras.dialog.dismiss();
		}
		unRegisterBaseActivityReceiver();
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Assigned before super.onCreate so the rest of the activity and its inner task can use it
		// as their context.
		ctx = this;
		super.onCreate(savedInstanceState);

		bigscr = Funcoes.IsBigDisplay(frmPesquisa_OL_AZ.this);

		// activar o mecanismo para eventos globais
		registerBaseActivityReceiver();

		// trata dos parametros de entrada.
		Bundle extras = getIntent().getExtras();
		// A key missing from the extras leaves the matching field null, and a null field is still
		// sent to the server.
		if (extras != null)
		{
			if (extras.containsKey("grupo"))
			{
				mgrup = extras.getString("grupo");
			}
			if (extras.containsKey("familia"))
			{
				mfam = extras.getString("familia");
			}
			if (extras.containsKey("subfamilia"))
			{
				msubfam = extras.getString("subfamilia");
			}
			if (extras.containsKey("codigo"))
			{
				mcodigo = extras.getString("codigo");
			}
			if (extras.containsKey("descricao"))
			{
				mdescricao = extras.getString("descricao");
			}
			if (extras.containsKey("tabela"))
			{
				mtabela = extras.getString("tabela");
			}
			if (extras.containsKey("contribuinte"))
			{
				mcontribuinte = extras.getString("contribuinte");
			}
			if (extras.containsKey("obrascli"))
			{
				mobrascli = extras.getString("obrascli");
			}
		}

		// Requires the tabela extra, because toLowerCase is called on it; the comparison ignores
		// case, and any other table name is shown as given.
		if (mtabela.toLowerCase().equals("clientes"))
		{
			setTitle("Selecção de Clientes");
		}
		else if (mtabela.toLowerCase().equals("fornece"))
		{
			setTitle("Selecção de Fornecedores");
		}
		else if (mtabela.toLowerCase().equals("produtos"))
		{
			setTitle("Selecção de Produtos");
		}
		else if (mtabela.toLowerCase().equals("obras"))
		{
			setTitle("Selecção de Obras");
		}
		else
		{
			setTitle("Selecção de " + mtabela);
		}

		LinearLayout lt = new LinearLayout(frmPesquisa_OL_AZ.this);
		lt.setOrientation(LinearLayout.VERTICAL);
		// The layout and the scroll view are both added as separate full-screen content views; the
		// grid lives only inside the scroll view.
		addContentView(lt, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		ScrollView scrollv = new ScrollView(ctx);
		scrollv.setVerticalScrollBarEnabled(true);
		scrollv.setHorizontalScrollBarEnabled(true);
		addContentView(scrollv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Nesting a horizontal scroller inside the vertical one lets a grid wider or taller than
		// the screen scroll both ways.
		HorizontalScrollView sv = new HorizontalScrollView(ctx);
		scrollv.addView(sv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		m_grelha = new TableLayout(ctx);
		m_grelha.setGravity(Gravity.CENTER);
		m_grelha.setPadding(0, 30, 0, 30);

		sv.addView(m_grelha);

		// The grid stays empty until the task finishes and calls LoadAZ on the UI thread.
		ttask_getletras = new GetLetrasPesq_OL();
		ttask_getletras.execute();
	}

	/**
	 * Reads the letters from the database file the task has just written and lays them out as
	 * buttons, so it must run on the UI thread. On any exception it closes the cursor and
	 * database, plays the fail sound and shows the message, which can leave the grid partly
	 * filled.
	 */
	private void LoadAZ()
	{
		// limpa a grelha antes de iniciar o preenchimento
		m_grelha.removeAllViews();
		DB_Transf db = null;
		Cursor c = null;
		try
		{
			db = new DB_Transf(ctx, MainMod.DB_Online_Transf_Pesq);
			db.open();

			// Seleccionar letras A-Z disponíveis para pesquisa
			ArrayList<String> wheres1 = new ArrayList<String>();
			// wheres1 stays empty, so the query binds no arguments.
			String SQL1 = "select letra from AZ ";
			SQL1 += "Order by Letra";
			c = db.Database().rawQuery(SQL1, Funcoes.ArrayList2Array(wheres1));
			if (c != null)
			{
				if (c.getCount() > 0)
				{
					c.moveToFirst();
					TableRow lhoriz1 = new TableRow(ctx);
					m_grelha.addView(lhoriz1);

					int larg = MainMod.BAZ_Width;
					int alt = MainMod.BAZ_Width;

					// The number of buttons per row is derived from the button width.
					int totbutporcol = Funcoes.getTotBotoesPorCol((Activity) ctx, larg);

					TableRow lhoriz = new TableRow(ctx);
					m_grelha.addView(lhoriz);
					int cnt = 1;

					// cnt counts buttons in the current row. With 5 per row, buttons 1 to 5 fill
					// the first row; the sixth finds cnt 6 > 5, starts a new row and resets cnt to
					// 1. So 26 letters give rows of 5, 5, 5, 5, 5 and 1.
					do
					{
						if (cnt > totbutporcol)
						{
							// comeco uma nova linha da grelha
							lhoriz = new TableRow(ctx);
							m_grelha.addView(lhoriz);
							cnt = 1;
						}

						String lltr = c.getString(c.getColumnIndex("Letra"));
						Button b = new Button(ctx);
						b.setText(lltr);
						b.setHeight(alt);
						b.setWidth(larg);
						if (bigscr)
							b.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);

						b.setOnClickListener(new View.OnClickListener()
						{
							public void onClick(View v)
							{
								String letra = ((Button) v).getText().toString(); // Esta linha permite saber qual o botao que confirmou. significa que podera ser usado 1 onclick para 26 botoes
								// The tapped letter is sent together with every original filter,
								// so the next screen searches with the same criteria.
								Intent intent = frmPesquisa_OL_AAZZ.GetBaseIntent(ctx, mtabela, mgrup, mfam, msubfam, mcodigo, mdescricao, mcontribuinte, letra, mobrascli);
								startActivityForResult(intent, MainMod.FRMPESQUISA_OL_AAZZ);
							}
						});
						lhoriz.addView(b);
						cnt++;
					} while (c.moveToNext());

				}
				else
				{
					// With no letters, the screen closes with result code 1, which equals
					// RESULT_FIRST_USER, so the caller can tell it apart from RESULT_OK.
					setResult(1);
					finish();
				}
				c.close();
			}
			db.close();

		}
		catch (Exception e)
		{
			if (c != null && !c.isClosed())
				c.close();
			if (db != null)
				db.close();
			VibraSounds.Play_Fail(ctx);
			Alert alert = new Alert(ctx);
			alert.ShowInfoAlert("ERRO", MainMod.FiltraMsgExcep(e.getMessage()), "OK").show();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Only a confirmed selection is passed back, and only the "letra" key is
		// copied.
		if ((requestCode == MainMod.FRMPESQUISA_OL_AAZZ) && (resultCode == RESULT_OK))
		{
			// trata do retorno com dados.
			Bundle extra = data.getExtras();
			Bundle ret = new Bundle();

			// If the next screen returned no letra, an empty bundle is still returned with
			// RESULT_OK.
			if (extra.containsKey("letra"))
			{
				ret.putString("letra", extra.getString("letra"));
			}
			Intent toReturn = new Intent();
			toReturn.putExtras(ret);
			setResult(RESULT_OK, toReturn);
			finish();
		}
	}

	/**
	 * Runs the server call off the UI thread and returns true only when the reply was decoded and
	 * saved to the database file.
	 */
	private class GetLetrasPesq_OL extends AsyncTask<Void, Void, Boolean>
	{

		/**
		 * Shown in onPreExecute and dismissed in onPostExecute, or in onDestroy if the activity
		 * goes away first.
		 */
		private final ProgressDialog dialog = new ProgressDialog(frmPesquisa_OL_AZ.this);

		@Override
		protected Boolean doInBackground(Void... params)
		{
			lastErrorMsg = "";
			// Despite its name, true means success and false means failure; every catch branch
			// sets it to false.
			boolean error;

			String URL = MainMod.WS_AUtilService_ServerAddress;
			String NAMESPACE = "http://tempuri.org/";
			String SOAP_ACTION = "http://tempuri.org/IAndroidImport/AUtil_OL_PesquisaInit";
			String METHOD_NAME = "AUtil_OL_PesquisaInit";
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

			// The property names must match the service method's parameters. The first four carry
			// connection settings from MainMod; the rest carry the filters from the extras and the
			// current user.
			PropertyInfo unProp = new PropertyInfo();

			unProp = new PropertyInfo();
			unProp.setValue(MainMod.WS_AUtilService_SQLServer);
			unProp.setName("sqlServer");
			request.addProperty(unProp);

			unProp = new PropertyInfo();
			unProp.setValue(MainMod.WS_AUtilService_SQLDataBase);
			unProp.setName("dbName");
			request.addProperty(unProp);

			unProp = new PropertyInfo();
			unProp.setValue(MainMod.WS_AUtilService_SQLLogin);
			unProp.setName("uid");
			request.addProperty(unProp);

			unProp = new PropertyInfo();
			unProp.setValue(MainMod.WS_AUtilService_SQLPassword);
			unProp.setName("pwd");
			request.addProperty(unProp);

			unProp = new PropertyInfo();
			unProp.setValue(mtabela);
			unProp.setName("tabela");
			request.addProperty(unProp);

			unProp = new PropertyInfo();
			unProp.setValue(mcodigo);
			unProp.setName("cod");
			request.addProperty(unProp);

			unProp = new PropertyInfo();
			unProp.setValue(mdescricao);
			unProp.setName("desc");
			request.addProperty(unProp);

			unProp = new PropertyInfo();
			unProp.setValue(mgrup);
			unProp.setName("gru");
			request.addProperty(unProp);

			unProp = new PropertyInfo();
			unProp.setValue(mfam);
			unProp.setName("fam");
			request.addProperty(unProp);

			unProp = new PropertyInfo();
			unProp.setValue(msubfam);
			unProp.setName("sub");
			request.addProperty(unProp);

			unProp = new PropertyInfo();
			unProp.setValue(mcontribuinte);
			unProp.setName("contrib");
			request.addProperty(unProp);

			unProp = new PropertyInfo();
			unProp.setValue(MainMod.Utilizador);
			unProp.setName("utilizador");
			request.addProperty(unProp);

			unProp = new PropertyInfo();
			unProp.setValue(mobrascli);
			unProp.setName("obrascli");
			request.addProperty(unProp);

			// This system property affects HTTP connections for the whole process, not just this
			// call.
			System.setProperty("http.keepAlive", "false");
			SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

			// dotNet makes ksoap2 encode the request the way a .NET service expects.
			soapEnvelope.dotNet = true;
			soapEnvelope.setOutputSoapObject(request);
			// The timeout is in milliseconds, so the call may wait up to ten minutes.
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 600000);
			try
			{
				androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
				String stream = soapEnvelope.getResponse().toString();

				// The prefix is checked ignoring case. Such a reply is kept as the error message,
				// and nothing is written to the file.
				if (stream.toLowerCase().startsWith("exp_"))
				{
					error = false;
					lastErrorMsg = stream;
				}
				else
				{
					error = true;
					// Any other reply is treated as Base64 and written whole over the search
					// database file, replacing its previous contents.
					byte[] buffer = Base64.decode(stream);
					FileOutputStream fos = null;
					try
					{
						// LoadAZ opens the same file through DB_Transf by the name
						// MainMod.DB_Online_Transf_Pesq.
						File f = new File("//data/data/" + ctx.getPackageName() + "/databases/" + MainMod.DB_Online_Transf_Pesq);
						fos = new FileOutputStream(f);
						fos.write(buffer);
						fos.close();
					}
					catch (Exception e)
					{
						if (fos != null)
						{
							try
							{
								fos.close();
							}
							catch (Exception e2)
							{
							}
						}
						// A failed decode or write counts as failure, with the exception message
						// shown to the user.
						error = false;
						lastErrorMsg = e.getMessage();
					}
				}
			}
			catch (ConnectException e)
			{
				// A refused connection gets a fixed message instead of the exception text.
				error = false;
				lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
			}
			catch (Exception e)
			{
				error = false;
				lastErrorMsg = e.getMessage();
			}

			return error;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// On success the grid is built before the dialog closes; LoadAZ may itself finish the
			// activity when there are no letters.
			if (result)
			{
				// fecha a janela de aguarda.
				LoadAZ();
				dialog.dismiss();
			}
			else
			{
				// fecha a janela de aguarda.
				dialog.dismiss();
				VibraSounds.Play_Fail(ctx);
				Alert alert = new Alert(ctx);
				alert.ShowInfoAlert("ERRO", "Ocorreu um erro ao tentar aceder a informação no servidor!\n" + MainMod.FiltraMsgExcep(lastErrorMsg), "OK").show();
				// Closes the search screen once the user dismisses the alert, so a failed download
				// never leaves an empty grid open.
				alert.setOnRetAlertListener(new Alert.RetAlertListener()
				{
					@Override
					public void RetAlert(Context alertctx, int opcao, String msgalert, String param1, String param2)
					{
						finish();
					}
				});
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute()
		{
			// Shown before doInBackground starts, so the user waits while the file is replaced.
			dialog.setMessage("Aguarde por Favor");
			dialog.show();
			super.onPreExecute();
		}
	}

}
