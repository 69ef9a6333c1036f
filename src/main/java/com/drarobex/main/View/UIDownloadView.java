/*
 * Rounded bar drawn behind the download button's text, with ends of radius height / 2. Status 1
 * draws a light full-width track and, on top of it, a main-colour bar whose width is the progress
 * fraction. Every other status draws one solid main-colour bar. Both setters redraw straight away.
 */
package com.drarobex.main.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.abjlvcha.main.R;

/**
 * 下载按钮的底：状态 -1（安装/进入）画满主色；状态 1（下载中）画浅色底和进度（0..1）。
 * 文字由叠在上面的 TextView 显示。
 */
public class UIDownloadView extends View {
    public int status = -1;
    public double progress = 0;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF rect = new RectF();

    public UIDownloadView(Context context) {
        super(context);
    }

    public UIDownloadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStatus(int status) {
        this.status = status;
        invalidate();
    }

    public void setProgress(double progress) {
        // Clamps the value to the range 0 to 1. For example, 1.4 becomes 1 and -0.2 becomes 0, so
        // the bar never goes past the view's edges.
        this.progress = Math.max(0, Math.min(1, progress));
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Half the height makes each end a semicircle, giving a pill shape.
        float radius = getHeight() / 2f;
        int mainColor = getResources().getColor(R.color.main_high);
        rect.set(0, 0, getWidth(), getHeight());
        if (status == 1) {
            paint.setColor(getResources().getColor(R.color.circle_app_class_background_color));
            canvas.drawRoundRect(rect, radius, radius, paint);
            // The track is already drawn, so the rect is shortened to the progress width for the
            // second draw. For example, width 200 and progress 0.25 give right = 50.
            rect.right = (float) (getWidth() * progress);
            paint.setColor(mainColor);
        } else {
            // All statuses other than 1 fall through to this single solid bar.
            paint.setColor(mainColor);
        }
        canvas.drawRoundRect(rect, radius, radius, paint);
    }
}
