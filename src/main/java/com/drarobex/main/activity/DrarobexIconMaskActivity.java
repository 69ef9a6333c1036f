/*
 * Lets the user pick one of twelve launcher icon and label choices and applies it by enabling the
 * choice's component and disabling the previous one through PackageManager. onCreate reads the
 * stored choice id, lays the items out three per row and marks the matching one. Tapping another
 * item stores its id, swaps the components and restarts the main activity. The recovery button,
 * active when a non-zero choice was stored, turns the base component back on and stores 0.
 */
package com.drarobex.main.activity;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.abjlvcha.main.R;
import com.drarobex.main.BaseActivity;

import java.util.ArrayList;

import unnamed.StringDecoder;
import unnamed.AppUtils;
import unnamed.SpHelper;
import unnamed.AppBootstrap;
import unnamed.IconMaskItem;

public class DrarobexIconMaskActivity extends BaseActivity {
    /**
     * Weight sum of each row; every item has weight 1, so each cell takes a third of the row even
     * in a short last row.
     */
    public static int itemsPerRow = 3;
    public LinearLayout contentLayout;
    /**
     * Stored choice id; 0 is the default item and also the preference default.
     */
    public int selectedId;
    public ViewGroup recoveryButton;
    /**
     * Check mark of the current choice; cleared when another item is tapped.
     */
    public ImageView selectedCheck;
    public IconMaskItem selectedItem;
    /**
     * Choice held before the latest tap, used to pick the component to disable.
     */
    public IconMaskItem previousItem;
    public PackageManager packageManager;

    /**
     * Writes only when the component is not already disabled; DONT_KILL_APP keeps the process
     * alive through the change.
     */
    public final void disableComponent(ComponentName cn) {
        if (packageManager.getComponentEnabledSetting(cn)
                != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
            packageManager.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
    }

    /**
     * Same pattern as disableComponent: skips the write when the component is already enabled.
     */
    public final void enableComponent(ComponentName cn) {
        if (packageManager.getComponentEnabledSetting(cn)
                != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            packageManager.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }
    }

    public final LinearLayout createRow() {
        final LinearLayout row = new LinearLayout(this);
        final LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        row.setWeightSum(itemsPerRow);
        layoutParam.topMargin = AppUtils.dpToPxForApp(21);
        row.setLayoutParams(layoutParam);
        row.setOrientation(LinearLayout.HORIZONTAL);
        return row;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_icon_mask);

        contentLayout = findViewById(R.id.icon_mask_content);
        recoveryButton = findViewById(R.id.icon_mask_recovery_button);

        selectedId = SpHelper.getInstance().getInt(StringDecoder.decode("", ""), 0);

        packageManager = getApplicationContext().getPackageManager();
        // Base component, restored by the recovery button and disabled when a tap finds no
        // previous item.
        final ComponentName componentName = new ComponentName(getBaseContext(), StringDecoder.decode("", ""));

        ArrayList<IconMaskItem> items = new ArrayList<>();
        items.add(new IconMaskItem(
                this, 0, R.mipmap.ic_launcher, R.string.app_name, StringDecoder.decode("", "")

        ));
        items.add(new IconMaskItem(
                this, 1, R.mipmap.ic_launcher_file, R.string.icon_mask_file, StringDecoder.decode("", "")

        ));
        items.add(new IconMaskItem(
                this, 2, R.mipmap.ic_launcher_safe, R.string.icon_mask_safe, StringDecoder.decode("", "")
        ));
        items.add(new IconMaskItem(
                this, 3, R.mipmap.ic_launcher_email, R.string.icon_mask_email, StringDecoder.decode("", "")
        ));
        items.add(new IconMaskItem(
                this, 4, R.mipmap.ic_launcher_favorites, R.string.icon_mask_favorites, StringDecoder.decode("", "")
        ));
        items.add(new IconMaskItem(
                this, 5, R.mipmap.ic_launcher_read, R.string.icon_mask_read, StringDecoder.decode("", "")
        ));

        items.add(new IconMaskItem(
                this, 6, R.mipmap.ic_launcher_banner, R.string.icon_mask_banner, StringDecoder.decode("", "")
        ));
        items.add(new IconMaskItem(
                this, 7, R.mipmap.ic_launcher_oder, R.string.icon_mask_oder, StringDecoder.decode("", "")
        ));
        items.add(new IconMaskItem(
                this, 8, R.mipmap.ic_launcher_map, R.string.icon_mask_map, StringDecoder.decode("", "")
        ));
        items.add(new IconMaskItem(
                this, 9, R.mipmap.ic_launcher_boy, R.string.ic_launcher_boy, StringDecoder.decode("", "")
        ));
        items.add(new IconMaskItem(
                this, 10, R.mipmap.ic_launcher_girl, R.string.ic_launcher_girl, StringDecoder.decode("", "")
        ));
        items.add(new IconMaskItem(
                this, 11, R.mipmap.ic_launcher_check_in, R.string.ic_launcher_check_in, StringDecoder.decode("", "")
        ));

        // Row being filled; num counts the items placed in it.
        LinearLayout linearLayout = null;

        int num = 0;
        for (int k = 0; k < items.size(); k++) {
            if (num == 0) {
                // 创建行
                linearLayout = createRow();
            }
            num++;

            IconMaskItem item = items.get(k);
            ViewGroup child = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.icon_mask_grid_view_item, null, false);

            child.setId(item.id);
            ImageView check = child.findViewById(R.id.icon_mask_grid_item_check);

            if (item.id == selectedId) {
                check.setImageResource(R.drawable.node_background);
                selectedCheck = check;
                selectedItem = item;

                // The recovery button is made clickable only for a stored non-zero choice; for the
                // default item it keeps its layout state.
                if (selectedId != 0) {
                    recoveryButton.setClickable(true);
                    recoveryButton.setBackgroundResource(R.drawable.rounded_rectangle_blue);
                }
            } else {
                // Resource 0 clears the check image.
                check.setImageResource(0);
            }
            ImageView img = child.findViewById(R.id.icon_mask_grid_item_img);
            img.setBackgroundResource(item.iconRes);

            TextView name = child.findViewById(R.id.icon_mask_grid_item_name);
            name.setText(item.nameRes);

            LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            layoutParam.gravity = Gravity.CENTER_HORIZONTAL;

            linearLayout.addView(child, layoutParam);

            // A row is attached once it holds three items or the last item is placed: twelve items
            // give four full rows, while eleven would leave two in the last.
            if (num == itemsPerRow || k == items.size() - 1) {
                contentLayout.addView(linearLayout);
                num = 0;
            }

            child.setTag(item);
            child.setOnClickListener(v -> {
                previousItem = selectedItem;
                selectedItem = (IconMaskItem) v.getTag();

                // Tapping the current choice returns before anything is stored or changed.
                if (selectedItem == previousItem) {
                    return;
                }

                ImageView imageView = v.findViewById(R.id.icon_mask_grid_item_check);
                imageView.setImageResource(R.drawable.node_background);

                if (selectedCheck != null) {
                    selectedCheck.setImageResource(0);
                }

                selectedCheck = imageView;

                {
                    // Stores the new id, enables its component before disabling the old one, then
                    // restarts the main activity.
                    SpHelper.getInstance()
                            .saveInt(StringDecoder.decode("", ""), selectedItem.id);
                    selectedId = selectedItem.id;
                    enableComponent(selectedItem.component);
                    if (previousItem != null) {
                        disableComponent(previousItem.component);
                    } else {
                        // previousItem is null only when the stored id matched no item, so the
                        // base component is the one disabled.
                        disableComponent(componentName);
                    }
                    AppBootstrap.restartMainActivity();
                }
            });
        }

        // The listener is attached only if the button is clickable now, which the loop ensures for
        // a stored non-zero choice.
        if (recoveryButton.isClickable()) {
            recoveryButton.setOnClickListener(v -> {
                // With no choice there is nothing to undo.
                if (selectedItem == null) {
                    return;
                }
                {
                    SpHelper.getInstance()
                            .saveInt(StringDecoder.decode("", ""), 0);

                    selectedId = 0;
                    // Turns the base component back on and the chosen one off, after the stored id
                    // was reset to 0.
                    enableComponent(componentName);
                    disableComponent(selectedItem.component);
                    AppBootstrap.restartMainActivity();
                }
            });
        }
    }
}
