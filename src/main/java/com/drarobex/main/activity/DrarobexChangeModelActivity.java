/*
 * Settings screen for the network mode and the region, both stored in NodeManager. The radio
 * buttons are checked to match the current values before their listeners are attached. A change
 * that differs from the stored value is written straight away and sets the result code 1. Region
 * buttons are made at run time from NodeManager's region ids, with id 0 first.
 */
package com.drarobex.main.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.abjlvcha.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.View.LoopTitleBar;

import unnamed.AppUtils;
import unnamed.NodeManager;

/**
 * 切换模式：极速 / 安全 / 应用模式（NodeManager 网络模式 1/2/3）和地区（0 = 自动）。
 * 有改动时结果为 1（主页对请求 101 据此刷新节点信息）。
 */
public class DrarobexChangeModelActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_model);
        ((LoopTitleBar) findViewById(R.id.change_model_title)).setTitle(R.string.change_model_activity_title);

        ((RadioButton) findViewById(R.id.change_model_speed)).setText(R.string.change_model_activity_speed_model);
        ((RadioButton) findViewById(R.id.change_model_safe)).setText(R.string.change_model_activity_safe_model);
        ((RadioButton) findViewById(R.id.change_model_app)).setText(R.string.change_model_activity_app_model);
        RadioGroup modeGroup = findViewById(R.id.change_model_mode_group);
        // Modes 2 and 3 have their own buttons. Any other stored value is shown as the speed
        // option.
        switch (NodeManager.getInstance().getNetworkMode()) {
            case 2:
                modeGroup.check(R.id.change_model_safe);
                break;
            case 3:
                modeGroup.check(R.id.change_model_app);
                break;
            default:
                modeGroup.check(R.id.change_model_speed);
                break;
        }
        // The listener is attached after the initial check, so showing the current mode neither
        // writes the mode back nor sets a result.
        modeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            int mode = 1;
            if (checkedId == R.id.change_model_safe) {
                mode = 2;
            } else if (checkedId == R.id.change_model_app) {
                mode = 3;
            }
            // Saves only a real change. For example, picking safe while the stored mode is 2 does
            // nothing. Once the result is set to 1, it stays 1 even if the user switches back.
            if (mode != NodeManager.getInstance().getNetworkMode()) {
                NodeManager.getInstance().setNetworkMode(mode);
                setResult(1);
            }
        });

        //地区：第一项为自动（0），其后为节点列表中的地区
        RadioGroup regionGroup = findViewById(R.id.change_model_region_group);
        Integer[] regionIds = NodeManager.getInstance().getRegionIds();
        int selected = NodeManager.getInstance().getSelectedRegion();
        // Region 0 is always added first. The loop skips id 0 so that a 0 in the list does not
        // make a second button.
        addRegion(regionGroup, 0, selected);
        for (Integer id : regionIds) {
            if (id != 0) {
                addRegion(regionGroup, id, selected);
            }
        }
        regionGroup.setOnCheckedChangeListener((group, checkedId) -> {
            RadioButton button = group.findViewById(checkedId);
            // The guard skips callbacks whose button cannot be found or is not checked, so only a
            // newly checked button is saved.
            if (button == null || !button.isChecked()) {
                return;
            }
            // The region id is read back from the button's tag, which addRegion sets.
            int regionId = (Integer) button.getTag();
            if (regionId != NodeManager.getInstance().getSelectedRegion()) {
                NodeManager.getInstance().setRegionId(regionId);
                setResult(1);
            }
        });
    }

    /**
     * Each button gets a generated view id, because RadioGroup checks buttons by id. The region id
     * is stored in the tag.
     */
    public final void addRegion(RadioGroup group, int regionId, int selected) {
        RadioButton button = new RadioButton(this);
        button.setId(View.generateViewId());
        button.setTag(regionId);
        button.setText(NodeManager.getInstance().getRegionNameById(regionId));
        button.setTextSize(15);
        group.addView(button, new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dpToPxForApp(48)));
        // Checks the button that matches the stored region while it is being added. If no id
        // matches, no region button is checked.
        if (regionId == selected) {
            group.check(button.getId());
        }
    }
}
