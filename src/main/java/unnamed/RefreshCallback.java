package unnamed;

import android.content.Intent;
import android.view.View;

import com.abjlvcha.main.R;
import com.drarobex.main.activity.DrarobexLoginActivity;

public class RefreshCallback implements ResultCallback2 {
    private final UserManager manager;

    public RefreshCallback(UserManager manager) {
        this.manager = manager;
    }

    @Override
    public void onFailure(int code, String message) {
        if (code==15){
            App.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    ConfirmDialog    dialog = ConfirmDialog.createSingleButtonDialog(App.getTopActivity());
                    dialog.setTitle(R.string.login_again);
                    dialog.setContentRes(R.string.login_again_content);
                    dialog.setConfirmText(App.getApplication().getString(R.string.app_make_sure));
                    dialog.setOnPositiveButtonClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (App.getTopActivity()!=null) {
                                App.getTopActivity().startActivity(new Intent(App.getTopActivity(), DrarobexLoginActivity.class));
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


           if (App.pendingFlag) {
               if(!manager.isValidityActive()) {
                   if ((App.requestCounter.get() < 3)) {
                       App.requestCounter.incrementAndGet();
                       App.getMainHandler().postDelayed(() -> manager.requestRefresh(), 5000);

                   } else {
                       App.pendingFlag = false;
                       App.requestCounter.set(0);
                   }
               }else {
                   App.pendingFlag = false;
                   App.requestCounter.set(0);
               }

        }
    }
    }
