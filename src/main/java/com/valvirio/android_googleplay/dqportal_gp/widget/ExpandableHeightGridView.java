/*
 * A list view that, while expanded, measures itself at its full content height instead of the
 * height it is given. The expanded flag starts true and nothing here changes it.
 */
package com.valvirio.android_googleplay.dqportal_gp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ExpandableHeightGridView extends ListView {

    boolean expanded = true;
    public ExpandableHeightGridView(Context context, AttributeSet attrs,
                                    int defStyle) {
        super(context, attrs, defStyle);
    }
    public ExpandableHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public ExpandableHeightGridView(Context context) {
        super(context);
    }
    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (isExpanded()) {
            // 全項目が収まる高さまで広げる
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 7, MeasureSpec.AT_MOST));
            getLayoutParams().height = getMeasuredHeight();
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
