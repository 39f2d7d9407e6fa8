/*
 * Dialog that lists paired Bluetooth devices whose major class is imaging or uncategorized as
 * radio-button rows and returns the chosen address to a listener. The constructor inflates the
 * layout, wires the two buttons, sets the starting selection and starts LoadPrinters. LoadPrinters
 * creates the list and a progress dialog on the UI thread, fills the list in the background, then
 * attaches DeviceAdapter. curSel is shared: it starts as the address passed in, radio clicks
 * change it, and the select button reports it.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.Set;

public class PrintersDialog extends Dialog {
	
	private Context 				mctx;
	/**
	 * Address of the chosen device. Matching against it ignores case and surrounding spaces.
	 */
	private String 					curSel						= "";
	
	private ListView 				lvwDevices;
	private ImageButton 			butCancelar;
	private ImageButton 			butSeleccionar;	
	private ArrayList<BtDevices> 	devices;	
	private DeviceAdapter 			devAdapter 					= null;
	private Activity 				mBaseActivity;
	private OnPrintersDialogResultListener mListener;
	
	/**
	 * context is cast to Activity, so a context that is not an Activity throws ClassCastException
	 * here.
	 */
	public PrintersDialog(Context context,String CurSP) {
		super(context);
		mctx 					= context;
		mBaseActivity 			= (Activity)context;
		setContentView(R.layout.printersdialog);
		
		lvwDevices 				= (ListView) findViewById(R.id.lvwDevices);
	    butCancelar 			= (ImageButton) findViewById(R.id.butCancelar);
	    butSeleccionar 			= (ImageButton) findViewById(R.id.butSeleccionar);
	    
	    butCancelar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            	if (mListener != null)
            		mListener.OnPrintersDialog(false,"");
            	
            	dismiss();
            }
        });
	    
	    butSeleccionar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            	// Select does nothing while no devices are listed, so the dialog stays open.
            	if (devices.size() == 0)
            		return;
            	
            	// If the user never checked a row, curSel is still the address given to the
            	// constructor.
            	if (mListener != null)
            		mListener.OnPrintersDialog(true,curSel);
            	
            	dismiss();
            }
        });	    
	    
	    // Set before loading starts because doInBackground compares each device address against it
	    // to preselect a row.
	    curSel 					= CurSP;
	    
	    LoadPrinters loadPrinters 		= new LoadPrinters();
	    loadPrinters.execute();
	    
	    
	}
	
    private class LoadPrinters extends AsyncTask<Void, Void, Boolean> {
        

        private BluetoothAdapter mBluetoothAdapter;
        
    	private ProgressDialog mpg;



		@Override
        protected void onPreExecute() {
            super.onPreExecute();

            // When there is no adapter, the call in doInBackground throws, the catch ends the
            // load, and the list stays empty.
            mBluetoothAdapter 				= BluetoothAdapter.getDefaultAdapter();
            
            // If Bluetooth is off the user is prompted, but loading goes on without waiting for an
            // answer.
            if (!Funcoes.CheckBluetoothEnabled(mBaseActivity)){
		   		Funcoes.TostaBluetooth(mctx,null);
	    	}   
            
    		mpg 					= new ProgressDialog(mctx);
    		mpg.setCancelable(false);    	
    		mpg.setTitle("Aguarde por favor");
    		mpg.setMessage("Enumerando dispositivos Bluetooth");
    		mpg.setIndeterminate(true);
    		mpg.show();            
            // Created on the UI thread before doInBackground fills it; onPostExecute then gives it
            // to the adapter.
            devices 				= new ArrayList<BtDevices>();
            
        }

        @Override
        protected Boolean doInBackground(Void... args) {
        	Boolean 				Encontrou 			= false;

        	try {
				

    			  // Only already-paired devices are listed, and no discovery scan is run.
    			  Set<BluetoothDevice> pairedDevices 	= mBluetoothAdapter.getBondedDevices();

    			  for (BluetoothDevice thisDev : pairedDevices) { 
    				
    				BluetoothClass btClass 			= thisDev.getBluetoothClass();
    						BtDevices dev 				= new BtDevices();
    				
							dev.devAddr 				= thisDev.getAddress();
							dev.devName 				= thisDev.getName();
    				
    						// The full class is stored, but only the major class decides whether
    						// the device is listed.
    						dev.devClass 				= btClass.getDeviceClass();	
    				
    						dev.devSelected 			= false;

    				int devClass 					= btClass.getMajorDeviceClass();
    	    		// only imaging (0x600) and uncategorized (0x1F00) devices
    						if (devClass == 0x600 || devClass == 0x1F00){
	   				         	
    				         	if (dev.devAddr.trim().toLowerCase().equals(curSel.trim().toLowerCase()))
    				         		dev.devSelected 		= true;
    				         	devices.add(dev);
    						}


			    	} 
        	}catch(Exception e)
        	{
				return true;
        		
        	}
        	return Encontrou;
        }

        @Override
        protected void onPostExecute(Boolean encontrou) {
            super.onPostExecute(encontrou);      
	     	mpg.dismiss();

    		// The adapter is set only after loading, so the list is empty while the progress
    		// dialog shows.
    		devAdapter 						= new DeviceAdapter();
    		lvwDevices.setAdapter(devAdapter);			        

        }
    }

	
	public void setOnPrintersDialogResultListener(OnPrintersDialogResultListener Listener) { 
        // Store the listener object 
        this.mListener 				= Listener; 
    } 	
	
	public interface OnPrintersDialogResultListener { 
	    public void OnPrintersDialog(Boolean OK,String objSelected); 
	} 	
	
	
    private class DeviceAdapter extends BaseAdapter {
        public DeviceAdapter() {

        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int arg0) {
            return devices.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are cleared and dropped, so every call inflates a fresh row.
            if (convertView != null) {
                ((LinearLayout) convertView).removeAllViews();
                convertView = null;
            };

            if (convertView == null) {
                LayoutInflater li = (LayoutInflater)mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = li.inflate(R.layout.printersdialogrow, null);
                convertView.setId(position);
            }
            final BtDevices dev = devices.get(position);
            RadioButton RadDevice         	= (RadioButton) convertView.findViewById(R.id.radDevice);
            RadDevice.setText(dev.devName + "\n" + dev.devAddr);
            RadDevice.setChecked(dev.devSelected);
            // The tag holds the row position so the listener knows which device changed.
            RadDevice.setTag(position);
            RadDevice.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() { 
                public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) { 
                	// Every device is cleared first and then the clicked one is set, so at most
                	// one is selected across separate rows.
                	int Position         = Integer.valueOf(buttonView.getTag().toString());
                	// primeiro limpar selecção dos dispositivos
                	
                	for(BtDevices d : devices) {
                		d.devSelected 			= false;
                		
                	}
                	
                	devices.get(Position).devSelected = isChecked;
                	
                	// Unchecking a row leaves curSel unchanged, so the last checked address
                	// remains the result.
                	if (isChecked)
                		curSel 				= devices.get(Position).devAddr;

                	// Redraws all rows so each radio button matches its device's devSelected
                	// value.
                	DeviceAdapter.this.notifyDataSetChanged();
                } 
            }); 
            return convertView;
        }
    }	
    
    /**
     * One list entry; devSelected drives its radio button and devAddr becomes curSel when it is
     * checked.
     */
    private class BtDevices {
        public String devName 			= "";
        public String devAddr 			= "";
        public int devClass 			= 0;
        public Boolean devSelected 		= false;
    }    	
	
}
