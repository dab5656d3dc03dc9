/*
 * Feeds a single-choice list in which row i shows texts[i], followed on a new line by
 * explanations[i] when that is not empty; the row id is its position.
 */
package payment.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

/**
 * Single-choice rows: a text each, with its explanation under it where there is one.
 */
public class ChoiceListAdapter extends BaseAdapter {
    private final Context context;
    private final String[] texts;
    /**
     * Read at the same index as texts, so it must be at least as long; an empty entry means the
     * row has no explanation.
     */
    private final String[] explanations;

    public ChoiceListAdapter(Context context, String[] texts, String[] explanations) {
        this.context = context;
        this.texts = texts;
        this.explanations = explanations;
    }

    @Override
    public int getCount() {
        return texts.length;
    }

    @Override
    public Object getItem(int position) {
        return texts[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; otherwise the platform's single-choice row, whose
        // root is a CheckedTextView, is inflated without being attached to the parent.
        CheckedTextView view = (CheckedTextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_single_choice, parent, false));
        String explanation = explanations[position];
        view.setText(StringUtils.isEmpty(explanation) ? texts[position] : texts[position] + "\n" + explanation);
        return view;
    }
}
