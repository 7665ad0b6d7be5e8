/*
 * Panel content frame that gives its owning CompatDelegate first claim on key events and closes
 * panel 0 when a touch starts outside its bounds.
 */
package app.dispatch;

import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.appcompat.widget.ContentFrameLayout;

import resources.DrawableResources;
import theme.ThemedContext;

public final class DialogContentLayout extends ContentFrameLayout {
  public DialogContentLayout(CompatDelegate outer, ThemedContext context) {
    super(context, null);
    owner = outer;
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // The superclass only sees the key when the owner returns false.
    return owner.handleKeyEvent(event) || super.dispatchKeyEvent(event);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    // Action 0 is ACTION_DOWN; with the 5-pixel slop and width 100, x = 105 keeps the panel open
    // and x = 106 closes it, and returning true consumes the gesture.
    if (event.getAction() == 0) {
      int x = (int) event.getX();
      int y = (int) event.getY();
      // A touch down outside the bounds closes the panel
      if (x < -5 || y < -5 || x > getWidth() + 5 || y > getHeight() + 5) {
        CompatDelegate delegate = owner;
        delegate.closePanel(delegate.getPanel(0), true);
        return true;
      }
    }
    return super.onInterceptTouchEvent(event);
  }

  @Override
  public void setBackgroundResource(int resId) {
    setBackgroundDrawable(DrawableResources.getDrawable(getContext(), resId));
  }

  public final CompatDelegate owner;
}
