// The invoice's floating action bar: a round main button that opens up to three action buttons.
package com.hbisoft.fabb;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A vertical bar of up to three action buttons above a round main button. Tapping the main button
 * opens or closes the bar; tapping an action reports it to the listener and closes the bar. All
 * drawing is plain shapes and text made in code.
 */
public class Fabb extends LinearLayout {

    private static final int MAX_ACTIONS = 3;
    private static final String CLOSED_TEXT = "+";
    private static final String OPENED_TEXT = "\u00D7";

    private final Button[] actions = new Button[MAX_ACTIONS];
    private Button mainFab;

    private int numberOfActions = MAX_ACTIONS;
    private int mainClosedColor = Color.parseColor("#3F51B5");
    private int mainOpenedColor = Color.parseColor("#3F51B5");
    private int actionsColor = Color.parseColor("#3F51B5");
    private boolean open;
    private boolean dismissOnOutside;
    private FabbListener listener;

    public Fabb(Context context) {
        super(context);
        init();
    }

    public Fabb(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

        int gap = dp(8);
        for (int i = 0; i < MAX_ACTIONS; i++) {
            final int index = i;
            Button action = new Button(getContext());
            action.setAllCaps(false);
            action.setPadding(dp(16), dp(8), dp(16), dp(8));
            action.setVisibility(GONE);
            action.setOnClickListener(v -> onActionClicked(index));
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = gap;
            addView(action, lp);
            actions[i] = action;
        }

        mainFab = new Button(getContext());
        mainFab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        mainFab.setPadding(0, 0, 0, 0);
        mainFab.setGravity(Gravity.CENTER);
        mainFab.setOnClickListener(v -> onMainClicked());
        addView(mainFab, new LayoutParams(dp(56), dp(56)));

        applyState();
    }

    /** Shows n action buttons (0 to 3) while the bar is open. */
    public void setNumberOfActions(int n) {
        numberOfActions = Math.max(0, Math.min(MAX_ACTIONS, n));
        applyState();
    }

    public void setActionOneText(String text) {
        actions[0].setText(text);
    }

    public void setActionTwoText(String text) {
        actions[1].setText(text);
    }

    public void setActionThreeText(String text) {
        actions[2].setText(text);
    }

    /** The main button's colour while the bar is closed. */
    public void setMainFabBackgroundColor(int color) {
        mainClosedColor = color;
        applyState();
    }

    /** The main button's colour while the bar is open. */
    public void setMainFabonOpenedColor(int color) {
        mainOpenedColor = color;
        applyState();
    }

    /** The colour of every action button. */
    public void setAllActionsBackground(int color) {
        actionsColor = color;
        applyState();
    }

    /** When true, a tap outside the bar while it is open closes it. */
    public void dismissOnOutsideClicked(boolean dismiss) {
        dismissOnOutside = dismiss;
        if (open) {
            watchOutsideTaps(dismiss);
        }
    }

    public void setEventListener(FabbListener listener) {
        this.listener = listener;
    }

    public boolean isOpen() {
        return open;
    }

    private void open() {
        if (open) {
            return;
        }
        open = true;
        applyState();
        watchOutsideTaps(dismissOnOutside);
        if (listener != null) {
            listener.onFabbOpened();
        }
    }

    private void close() {
        if (!open) {
            return;
        }
        open = false;
        applyState();
        watchOutsideTaps(false);
        if (listener != null) {
            listener.onFabbClosed();
        }
    }

    private void onMainClicked() {
        if (listener != null) {
            listener.onFabbMainPressed();
        }
        if (open) {
            close();
        } else {
            open();
        }
    }

    private void onActionClicked(int index) {
        if (listener != null) {
            if (index == 0) {
                listener.onFabbActionOnePressed();
            } else if (index == 1) {
                listener.onFabbTwoPressed();
            } else {
                listener.onFabbThreePressed();
            }
        }
        close();
    }

    /**
     * Taps that no other view takes reach the window's root view; while watching, such a tap
     * closes the bar.
     */
    private void watchOutsideTaps(boolean watch) {
        View root = getRootView();
        if (root == null || root == this) {
            return;
        }
        if (watch) {
            root.setOnTouchListener((v, event) -> {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    close();
                }
                return false;
            });
        } else {
            root.setOnTouchListener(null);
        }
    }

    /** Shows the actions and colours the buttons for the current open or closed state. */
    private void applyState() {
        for (int i = 0; i < MAX_ACTIONS; i++) {
            Button action = actions[i];
            action.setVisibility(open && i < numberOfActions ? VISIBLE : GONE);
            action.setBackground(shape(GradientDrawable.RECTANGLE, actionsColor));
            action.setTextColor(readableOn(actionsColor));
        }
        int mainColor = open ? mainOpenedColor : mainClosedColor;
        mainFab.setBackground(shape(GradientDrawable.OVAL, mainColor));
        mainFab.setTextColor(readableOn(mainColor));
        mainFab.setText(open ? OPENED_TEXT : CLOSED_TEXT);
    }

    private GradientDrawable shape(int shape, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(shape);
        drawable.setColor(color);
        if (shape == GradientDrawable.RECTANGLE) {
            drawable.setCornerRadius(dp(20));
        }
        return drawable;
    }

    /** Black on light colours, white on dark ones. */
    private static int readableOn(int color) {
        double brightness = 0.299 * Color.red(color) + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color);
        return brightness > 160 ? Color.BLACK : Color.WHITE;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
