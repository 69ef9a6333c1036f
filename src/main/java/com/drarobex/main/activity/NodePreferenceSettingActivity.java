/*
 * Screen for choosing how a node is picked: fastest, last line or last region, stored in
 * NodeManager as route modes 0, 1 and 2. Each row click writes its mode, then updateLineSelection
 * reads the mode back to show one check mark and the matching hint text.
 */
package com.drarobex.main.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.abjlvcha.main.R;
import com.drarobex.main.BaseActivity;

import unnamed.NodeManager;

public class NodePreferenceSettingActivity extends BaseActivity {
	
	public TextView lineHitText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_node_preference_setting);
		
		lineHitText = findViewById(R.id.line_hit);

		// A click on any other id leaves the mode unchanged but still redraws the selection.
		View.OnClickListener listen = v -> {
			switch (v.getId()) {
				case R.id.fastest_node:
					NodeManager.getInstance().setRouteMode(0);
					break;
				case R.id.last_line:
					NodeManager.getInstance().setRouteMode(1);
					break;
				case R.id.last_region:
					NodeManager.getInstance().setRouteMode(2);
					break;
				default:
			}
			updateLineSelection();
		};

		findViewById(R.id.fastest_node).setOnClickListener(listen);
		findViewById(R.id.last_line).setOnClickListener(listen);
		findViewById(R.id.last_region).setOnClickListener(listen);

		updateLineSelection();
	}

	/**
	 * Shows exactly one of the three marks. Any mode other than 1 or 2, including 0, is shown as
	 * fastest.
	 */
	private void updateLineSelection() {
		if (NodeManager.getInstance().getRouteMode() == 1) {
			findViewById(R.id.line_selected_2).setVisibility(View.VISIBLE);
			findViewById(R.id.line_selected_1).setVisibility(View.GONE);
			findViewById(R.id.line_selected_3).setVisibility(View.GONE);
			lineHitText.setText(R.string.last_connect_line_hit);
		} else if (NodeManager.getInstance().getRouteMode() == 2) {
			findViewById(R.id.line_selected_3).setVisibility(View.VISIBLE);
			findViewById(R.id.line_selected_1).setVisibility(View.GONE);
			findViewById(R.id.line_selected_2).setVisibility(View.GONE);
			lineHitText.setText(R.string.last_connect_region_hit);
		} else {
			findViewById(R.id.line_selected_1).setVisibility(View.VISIBLE);
			findViewById(R.id.line_selected_2).setVisibility(View.GONE);
			findViewById(R.id.line_selected_3).setVisibility(View.GONE);
			lineHitText.setText(R.string.best_line_hit);
		}
	}
}
