/*
 * Base adapter for wheels that show one piece of text per position, which subclasses supply
 * through getItemText. The view comes from the resource, which has three cases: -1 makes a plain
 * TextView in code and styles it from TimePickerOptions, 0 makes no view, and any other value is
 * inflated as a layout. findTextView then locates the text in that view: the view itself when
 * textViewId is 0, otherwise a child with that id. Drop-down views follow the same rules with
 * dropDownResource. dropDownResource is never set here and starts at 0, so getDropDownView returns
 * null for a null convertView until it is set.
 */
package unnamed;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.abjlvcha.main.R;

public abstract class ListTextAdapter extends WheelAdapter {
    public Context context;
    public int resource;
    public int padding = 0;
    public int dropDownResource;
    public int textViewId;
    public LayoutInflater inflater;
    public TimePickerOptions textStyle;

    public ListTextAdapter(Context context) {
        // A resource of -1 means rows are plain TextViews built in code, so applyStyle formats
        // them.
        this(context, -1);
    }

    public ListTextAdapter(Context context, int resource) {
        // A textViewId of 0 means the row view itself must be the TextView.
        this(context, resource, 0);
    }

    public ListTextAdapter(Context context, int resource,
                           int textViewId) {
        this.context = context;
        this.resource = resource;
        this.textViewId = textViewId;
        // This padding is read once and applied above and below the text by applyStyle.
        this.padding = context.getResources().getDimensionPixelSize(R.dimen.textview_default_padding);
        inflater = (LayoutInflater) context.getSystemService(StringDecoder.decode("", ""));
    }

    @Override
    public TimePickerOptions getStyle() {
        // Default options are created on first use, so getStyle never returns null, even after
        // setStyle(null).
        if (textStyle == null) textStyle = new TimePickerOptions();
        return textStyle;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A position outside 0..getItemCount()-1 returns null instead of throwing.
        if (position < 0 || position >= getItemCount()) {
            return null;
        }

        View view;
        TextView text;
        if (convertView == null) {
            view = inflateOrCreate(resource, parent);
        } else {
            view = convertView;
        }

        text = findTextView(view, textViewId);

        if (text != null) {
            CharSequence item = getItemText(position);

            // A null item is shown as empty text, so a recycled row never keeps its old label.
            text.setText((item == null) ? "" : item);

            // Only views built in code are styled here. Inflated layouts keep the styling defined
            // in their XML.
            if (resource == -1) {
                applyStyle(text);
            }
        }
        return view;
    }

    @Override
    public View getDropDownView(View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflateOrCreate(dropDownResource, parent);
        }
        // The instanceof check skips styling when a recycled convertView is not a TextView.
        if (dropDownResource == -1 && convertView instanceof TextView) {
            applyStyle((TextView) convertView);
        }
        return convertView;
    }

    public void applyStyle(TextView tv) {
        if (textStyle == null) textStyle = new TimePickerOptions();
        tv.setTextColor(textStyle.hitColor);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(0, padding, 0, padding);
        tv.setTextSize(textStyle.textSize);
        tv.setLines(1);
    }

    public final TextView findTextView(View view, int id) {
        try {
            // When id is 0 and the view is not a TextView, the method returns null.
            if (id == 0 && view instanceof TextView) {
                return (TextView) view;
            } else if (id != 0) {
                // If the id refers to a view that is not a TextView, the generic cast throws
                // ClassCastException. That exception is logged and rethrown as
                // IllegalStateException.
                return view.findViewById(id);
            }
        } catch (ClassCastException e) {
            Log.e(StringDecoder.decode("", ""), StringDecoder.decode("", ""));
            throw new IllegalStateException(
                    StringDecoder.decode("", ""),
                    e);
        }
        return null;
    }

    public final View inflateOrCreate(int resource, ViewGroup parent) {
        View view;
        if (resource == -1) {
            view = new TextView(context);
        } else if (resource != 0) {
            // attachToRoot is false so that the adapter's caller adds the view to the parent
            // itself.
            view = inflater.inflate(resource, parent, false);
        } else {
            view = null;
        }
        return view;
    }

    public abstract CharSequence getItemText(int position);

    public void setStyle(TimePickerOptions textStyle) {
        this.textStyle = textStyle;
    }
}
