/*
 * A stand-in for the com.kofigyan StateProgressBar library, which isn't served here; own code.
 * It has only what the app uses: the (Context, AttributeSet) constructor for layout inflation,
 * the state descriptions, the current state number ONE..FOUR and the colour setters. It draws one
 * numbered circle a state with its description below, joined by lines; the states before the
 * current one are filled in the foreground colour, the current one in a darker shade of it and
 * a little larger, the rest in the background colour.
 */
package com.kofigyan.stateprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

public class StateProgressBar extends View {

    /**
     * This stub stops at FOUR, while the library's enum also has FIVE.
     */
    public enum StateNumber {
        ONE, TWO, THREE, FOUR
    }

    private static final int BACKGROUND_COLOR = Color.parseColor("#DDDDDD");
    private static final int STATE_NUMBER_FOREGROUND_COLOR = Color.WHITE;

    private String[] descriptions = new String[0];
    private int currentState = 1;

    private int foregroundColor = Color.parseColor("#38B000");
    private int stateNumberBackgroundColor = Color.parseColor("#757575");
    private int stateDescriptionColor = Color.parseColor("#757575");
    private int currentStateDescriptionColor = Color.parseColor("#38B000");

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint numberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint descriptionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final float radius;
    private final float padding;

    /**
     * The attribute set only reaches View. This stub reads none of the library's spb_ layout
     * attributes for colours, state count or current state, so those values come only from the
     * setters.
     */
    public StateProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float density = metrics.density;
        radius = 14 * density;
        padding = 8 * density;
        linePaint.setStrokeWidth(4 * density);
        numberPaint.setTextAlign(Paint.Align.CENTER);
        numberPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, metrics));
        numberPaint.setFakeBoldText(true);
        descriptionPaint.setTextAlign(Paint.Align.CENTER);
        descriptionPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, metrics));
    }

    public void setStateDescriptionData(String[] stateDescriptionData) {
        descriptions = stateDescriptionData.clone();
        requestLayout();
        invalidate();
    }

    public void setCurrentStateNumber(StateNumber stateNumber) {
        currentState = stateNumber.ordinal() + 1;
        invalidate();
    }

    public void setForegroundColor(int color) {
        foregroundColor = color;
        invalidate();
    }

    public void setStateNumberBackgroundColor(int color) {
        stateNumberBackgroundColor = color;
        invalidate();
    }

    public void setStateDescriptionColor(int color) {
        stateDescriptionColor = color;
        invalidate();
    }

    public void setCurrentStateDescriptionColor(int color) {
        currentStateDescriptionColor = color;
        invalidate();
    }

    private int stateCount() {
        return Math.max(descriptions.length, StateNumber.values().length);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetrics fm = descriptionPaint.getFontMetrics();
        int height = (int) Math.ceil(2 * padding + 2 * radius * 1.2f + padding + (fm.descent - fm.ascent))
                + getPaddingTop() + getPaddingBottom();
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = stateCount();
        float left = getPaddingLeft();
        float cellWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) count;
        float cy = getPaddingTop() + padding + radius * 1.2f;
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;

        float[] cx = new float[count];
        for (int i = 0; i < count; i++) {
            int cell = rtl ? count - 1 - i : i;
            cx[i] = left + cellWidth * cell + cellWidth / 2;
        }

        // the lines between the states, done up to the current one
        for (int i = 0; i + 1 < count; i++) {
            linePaint.setColor(i + 2 <= currentState ? foregroundColor : BACKGROUND_COLOR);
            canvas.drawLine(cx[i], cy, cx[i + 1], cy, linePaint);
        }

        Paint.FontMetrics nfm = numberPaint.getFontMetrics();
        Paint.FontMetrics dfm = descriptionPaint.getFontMetrics();
        float descriptionY = cy + radius * 1.2f + padding - dfm.ascent;
        for (int i = 0; i < count; i++) {
            int state = i + 1;
            boolean current = state == currentState;
            boolean done = state < currentState;

            circlePaint.setColor(current ? darker(foregroundColor) : done ? foregroundColor : BACKGROUND_COLOR);
            canvas.drawCircle(cx[i], cy, current ? radius * 1.2f : radius, circlePaint);

            numberPaint.setColor(current || done ? STATE_NUMBER_FOREGROUND_COLOR : stateNumberBackgroundColor);
            canvas.drawText(String.valueOf(state), cx[i], cy - (nfm.ascent + nfm.descent) / 2, numberPaint);

            if (i < descriptions.length) {
                descriptionPaint.setColor(current ? currentStateDescriptionColor : stateDescriptionColor);
                descriptionPaint.setFakeBoldText(current);
                canvas.drawText(descriptions[i], cx[i], descriptionY, descriptionPaint);
            }
        }
    }

    private static int darker(int color) {
        return Color.rgb(Color.red(color) * 7 / 10, Color.green(color) * 7 / 10, Color.blue(color) * 7 / 10);
    }
}
