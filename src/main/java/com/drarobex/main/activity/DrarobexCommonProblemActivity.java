/*
 * Shows the common-problem titles from a string array resource as a vertical RecyclerView list.
 * The adapter receives this activity, the titles and a null third argument.
 */
package com.drarobex.main.activity;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.abjlvcha.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.View.LoopTitleBar;
import com.drarobex.main.adapter.ProblemListAdapter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 常见问题：问题列表（ProblemListAdapter），点第 n 条打开 DrarobexProblemActivity 的第 n 页。
 */
public class DrarobexCommonProblemActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_problem);
        ((LoopTitleBar) findViewById(R.id.common_problem_title)).setTitle(R.string.my_fragment_common_problem);
        // Arrays.asList gives a fixed-size view, so the titles are copied into a resizable
        // ArrayList before they reach the adapter.
        ArrayList<String> titles = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.common_problem_titles)));
        RecyclerView listView = findViewById(R.id.common_problem_list);
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setAdapter(new ProblemListAdapter(this, titles, null));
    }
}
