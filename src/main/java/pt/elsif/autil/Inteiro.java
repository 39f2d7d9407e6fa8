/*
 * Provides a numeric text field that keeps an int value, clamped to a settable minimum and
 * maximum, separate from the text it shows. While focused it shows the plain number, or nothing
 * for zero. When focus is lost it parses the text after removing the locale grouping separator,
 * clamps the value and shows it again with grouping separators through FormatValue, which also
 * fires the change listener. getValor commits any pending text first. With edit-on-alert enabled,
 * a touch opens a dialog holding a second Inteiro; OK copies its value back and fires the change,
 * alert and tagged-alert listeners.
 */
package pt.elsif.autil;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormatSymbols;

@SuppressLint("ClickableViewAccessibility")
public class Inteiro extends EditText {
	/**
	 * Committed value; the text only mirrors it, except while focused, when the text is
	 * uncommitted input.
	 */
	private int m_value = 0;
	/**
	 * The defaults span the whole int range, so nothing is clamped until setMinimo or setMaximo
	 * narrows it.
	 */
	private int m_minimo = Integer.MIN_VALUE;
	private int m_maximo = Integer.MAX_VALUE;

	public interface onInteiroChangedListener {
		abstract void onInteiroChanged(View v);
	}

	public interface onInteiroAlertWithTagListener {
		abstract void onInteiroAlertWithTag(int Value, Object tag);
	}

	public interface onInteiroAlertListener {
		abstract void onInteiroAlert(int Value);
	}

	private Context m_ctx;
	/**
	 * Assigned at the end of Init; the dialog callbacks use it to reach this outer instance.
	 */
	private Inteiro thisInstance;

	/**
	 * Non-null only while an edit dialog is open; onTouchEvent opens one only when it is null, so
	 * repeated touches do not stack dialogs, and OK, Cancel and back-cancel each reset it.
	 */
	private AlertDialog.Builder alertbuilder;

	private String m_TituloDlgEdit = "Editar";
	private boolean m_editonalert = false;
	public void _setEditOnAlert(final boolean value) {
		m_editonalert = value;
	}
	public boolean _getEditOnAlert() {
		return m_editonalert;
	}

	/**
	 * Input type used when the component is editable
	 */
	public static int InteiroInputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;

	public Inteiro(Context context) {
		super(context);
		m_ctx = context;
		Init();
	}

	public Inteiro(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_ctx = context;
		Init();
	}

	public Inteiro(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		m_ctx = context;
		Init();
	}

	private onInteiroChangedListener onInteiroChange = null;
	public void setOnInteiroChangedListener(onInteiroChangedListener D) {
		onInteiroChange = D;
	}

	private onInteiroAlertListener onInteiroAlert = null;
	public void setOnInteiroAlertListener(onInteiroAlertListener D) {
		onInteiroAlert = D;
	}

	private onInteiroAlertWithTagListener onInteiroWithTagAlert = null;
	public void setOnInteiroAlertWithTagListener(onInteiroAlertWithTagListener D) {
		onInteiroWithTagAlert = D;
	}

	private void Init() {
		setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);

		this.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Zero becomes an empty field, so the user can type without first deleting a
					// "0".
					if (m_value == 0) {
						setText("");
					}
					else {
						setText(String.valueOf(m_value));
					}
				}
				else {
					try {
						CheckInput();
						FormatValue();
					}
					catch (Exception e) {
						// Any exception while parsing or formatting falls back to redisplaying the
						// last committed value.
						setValor(m_value);
					}
				}
			}
		});

		// Renders the initial "0"; no change listener can be set yet, so nothing is notified.
		FormatValue();
		thisInstance = this;
	}

	private void CheckInput() {
		int TempValor;
		// Only the grouping separator of the default locale is removed: with a comma separator,
		// "1,234" becomes "1234". Any other stray character makes the parse below fail.
		String xvalue = getEditableText().toString().replace(String.valueOf(DecimalFormatSymbols.getInstance().getGroupingSeparator()), "");

		if (xvalue.equals("")) {
			xvalue = "0";
		}

		try {
			// Non-numeric text, or a number outside int range such as "3000000000", throws here;
			// the user is told, and 0 is then clamped, becoming 5 when the minimum is 5.
			TempValor = Integer.valueOf(xvalue);
		}
		catch (Exception e) {
			VibraSounds.Play_Fail(m_ctx);
			Toast.makeText(m_ctx, "Valor n\u00e3o reconhecido (" + xvalue, Toast.LENGTH_SHORT).show();
			TempValor = 0;
		}

		m_value = CheckMinimoMaximo(TempValor);

	}

	private int CheckMinimoMaximo(int xValue) {
		int TempValor = xValue;

		// The maximum is applied before the minimum, so if min exceeds max the minimum wins: with
		// min 10 and max 5, input 7 becomes 5 and then 10.
		if (TempValor > m_maximo) {
			VibraSounds.Play_Fail(m_ctx);
			Toast.makeText(m_ctx, "O valor m\u00e1ximo \u00e9 " + String.valueOf(m_maximo) + "!", Toast.LENGTH_SHORT).show();
			TempValor = m_maximo;
		}

		if (TempValor < m_minimo) {
			VibraSounds.Play_Fail(m_ctx);
			Toast.makeText(m_ctx, "O valor m\u00ednimo \u00e9 " + String.valueOf(m_minimo) + "!", Toast.LENGTH_SHORT).show();
			TempValor = m_minimo;
		}

		return TempValor;
	}

	@SuppressLint("DefaultLocale")
	private void FormatValue() {
		// "%,d" groups digits by the default locale, e.g. 1234567 becomes "1,234,567" with a comma
		// separator, which CheckInput strips when reading back. The listener fires on every
		// format, even if the value did not change.
		setText(String.format("%,d", m_value));
		if (onInteiroChange != null) {
			onInteiroChange.onInteiroChanged(this);
		}
	}

	public int getValor() {
		// While focused the text may hold uncommitted typing, so it is parsed, clamped and
		// reformatted before the value is returned.
		if (this.hasFocus()) {
			this.CheckInput();
			this.FormatValue();
		}

		return m_value;
	}

	public void setValor(int xValue) {
		m_value = CheckMinimoMaximo(xValue);
		FormatValue();
	}

	public int getMinimo() {
		return m_minimo;
	}

	public boolean setMinimo(int xValue) {
		try {
			// Changing a bound does not re-clamp the current value; the new bound applies the next
			// time a value is checked.
			m_minimo = xValue;
		}
		catch (Exception e) {
			VibraSounds.Play_Fail(m_ctx);
			Toast.makeText(m_ctx, "O valor m\u00ednimo \u00e9 " + String.valueOf(Integer.MIN_VALUE), Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	public int getMaximo() {
		return m_maximo;
	}

	public boolean setMaximo(int xValue) {
		try {
			m_maximo = xValue;
		}
		catch (Exception e) {
			VibraSounds.Play_Fail(m_ctx);
			Toast.makeText(m_ctx, "O valor m\u00e1ximo \u00e9 " + String.valueOf(Integer.MAX_VALUE), Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	public void setEnabled(boolean value) {
		// Disabling removes the input type so no keyboard appears; enabling does not restore it,
		// which onTouchEvent does on the next touch.
		if (!value) {
			SetInputTypeToNull();
		}

		super.setEnabled(value);
	}

	public void SetInputTypeToNull() {
		setInputType(InputType.TYPE_NULL);
	}

	public void ResetInputType() {
		if (!isEnabled()) return;

		setInputType(InteiroInputType);
	}

	/**
	 * Set on the inner editor the dialog creates, to mark it as the dialog's field.
	 */
	private boolean m_AlertValue = false;
	public void setAlertValue(boolean newValue) {
		m_AlertValue = newValue;
	}

	public boolean getAlertValue() {
		return m_AlertValue;
	}

	private boolean m_onRetAlert = false;

	@SuppressWarnings("deprecation")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A dialog opens only with edit-on-alert on, the view enabled and no dialog already open.
		if(m_editonalert && isEnabled() && (alertbuilder == null)) {
			alertbuilder = new AlertDialog.Builder(this.getContext());

			final Inteiro val = new Inteiro(this.getContext());

			alertbuilder.setView(val);


			val.ResetInputType();
			// The dialog starts from the committed m_value, not from any uncommitted text in this
			// field.
			val.setValor(thisInstance.m_value);
			val.setAlertValue(true);

			final Object tag = thisInstance.getTag();

			alertbuilder.setTitle(m_TituloDlgEdit);
			alertbuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int whichButton) {
					m_onRetAlert = true;
					thisInstance.m_value = val.getValor();
					// setValor clamps to this instance's range, which can differ from the inner
					// editor's default full range, and reformats the text.
					thisInstance.setValor(val.getValor());
					thisInstance.setText(thisInstance.getText());

					if (thisInstance.onInteiroChange != null) {
						thisInstance.onInteiroChange.onInteiroChanged((View) thisInstance);
					}

					if (thisInstance.onInteiroAlert != null) {
						thisInstance.onInteiroAlert.onInteiroAlert(val.getValor());
					}

					if (thisInstance.onInteiroWithTagAlert != null) {
						thisInstance.onInteiroWithTagAlert.onInteiroAlertWithTag(val.getValor(), tag);
					}
					m_onRetAlert = false;
					alertbuilder = null;
				}
			});
			alertbuilder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int whichButton) {
					alertbuilder = null;
				}
			});
			alertbuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(final DialogInterface dialog) {
					alertbuilder = null;
				}

			});

			final AlertDialog dial = alertbuilder.create();
			dial.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					InputMethodManager imm = (InputMethodManager) val.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(val, InputMethodManager.SHOW_IMPLICIT);
				}
			});
			dial.show();

			val.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Any editor action, such as Done on the soft keyboard, presses OK; returning
					// false leaves default handling in place.
					dial.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
					return false;
				}
			});

		}

		// Selecting all on every touch lets new typing replace the whole number.
		selectAll();

		// Restores the keyboard input type removed by SetInputTypeToNull; ResetInputType does
		// nothing while disabled.
		if (getInputType() == InputType.TYPE_NULL) {
			ResetInputType();
		}

		return super.onTouchEvent(event);

	}

}
