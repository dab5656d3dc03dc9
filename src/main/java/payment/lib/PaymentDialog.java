/*
 * Holds the state of one payment action dialog (server view name, message, steps, terms, collected
 * values and current action) and builds its screen on each createDialog call. createDialog picks a
 * screen from the stored success text, the action and the view name, adds that screen's fields and
 * a listener made for it, then wraps everything in a content dialog from the DialogFactory without
 * factory buttons. Status text is kept apart from the view so prepare and later dialogs can show
 * it again, and toBundle and fromBundle carry the state across an activity restart.
 */
package payment.lib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braintreegateway.encryption.Braintree;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobilepay.Statistics;
import mp.lib.model.CardStep;
import mp.lib.model.DialogStep;

/**
 * The action dialog of a card or carrier payment. The payment server names the view and the
 * steps it takes; action picks the screen the player moves to (0 the server's view, 1 login,
 * 2 account menu, 3 password recovery, 4 another card, 6 new account, 7 terms).
 */
public class PaymentDialog {
    /** What the dialog needs from the screen that shows it. */
    public interface Host {
        Braintree getBraintree();

        /**
         * Used by openUrl; the Host must be set through setTertiaryListener first.
         */
        void openUrl(String url);

        /**
         * Receives a step after submitStep has shown the processing text.
         */
        void submitStep(DialogStep step);
    }

    /**
     * Chooses the screen in createDialog: 1, 3, 4, 6 and 7 name fixed screens, 2 shows the account
     * menu, and any other value falls through to viewName.
     */
    int action = 0;
    /**
     * The dialog last made by createDialog or handed to prepare; submitStep takes its Context for
     * the localized text, so one must exist before a step is submitted.
     */
    Dialog activeDialog;
    String viewName;
    String screenName;
    /**
     * Values gathered from the screens; "__success__" switches createDialog to the finish screen
     * and "__state__" labels the state button. getValues hands out this map itself, so writes
     * through it change the dialog's data.
     */
    final Map<String, String> resultData = new HashMap<String, String>();
    DialogInterface.OnCancelListener cancelListener;
    Host encryptionProvider;
    /**
     * When either this or termsUrl is set, the terms button is shown; termsContent is also the
     * message of the terms screen.
     */
    String termsContent;
    String termsUrl;

    private final List<DialogStep> steps;
    private String message;
    /**
     * Kept apart from statusView so the text survives a rebuild of the screen.
     */
    private String statusText;
    private int icon;
    private View.OnClickListener primaryListener;
    /**
     * Replaced by a new view on each full createDialog; setStatusText writes to whichever one is
     * current.
     */
    private TextView statusView;

    public PaymentDialog(String viewName, String message, List<DialogStep> steps, String termsUrl, String termsContent) {
        this.viewName = viewName;
        this.message = message;
        this.steps = steps;
        this.termsUrl = termsUrl;
        this.termsContent = termsContent;
    }

    void logEvent(String event) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("screen", screenName);
        params.put("view", viewName);
        Statistics.logEvent(event, params);
    }

    void logParseError(String event, String fields) {
        Map<String, String> params = new HashMap<String, String>();
        // fields must not be null, as it is trimmed before logging.
        params.put("fields", fields.trim());
        Statistics.logEvent(event, params);
    }

    void openUrl(String url) {
        encryptionProvider.openUrl(url);
    }

    DialogStep findStep(String name) {
        for (DialogStep step : steps) {
            // Returns the first step with that name, or null; every step must have a non-null
            // name.
            if (step.getName().equals(name)) {
                return step;
            }
        }
        return null;
    }

    void submitStep(DialogStep step) {
        // The status line shows the processing text before the Host gets the step.
        setStatusText(Localizer.getString(activeDialog.getContext(), "processing1"));
        encryptionProvider.submitStep(step);
    }

    private boolean check(TextView field, boolean ok, String errorKey, boolean focus) {
        // A field missing from the current screen counts as valid, so callers can check every
        // field on any screen.
        if (field == null) {
            return true;
        }
        // A passing check clears an earlier error; a failure sets the localized text of errorKey.
        field.setError(ok ? null : Localizer.getString(field.getContext(), errorKey));
        // Focus moves only on failure and only when asked, so focus-loss checks do not pull the
        // cursor back.
        if (!ok && focus) {
            field.requestFocus();
        }
        return ok;
    }

    /** MM/YY, this month or later. */
    boolean validateExpiryDate(TextView field, boolean focus) {
        boolean ok = false;
        // A null field gives empty text, which fails the pattern, but check still reports it as
        // valid.
        String text = field == null ? "" : field.getText().toString().trim();
        if (text.matches("\\d{2}/\\d{2}")) {
            int month = Integer.parseInt(text.substring(0, 2));
            // Two-digit years are read as 2000 plus the digits.
            int year = 2000 + Integer.parseInt(text.substring(3));
            Calendar now = Calendar.getInstance();
            // Both dates become months counted from year zero; Calendar.MONTH starts at 0, hence
            // the plus one. A card is therefore accepted through its whole stated month and
            // refused from the next one on.
            ok = month >= 1 && month <= 12 && year * 12 + month >= now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1;
        }
        return check(field, ok, "cc_error_expiry", focus);
    }

    boolean validateCardNumber(TextView field, boolean focus) {
        // Spaces are dropped before the Luhn test, so "4000 0000 0002" is checked as
        // "400000000002".
        return check(field, field != null && isValidCardNumber(field.getText().toString().replace(" ", "")), "cc_error_card_number", focus);
    }

    boolean validateCvv(TextView field, boolean focus) {
        // Three or four digits and nothing else; the text is not trimmed.
        return check(field, field != null && field.getText().toString().matches("\\d{3,4}"), "cc_error_cvv_length", focus);
    }

    /** The field's text must match the validator (a regular expression), when there is one. */
    boolean validateField(TextView field, String validator, boolean focus) {
        // A null validator or field passes; otherwise the regular expression must match the whole
        // text.
        return check(field, validator == null || field == null || field.getText().toString().matches(validator), "cc_error_invalid", focus);
    }

    public String getValue(String key) {
        return resultData.get(key);
    }

    public Map<String, String> getValues() {
        return resultData;
    }

    public void put(String key, String value) {
        resultData.put(key, value);
    }

    /** SHA-256 of the password, in hex. */
    static String hashPassword(String password) {
        try {
            StringBuilder hex = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, so the result is 64 characters
            // long.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // Failures of the digest or the encoding are rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /** 12 to 19 digits that pass the Luhn check. */
    static boolean isValidCardNumber(String number) {
        // Only 12 to 19 digits, with no spaces or other signs, go on to the checksum.
        if (!number.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            // Digits are read from the right; i is 0 at the last digit.
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                // Every second digit from the right is doubled, minus 9 when over 9: 8 gives 16,
                // then 7. Example: "400000000002" sums 2 plus 4 doubled (8), which is 10, so it
                // passes.
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /** Checks a field against its step's validator when it loses the focus. */
    class FieldFocusListener implements View.OnFocusChangeListener {
        final DialogStep step;
        final String validator;

        FieldFocusListener(DialogStep step, String validator) {
            this.step = step;
            this.validator = validator;
        }

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // Only the loss of focus triggers a check, and focus is not forced back, so the user
            // can move on with an error shown.
            if (!hasFocus) {
                validateField((TextView) view, validator, false);
            }
        }
    }

    public void setPrimaryListener(View.OnClickListener listener) {
        primaryListener = listener;
    }

    public void setSecondaryListener(DialogInterface.OnCancelListener listener) {
        cancelListener = listener;
    }

    public void setTertiaryListener(Host host) {
        encryptionProvider = host;
    }

    /**
     * Stores the text even with no view, so a later createDialog or prepare shows it; null shows
     * as empty.
     */
    public void setStatusText(String text) {
        statusText = text;
        if (statusView != null) {
            statusView.setText(text == null ? "" : text);
        }
    }

    /**
     * Errors share the status line, which createDialog colours red.
     */
    public void showError(String error) {
        setStatusText(error);
    }

    /**
     * 0 means no icon, as createDialog only adds the image for a non-zero id.
     */
    public void setIcon(int resId) {
        icon = resId;
    }

    public void setMessage(String html) {
        message = html;
    }

    // ----- the screens

    private static EditText input(Context context, int id, String hint, int type) {
        EditText field = new EditText(context);
        field.setId(id);
        field.setHint(hint);
        field.setInputType(type);
        return field;
    }

    private static Button button(Context context, int id, String text, View.OnClickListener listener) {
        Button button = new Button(context);
        button.setId(id);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    private String text(Context context, String key) {
        return Localizer.getString(context, key);
    }

    public Dialog createDialog(Context context, DialogFactory factory) {
        if (action == 2) {
            // The account menu is a plain list dialog of three choices handled by
            // AccountChoiceListener; it returns before the main layout, so statusView stays that
            // of the previous screen.
            activeDialog = new AlertDialog.Builder(context).setItems(new String[] { text(context, "cc_change_card"),
                    text(context, "cc_change_account"), text(context, "cc_create_account") }, new AccountChoiceListener(this)).create();
            activeDialog.setOnCancelListener(new BackCancelListener(this));
            return activeDialog;
        }
        int text = InputType.TYPE_CLASS_TEXT;
        int password = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        if (icon != 0) {
            android.widget.ImageView iconView = new android.widget.ImageView(context);
            iconView.setImageResource(icon);
            layout.addView(iconView);
        }
        TextView display = new TextView(context);
        // Hidden view with id 2, added before the message.
        display.setId(2);
        display.setVisibility(View.GONE);
        layout.addView(display);
        TextView messageView = new TextView(context);
        layout.addView(messageView);
        // A success value wins over any action. For example, action 4 with no success value gives
        // "add_credit_card", and action 0 uses the server's viewName.
        String screen = resultData.get("__success__") != null ? "finish"
                : action == 1 ? "login_account" : action == 3 ? "recover_password" : action == 4 ? "add_credit_card"
                : action == 6 ? "create_account" : action == 7 ? "terms" : viewName;
        // The finish screen shows the success text and the terms screen shows termsContent; the
        // others show the message, or nothing when it is null.
        messageView.setText(Html.fromHtml(String.valueOf(screen.equals("finish") ? resultData.get("__success__")
                : screen.equals("terms") ? termsContent : message == null ? "" : message)));
        // Each branch sets the listener used for its inner buttons and for OK, and for cancel
        // outside the plain case.
        View.OnClickListener listener;
        boolean plain = false;
        if (screen.equals("login_account")) {
            listener = new LoginClickListener(this);
            layout.addView(input(context, R.id.email, text(context, "cc_email"), text | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS));
            layout.addView(input(context, R.id.password, text(context, "cc_password"), password));
            layout.addView(button(context, R.id.btn_forgot_password, text(context, "cc_forgot_password"), listener));
        } else if (screen.equals("create_account")) {
            listener = new CreateAccountClickListener(this);
            layout.addView(input(context, R.id.email, text(context, "cc_email"), text | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS));
            layout.addView(input(context, R.id.password, text(context, "cc_password"), password));
            layout.addView(input(context, R.id.confirm_password, text(context, "cc_confirm_password"), password));
            layout.addView(button(context, R.id.btn_login, text(context, "cc_login"), listener));
        } else if (screen.equals("recover_password")) {
            listener = new RecoverPasswordListener(this);
            layout.addView(input(context, R.id.field, text(context, "cc_email"), text | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS));
        } else if (screen.equals("confirm_password") || screen.equals("confirm_new_card")) {
            listener = screen.equals("confirm_password") ? new PasswordConfirmListener(this) : new NewCardClickListener(this);
            layout.addView(input(context, R.id.field, text(context, "cc_password"), password));
            layout.addView(button(context, R.id.btn_forgot_password, text(context, "cc_forgot_password"), listener));
        } else if (screen.equals("setup_account") || screen.equals("signed_in_account")) {
            listener = new SetupConfirmClickListener(this);
            layout.addView(button(context, R.id.btn_change_card, text(context, "cc_change_card"), listener));
        } else if (screen.equals("add_credit_card")) {
            listener = new AddCardClickListener(this);
            // May be null when no step is named "confirm"; it goes to the expiry listener as it
            // is.
            DialogStep step = findStep("confirm");
            layout.addView(input(context, R.id.our_credit_card, text(context, "cc_holder_name"), text));
            EditText number = input(context, R.id.card_number, text(context, "cc_card_number"), InputType.TYPE_CLASS_NUMBER);
            number.setOnFocusChangeListener(new CardNumberFocusListener(this));
            number.addTextChangedListener(new CardNumberValidator(this, number, 12));
            layout.addView(number);
            EditText expiry = input(context, R.id.exp_date, text(context, "cc_expiry"), InputType.TYPE_CLASS_DATETIME);
            expiry.setOnFocusChangeListener(new ExpiryFocusListener(this, step, null));
            layout.addView(expiry);
            EditText cvv = input(context, R.id.van, text(context, "cc_cvv"), InputType.TYPE_CLASS_NUMBER);
            cvv.setOnFocusChangeListener(new CvvFocusListener(this));
            layout.addView(cvv);
            String state = getValue("__state__");
            // The state button shows the stored state, or the not-applicable text when none is
            // stored.
            layout.addView(button(context, R.id.state, state == null || state.isEmpty() ? text(context, "cc_card_state_na") : state, listener));
            layout.addView(input(context, R.id.zip, text(context, "cc_zip"), text));
            layout.addView(input(context, R.id.city, text(context, "cc_city"), text));
            layout.addView(input(context, R.id.street_address, text(context, "cc_address"), text));
        } else if (screen.equals("verify_cvv")) {
            listener = new CvvConfirmClickListener(this);
            layout.addView(input(context, R.id.field, text(context, "cc_cvv"), InputType.TYPE_CLASS_NUMBER));
        } else if (screen.equals("finish")) {
            listener = new FinishClickListener(this);
        } else if (screen.equals("terms")) {
            listener = new CancelActionListener(this);
        } else {
            plain = true;
            // The listeners are set after the dialog is made (MpActivity.onPrepareDialog).
            listener = new View.OnClickListener() {
                public void onClick(View v) {
                    primaryListener.onClick(v);
                }
            };
        }
        statusView = new TextView(context);
        // ARGB light red for the status and error line.
        statusView.setTextColor(0xffff8080);
        statusView.setText(statusText == null ? "" : statusText);
        layout.addView(statusView);
        LinearLayout buttons = new LinearLayout(context);
        buttons.addView(button(context, R.id.btn_confirm, text(context, "ok"), listener));
        // The finish screen gets OK alone; plain server views cancel through CancelClickListener,
        // and the others hand cancel to the screen's listener.
        if (!screen.equals("finish")) {
            buttons.addView(button(context, R.id.btn_cancel, text(context, "cancel"),
                    plain ? new CancelClickListener(this) : listener));
        }
        layout.addView(buttons);
        HelpClickListener help = new HelpClickListener(this);
        LinearLayout links = new LinearLayout(context);
        links.addView(button(context, R.id.back, text(context, "help"), help));
        // Help and terms share one listener; terms appears only when there is terms content or a
        // URL.
        if (termsContent != null || termsUrl != null) {
            links.addView(button(context, R.id.terms, text(context, "terms_and_conditions"), help));
        }
        layout.addView(links);
        // Three null texts leave every factory slot out, so only the buttons in this layout act,
        // and no factory listener is needed.
        activeDialog = factory.createContentDialog(null, new String[] { null, null, null }, layout, null);
        // Cancelling goes to BackCancelListener here, as it does on the account menu.
        activeDialog.setOnCancelListener(new BackCancelListener(this));
        return activeDialog;
    }

    /** Shows the status of the last step on a dialog made before. */
    public void prepare(Context context, Dialog dialog, DialogFactory factory) {
        // Rebinds to the dialog being shown again and rewrites the kept status on the status view
        // of the last full createDialog.
        activeDialog = dialog;
        setStatusText(statusText);
    }

    // ----- kept over a restart of the activity

    public Bundle toBundle() {
        // Saves the view, message, terms, action, icon, a copy of the values and each step;
        // screenName, status text, listeners and Host are not saved and must be set again after
        // fromBundle.
        Bundle bundle = new Bundle();
        bundle.putString("view", viewName);
        bundle.putString("message", message);
        bundle.putString("terms_url", termsUrl);
        bundle.putString("terms_content", termsContent);
        bundle.putInt("action", action);
        bundle.putInt("icon", icon);
        // Copied into a HashMap so the saved values are Serializable and later changes to
        // resultData do not reach the bundle.
        bundle.putSerializable("values", new HashMap<String, String>(resultData));
        ArrayList<Bundle> stepBundles = new ArrayList<Bundle>();
        for (DialogStep step : steps) {
            Bundle b = new Bundle();
            b.putString("name", step.getName());
            b.putString("view", step.getViewName());
            // Marks card steps so that fromBundle rebuilds a CardStep; its other fields come back
            // as null.
            b.putBoolean("card", step instanceof CardStep);
            for (DialogStep.Param p : step.getParams()) {
                // Each param is stored under "param:" plus its name, as its value, the text of its
                // required flag, and its validator.
                b.putStringArray("param:" + p.getName(), new String[] { p.getValue(), Boolean.toString(p.isRequired()), p.getValidator() });
            }
            stepBundles.add(b);
        }
        bundle.putParcelableArrayList("steps", stepBundles);
        return bundle;
    }

    @SuppressWarnings("unchecked")
    static PaymentDialog fromBundle(Bundle bundle) {
        List<DialogStep> steps = new ArrayList<DialogStep>();
        // The bundle must hold the "steps" list that toBundle writes.
        for (Bundle b : bundle.<Bundle>getParcelableArrayList("steps")) {
            DialogStep step = b.getBoolean("card") ? new CardStep(b.getString("name"), b.getString("view"), null, null, null)
                    : new DialogStep(b.getString("name"), b.getString("view"));
            for (String key : b.keySet()) {
                if (key.startsWith("param:")) {
                    String[] p = b.getStringArray(key);
                    // substring(6) removes the "param:" prefix; params come back in the order of
                    // the bundle's key set.
                    step.addParam(new DialogStep.Param(key.substring(6), p[0], Boolean.parseBoolean(p[1]), p[2]));
                }
            }
            steps.add(step);
        }
        PaymentDialog dialog = new PaymentDialog(bundle.getString("view"), bundle.getString("message"), steps,
                bundle.getString("terms_url"), bundle.getString("terms_content"));
        dialog.action = bundle.getInt("action");
        dialog.icon = bundle.getInt("icon");
        // The values are put into the existing map rather than replacing it.
        dialog.resultData.putAll((Map<String, String>) bundle.getSerializable("values"));
        return dialog;
    }
}
