/*
 * Shows a list of problem titles. Tapping one opens `DrarobexProblemActivity` with a string extra
 * built from the row's 1-based index placed between two decoded pieces.
 */
package com.drarobex.main.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.abjlvcha.main.R;
import com.drarobex.main.activity.DrarobexProblemActivity;
import com.drarobex.main.adapter.holder.ProblemHolder;

import java.util.ArrayList;

import unnamed.StringDecoder;

public class ProblemListAdapter extends RecyclerView.Adapter<ProblemHolder> {
    public ArrayList problems;
    public ArrayList extraList;
    public Context context;

    public ProblemListAdapter(Context context, ArrayList problems, ArrayList extra){
        this.context = context;
        this.problems = problems;
        this.extraList = extra;
    }

    @Override
    public void onBindViewHolder(@NonNull ProblemHolder holder, int position) {
        holder.itemView.setOnClickListener(view ->{
            // The index is 1-based: the first row, position 0, puts "1" into the extra.
            context.startActivity(new Intent(context, DrarobexProblemActivity.class).putExtra(StringDecoder.decode("", "")
                , StringDecoder.decode("", "") + (position + 1) + StringDecoder.decode("", "")));
        });
        // Raw list; each element is cast to CharSequence, so it must hold text.
        holder.title.setText((CharSequence)problems.get(position));
    }

    @NonNull
    @Override
    public ProblemHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        return new ProblemHolder(LayoutInflater.from(context).inflate(R.layout.problem_layout, viewGroup, false));
    }

    @Override
    public int getItemCount() {
        return problems.size();
    }
}
