/*
 * Builds a ConfirmDialog for the given context with the default dialog style and the fixed
 * argument 3.
 */
package unnamed;

import android.content.Context;

import com.abjlvcha.main.R;

public abstract class DialogFactory {
    public static ConfirmDialog createDialog(Context context){
        return new ConfirmDialog(context, R.style.dialog_default, 3);
    }
}
