package mobilepay;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Search does nothing on the purchase screens; back is left to each dialog's cancel listener.
 */
class BackKeyListener implements DialogInterface.OnKeyListener {
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returning true consumes search. Back and every other key return false and keep their
        // default handling. Both key-down and key-up events arrive here.
        return keyCode == KeyEvent.KEYCODE_SEARCH;
    }
}
