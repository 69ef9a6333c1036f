/*
 * Builds a title bar by inflating a fixed layout into this RelativeLayout and offers setters for
 * the centre title and an optional right-hand button. Every constructor runs initView first, so
 * the child fields are set before any setter runs. The attribute constructors then apply a title
 * resource read from XML. The back control finishes whichever activity AppBootstrap reports as
 * topmost, which need not be the one holding this view.
 */
package com.drarobex.main.View;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.abjlvcha.main.R;

import unnamed.AppBootstrap;

/**
 * Custom TitleBar
 */
public class LoopTitleBar extends RelativeLayout {

    /**
     * Set by initView from the inflated layout. group is the container that takes the right
     * button's clicks and content description.
     */
    public TextView title;
    public TextView right;
    public ImageView backgroundImage;
    public ViewGroup group;

    public final void initView(Context context){

        LayoutInflater.from(context).inflate(R.layout.title_bar_layout, this);
        title = findViewById(R.id.tittle_bar_title);
        right = findViewById(R.id.tittle_bar_right);
        backgroundImage = findViewById(R.id.title_bar_background);
        group = findViewById(R.id.title_bar_right_group);
        View back = findViewById(R.id.title_bar_back);

        back.setOnClickListener((view)-> AppBootstrap.getTopActivity().finish());
    }

    /**
     * Set title bar right button
     * @param imageId background
     * @param textId text
     * @param contentDescriptionId content description
     * @param clickEvent onclick event
     */
    public void setRightButton(@DrawableRes int imageId,
                               @StringRes int textId,
                               @StringRes int contentDescriptionId,
                               OnClickListener clickEvent){
        // Each call makes the right group visible. A zero id skips that part and keeps what the
        // layout or an earlier call set. For example, setRightButton(icon, 0, 0, l) changes only
        // the icon and the listener.
        group.setVisibility(View.VISIBLE);
        if (imageId != 0)
            backgroundImage.setImageResource(imageId);
        if (textId != 0)
            right.setText(textId);
        if (contentDescriptionId != 0){

            group.setContentDescription(AppBootstrap.getString(contentDescriptionId));
        }
        // Replaces any listener set by an earlier call.
        group.setOnClickListener(clickEvent);
    }

    /**
     * Same as setRightButton with no content description, so a description set earlier is kept.
     */
    public void setRightButtonSimple(int imageId,int stringId,OnClickListener clickEvent){
        setRightButton(imageId, stringId,0, clickEvent);
    }

    public void setTitle(CharSequence sequence) {
        title.setVisibility(VISIBLE);
        title.setText(sequence);
    }

    public void setTitle(int id) {
        title.setVisibility(VISIBLE);
        title.setText(id);
    }

    public LoopTitleBar(Context context) {
        super(context);
        initView(context);
    }

    public LoopTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A missing loopTitle attribute yields 0, so no title is applied. The id is read and the
        // array recycled before initView. setTitle waits until after initView because title is
        // null until the layout is inflated.
        TypedArray types = context.obtainStyledAttributes(attrs, R.styleable.LoopTitleBar);
        int rootTitle = types.getResourceId(R.styleable.LoopTitleBar_loopTitle, 0);

        types.recycle();

        initView(context);

        if (rootTitle != 0)
            setTitle(rootTitle);
    }

    public LoopTitleBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray types = context.obtainStyledAttributes(attrs, R.styleable.LoopTitleBar);
        int rootTitle = types.getResourceId(R.styleable.LoopTitleBar_loopTitle, 0);

        types.recycle();

        initView(context);

        if (rootTitle != 0)
            setTitle(rootTitle);
    }
}
