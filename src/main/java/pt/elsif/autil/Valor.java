/*
 * An EditText for decimal numbers that keeps the number in m_value, rounded to m_numdec places,
 * and shows it with the default locale's grouping and decimal separators. When it gains focus, the
 * formatting is stripped for editing. When it loses focus, CheckInput parses the text back into
 * m_value, and FormatValue redisplays it and fires the change listener. With edit-on-alert set, a
 * touch instead opens a dialog holding a second Valor. Its Ok button copies the value back and
 * calls the change, alert and tagged-alert listeners in that order. Two small AsyncTasks wait 250
 * ms, then select all text or show the soft keyboard on the UI thread.
 */
package pt.elsif.autil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class Valor extends EditText {

	private AlertDialog.Builder alertbuilder;
	/**
	 * The stored number; the visible text is derived from it by FormatValue or PreparaTextoInput.
	 */
	private double m_value=0;
	/**
	 * Decimal places, used both for rounding in CheckInput and for the display format.
	 */
	private int m_numdec =4;
	private boolean m_AlertValue;
	/**
	 * True only while the dialog's Ok handler runs, so getValor returns m_value without re-parsing
	 * and FormatValue fires no change event; the handler calls the listeners itself.
	 */
	private boolean m_onRetAlert;
	/**
	 * When true, touching opens the value dialog, and gaining focus just redisplays the formatted
	 * text.
	 */
	private boolean m_editonalert;
	/**
	 * Signed decimal number input, restored by setEnabled and ResetInputType after TYPE_NULL.
	 */
	public static  int ValorInputType = InputType.TYPE_CLASS_NUMBER| InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL;

	/**
	 * Both separators are read once in Init from the default locale.
	 */
	private String m_decsep="";
	private String m_thousep="";
	private boolean m_AllowSave=false;

	public void setAllowSave(boolean allowSave)
	{
		m_AllowSave=allowSave;
	}

	public boolean getAllowSave()
	{
		return m_AllowSave;
	}

	public interface onValorAlertWithTagListener {
		void onValorAlertWithTag(double value,Object tag);
	}

	public interface onValorAlertListener {
		void onValorAlert(double value);
	}

	public interface onValorChangedListener {
		void onValorChanged(View sender);
	}

	public void setOnValorChangedListener (onValorChangedListener CallBack){
		onValorChange=CallBack;
	}

	public void setOnValorAlertListener (onValorAlertListener CallBack){
		onValorAlert=CallBack;
	}


	public void setOnValorAlertWithTagListener (onValorAlertWithTagListener CallBack){
		onValorWithTagAlert=CallBack;
	}

	private onValorAlertWithTagListener onValorWithTagAlert = null;
	private onValorChangedListener onValorChange = null;
	private onValorAlertListener onValorAlert = null;
	private Valor thisInstance;

	public Valor(Context context) {
		super(context);
		Init();
	}

	public Valor(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init();
	}

	public Valor(Context context, AttributeSet attrs,
                 int defStyle) {
		super(context, attrs, defStyle);
		Init();
	}

	/**
	 * Runs from every constructor; the closing FormatValue shows the initial zero formatted, e.g.
	 * four decimals with the locale's decimal separator.
	 */
	private void Init() {
		setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);

		setInputType(InputType.TYPE_CLASS_NUMBER| InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL);

		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());

		m_thousep=String.valueOf(otherSymbols.getGroupingSeparator());
		m_decsep=String.valueOf(otherSymbols.getDecimalSeparator());

		this.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {

				String cvalor=getEditableText().toString();
				
				// Only text that still has both separators, i.e. formatted text, is stripped;
				// otherwise false leaves the long click to default handling.
				if (!cvalor.contains(m_thousep))
				{
					return false;
				}
				
				if (!cvalor.contains(m_decsep))
				{
					return false;
				}
				
				
				PreparaTextoInput();
				
				
				return true;
			}
		});
		
		this
				.setOnFocusChangeListener(new OnFocusChangeListener() {
					@Override
					public void onFocusChange(View arg0, boolean arg1) {

						// Gaining focus: in dialog mode the formatted text stays. Otherwise the
						// raw text is shown and selected after 250 ms.
						if (arg1)
						{
							if (m_editonalert)
							{
								setText(getFormatedString());
								return;
							}
							
							PreparaTextoInput();
							new SelCtrl().execute(new Valor[]{thisInstance});

						}
						else
						{
							
							try
							{
								// Losing focus: parse, round and reformat. If that throws,
								// setValor redisplays the last stored value.
								CheckInput();
								FormatValue(true);
							}
							catch (Exception ex)
							{
								setValor(m_value);
							}
						}
					}
				});

		FormatValue(true);
	
		thisInstance = this;

		
	}

	/**
	 * The same as losing focus, but any exception is ignored and the text is left as it was.
	 */
	public void RefreshValor()
	{
		try
		{
		 CheckInput();
		
		 FormatValue(true);
		}
		catch (Exception ex)
		{
			
		}
	}
	
	@Override
	public void setEnabled(boolean enabled){
        // A disabled field gets TYPE_NULL so no keyboard input is taken; enabling restores the
        // number input type.
        if (!enabled)
            SetInputTypeToNull();
        else
            setInputType(Valor.ValorInputType);

		super.setEnabled(enabled);
	}

    public void SetInputTypeToNull()
    {
        this.setInputType(InputType.TYPE_NULL);
    }

    public void ResetInputType()
    {
        // Keeps a disabled field at TYPE_NULL.
        if (!isEnabled()) return;
        setInputType(Valor.ValorInputType);
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Opens the dialog only when no earlier one is pending; Ok, Cancel and cancel all reset
		// alertbuilder to null to allow the next touch. If dialog editing is disabled, the touch
		// is not handled and not passed on.
		if (m_editonalert&& alertbuilder==null )
		{
            if (!mEnabled_EditonAlert) return false;
			alertbuilder = new AlertDialog.Builder(getContext());

			// The inner editor copies this field's decimals and current value, and selects its
			// text on touch or focus.
			final Valor  val=new Valor(getContext());
			val.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					new SelCtrl().execute(new Valor[]{val});


					return false;
				}
			});

			val.setOnFocusChangeListener(new OnFocusChangeListener() {
				public void onFocusChange(View V, boolean hasFocus) {
					new SelCtrl().execute(new Valor[]{val});
				}
			});

			
			val.setNumDec(m_numdec);
			
			alertbuilder.setView(val);
			val.ResetInputType();

			val.setValor(thisInstance.m_value);

			val.setAlertValue(true);
			
			// The tag is captured now, so the tagged listener gets the tag the field had when the
			// dialog opened.
			final Object tag = thisInstance.getTag();
			
			alertbuilder.setMessage("Introduza o Valor:");
			alertbuilder.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {

							m_onRetAlert=true;
							thisInstance.m_value=val.getValor();
							thisInstance.setText(thisInstance.getFormatedString());
							if (thisInstance.onValorChange!=null)
							{
								thisInstance.onValorChange.onValorChanged((thisInstance));
							}
							

							if (thisInstance.onValorAlert!=null)
							{
								thisInstance.onValorAlert.onValorAlert(val.getValor());
							}
				
							if (thisInstance.onValorWithTagAlert!=null)
							{
								thisInstance.onValorWithTagAlert.onValorAlertWithTag(val.getValor(),tag);
							}
							m_onRetAlert=false;
							alertbuilder=null;

						}
					});
			alertbuilder.setNegativeButton("Cancelar",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							alertbuilder=null;
						}
					});
			

			alertbuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface arg0) {
					alertbuilder=null;
				}
			});
			final AlertDialog dialog=alertbuilder.create();
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {

				@Override
				public void onShow(final DialogInterface dialog) {

					new ShowKeyboard().execute(new Valor[]{val});
				}
			});

			dialog.show();
		}

		// A field whose input type was nulled gets it back on touch, unless it is disabled.
		if (this.getInputType()==InputType.TYPE_NULL)
			ResetInputType();

		return super.onTouchEvent(event);

	}
	
	private void CheckInput(){

		String txt=getEditableText().toString().trim();

		double value2;

		// Empty text means zero.
		if (txt.equals(""))
			value2=0;
		else
		{


			// If parsing fails, the exception is printed and value2 stays 0, so unreadable text
			// becomes zero.
			value2=0;
			try {
				String mtxt = txt;

				// Grouping separators are dropped unless the separator is "." and the text has no
				// decimal separator with decimals allowed. Example with "." grouping and ","
				// decimal: "1.5" keeps its dot and parses as 1.5, while "1.234,5" becomes
				// "1234.5".
				if (mtxt.contains(m_decsep) || m_numdec == 0 || !m_thousep.equals("."))
					mtxt = mtxt.replace(m_thousep, "");
				mtxt = mtxt.replace(m_decsep, ".");


				// A trailing 5 beyond the allowed decimals gets a 1 appended so the rounding goes up
				if (mtxt.contains(".")) {
					if (mtxt.length() > 1) {
						if (mtxt.substring(mtxt.indexOf(".") + 1).length() > m_numdec) {


							// Example with two decimals: "0.125" becomes "0.1251", which rounds to
							// 0.13, whereas 0.125 would round half-even to 0.12.
							if (mtxt.substring(mtxt.length() - 1, mtxt.length()).equals("5"))
								mtxt = mtxt + "1";

						}
					}
				}

				value2 = new Double(mtxt).doubleValue();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}

		// The BigDecimal is built from the exact binary value of the double and then rounded
		// half-even to m_numdec places.
		BigDecimal p=new BigDecimal(value2);
		p=p.setScale(m_numdec, RoundingMode.HALF_EVEN);
		m_value=p.doubleValue();

	}
	
	
	/**
	 * Works from the current text, not from m_value. With "," grouping, "1,234.5000" becomes
	 * "1234.5000", and a zero value gives an empty field to type into.
	 */
	private void PreparaTextoInput()
	{
		
		if (m_value==0)
		{
			setText("");
			return;
		}
			
		String mtxt = getEditableText().toString().replace(m_thousep, "").replace(m_decsep, ".");		
		setText(mtxt);		
		
	}

	private String getFormatedString()
	{
		// The format is built from m_numdec; with four decimals and "," grouping, 1234.5 shows as
		// "1,234.5000".
		return String.format("%,." + m_numdec + "f",m_value);
	}
	
	private void FormatValue(boolean CallEvent){
		
		try{
			setText(getFormatedString());

		}
		catch (Exception ex)
		{
			ex.printStackTrace(); 	
		}
		
		// The change listener fires only when asked and never during the dialog's Ok handling.
		if (!m_onRetAlert && CallEvent)
		{
			if (onValorChange!=null)
			{
				onValorChange.onValorChanged((this));
			}
		}
	}

	/**
	 * When false, touches on an edit-on-alert field are ignored entirely.
	 */
	private boolean mEnabled_EditonAlert=true;
	public void setEnabled_EditOnAlert(boolean value){		mEnabled_EditonAlert=value;			}
	public boolean getEnabled_EditOnAlert(){		return mEnabled_EditonAlert;			}

	
	public void setEditOnAlert (boolean value){
		m_editonalert=value;
	}
	
	public boolean getEditOnAlert()
	{
		return m_editonalert;
	}
	
	public void setAlertValue(boolean value) {
		m_AlertValue = value;
	}
	
	public boolean getAlertValue() {
		return m_AlertValue;
	}

	public int getNumDec(){
		return m_numdec;
	}

	/**
	 * Reformats at once and fires the change listener. m_value itself is not re-rounded until the
	 * next CheckInput.
	 */
	public void setNumDec(int value){		m_numdec =value;				FormatValue(true);		}

	public  double getValor(){return  getValor(false);}

	public double getValor(boolean ignoreRefresh) {

		// While the field is focused, the text being typed is parsed first and replaced by its
		// formatted form, without firing the change listener. Passing true skips this.
		if (!ignoreRefresh) {
			if (this.hasFocus() && !m_onRetAlert) {
				CheckInput();
				FormatValue(false);
			}
		}

		return m_value;
	}

	public void setValor (double value){

		// The value is stored unrounded and the change listener fires. A focused field then shows
		// the raw editing text.
		m_value=value;
		FormatValue(true);
		if (this.hasFocus()) 
			PreparaTextoInput();

		
	
	}

	/**
	 * Sleeps 250 ms on a worker thread, then selects all text of the given Valor on the UI thread,
	 * after the current touch or focus event has completed.
	 */
	private class SelCtrl extends AsyncTask<Valor, Void, Void> {

		private Valor mValorSel;

		@Override
		protected Void doInBackground(Valor... params) {
			mValorSel = params[0];

			try {
				Thread.sleep(250);
			}
			catch (Exception ex)
			{

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			mValorSel.selectAll();

		}

	}


	/**
	 * Sleeps 250 ms in the background, then asks the input method service to show the keyboard for
	 * the given Valor.
	 */
	private class ShowKeyboard extends AsyncTask<Valor, Void, Void>{

		private Valor mValorSel;


		@Override
		protected Void doInBackground(Valor... params) {
			mValorSel=params[0];

			try	{		Thread.sleep(250);	}catch (Exception ex){	}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

				InputMethodManager imm = (InputMethodManager) mValorSel.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mValorSel, InputMethodManager.SHOW_IMPLICIT);


		}
	}




}
