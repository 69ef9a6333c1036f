/*
 * Shows one web page full-screen. onCreate reads a fullscreen flag and a URL from the launching
 * intent's extras, builds a FrameLayout container, and loads a WebFragment for that URL as the
 * root of the fragment stack. Messages sent to the activity are passed to the fragment on top of
 * that stack. A successful result for request code 102 makes the VPN bridge connect.
 */
package com.drarobex.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.drarobex.main.fragment.WebFragment;
import com.drarobex.shadow.api.VpnBridge;

import unnamed.DebugLog;
import unnamed.StringDecoder;
import unnamed.UiHelper;

public class DrarobexWebActivity extends BaseActivity{
    public String url;
    public ViewGroup container = null;
    public FirebaseAnalytics mFirebaseAnalytics;
    public static final String EXTRA_FULLSCREEN = StringDecoder.decode("", "");
    public boolean fullscreen = false;

    @Override
    public boolean handleMessage(Message message) {
        try {
            // Both the stack and its top fragment are checked, so a message that arrives when no
            // fragment is loaded is treated as unhandled. Any exception thrown by the fragment is
            // logged, and false is returned.
            if (getFragmentStack() != null && getFragmentStack().getTopFragment() != null) {
                return getFragmentStack().getTopFragment().handleMessage(message);
            }
        } catch (Throwable ex) {
            DebugLog.logErrorWithThrowable(StringDecoder.decode("", ""), StringDecoder.decode("", ""), ex);
        }

        return false;
    }

    public void createContainer() {
        container = new FrameLayout(this);
        container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(container);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 102 with RESULT_OK sends the connect intent. Any other code, or a
        // cancelled result, is ignored.
        if (requestCode == 102) {
            if (resultCode == RESULT_OK) {
                VpnBridge.startVpnService(new Intent(VpnBridge.ACTION_CONNECT));
            }
        }
    }


    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance( this );
        Bundle data = getIntent().getExtras();
        if (data != null) {
            fullscreen = data.getBoolean(EXTRA_FULLSCREEN, false);
            // When the two decoded values match, fullscreen is forced on, whatever the extra said.
            if(StringDecoder.decode("", "").equals(StringDecoder.decode("", ""))){
                fullscreen = true;
            }
            url = data.getString(StringDecoder.decode("", ""));
        }
        // The container must exist before loadRootFragment, because the fragment is placed into
        // it. If the intent had no extras, url stays null and the fragment is built with null.
        createContainer();

        WebFragment fragment = new WebFragment(url);
        getFragmentStack().loadRootFragment(fragment, container);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        UiHelper.onPostCreate(this);
    }

}
