/*
 * Builds a tip dialog from one layout and picks which buttons appear from a type code fixed at
 * construction: 1 hides cancel, 2 shows cancel wired to dismiss, and 3 shows cancel wired to
 * dismiss while hiding the close icon. The constructor stores the type before initViews runs, so
 * all view fields are looked up by the time construction ends and the setters can be called. The
 * setters only write text, color or click listeners onto those cached views; what the confirm
 * button does is left entirely to the caller.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.abjlvcha.main.R;

public class ConfirmDialog extends Dialog {

    public TextView titleText;
    public TextView contentText;
    public TextView content1Text;
    public TextView content2Text;
    public Button cancelButton;
    public Button confirmButton;
    public ImageView closeButton;
    /**
     * Read only by initViews; any value other than 1, 2 or 3 leaves confirmButton unassigned, so
     * the confirm setters then have no button to act on.
     */
    public int types;

    public static ConfirmDialog createDoubleButtonDialog(Context context) {
        return new ConfirmDialog(context, R.style.dialog_default, 2);
    }

    public static ConfirmDialog createSingleButtonDialog(Context context) {
        return new ConfirmDialog(context, R.style.dialog_default, 1);
    }

    public static ConfirmDialog create(Context context) {
        return createSingleButtonDialog(context);
    }

    /**
     * The type must be assigned before initViews, because initViews branches on it to decide
     * button visibility.
     */
    public ConfirmDialog(Context context, int themeResId, int types) {
        super(context, themeResId);
        this.types = types;
        initViews();
    }

    public final void initViews() {
        setContentView(R.layout.loop_dialog_tips_layout);
        // Both settings let the dialog close by a touch outside it or the back key, in addition to
        // the close icon.
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        titleText = findViewById(R.id.loop_tips_dialog_title);
        contentText = findViewById(R.id.loop_tips_dialog_content);
        cancelButton = findViewById(R.id.loop_tips_dialog_cancel_button);
        closeButton = findViewById(R.id.loop_dialog_close);
        content1Text = findViewById(R.id.loop_tips_dialog_content1);
        content2Text = findViewById(R.id.loop_tips_dialog_content2);

        // The close icon dismisses for every type, though type 3 hides it below.
        closeButton.setOnClickListener(view -> dismiss());

        if (types == 1) {
            cancelButton.setVisibility(View.GONE);
            confirmButton = findViewById(R.id.loop_tips_dialog_confirm_button);
            // The cast assumes the confirm button's parent is a LinearLayout; 24 is converted from
            // dp to pixels before it is set as the top margin.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) confirmButton.getLayoutParams();
            layoutParams.topMargin = AppUtils.dpToPxForApp(24);
            confirmButton.setLayoutParams(layoutParams);
        } else if (types == 2) {
            confirmButton = findViewById(R.id.loop_tips_dialog_confirm_button);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) confirmButton.getLayoutParams();
            layoutParams.topMargin = AppUtils.dpToPxForApp(24);
            confirmButton.setLayoutParams(layoutParams);
            cancelButton.setVisibility(View.VISIBLE);
            // This default dismiss is replaced, not chained, by setOnCancelButtonClickListener, so
            // a custom cancel listener must dismiss the dialog itself.
            cancelButton.setOnClickListener(view -> dismiss());
        } else if (types == 3) {
            confirmButton = findViewById(R.id.loop_tips_dialog_confirm_button);
            // Looks up the same view id already stored in cancelButton during initViews.
            cancelButton = findViewById(R.id.loop_tips_dialog_cancel_button);
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setOnClickListener(view -> dismiss());
            closeButton.setVisibility(View.GONE);
        }
    }

    public void setConfirmText(int resId) {
        confirmButton.setText(resId);
    }

    public void setConfirmText(CharSequence confirmText) {
        confirmButton.setText(confirmText);
    }

    public void setPositiveText(CharSequence confirmText) {
        setConfirmText(confirmText);
    }

    public void setCancelText(int resId) {
        cancelButton.setText(resId);
    }

    public void setCancelText(CharSequence cancelText) {
        cancelButton.setText(cancelText);
    }

    /**
     * Writes into the layout's own title view rather than the window title that Dialog.setTitle
     * normally sets.
     */
    @Override
    public void setTitle(int resId) {
        titleText.setText(resId);
    }

    public void setContentText(int resId) {
        contentText.setText(resId);
    }

    public void setContentRes(int resId) {
        setContentText(resId);
    }

    public void setContentText(CharSequence text) {
        contentText.setText(text);
    }

    public void setContentTextColor(int color) {
        contentText.setTextColor(color);
    }

    public void setOnCancelButtonClickListener(View.OnClickListener listener) {
        cancelButton.setOnClickListener(listener);
    }

    /**
     * Confirm gets no default listener, so until this is called a click on it does nothing.
     */
    public void setOnPositiveButtonClickListener(View.OnClickListener listener) {
        confirmButton.setOnClickListener(listener);
    }
}
