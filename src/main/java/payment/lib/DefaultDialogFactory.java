/*
 * Builds each dialog as a vertical, padded LinearLayout inside a title-less Dialog, passes every
 * text through Html.fromHtml, and lays out buttons with addButtons from a three-slot array.
 * Feature values given to setFeature are read only while a dialog is built, so they take effect
 * only if set before the create call.
 */
package payment.lib;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the payment screens in code, with the view ids that MpActivity reads.
 */
public class DefaultDialogFactory implements DialogFactory {
    /**
     * Button id per slot: slot 0 gets 4, slot 1 gets 6 and slot 2 gets 5, whatever order the
     * buttons are shown in.
     */
    private static final int[] BUTTON_IDS = { 4, 6, 5 };

    private final Context context;
    /**
     * Maps a feature name to its value; a missing entry keeps the default look.
     */
    private final Map<String, String> features = new HashMap<String, String>();

    public DefaultDialogFactory(Context context) {
        this.context = context;
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16 dp on every side, for example 32 px at density 2.
        int pad = Localizer.dpToPx(context, 16);
        layout.setPadding(pad, pad, pad, pad);
        return layout;
    }

    private TextView text(String text) {
        TextView view = new TextView(context);
        if (text != null) {
            view.setText(Html.fromHtml(text));
        }
        return view;
    }

    private void addButtons(LinearLayout parent, String[] texts, View.OnClickListener listener) {
        LinearLayout row = new LinearLayout(context);
        // Only the string "true" reverses the order.
        boolean reverse = "true".equals(features.get("DialogFactory.FEATURE_REVERSE_BUTTON_ORDER"));
        for (int j = 0; j < texts.length; j++) {
            // When reversed, three slots come out as 2, 1, 0, and each button keeps its slot's id,
            // so the same slot has the same id in either order. Precondition: texts has at most
            // three entries, because BUTTON_IDS has three.
            int i = reverse ? texts.length - 1 - j : j;
            if (texts[i] != null) {
                Button button = new Button(context);
                button.setId(BUTTON_IDS[i]);
                button.setText(texts[i]);
                button.setOnClickListener(listener);
                // Zero width with weight 1 makes the shown buttons share the row equally.
                row.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            }
        }
        parent.addView(row);
    }

    private Dialog dialog(View content) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(content);
        return dialog;
    }

    @Override
    public Dialog createProgressDialog(String text) {
        LinearLayout layout = column();
        layout.addView(new ProgressBar(context));
        TextView textView = text(text);
        textView.setId(1);
        layout.addView(textView);
        return dialog(layout);
    }

    @Override
    public Dialog createContentDialog(String title, String[] buttons, View content, View.OnClickListener listener) {
        LinearLayout layout = column();
        if (title != null) {
            layout.addView(text("<b>" + title + "</b>"));
        }
        layout.addView(content);
        addButtons(layout, buttons, listener);
        return dialog(layout);
    }

    @Override
    public Dialog createMessageDialog(String text, View.OnClickListener listener) {
        // Only slot 0 is filled, so the message gets a single OK button with id 4.
        return createButtonDialog(text, new String[] { Localizer.getString(context, "ok"), null, null }, listener);
    }

    @Override
    public View createTextView() {
        return text(null);
    }

    @Override
    public Dialog createPaymentDialog(String title, Drawable icon, View.OnClickListener listener) {
        LinearLayout layout = column();
        LinearLayout header = new LinearLayout(context);
        ImageView iconView = new ImageView(context);
        iconView.setImageDrawable(icon);
        header.addView(iconView);
        header.addView(text(title));
        layout.addView(header);
        TextView price = text(null);
        // The price text (id 8) and the hidden credits button (id 7) are for the caller to fill
        // in; the credits button shares the listener with the other buttons.
        price.setId(8);
        layout.addView(price);
        Button credits = new Button(context);
        credits.setId(7);
        credits.setVisibility(View.GONE);
        credits.setOnClickListener(listener);
        layout.addView(credits);
        String alt = features.get("DialogFactory.FEATURE_ALT_BUTTON_TEXT");
        // The slots give buy id 4, terms id 6 and cancel id 5; the alternative-text feature
        // replaces the cancel text when it is set and not empty.
        addButtons(layout, new String[] { Localizer.getString(context, "buy"), Localizer.getString(context, "terms_and_conditions"),
                StringUtils.isEmpty(alt) ? Localizer.getString(context, "cancel") : alt }, listener);
        String footer = features.get("DialogFactory.FEATURE_FOOTER_TEXT");
        // The footer is added only when the feature holds a non-empty text.
        if (!StringUtils.isEmpty(footer)) {
            layout.addView(text(footer));
        }
        return dialog(layout);
    }

    @Override
    public Dialog createButtonDialog(String text, String[] buttons, View.OnClickListener listener) {
        return createContentDialog(null, buttons, text(text), listener);
    }

    @Override
    public boolean hasBackButton() {
        return true;
    }

    @Override
    public void setFeature(String feature, String value) {
        features.put(feature, value);
    }
}
