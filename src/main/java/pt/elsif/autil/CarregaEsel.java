/*
 * Loads items for an Esel from an SQL query on an AsyncTask and hands them to SetLista as one
 * delimited string. Each row becomes the key, SepField, an optional bracketed copy of the key, one
 * or two description columns and SepReg. Pre items come before the rows and post items after.
 * Afterwards a key is selected (the Load_e_Seleciona key, otherwise the one saved under
 * SettingsKey) and the onFinished listener runs. Setters and pre/post items must be set before
 * Carrega, because the task reads these fields when it runs.
 */
package pt.elsif.autil;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

public class CarregaEsel
{

	private onFinishedListener onFinished = null;
	Esel m_ctrl;
	Context m_ctx;
	String m_sql;
	String m_campochave, m_campodesc,m_campodesc2,m_SeparadorCodigoNaDescricao,m_SettingsKey;
	int m_item_resource;
	/**
	 * These two fields carry the key from Load_e_Seleciona to onPostExecute, which clears the flag
	 * so a later Carrega falls back to the saved setting.
	 */
	boolean tempreload = false;
	String tempchaveToselect = "";
	String SepReg = MainMod.Esel_SepReg;
	String SepField = MainMod.Esel_SepField;
	private boolean m_isTransf = false;
	CarregaEsel thisInstance = this;
	private String mDBTransfName = "";
	
	StringBuilder m_preItems,m_postItems;

	private class LoadEsel extends AsyncTask<String, Void, String>
	{
		@Override
		protected void onPostExecute(String result)
		{
			// onPostExecute runs on the UI thread, so the Esel is touched only here and never from
			// doInBackground.
			m_ctrl.SetLista(result, SepField, SepReg, m_item_resource);
			if (tempreload)
			{
				m_ctrl.SetChave(tempchaveToselect);
				tempreload = false;
			} else
			{
				// An empty SettingsKey restores no saved selection; an error reading the setting
				// is printed and the list stays loaded.
				if (m_SettingsKey.length() > 0)
				{
					try
					{
						m_ctrl.SetChave(Funcoes.GetSettings_String(m_ctx, m_SettingsKey));
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			// ACAO QUE TEM DE SER EXECUTADA APOS ZONA CARREGADA
			if (thisInstance.onFinished != null)
			{
				thisInstance.onFinished.onFinished();
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... arg0)
		{
			StringBuilder m_resList = new StringBuilder();
			StringBuilder m_sqlEsel = null;
			
			String DBName=MainMod.DB_EmpresaName;
			DB_Empresa DB = null;
			DB_Transf DBTransf = null;
			Cursor m_cursor=null;
			if (m_isTransf)
			{
				// Transfer mode uses DB_Transf, opening mDBTransfName when it is not blank and
				// MainMod.DB_Online_Transf otherwise.
				DBName=MainMod.DB_Online_Transf;
			}
			try
			{
				if (m_isTransf)
				{
					if (mDBTransfName.trim().length()==0)
					{
						DBTransf = new DB_Transf(m_ctx,DBName);
					}
					else
					{
						DBTransf = new DB_Transf(m_ctx,mDBTransfName);
					}
					DBTransf.open();
				}
				else
				{
					DB = new DB_Empresa(m_ctx, DBName);
					DB.open();
				}
					
				m_resList= new StringBuilder();

				 m_sqlEsel = new StringBuilder();
				
				m_sqlEsel.append(m_sql);
				m_resList.append(m_preItems.toString());

				m_cursor=null;
				if (m_isTransf)
				{
					m_cursor =DBTransf.Database().rawQuery(m_sqlEsel.toString(), null);
				}
				else
				{
					m_cursor =DB.Database().rawQuery(m_sqlEsel.toString(), null);
				}
				while (m_cursor.moveToNext())
				{
					// getColumnIndex gives -1 for a column missing from the result, and getString
					// then throws; the catch ends the loop and keeps the rows already read.
					m_resList.append(m_cursor.getString(m_cursor.getColumnIndex(m_campochave)));	
					m_resList.append(SepField);
					// The separator needs at least two characters: the first goes before the key
					// and the second after. For example, "[]" with key "A1" and description
					// "Norte" gives "A1", SepField, " [A1] Norte", SepReg.
					if (m_SeparadorCodigoNaDescricao.length()>0)
					{
						m_resList.append(" ");
						m_resList.append(m_SeparadorCodigoNaDescricao.substring(0, 1));
						m_resList.append(m_cursor.getString(m_cursor.getColumnIndex(m_campochave)));	
						m_resList.append(m_SeparadorCodigoNaDescricao.substring(1, 2));
						m_resList.append(" ");
					}
					// With no second description column only campodesc is shown; otherwise both
					// columns are joined by " - ".
					if (m_campodesc2.length()==0)
					{
						m_resList.append(m_cursor.getString(m_cursor.getColumnIndex(m_campodesc)));
					}
					else
					{
						m_resList.append(m_cursor.getString(m_cursor.getColumnIndex(m_campodesc)));
						m_resList.append(" - ");
						m_resList.append(m_cursor.getString(m_cursor.getColumnIndex(m_campodesc2)));
					}
					m_resList.append(SepReg);
				}
			}
			catch (Exception e)
			{
				
			}
			finally
			{
				try
				{
					if (m_cursor != null)
					{
						m_cursor.close();
					}
					if (DBTransf != null)
					{
						DBTransf.close();
					}
					if (DB != null)
					{
						DB.close();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			// Post items are appended outside the try, so they appear even when opening the
			// database or running the query failed.
			m_resList.append(m_postItems.toString());
			return m_resList.toString();
		}

	}

	public CarregaEsel(Context ctx, Esel ctrl, String sql, String campochave,
			String campodesc, String SeparadorCodigoNaDescricao,String SettingsKey, int item_resource)
	{
		m_ctx = ctx;
		m_ctrl = ctrl;
		m_sql = sql;
		m_item_resource=item_resource;
		m_SettingsKey=SettingsKey.trim();
		m_campochave = campochave.trim();
		m_campodesc = campodesc.trim();
		m_campodesc2 = "";
		m_SeparadorCodigoNaDescricao = SeparadorCodigoNaDescricao.trim();
		
		m_preItems = new StringBuilder();
		m_postItems = new StringBuilder();
		
		if (SeparadorCodigoNaDescricao.trim().length() > 0)
		{

		}
	}

	/**
	 * This constructor leaves m_item_resource at 0, and that is the value SetLista then receives.
	 */
	public CarregaEsel(Context ctx, Esel ctrl, String sql, String campochave,
			String campodesc, String campodesc2, String SeparadorCodigoNaDescricao,String SettingsKey)
	{
		m_ctx = ctx;
		m_ctrl = ctrl;
		m_sql = sql;

		m_SettingsKey=SettingsKey.trim();
		m_campochave = campochave.trim();
		m_campodesc = campodesc.trim();
		m_campodesc2 = campodesc2.trim();
		m_SeparadorCodigoNaDescricao = SeparadorCodigoNaDescricao.trim();
		
		m_preItems = new StringBuilder();
		m_postItems = new StringBuilder();
		
		if (SeparadorCodigoNaDescricao.trim().length() > 0)
		{

		}
	}

	public void setOnFinishedListener(onFinishedListener listener)
	{
		this.onFinished = listener;
	}

	public void setIsTransf(boolean istransf)
	{
		m_isTransf = istransf;
	}

	public void Load_e_Seleciona(String chaveToselect)
	{
		tempreload = true;
		tempchaveToselect = chaveToselect;
		// A new task instance is created on each call, because an AsyncTask can be executed only
		// once.
		LoadEsel LoadEsel_task = (thisInstance.new LoadEsel());
		LoadEsel_task.execute();
	}

	public void setDBTransfName(String DBTransfNa)
	{
		mDBTransfName=DBTransfNa;
	}

	public void AddPreItems(String Id,String campodesc, String SeparadorCodigoNaDescricao)
	{
		m_preItems.append(Id);
		m_preItems.append(SepField);
		if (SeparadorCodigoNaDescricao.length()>0)
		{
			m_preItems.append(" ");
			m_preItems.append(SeparadorCodigoNaDescricao.substring(0, 1));
			m_preItems.append(Id);
			m_preItems.append(SeparadorCodigoNaDescricao.substring(1, 2));
			m_preItems.append(" ");
		}
		m_preItems.append(campodesc);
		m_preItems.append(SepReg);
	}

	public void AddPostItems(String Id,String campodesc, String SeparadorCodigoNaDescricao)
	{
		m_postItems.append(Id);
		m_postItems.append(SepField);
		if (SeparadorCodigoNaDescricao.length()>0)
		{
			m_postItems.append(" ");
			m_postItems.append(SeparadorCodigoNaDescricao.substring(0, 1));
			m_postItems.append(Id);
			m_postItems.append(SeparadorCodigoNaDescricao.substring(1, 2));
			m_postItems.append(" ");
		}
		m_postItems.append(campodesc);
		m_postItems.append(SepReg);
	}

	public void Carrega()
	{
		LoadEsel LoadEsel_task = (thisInstance.new LoadEsel());
		LoadEsel_task.execute();
	}

	/**
	 * Called on the UI thread after the list is set and the selection applied.
	 */
	public interface onFinishedListener
	{
		public void onFinished();
	}
}
