/*
 * ScrollView that removes focus from its focused descendant on every touch down and up. It can
 * also be switched into a mode where it never intercepts touches, so scrollable lists inside it
 * keep their own gestures.
 */
package pt.elsif.avvendedor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class VerticalScrollView extends ScrollView {
	
	boolean m_withscrollablelistviews = false;
	public void _setScrollableListviews(boolean b){
		m_withscrollablelistviews = b;
	}
	
	public VerticalScrollView(Context context) {
        super(context);
    }

    public VerticalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VerticalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    float startY = 0;
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

    	// findFocus returns null when nothing has focus; the resulting exception is caught and
    	// ignored.
    	if(ev.getAction()==MotionEvent.ACTION_DOWN||ev.getAction()==MotionEvent.ACTION_UP){
    		View vv = findFocus();
    		try{
    			vv.clearFocus();
    		}
    		catch(Exception ex){
    			
    		}
    	}
    	
    	// Passing DOWN and CANCEL to its own onTouchEvent keeps the scroll view's touch state
    	// current, while returning false leaves every event to the children.
    	if(m_withscrollablelistviews==true){
    		// o ScrollView trata o toque mas nunca o interceta, deixando as listas interiores rolar
            switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                    super.onTouchEvent(ev);
                    return false;
            }
            case MotionEvent.ACTION_UP: {
                  return false;
           }
            case MotionEvent.ACTION_CANCEL: {
                 super.onTouchEvent(ev);
                 return false;
          }

            }
            return false;
    	}
        // With the flag off, interception follows the default ScrollView rules.
        return super.onInterceptTouchEvent(ev);
}
  
	private View mLastViewWithFocus;
	
}
