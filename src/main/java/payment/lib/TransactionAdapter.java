/*
 * Fills a list with one row per payment. Each row is a RelativeLayout of stacked text views for
 * the date, description, optional reference and amount. A row is built in code the first time,
 * with its views kept in a ViewHolder set as the row's tag. A tagged row handed back by the list
 * is reused, and only its text and visibility are updated for the new position.
 */
package payment.lib;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import mp.lib.model.Payment;

public class TransactionAdapter extends BaseAdapter {

    /**
     * Keeps the row's text views so that a reused row can be filled without looking up its
     * children again.
     */
    public static class ViewHolder {
        public TextView date;
        public TextView description;
        public TextView reference;
        public TextView amount;
        public TextView status;
    }

    private Context context;
    /**
     * A raw list whose elements getView casts to Payment.
     */
    private List items;

    public TransactionAdapter(Context context, List items) {
        this.context = context;
        this.items = items;
    }

    @Override public int getCount() {
        // The list must not be null; an empty list gives no rows.
        return items.size();
    }

    @Override public Object getItem(int position) {
        return items.get(position);
    }

    @Override public long getItemId(int position) {
        // The id is just the position, so it changes if items move in the list.
        return position;
    }

    /**
     * Converts density-independent pixels to pixels for this adapter's context through Localizer.
     */
    private int dpToPx(float dp) {
        return Localizer.dpToPx(context, dp);
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        RelativeLayout view;
        // A recycled view is reused only when it carries a tag, which is set only on rows built
        // below; any other view is replaced by a new row.
        if ((convertView != null) && (convertView.getTag() != null)) {
            view = (RelativeLayout) convertView;
        } else {
            view = new RelativeLayout(this.context);
            RelativeLayout.LayoutParams params;
            // 6dp of padding above and below each row, none at the sides.
            view.setPadding(0, dpToPx(6f), 0, dpToPx(6f));
            
            TextView dateView = new TextView(this.context);
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            dateView.setLayoutParams(params);
            dateView.setTextColor(0xffa7a7a7);
            dateView.setTextSize(13f);
            // The fixed ids 201 to 205 let the sibling layout rules below refer to each view, and
            // they only need to be unique within one row.
            dateView.setId(201);

            TextView descriptionView = new TextView(this.context);
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Rows stack from the top: the date, then the description below it, the reference
            // below that, and the amount below the reference.
            params.addRule(RelativeLayout.BELOW, dateView.getId());
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            descriptionView.setLayoutParams(params);
            descriptionView.setTextColor(0xff519725);
            descriptionView.setTextSize(15f);
            descriptionView.setId(202);

            TextView referenceView = new TextView(this.context);
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, descriptionView.getId());
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, descriptionView.getId());
            referenceView.setLayoutParams(params);
            referenceView.setTextColor(0xffa7a7a7);
            referenceView.setTextSize(13f);
            referenceView.setId(203);

            TextView amountView = new TextView(this.context);
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, referenceView.getId());
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            amountView.setLayoutParams(params);
            amountView.setTextColor(0xffffffff);
            amountView.setTextSize(15f);
            amountView.setId(204);

            TextView statusView = new TextView(this.context);
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_BASELINE, amountView.getId());
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            statusView.setLayoutParams(params);
            statusView.setTextColor(0xff519725);
            statusView.setTextSize(13f);
            statusView.setId(205);
            
            view.addView(dateView);
            view.addView(descriptionView);
            view.addView(referenceView);
            view.addView(amountView);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.date = dateView;
            viewHolder.description = descriptionView;
            viewHolder.reference = referenceView;
            viewHolder.amount = amountView;
            viewHolder.status = statusView;
            // Setting the holder as the tag is what marks the row as reusable for the check above.
            view.setTag(viewHolder);
        }

        ViewHolder holder = (ViewHolder) view.getTag();
        // Items must be Payment objects; the raw list is cast per row and any other type throws
        // here.
        Payment message = (Payment) getItem(position);
        // The timestamp is read as milliseconds since the epoch and shown as a medium-length date
        // in the default locale.
        holder.date.setText(SimpleDateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(message.getTimestamp())));
        // if product is empty show description instead
        if (TextUtils.isEmpty(message.getProductName())) {
            // The literal text "null", in any letter case, is treated like a missing description,
            // so the fixed fallback text is shown.
            if (!TextUtils.isEmpty(message.getDescription()) && !"null".equalsIgnoreCase(message.getDescription())) {
                holder.description.setText(message.getDescription());
            } else {
                holder.description.setText("Single-item payment.");
            }            
        } else {
            // e.g. a product amount of 5 with the name "Gems" shows "5 Gems".
            holder.description.setText(message.getProductAmount() + " " + message.getProductName());
        }
        // A missing transaction id, or the text "null", hides the reference with GONE so it takes
        // no space in the row.
        if (TextUtils.isEmpty(message.getTransactionId()) || "null".equalsIgnoreCase(message.getTransactionId())) {
            holder.reference.setText("");
            holder.reference.setVisibility(View.GONE);
        } else {
            holder.reference.setText("id: " + message.getTransactionId());
            // VISIBLE is set again because a reused row may have been hidden for an earlier item.
            holder.reference.setVisibility(View.VISIBLE);
        }
        // e.g. a price of 0.99 with currency EUR shows "0.99 EUR".
        holder.amount.setText(message.getPrice() + " " + message.getCurrency());
        return view;
    }
}
