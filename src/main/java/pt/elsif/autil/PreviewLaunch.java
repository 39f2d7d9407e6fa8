/*
 * Shows a message with a "don't show again" checkbox and reports the user's choice to a listener,
 * unless a Settings row keyed by m_ID already holds IntValue 1. In that case the dialog is skipped
 * and the listener gets 1 at once. Continuar reports 1, and if the box is ticked it first inserts
 * a Settings row with IntValue 1 for that key when none exists. Cancelar reports -1 and saves
 * nothing.
 */
package pt.elsif.autil;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.CheckBox;

public class PreviewLaunch {

	private AlertDialog.Builder alert;
	
	/**
	 * Result is 1 for continue, including when the message is suppressed, and -1 for cancel.
	 */
	public interface onSelectedListener { 
	    public void onSelected(int Result); 
	} 
	
	private onSelectedListener onSelected 				= null;
	private Context m_ctx;
	
	private PreviewLaunch thisInstance 			= null;
	/**
	 * Key of the Settings row that records whether this message is suppressed.
	 */
	private String m_ID;

	
	public PreviewLaunch(Context ctx,String ID)
	{
		thisInstance 					= this;
		m_ctx 							= ctx;
		m_ID							= ID;
	}
	
    public void setOnSelectedListener(onSelectedListener Listener) { 
        // Store the listener object 
        this.onSelected 				= Listener; 
    }    
    
    
	public void ShowAlert(String titulo,String Mensagem)
	{
		// Stays 0 when no row matches m_ID, so a missing row means the dialog is shown.
		int IntValue				    = 0;
	
		DB_Config DataBase 				= new DB_Config(m_ctx,MainMod.DB_ConfigName);
		DataBase.open();
		
		String query 					= "Select * from Settings Where Chave=?";
		Cursor c 						= DataBase.Database().rawQuery(query, new String[]{m_ID});
		if (c!=null){
			if  (c.moveToFirst()){
				IntValue 				= c.getInt(c.getColumnIndex("IntValue"));
			}

		}
		
		c.close();
		DataBase.close();
		
		if (IntValue==1)
		{
			// Suppressed case: the listener is called before ShowAlert returns, not from a button
			// press.
			if (thisInstance.onSelected != null)
				thisInstance.onSelected.onSelected(1);
			return;
		}
	     
        // An alert is a means of asking your user to make a decision. 
        // We build it just like we build a Dialog, except that we start with the Builder
        alert 							= new AlertDialog.Builder(m_ctx);

        alert.setMessage(Mensagem); 
        alert.setTitle(titulo);
        // We create a CheckBox for display in an Alert
        final CheckBox cb 				= new CheckBox(m_ctx);
        cb.setText("Não voltar a mostrar esta mensagem !");
        alert.setView(cb);
        alert.setPositiveButton("Continuar", new DialogInterface.OnClickListener() { 
         @Override 
         public void onClick(DialogInterface dialog, int whichButton) { 
        	 
          alert 					= null;
          
          if(cb.isChecked()) {
        	  DB_Config DataBase = new DB_Config(m_ctx,MainMod.DB_ConfigName);
			  DataBase.open();
			  
			  String query 					= "Select IntValue from Settings Where Chave=?";
			  Cursor c 						= DataBase.Database().rawQuery(query, new String[]{m_ID});
			  if (c!=null){
				  // Inserts only when no row exists for the key; an existing row is left as it is.
				  if  (c.getCount()==0){
					  ContentValues itemValues 			= new ContentValues();
					  itemValues.put("IntValue",1);
					  itemValues.put("Chave",m_ID);
					  DataBase.Insert("Settings", itemValues);
				  }	  	
			  }
			  c.close();
			  DataBase.close();
          }   

          if (thisInstance.onSelected != null)
 			 thisInstance.onSelected.onSelected(1);
         }
        });

        // Cancel reports -1 and does not store the checkbox state.
        alert.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() { 
         @Override
         public void onClick(DialogInterface dialog, int which) {
          alert 					= null; 
          if(cb.isChecked()) {

          };
        	  if (thisInstance.onSelected != null)
	   			 thisInstance.onSelected.onSelected(-1);         	 
         }
        });
        
        // show returns immediately, and the choice arrives later through the button handlers.
        alert.create().show();
        
	}
		
}
