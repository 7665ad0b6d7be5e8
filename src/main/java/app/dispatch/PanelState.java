/*
 * Plain mutable holder for one panel's state: feature id, window styling values, lifecycle flags,
 * saved state, views and menu objects. It has no logic, so callers alone keep these fields
 * consistent.
 */
package app.dispatch;

import android.os.Bundle;
import android.view.View;

import menu.PanelMenu;
import menu.PanelMenuPresenter;
import theme.ThemedContext;

public final class PanelState {
  public int featureId;

  public int background;

  public int windowAnimations;

  public int gravity;

  public boolean isPrepared;

  public boolean isExpanded;

  public boolean isMenuCreated;

  public boolean isDecorInstalled;

  public boolean isOpen;

  public Bundle frozenState;


  public View panelView;

  public View createdPanelView;

  public DialogContentLayout contentLayout;

  public ThemedContext menuContext;

  public PanelMenu menu;

  public PanelMenuPresenter menuPresenter;
}
