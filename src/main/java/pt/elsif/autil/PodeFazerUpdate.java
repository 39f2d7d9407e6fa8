/*
 * Checks whether the local company database still holds records that have not been sent, and
 * reports whether an update may proceed. Each static counter opens DB_Empresa, runs one COUNT
 * query, closes the database and returns the count, or 0 if anything throws. Verifica starts
 * AT_VerificaMovimentos, which shows a progress dialog and runs six counters on a background
 * thread. It then adds one message line for each category with pending records. On the UI thread
 * it dismisses the dialog and passes the result and message to the listener. The result is true
 * only when every count is zero and no exception occurred.
 */
package pt.elsif.autil;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

public class PodeFazerUpdate {
	ProgressDialog dialog;
	private Context m_ctx;
	private String mRetMsg="";
	private onVerifiedListener onVerified = null;
	PodeFazerUpdate thisInstance;

	public PodeFazerUpdate(Context ctx) {
		m_ctx = ctx;
		thisInstance = this;
	}

	public void setOnVerifiedListener(onVerifiedListener onVerifiedListener) {
		this.onVerified = onVerifiedListener;
	}

	public void Verifica() {
		// Each call starts a new task. The listener is read only when the task finishes, so it can
		// be set after Verifica, as long as it is set before the task completes.
		new AT_VerificaMovimentos().execute();
	}
	
	public static int ContaTransferencias(Context ctx) {
		int r=0;
		try {
			DB_Empresa dbEmp = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
			dbEmp.open();

			// COUNT(*) returns exactly one row, so the loop runs once. r stays 0 only if no row
			// comes back.
			Cursor c = dbEmp.Database().rawQuery("Select Count(*) from TransferenciasArmazens ", null);
			if(c!=null) {
				while(c.moveToNext()) {
					r = c.getInt(0);
				}
				c.close();
			}

			dbEmp.close();

		} catch (Exception e) {
			// Errors are printed and swallowed, so a failing query counts as zero pending records
			// and does not block the update.
			e.printStackTrace();
		}

		return r;
	}
	
	public static int ContaRegistosInventariados(Context ctx) {
		int r=0;
		try {
			DB_Empresa dbEmp = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
			dbEmp.open();

			Cursor c = dbEmp.Database().rawQuery("Select Count(*) from ProdutosInventario Where Inventariado=1 ", null);
			if(c!=null) {
				while(c.moveToNext()) {
					r = c.getInt(0);
				}
				c.close();
			}

			dbEmp.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return r;
	}
	
	public static int ContaRegistosDocFor(Context ctx) {
		int r=0;
		try {
			DB_Empresa dbEmp = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
			dbEmp.open();

			// This counts supplier documents not yet sent whose NumEnc is NULL or empty. IfNull
			// turns NULL into '', so both cases match.
			Cursor c = dbEmp.Database().rawQuery("Select Count(*) from DocFor Where Enviado=0 and IfNull(NumEnc,'') = '' ", null);
			if(c!=null) {
				while(c.moveToNext()) {
					r = c.getInt(0);
				}
				c.close();
			}

			dbEmp.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return r;
	}
	
	public static int ContaRegistosDocFor_ConfEnc(Context ctx) {
		int r=0;
		try {
			DB_Empresa dbEmp = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
			dbEmp.open();

			// This runs the same query as ContaRegistosDocFor, so both return the same count.
			Cursor c = dbEmp.Database().rawQuery("Select Count(*) from DocFor Where Enviado=0 and IfNull(NumEnc,'') = '' ", null);
			if(c!=null) {
				while(c.moveToNext()) {
					r = c.getInt(0);
				}
				c.close();
			}

			dbEmp.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return r;
	}
	
	public static int ContaRegistosObras(Context ctx) {
		int r=0;
		try {
			DB_Empresa dbEmp = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
			dbEmp.open();

			// This counts works with an empty Codigo. A NULL Codigo gives length NULL, which fails
			// the test, so those rows are not counted.
			Cursor c = dbEmp.Database().rawQuery("Select Count(*) from Obras Where length(Codigo)=0 ", null);
			if(c!=null) {
				while(c.moveToNext()) {
					r = c.getInt(0);
				}
				c.close();
			}

			dbEmp.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return r;
	}
	
	public static int ContaRegistosMovObras(Context ctx) {
		int r=0;
		try {
			DB_Empresa dbEmp = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
			dbEmp.open();

			Cursor c = dbEmp.Database().rawQuery("Select Count(*) from MovObras Where Enviado=0 ", null);
			if(c!=null) {
				while(c.moveToNext()) {
					r = c.getInt(0);
				}
				c.close();
			}

			dbEmp.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return r;
	}
	
	public static int ContaRegistosDocCli(Context ctx) {
		int r=0;
		try {
			DB_Empresa dbEmp = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
			dbEmp.open();

			// Because of the inner join, unsent documents whose cliente has no matching Clientes
			// row are left out of this count.
			Cursor c = dbEmp.Database().rawQuery("Select count(*)  from DocCli " + 
					"  inner join Clientes on doccli.cliente=Clientes.codigo " + 
					" Where DocCli.enviado=0 ", null);
			if(c!=null) {
				while(c.moveToNext()) {
					r = c.getInt(0);
				}
				c.close();
			}

			dbEmp.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return r;
	}


	private class AT_VerificaMovimentos extends AsyncTask<Void, Void, Boolean> {
		/**
		 * This instance is replaced in onPreExecute by the one ProgressDialog.show returns, and
		 * only that one is dismissed.
		 */
		ProgressDialog dialog = new ProgressDialog(m_ctx);

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean success = false;
			// The message is reset on each run, so text from an earlier check does not carry over
			// into this result.
			mRetMsg = "";

			int nTrf = 0;
			int nInv = 0;
			int nFor = 0;
			int nCli = 0;
			int nObr = 0;
			int nMov = 0;

			try {
				nTrf = ContaTransferencias(m_ctx);
				nInv = ContaRegistosInventariados(m_ctx);
				nFor = ContaRegistosDocFor(m_ctx);
				nObr = ContaRegistosObras(m_ctx);
				nMov = ContaRegistosMovObras(m_ctx);
				
				nCli = ContaRegistosDocCli(m_ctx);
				
				// Message lines follow a fixed order: transfers, inventory, suppliers, clients,
				// works, then work movements. nCli is computed last but appears fourth.
				if(nTrf>0) {
					mRetMsg = "Existem lançamentos de transferências efectuados e ainda por enviar.";
				}
				if(nInv>0) {
					// A separator is added only when text already exists. For example, nTrf=2,
					// nInv=0 and nFor=1 give two lines joined by one "\r\n".
					if(mRetMsg.trim().length()>0) {
						mRetMsg += "\r\n";
					}
					mRetMsg += "Existem lançamentos de recolha de inventário efectuados e ainda por enviar.";
				}
				if(nFor>0) {
					if(mRetMsg.trim().length()>0) {
						mRetMsg += "\r\n";
					}
					mRetMsg += "Existem  recolhas de documentos de fornecedores efectuados e ainda por enviar.";
				}
				if(nCli>0) {
					if(mRetMsg.trim().length()>0) {
						mRetMsg += "\r\n";
					}
					mRetMsg += "Existem  recolhas de documentos de clientes efectuados e ainda por enviar.";
				}
				
				if(nObr>0) {
					if(mRetMsg.trim().length()>0) {
						mRetMsg += "\r\n";
					}
					mRetMsg += "Existem  obras criadas e ainda por enviar.";
				}
				
				if(nMov>0) {
					if(mRetMsg.trim().length()>0) {
						mRetMsg += "\r\n";
					}
					mRetMsg += "Existem  movimentos em obras efectuados e ainda por enviar.";
				}
				
				
				// An empty message means all six counts were zero, so the update is allowed.
				if(mRetMsg.trim().length()==0) {
					success =  true;
				}

			} catch (Exception e) {
				e.printStackTrace();
				// On an exception, success stays false and the message becomes the exception text,
				// which may be null.
				mRetMsg = e.getMessage();
			}

			return success;

		}

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(m_ctx, "Aguarde por Favor!", "Verificando existencia de movimentos ", true);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The dialog is dismissed before the callback, so the listener can show its own UI
			// right away.
			dialog.dismiss();
			if(onVerified!=null) {
				onVerified.onVerified(result, mRetMsg);
			}
			super.onPostExecute(result);
		}

	} 

	public interface onVerifiedListener {
		/**
		 * isVerified is true when nothing is pending. msgRetorno then is empty; otherwise it holds
		 * the pending-record lines or the error text.
		 */
		public void onVerified(boolean isVerified, String msgRetorno);
	}

}
