/*
 * Reacts to the outcome of a background refresh of the user info. Failure code 15 shows a
 * one-button dialog on the main thread that opens the login screen, and logs the manager out. On
 * success it runs a bounded retry loop, kept in AppBootstrap.pendingFlag and
 * AppBootstrap.requestCounter, that asks for another refresh while the validity window is still
 * inactive.
 */
package unnamed;

import android.content.Intent;
import android.view.View;

import com.abjlvcha.main.R;
import com.drarobex.main.activity.DrarobexLoginActivity;

public class RefreshCallback implements CompletionCallback {
    private final UserManager manager;

    public RefreshCallback(UserManager manager) {
        this.manager = manager;
    }

    @Override
    public void onFailure(int code, String message) {
        // Any other failure code is ignored. logout runs right after show, so local state is
        // cleared while the dialog is still open.
        if (code==15){
            AppBootstrap.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    ConfirmDialog    dialog = ConfirmDialog.createSingleButtonDialog(AppBootstrap.getTopActivity());
                    dialog.setTitle(R.string.login_again);
                    dialog.setContentRes(R.string.login_again_content);
                    dialog.setConfirmText(AppBootstrap.getApplication().getString(R.string.app_make_sure));
                    dialog.setOnPositiveButtonClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The top activity is read again when the button is clicked, because
                            // it can be null by then.
                            if (AppBootstrap.getTopActivity()!=null) {
                                AppBootstrap.getTopActivity().startActivity(new Intent(AppBootstrap.getTopActivity(), DrarobexLoginActivity.class));
                            }

                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    manager.logout();
                }
            });


        }
    }

    @Override
    public void onSuccess() {


           if (AppBootstrap.pendingFlag) {
               if(!manager.isValidityActive()) {
                   // With the counter at 0, 1 and 2, a refresh is posted 5000 ms later. The next
                   // inactive success sees 3 and ends the loop, so there are at most three
                   // retries.
                   if ((AppBootstrap.requestCounter.get() < 3)) {
                       AppBootstrap.requestCounter.incrementAndGet();
                       AppBootstrap.getMainHandler().postDelayed(() -> manager.requestRefresh(), 5000);

                   } else {
                       // Resetting both values stops the loop and lets a later run start again
                       // from zero.
                       AppBootstrap.pendingFlag = false;
                       AppBootstrap.requestCounter.set(0);
                   }
               }else {
                   AppBootstrap.pendingFlag = false;
                   AppBootstrap.requestCounter.set(0);
               }

        }
    }
    }
