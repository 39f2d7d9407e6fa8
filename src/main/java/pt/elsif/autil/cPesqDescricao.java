/*
 * Provides an image button that opens a product search dialog. The user types part of a
 * description, Pesquisa runs a LIKE query on the Produtos table of the company database into a
 * ListViewManager, and tapping a row reports its Codigo to the onClicouListener and closes the
 * dialog. Init wires the click handler once. Every click builds a fresh dialog and rebinds m_dlg,
 * m_txtPesq and m_listview, which Pesquisa then uses.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

public class cPesqDescricao extends ImageButton
{
	ListViewManager m_listview;
	EditText m_txtPesq;
	private onClicouListener onClicou = null;
	boolean m_bigscr = false;
	Dialog m_dlg;
	/**
	 * Lets the anonymous listeners refer to this button, since inside them "this" means the
	 * listener.
	 */
	cPesqDescricao thisinstance = this;
	/**
	 * Must be an Activity, because Init and the click handler cast it; any other Context type
	 * throws ClassCastException.
	 */
	Context m_ctx;
	
	public interface onClicouListener
    {	public void onClicou(String Codigo);
    }
	
	public cPesqDescricao(Context context)
	{
		super(context);
		m_ctx = context;
		Init();
	}
	
	
	public cPesqDescricao(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		m_ctx = context;
		Init();
	}
	

	public cPesqDescricao(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		m_ctx = context;
		Init();
	}

	public void setOnClicouListener(onClicouListener onClicou)
	{
		this.onClicou = onClicou;
	}

	private void Init()
	{
		// The big-display result chooses both the 48 or 32 icon and the dialog proportions further
		// down.
		m_bigscr = Funcoes.IsBigDisplay((Activity)m_ctx);
		
		try
		{
			if (m_bigscr) this.setImageResource(R.drawable.lupa_48);
			else this.setImageResource(R.drawable.lupa_32);
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		thisinstance.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				m_dlg = new Dialog(m_ctx);
				m_dlg.setContentView(R.layout.cpesqdescricao);
				
				// The dialog may have no platform title view, so the title is set only when one is
				// found.
				TextView titleView = (TextView)m_dlg.findViewById(android.R.id.title);
				if (titleView != null)
				{
					titleView.setGravity(Gravity.CENTER);
					titleView.setText("Pesquisa de Produtos por Descrição");
				}
				
				Activity act = (Activity)m_ctx;
				
				Rect displayRectangle = new Rect(); 
				Window window = act.getWindow(); 
				// Sizes the dialog from the activity's visible window. For example, a window 600
				// wide and 1000 high gives a dialog 540 by 700 on a big display and 600 by 950
				// otherwise.
				window.getDecorView().getDrawingRect(displayRectangle);
				WindowManager.LayoutParams lp = m_dlg.getWindow().getAttributes();
				
				if (m_bigscr)
				{
					lp.height = (int)(displayRectangle.height() *0.70f);
					lp.width = (int)(displayRectangle.width() * 0.90f);
				}else
				{
					lp.height = (int)(displayRectangle.height() *0.95f);
					lp.width = (int)(displayRectangle.width() * 1.0f);
				}
				
				m_dlg.getWindow().setAttributes(lp);
				
				ImageButton butFechar = (ImageButton)m_dlg.findViewById(R.id.cpesqdescricao_butFechar);
				ImageButton butPesquisar = (ImageButton)m_dlg.findViewById(R.id.cpesqdescricao_butPesquisar);
						
				m_txtPesq = (EditText)m_dlg.findViewById(R.id.cpesqdescricao_txtPesq);
				
				m_listview = (ListViewManager)m_dlg.findViewById(R.id.cpesqdescricao_lvwtabela);
				m_listview._setTextSize(18);
				m_listview._setRowHeight(50);
				m_listview._setCabHeight(50);
				m_listview._setPermanentSelector(false);
				
				ListViewColumn coluna;
				
				coluna =  new ListViewColumn("Codigo", "Código", 180,0,0,"",0);
				coluna.paddingLeft = 10;
				m_listview._addColumn(coluna);
				
				coluna =  new ListViewColumn("Descricao", "Descrição", 450,0,0,"",0);
				m_listview._addColumn(coluna);
				
				coluna =  new ListViewColumn("DescricaoAgeMar", "Outra Descrição", 450,0,0,"",0);
				m_listview._addColumn(coluna);
				
				m_listview._setDbName(MainMod.DB_EmpresaName);
				m_listview._setSorted(false);
				m_listview._setSortkey("Descricao");
				// NumRegisto is the first column selected by the query in Pesquisa and serves as
				// each row's record id.
				m_listview._setFieldForRecordID("NumRegisto");
				m_listview.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener(){
												@Override
												public void onLoadFinished(int _size){
												}
});
				
				m_listview.setOnListClickListener(new ListViewManager.onListClickListener() {
					@Override
					public void onListClick(int position, long id) {
						String CodPro = m_listview._getStringColumnValue(position, "Codigo");
						if(thisinstance.onClicou != null){
							thisinstance.onClicou.onClicou(CodPro);
						}
						m_dlg.dismiss();
					}
});
				
				
				butPesquisar.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Pesquisa();
					}
				});
				
				m_txtPesq.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
						Pesquisa();
						// Returning false leaves the keyboard's default handling in place after
						// the search runs; any editor action triggers the search, not only search
						// or done.
						return false;
					}
       
});
				
				butFechar.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						m_dlg.dismiss();
					}
				});
				
				m_dlg.show();
			}
		});

	}
	
	private void Pesquisa()
	{
		ArrayList<Object> wherePars = new ArrayList<Object>();
				
		String Pesq = m_txtPesq.getText().toString();
		int Pesqlen = Pesq.length();
		// A leading % is not counted: "%ab" has length 3 but counts as 2 and is rejected, while
		// "abc" passes.
		if (Pesq.startsWith("%")) Pesqlen -= 1;
		if (Pesqlen < 3)
		{
			new Alert(m_ctx).ShowInfoAlert("Atenção","Tem que introduzir pelo menos 3 caracteres para pesquisar!","Ok");
			return;
		}
		
		// Without a trailing %, one is appended to make a prefix match, so "abc" becomes "abc%";
		// with one, the text is used exactly as typed.
		if (Pesq.endsWith("%") == false)
		{
			// The same pattern is bound to both placeholders, so a row matches on either Descricao
			// or DescricaoAgeMar.
			wherePars.add(Pesq+"%");
			wherePars.add(Pesq+"%");
		}else
		{
			wherePars.add(Pesq);
			wherePars.add(Pesq);
		}
		
		// The search values are bound through ? parameters instead of being spliced into the SQL
		// text.
		m_listview._setSQLStatement("Select NumRegisto,Codigo,Descricao, DescricaoAgeMar From Produtos Where (Descricao like ? OR DescricaoAgeMar like ?) Order by Descricao ");
		m_listview._setSQLWherePars(Funcoes.ArrayList2Array(wherePars));
		m_listview._Load();
		
	}

	
	
}
