package payment.lib;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Builds the payment screens. Buttons take three slots, with ids 4, 6 and 5; a null text leaves
 * its slot out.
 */
public interface DialogFactory {
    /** A spinner with its text in view 1. */
    Dialog createProgressDialog(String text);

    /**
     * buttons holds the three slots. A null title leaves the title out.
     */
    Dialog createContentDialog(String title, String[] buttons, View content, View.OnClickListener listener);

    Dialog createMessageDialog(String text, View.OnClickListener listener);

    View createTextView();

    /** The cart: price text 8, pay 4, cancel 5, terms 6, credits 7 (hidden). */
    Dialog createPaymentDialog(String title, Drawable icon, View.OnClickListener listener);

    Dialog createButtonDialog(String text, String[] buttons, View.OnClickListener listener);

    boolean hasBackButton();

    /**
     * Features are string keys with string values, such as
     * "DialogFactory.FEATURE_REVERSE_BUTTON_ORDER" = "true".
     */
    void setFeature(String feature, String value);
}
