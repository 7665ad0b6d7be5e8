package app.dispatch;

import android.view.KeyEvent;

import keyevent.KeyEventComponent;

/**
 * Adapter that implements the {@link KeyEventComponent} interface by delegating to a
 * {@link KeyEventHost}.
 */
public final class KeyDispatchDelegate implements KeyEventComponent {
  public final KeyEventHost delegate;

  /**
   * The field is typed as KeyEventHost, but only a DefaultKeyEventHost is accepted here.
   */
  public KeyDispatchDelegate(DefaultKeyEventHost delegate) {
    this.delegate = delegate;
  }

  @Override
  public boolean superDispatchKeyEvent(KeyEvent event) {
    // Forwards unchanged, so the host's return value decides whether the event is consumed.
    return delegate.superDispatchKeyEvent(event);
  }
}
