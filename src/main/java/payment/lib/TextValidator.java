/*
 * Flags a text field with an error while its text fails validation. afterTextChanged checks the
 * text after each edit, using the abstract validate method that subclasses supply. The other two
 * watcher callbacks do nothing.
 */
package payment.lib;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

/**
 * Marks a field as wrong while its text, once it has the minimum length, does not validate.
 */
public abstract class TextValidator implements TextWatcher {
    private final View field;
    private final int minLength;

    public TextValidator(View field, int minLength) {
        this.field = field;
        this.minLength = minLength;
    }

    public abstract boolean validate(String text);

    @Override
    public void afterTextChanged(Editable s) {
        // Text shorter than minLength never counts as wrong, so the error clears until enough is
        // typed. With minLength 4, "12" shows no error and "12a4" shows one if validate rejects
        // it; the field must be a TextView or the cast throws.
        boolean wrong = s.length() >= minLength && !validate(s.toString());
        ((TextView) field).setError(wrong ? Localizer.getString(field.getContext(), "cc_error_invalid") : null);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
