package unnamed;

import android.widget.Toast;

import com.abjlvcha.main.R;

public class ToastCallback implements ResultCallback2 {
    private final UserManager manager;

    public ToastCallback(UserManager manager) {
        this.manager = manager;
    }

    @Override
    public void onFailure(int code, String message) {
        App.runOnMainThread(() ->
                Toast.makeText(App.getTopActivity(), message, Toast.LENGTH_SHORT).show()
        );

    }

    @Override
    public void onSuccess() {

        App.runOnMainThread(() ->
                Toast.makeText(App.getTopActivity(), App.getString2(R.string.get_success), Toast.LENGTH_SHORT).show()
        );
    }
}
