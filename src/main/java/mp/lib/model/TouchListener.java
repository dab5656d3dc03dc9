package mp.lib.model;

import android.view.MotionEvent;
import android.view.View;

/**
 * Gives the widget the focus on a touch, so that its fields take typing.
 */
class TouchListener implements View.OnTouchListener {
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && !view.hasFocus()) {
            view.requestFocus();
        }
        // Returning false leaves the touch to the view's own handling. Focus is only added, so
        // clicks and text editing still work.
        return false;
    }
}
