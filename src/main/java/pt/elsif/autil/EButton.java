/*
 * Button that fits its compound images to its own size and shows them in grayscale while disabled.
 * After layout, when auto-resize is on, each image is redrawn to the button's height minus 20 and
 * its width, then put back with 10 px padding. setEnabled(false) keeps the current images and
 * swaps in gray copies. setEnabled(true) puts the kept images back, or reloads the resource ids
 * last passed to the int form of setCompoundDrawablesWithIntrinsicBounds when none are kept.
 */
package pt.elsif.autil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.Button;

public class EButton extends Button {
	Context m_ctx;
	
	/**
	 * Checked on each global layout until a resize happens; while false the listener stays
	 * registered and does nothing.
	 */
	boolean m_AutoResizeImgs = true;
	/**
	 * Resource ids from the last int-based setCompoundDrawablesWithIntrinsicBounds call, 0 meaning
	 * no image on that side.
	 */
	int image_res_top = 0;
	int image_res_left = 0;
	int image_res_bottom = 0;
	int image_res_right = 0;
	/**
	 * Images kept at the first disable; null while enabled or after new resource ids are set.
	 */
	Drawable[] m_enabledImgs;

    public EButton(Context context) {
        super(context);
        
        m_ctx = context;
        
        Init();
    }

    public EButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        m_ctx = context;
        
        Init();
    }
    
    public EButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        m_ctx = context;
        
        Init();
    }
    
    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(int left, int top, int right, int bottom) {
        // Clearing m_enabledImgs here means a later enable shows these new images rather than
        // older kept ones.
        this.image_res_top = top;
        this.image_res_left = left;
        this.image_res_bottom = bottom;
        this.image_res_right = right;
        this.m_enabledImgs = null;

        super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
    }
    
    public void _setAutoResizeImgs(boolean value) {
    	this.m_AutoResizeImgs = value;
    }

    public void _ResizeImgs() {
    	Bitmap tempBitmap = null;
  	  	Bitmap finalBitmap = null;
    	
        Drawable[] imgs = this.getCompoundDrawables();
            
        for (int i = 0; i < imgs.length; i++) {
        	if (imgs[i] != null) {
      		  	tempBitmap = Funcoes.bitmap_drawableToBitmap(imgs[i]);
      		  	// Height loses 20 before resizing; a button 120 high and 300 wide passes 100 and
      		  	// 300.
      		  	finalBitmap = Funcoes.bitmap_getResizedBitmap(tempBitmap, (this.getHeight() - 20), this.getWidth());		  		
      			imgs[i] = new BitmapDrawable(getResources(), finalBitmap);
        	}
        }
        
        this.setCompoundDrawablePadding(10);
        // This is the Drawable form, which is not overridden, so the stored ids and m_enabledImgs
        // stay as they were.
        this.setCompoundDrawablesWithIntrinsicBounds(imgs[0], imgs[1], imgs[2], imgs[3]);
    }
    
    private void Init() {
   	 	// Width and height are only known after layout, so resizing waits for a global layout.
   	 	this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
   	 	{
   	 		@Override
			public void onGlobalLayout() {

   	 			if (m_AutoResizeImgs == true) {
   	 				// Resizing asks for a new layout, so once is enough.
   	 				getViewTreeObserver().removeOnGlobalLayoutListener(this);
   	 				_ResizeImgs();
   	 			}
   	 		}
   	 	});
    }
    
    @Override
    public void setEnabled(boolean enabled) {
    	if (enabled == false) {
    		Bitmap tempBitmap = null;
    		Bitmap finalBitmap = null;
    		
    		Drawable[] drGS = this.getCompoundDrawables();
    		// Only the first disable keeps the images, so disabling twice does not keep gray
    		// copies as the originals.
    		if (m_enabledImgs == null) {
    			m_enabledImgs = drGS;
    		}
        	
    		BitmapDrawable bdLeft = null;
    		// getCompoundDrawables returns left, top, right, bottom in that order; empty sides
    		// stay null.
    		if (drGS[0] != null) {
    			tempBitmap = Funcoes.bitmap_drawableToBitmap(drGS[0]);
      		  	finalBitmap = Funcoes.bitmap_getGrayScaleBitmap(tempBitmap);		  		
      		  	bdLeft = new BitmapDrawable(getResources(), finalBitmap);
     		}
    		
    		BitmapDrawable bdTop = null;
    		if (drGS[1] != null) {
    			tempBitmap = Funcoes.bitmap_drawableToBitmap(drGS[1]);
      		  	finalBitmap = Funcoes.bitmap_getGrayScaleBitmap(tempBitmap);		  		
      		  	bdTop = new BitmapDrawable(getResources(), finalBitmap);
     		}
    		
    		BitmapDrawable bdRight = null;
    		if (drGS[2] != null) {
    			tempBitmap = Funcoes.bitmap_drawableToBitmap(drGS[2]);
      		  	finalBitmap = Funcoes.bitmap_getGrayScaleBitmap(tempBitmap);		  		
      		  	bdRight = new BitmapDrawable(getResources(), finalBitmap);
     		}
    		
    		BitmapDrawable bdBottom = null;
    		if (drGS[3] != null) {
    			tempBitmap = Funcoes.bitmap_drawableToBitmap(drGS[3]);
      		  	finalBitmap = Funcoes.bitmap_getGrayScaleBitmap(tempBitmap);		  		
      		  	bdBottom = new BitmapDrawable(getResources(), finalBitmap);
     		}
    		
    		this.setCompoundDrawablesWithIntrinsicBounds(bdLeft, bdTop, bdRight, bdBottom);
    	}
    	else if (m_enabledImgs != null) {
    		Drawable[] imgs = m_enabledImgs;
    		m_enabledImgs = null;
    		this.setCompoundDrawablesWithIntrinsicBounds(imgs[0], imgs[1], imgs[2], imgs[3]);
    	}
    	else {
    		// With nothing kept, the images are reloaded at intrinsic size from the stored ids; if
    		// all four are 0, every image is removed.
    		this.setCompoundDrawablesWithIntrinsicBounds(image_res_left, image_res_top, image_res_right, image_res_bottom);
    	}
    	
    	// The base enabled state changes only after the images are swapped.
    	super.setEnabled(enabled);
    }
    
}
