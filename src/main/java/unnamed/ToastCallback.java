/*
 * Shows the outcome of a request as a short toast over the top activity, posted to the main
 * thread: the server message on failure, the get_success string on success.
 */
package unnamed;

import android.widget.Toast;

import com.abjlvcha.main.R;

public class ToastCallback implements CompletionCallback {
    private final UserManager manager;

    public ToastCallback(UserManager manager) {
        this.manager = manager;
    }

    @Override
    public void onFailure(int code, String message) {
        AppBootstrap.runOnMainThread(() ->
                Toast.makeText(AppBootstrap.getTopActivity(), message, Toast.LENGTH_SHORT).show()
        );

    }

    @Override
    public void onSuccess() {

        AppBootstrap.runOnMainThread(() ->
                Toast.makeText(AppBootstrap.getTopActivity(), AppBootstrap.getString(R.string.get_success), Toast.LENGTH_SHORT).show()
        );
    }
}
