/*
 * Handles the update-check result that MyFragment passes to AppUtils.downloadApk. A failure shows
 * the returned content as a toast on the top activity. A success reads a version field from the
 * JSON: a blank one shows a one-button no-update dialog on the fragment's activity. Any other
 * version shows an update dialog on the top activity that offers to open the returned link, and a
 * mandatory flag removes the later option.
 */
package com.drarobex.main.fragment;

import android.view.View;
import android.widget.Toast;

import com.abjlvcha.main.R;

import org.json.JSONObject;

import unnamed.AppBootstrap;
import unnamed.AppUtils;
import unnamed.DialogFactory;
import unnamed.ResultCallback;
import unnamed.StringDecoder;
import unnamed.ConfirmDialog;

public class UpdateCheckCallback implements ResultCallback {
    private final MyFragment fragment;

    public UpdateCheckCallback(MyFragment fragment) {
        this.fragment =  fragment;
    }

    @Override
    public void onFailure(int statusCode, String content) {
        AppBootstrap.runOnMainThread(() -> {
            Toast.makeText(AppBootstrap.getTopActivity(), content, Toast.LENGTH_SHORT).show();
        });
    }

    @Override
    public void onSuccess(JSONObject result) {
        String version = result.optString(StringDecoder.decode("", ""));
        if (AppUtils.isBlank(version)) {
            AppBootstrap.runOnMainThread(() -> {
                // The fragment may have lost its activity by the time this runs, so the dialog
                // appears only while one is still attached.
                if (fragment.getActivity() != null) {
                    ConfirmDialog tipDialog = ConfirmDialog.createSingleButtonDialog(fragment.getActivity());
                    tipDialog.setTitle(R.string.no_new_version);
                    tipDialog.setContentText(StringDecoder.decode("", ""));
                    tipDialog.setConfirmText(AppBootstrap.getString(R.string.app_make_sure));
                    tipDialog.setOnPositiveButtonClickListener(v -> tipDialog.dismiss());
                    tipDialog.show();
                }
            });
        } else {
            AppBootstrap.runOnMainThread(() -> {
                // The feature text, the mandatory flag (false when missing) and the link are read
                // with opt getters, which return defaults instead of throwing when a key is
                // absent.
                String updateFeatures =  result.optString(StringDecoder.decode("", ""));
                boolean mandatory = result.optBoolean(StringDecoder.decode("", ""), false);
                String linkUrl = result.optString(StringDecoder.decode("", ""));
                AppBootstrap.runOnMainThread(() -> {
                    String title = AppBootstrap.getResources().getString(R.string.update_title) + version;
                    ConfirmDialog dialog = DialogFactory.createDialog(AppBootstrap.getTopActivity());
                    dialog.titleText.setText(title);
                    dialog.setCancelText(AppBootstrap.getApplication().getString(R.string.update_later));
                    dialog.setConfirmText(AppBootstrap.getApplication().getString(R.string.update_now));
                    dialog.setContentText(updateFeatures);
                    dialog.setCanceledOnTouchOutside(false);
                    // A mandatory update hides the cancel button and turns off cancelling, leaving
                    // only the confirm action; touching outside was already disabled above.
                    if (mandatory) {
                        dialog.cancelButton.setVisibility(View.GONE);
                        dialog.setCancelable(false);
                        dialog.setConfirmText(AppBootstrap.getApplication().getString(R.string.update_now));
                    }
                    dialog.setOnCancelButtonClickListener(v -> dialog.dismiss());
                    // Confirm opens linkUrl and does not dismiss the dialog.
                    dialog.setOnPositiveButtonClickListener(v -> {
                        AppUtils.openUrl(linkUrl);
                    });
                    dialog.show();
                });
            });
        }
    }


}
