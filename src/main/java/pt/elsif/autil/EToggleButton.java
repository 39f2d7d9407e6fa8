/*
 * Image button that switches between an on and an off image on each click and then tells an
 * optional listener. The state lives in m_Status (0 off, 1 on), and setImagens shows m_on_res or
 * m_off_res to match. Init picks 128 or 64 size images from the display size; setBigSize replaces
 * that choice later. setChecked sets the state from code and calls the listener only when asked.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

public class EToggleButton extends ImageButton {
	Context mctx;
	EToggleButton thisInstance;
	
	private boolean mBigSize = false;
	private boolean mBigSizeManual = false;
	
	public interface onClicouListener {
        public void onClicou();
    }
	
	/**
	 * 0 shows the off image and 1 the on image; no other value is ever assigned.
	 */
	int m_Status = 0;
	private onClicouListener onClicou = null;
	
	public EToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mctx = context;
		thisInstance = this;
		
		Init();
	}
	
	public EToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mctx = context;
		thisInstance = this;
		
		Init();
	}
	
	public EToggleButton(Context context) {
		super(context);
		mctx = context;
		thisInstance = this;
		
		Init();
	}
	
	public void setOnClicouListener(onClicouListener onClicou) {
		this.onClicou = onClicou;
	}
	
	public void setBigSize(boolean value) {
		this.mBigSizeManual = true;
		this.mBigSize = value;
		
		if (this.mBigSize == true) {
			try {
				this.setImg(R.drawable.scanner_on_128, R.drawable.scanner_off_128);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			try {
				this.setImg(R.drawable.scanner_on_64, R.drawable.scanner_off_64);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		this.setImagens();
	}
	
	private void Init() {

		// The context is cast to Activity, so this view must be created with an Activity context.
		mBigSize = Funcoes.IsBigDisplay((Activity) mctx);
		if (mBigSize == true) {
			try {
				this.setImg(R.drawable.scanner_on_128, R.drawable.scanner_off_128);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			try {
				this.setImg(R.drawable.scanner_on_64, R.drawable.scanner_off_64);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		this.setImagens();

		thisInstance.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 1 - m_Status turns 0 into 1 and 1 into 0; the image changes before the listener
				// runs, so isChecked already reports the new state.
				m_Status = 1 - m_Status;
				setImagens();
				
				if (thisInstance.onClicou != null)
	        		thisInstance.onClicou.onClicou();
			}
		});
	}
	
	int m_on_res;
	int m_off_res;
	
	/**
	 * Resource ids are replaced and shown at once, keeping the current on or off state.
	 */
	public void setImg(int img_on_res, int img_off_res) {
		m_on_res = img_on_res;
		m_off_res = img_off_res;
		
		this.setImagens();
	}

	private void setImagens() {
		if (m_Status == 0)
			thisInstance.setImageResource(m_off_res);
		else
			thisInstance.setImageResource(m_on_res);
	}

	/**
	 * Setting the same state again still redraws and, with disparaonclicou true, still calls the
	 * listener.
	 */
	public void setChecked(boolean value, boolean disparaonclicou) {
		if (value == true)
			m_Status = 1;
		else
			m_Status = 0;

		this.setImagens();
		
		if (disparaonclicou == true) {
			if (thisInstance.onClicou != null)
        		thisInstance.onClicou.onClicou();
		}
	}

	public boolean isChecked() {
		if (m_Status == 1)
			return true;
		else
			return false;
	}

}
