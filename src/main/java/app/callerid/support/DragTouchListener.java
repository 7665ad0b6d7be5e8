/*
 * Drags the caller identification popup window with the finger: a press records the window's and
 * the touch's starting positions, each move offsets the window layout by the raw finger travel,
 * and a release saves the final position to the shared preferences.
 */
package app.callerid.support;

import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;

import com.lansavia.nomad.CallerIdActivity;

/**
 * Handle touch events on the caller identification popup in order
 * to enable its dragging
 */
public final class DragTouchListener implements View.OnTouchListener
{

    public final CallerIdActivity activity;

    /**
     * Captured on ACTION_DOWN; every move is measured against these, not against the previous
     * move.
     */
    public int startWindowX;
    public int startWindowY;
    public float startTouchX;
    public float startTouchY;


    /**
     * Constructor
     * @param _activity The handling activity
     */
    public DragTouchListener (CallerIdActivity _activity)
    {
        activity = _activity;
    }


    @Override
    public final boolean onTouch (View view, MotionEvent event)
    {
        boolean handled = false;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startWindowX = activity.layoutParams.x;
                startWindowY = activity.layoutParams.y;
                startTouchX = event.getRawX();
                startTouchY = event.getRawY();
                handled = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Example: window started at x=100, finger went from 400 to 450, so x becomes 150;
                // the int cast truncates fractional travel.
                activity.layoutParams.x = startWindowX + (int)(event.getRawX() - startTouchX);
                activity.layoutParams.y = startWindowY + (int)(event.getRawY() - startTouchY);
                activity.windowManager.updateViewLayout(activity.callerIdView, activity.layoutParams);
                handled = true;
                break;
            case MotionEvent.ACTION_UP:
                // The position is persisted only on release, not during each move.
                SharedPreferences.Editor editor = CallerIdActivity.prefs.edit();
                editor.putInt("view_pos_X", activity.layoutParams.x);
                editor.putInt("view_pos_Y", activity.layoutParams.y);
                editor.apply();
                handled = true;
                break;
        }

        return handled;
    }

}
