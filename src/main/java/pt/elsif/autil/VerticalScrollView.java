/*
 * A ScrollView that, while scrollable-listview mode is on (the default), never intercepts touches,
 * so child views such as list views keep every gesture. It still feeds down and cancel events to
 * its own touch handling.
 */
package pt.elsif.autil;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class VerticalScrollView extends ScrollView {
	
	  /**
	   * Setting this to false restores the standard ScrollView interception.
	   */
	  boolean m_withscrollablelistviews=true;
	
	public void _setScrollableListviews(boolean scrollablelistviews)
	{
		m_withscrollablelistviews=scrollablelistviews;
	}
	
	public VerticalScrollView(Context context) {
	    super(context);
	  }

	  public VerticalScrollView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	  }

	  public VerticalScrollView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	  }

	  float startY = 0;
	  @Override
	  public boolean onInterceptTouchEvent(MotionEvent ev) {

		   if(!m_withscrollablelistviews)
		   {
		     //ignorar
		     return super.onInterceptTouchEvent(ev);
		   }
		  
		    // Passa apenas o toque inicial e o cancelamento ao ScrollView, sem nunca intercetar
		    switch (ev.getAction()) 
		    {
		        case MotionEvent.ACTION_DOWN: 
		        {
		        	super.onTouchEvent(ev);
		        	
		        	break;
		        }
		        case MotionEvent.ACTION_CANCEL:  
		        {
		        	super.onTouchEvent(ev);
		        	
		        	break;
		        }
		    }
		    
		    // Returning false leaves every event with the children, so this view never takes over
		    // a drag.
		    return false;
	  }
}
