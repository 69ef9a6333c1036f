package unnamed;

import android.content.Context;

import com.abjlvcha.main.R;

public abstract class DialogFactory {
    public static TipsDialog createDialog(Context context){
        TipsDialog dialog = new TipsDialog(context, R.style.dialog_default, 3);
        return dialog;
    }
}
