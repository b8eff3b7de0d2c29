/*
 * A seek bar drawn as a thin grey track with a short grey tick at the middle and an accent bar
 * running from the middle towards the thumb, mirrored for right-to-left layouts. Raw progress 47
 * is the middle, and onDraw snaps 45, 46, 48 and 49 to it. onProgressChanged maps the raw value so
 * the band around the middle becomes 45 and higher values drop by 4, and reports the change since
 * the last report rather than the position. reset puts the thumb on the middle and the remembered
 * value back to 45.
 */
package com.huawei.av80.printer_honor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.huawei.av80.printer_honor.R;
import com.huawei.av80.printer_honor.util.DisplayUtils;

public class CenterSeekBar extends AppCompatSeekBar implements SeekBar.OnSeekBarChangeListener {
    private SeekBarListener listener;

    private Rect thumbRect;
    private Paint paint;

    private int barThickness;

    /**
     * Last value reported, in mapped units where 45 is the middle; each report is the difference
     * from it.
     */
    private int lastProgress = 45;

    public CenterSeekBar(Context context) {
        this(context, null);
    }

    public CenterSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.seekBarStyle);
    }

    /**
     * Every constructor comes here, which creates thumbRect and paint and sets barThickness, all
     * three used by onDraw.
     */
    public CenterSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.thumbRect = new Rect();
        this.paint = new Paint();

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        this.barThickness = (int) DisplayUtils.dpToPx(3f, context);
    }

    /**
     * Installs this class as the real listener, so every callback passes through the mapping here
     * before reaching listener, which must be non-null from then on.
     */
    public void setOnSeekBarChangeListener(SeekBarListener listener) {
        this.listener = listener;
        super.setOnSeekBarChangeListener(this);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        //background bar
        thumbRect.set(getThumbOffset(), getHeight() / 2 - barThickness / 2, getWidth() - getThumbOffset(), getHeight() / 2 + barThickness / 2);
        paint.setColor(getResources().getColor(R.color.darkGray, null));
        canvas.drawRect(thumbRect, paint);

        //background center touch bar
        thumbRect.set(getWidth() / 2 - barThickness / 2, getHeight() / 2 - getThumbOffset() / 2, getWidth() / 2 + barThickness / 2, getHeight() / 2 + getThumbOffset() / 2);
        paint.setColor(getResources().getColor(R.color.darkGray, null));
        canvas.drawRect(thumbRect, paint);

        // progress above the center
        if (getProgress() > 47) {
            // progress correction
            if(getProgress() == 48 || getProgress() == 49){
                // setProgress during drawing fires onProgressChanged with 47, which maps to 45.
                setProgress(47);
            }

            if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
                // In right-to-left layouts the bar grows left of the middle; -(47 - getProgress())
                // is the positive step count.
                thumbRect.set(getWidth() / 2 - getWidth() / 100 * -(47 - getProgress()), getHeight() / 2 - barThickness / 2, getWidth() / 2, getHeight() / 2 + barThickness / 2);
            } else {
                // Step length is getWidth() / 100 in whole pixels: at width 1000 and progress 57
                // the bar runs 10 × 10 = 100 px right of the middle; widths under 100 give no bar.
                thumbRect.set(getWidth() / 2, getHeight() / 2 - barThickness / 2, getWidth() / 2 + getWidth() / 100 * (getProgress() - 47), getHeight() / 2 + barThickness / 2);
            }
            paint.setColor(getResources().getColor(R.color.colorAccent, null));
            canvas.drawRect(thumbRect, paint);

        }

        // progress below the center
        if(getProgress() < 47) {

            // progress correction
            if(getProgress() == 46 || getProgress() == 45){
                setProgress(47);
            }

            if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
                thumbRect.set(getWidth() / 2, getHeight() / 2 - barThickness / 2, getWidth() / 2 + getWidth() / 100 * -(getProgress() - 47), getHeight() / 2 + barThickness / 2);
            } else {
                // At width 1000 and progress 30 the bar runs 17 × 10 = 170 px left of the middle.
                thumbRect.set(getWidth() / 2 - getWidth() / 100 * (47 - getProgress()), getHeight() / 2 - barThickness / 2, getWidth() / 2, getHeight() / 2 + barThickness / 2);
            }

            paint.setColor(getResources().getColor(R.color.colorAccent, null));
            canvas.drawRect(thumbRect, paint);
        }
        // The base drawing runs after, so the standard track and thumb go on top of these bars.
        super.onDraw(canvas);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // progress 46 ~ 49 counts as 45, higher values are shifted down by 4
        if( progress > 45 && progress < 49) {
            progress = 45;
            listener.onProgressChanged(seekBar, progress - lastProgress, fromUser);
            lastProgress = progress;
        }
        else if(progress <= 45){
            listener.onProgressChanged(seekBar, progress - lastProgress, fromUser);
            lastProgress = progress;
        }
        else if(progress >= 49){
            // Example: from lastProgress 45, raw 60 becomes 56 and reports +11; a later raw 47
            // becomes 45 and reports -11.
            progress = progress - 4;
            listener.onProgressChanged(seekBar, progress - lastProgress, fromUser);
            lastProgress = progress;
        }
    }

    public void reset() {
        // 47 is the raw middle and 45 the same point in mapped units; a report fired by
        // setProgress is still computed against the old lastProgress.
        setProgress(47);
        lastProgress = 45;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        listener.onStartTrackingTouch(seekBar);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        listener.onStopTrackingTouch(seekBar);
    }

    /* SeekBarListener */
    public interface SeekBarListener {
        void onStartTrackingTouch(SeekBar seekBar);
        void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser);
        void onStopTrackingTouch(SeekBar seekBar);
    }
}
