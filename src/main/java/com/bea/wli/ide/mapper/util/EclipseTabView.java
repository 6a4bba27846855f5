package com.bea.wli.ide.mapper.util;

import java.util.EventListener;

import javax.swing.event.EventListenerList;

import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.themes.ITheme;

/**
 *
 * Represents a view with Eclipse-like CTabFolders
 */
public abstract class EclipseTabView
{

  /**
   * Toolbar row top divider color
   */
  private static RGB rgbBorder = new RGB(0xAD, 0xAA, 0x9C);

  /**
   * Flag for if the current shell is active or not
   */
  private boolean shellActive = true;

  /**
   * The activation state: 1 = active, 2 = active but shell deactivated,
   * 0 = inactive
   */
  private int activeState = 0;

  /**
   * Null until createControl runs; isDisposed treats null as disposed, so every state setter is a
   * no-op before then.
   */
  protected CTabFolder tabContainer;

  /**
   * The list of activation listeners
   * @see ActivationListener
   */
  private EventListenerList listenerList = new EventListenerList();

  public void createControl(Composite parent)
  {
    tabContainer = new CTabFolder(parent, SWT.BORDER);
    tabContainer.setSimple(false);
    tabContainer.setLayoutData(new GridData(GridData.FILL_BOTH));
    tabContainer.setTabHeight(23);
    // Any mouse-up on the folder requests activation through the listeners.
    tabContainer.addMouseListener(mouseListener);
  }

  public void createTabItem(java.lang.String tabName)
  {
    // Each new tab is inserted at index 0, so the newest tab comes first and is selected at the
    // end of this method.
    CTabItem item = new CTabItem(tabContainer, SWT.NULL, 0);
    item.setText(tabName);

    final Composite composite = new Composite(tabContainer, SWT.NULL);
    GridLayout layout = new GridLayout();
    layout.numColumns = 1;
    layout.marginHeight = 2;
    layout.marginWidth = 0;
    layout.verticalSpacing = 6;
    layout.horizontalSpacing = 0;
    composite.setLayoutData(new GridData(GridData.FILL_BOTH));
    composite.setLayout(layout);

    // The divider is redrawn on every paint of the tab's composite.
    composite.addListener(SWT.Paint, new Listener()
    {
      public void handleEvent(Event event)
      {
        if (event.type == SWT.Paint)
          onPaintDivider(event, composite);
      }
    });

    // createCommandBar must run first and create at least one child, because onPaintDivider treats
    // the composite's first child as the command bar; with no children the paint fails.
    createCommandBar(composite);
    createContents(composite);

    item.setControl(composite);
    tabContainer.setSelection(0);
  }
  
  protected abstract void createCommandBar(Composite parent);
  protected abstract void createContents(Composite parent);

  private void onPaintDivider(Event event, Composite comp)
  {
    GC gc = event.gc;
    Color orgbg = gc.getBackground();
    Color orgfg = gc.getForeground();
    Display display = comp.getDisplay();
    // A new Color is allocated on every paint and disposed at the end, and the original GC colors
    // are restored so later painting is unaffected.
    Color borderColor = new Color(display, rgbBorder);
    gc.setForeground(borderColor);
    {
      // Draw the divider just below the command bar
      org.eclipse.swt.graphics.Rectangle cmdBarBounds = comp.getChildren()[0].getBounds();
      // The line sits 3 pixels below the command bar; a bar at y=2 with height 20 gives y=25,
      // inside the 6-pixel vertical spacing before the contents.
      int y = cmdBarBounds.y + cmdBarBounds.height + 3;
      gc.drawLine(0, y, comp.getSize().x, y);
    }

    gc.setForeground(orgfg);
    gc.setBackground(orgbg);
    borderColor.dispose();
    return;
  }

  public CTabFolder getTabContainer()
  {
    return tabContainer;
  }

  /**
   * Release the resources for this instance.
   */
  public void dispose()
  {
    if (isDisposed())
      return;
  }

  /**
   * Add a ActivationListener to the list of listeners that will be notified
   * when this view requests activation
   * 
   * @param listener
   */
  public void addActivationListener(ActivationListener listener)
  {
    // EventListenerList keeps duplicates, so a listener added twice is notified twice.
    this.listenerList.add(ActivationListener.class, listener);
  }

  /**
   * Remove a ActivationListener from the list of listeners that will be
   * notified when this view requests activation
   * 
   * @param listener
   */
  public void removeActivationListener(ActivationListener listener)
  {
    this.listenerList.remove(ActivationListener.class, listener);
  }

  /**
   * MouseListener for the tab container. Requests activation of the view.
   */

  protected MouseListener mouseListener = new MouseAdapter()
  {

    public void mouseUp(MouseEvent e)
    {
      activate();
    }
  };

  /**
   * ShellListener for the view's shell. Updates the tab activation state.
   */

  private ShellListener shellListener = new ShellAdapter()
  {

    public void shellActivated(ShellEvent e)
    {
      shellActive = true;
      setActive(isActive() ? 1 : 0);
    }

    public void shellDeactivated(ShellEvent e)
    {
      shellActive = false;
      setActive(isActive() ? 2 : 0);
    }
  };

  public boolean isDisposed()
  {
    // Both a null container and a disposed one count as disposed.
    if (tabContainer == null || tabContainer.isDisposed())
      return true;
    return false;
  }

  /**
   * Draw a gradient in the tab. Takes the same arguments as the native Eclipse
   * CTabFolder setSelectionBackground method.
   * 
   * @see org.eclipse.swt.custom.CTabFolder#setSelectionBackground(Color[],
   *      int[], boolean)
   * 
   * @param selectionForeground -
   *          The color to apply to the foreground of the selected tab and side
   *          toolbars.
   * @param selectionBackground -
   *          The gradient colors
   * @param selectionGradientPercents -
   *          The gradient percents
   * @param selectionGradientVertical -
   *          A flag, true to use a vertical gradient
   */
  public void drawGradient(Color selectionForeground,
                           Color[] selectionBackground,
                           int[] selectionGradientPercents,
                           boolean selectionGradientVertical)
  {
    if (isDisposed())
      return;

    tabContainer.setSelectionForeground(selectionForeground);
    tabContainer.setSelectionBackground(selectionBackground,
                                        selectionGradientPercents,
                                        selectionGradientVertical);
  }

  /**
   * Activated tab color gradient was broken out into 2 different cases - one
   * for shell active and one for shell not active.
   * 
   */
  protected final void setActiveTabColors()
  {
    if (isDisposed())
      return;

    // The theme is read on every call, so a theme change shows on the next update.
    ITheme theme = PlatformUI.getWorkbench().getThemeManager().getCurrentTheme();
    ColorRegistry colorRegistry = theme.getColorRegistry();

    // The active state uses the focus or no-focus workbench colors depending on whether the shell
    // is active.
    if (shellActive)
    {
      this.drawGradient(
          // Tab Text Color
            colorRegistry.get("org.eclipse.ui.workbench.ACTIVE_TAB_TEXT_COLOR"),
            // Tab Gradient Color and Color List
            new Color[] {colorRegistry.get("org.eclipse.ui.workbench.ACTIVE_TAB_BG_START"),
                colorRegistry.get("org.eclipse.ui.workbench.ACTIVE_TAB_BG_END")},
            // Gradient Percent
            new int[] {theme.getInt("org.eclipse.ui.workbench.ACTIVE_TAB_PERCENT")},
            // Gradient Direction
            theme.getBoolean("org.eclipse.ui.workbench.ACTIVE_TAB_VERTICAL"));
    }
    else
    {
      this.drawGradient(
          // Tab Text Color
            colorRegistry.get("org.eclipse.ui.workbench.ACTIVE_NOFOCUS_TAB_TEXT_COLOR"),
            // Tab Gradient Color and Color List
            new Color[] {
                colorRegistry.get("org.eclipse.ui.workbench.ACTIVE_NOFOCUS_TAB_BG_START"),
                colorRegistry.get("org.eclipse.ui.workbench.ACTIVE_NOFOCUS_TAB_BG_END")},
            // Gradient Percent
            new int[] {theme.getInt("org.eclipse.ui.workbench.ACTIVE_NOFOCUS_TAB_PERCENT")},
            // Gradient Direction
            theme.getBoolean("org.eclipse.ui.workbench.ACTIVE_NOFOCUS_TAB_VERTICAL"));
    }
  }

  /**
   * Apply the workbench's inactive tab colors.
   * 
   */
  protected final void setInactiveTabColors()
  {
    if (isDisposed())
      return;

    ITheme theme = PlatformUI.getWorkbench().getThemeManager().getCurrentTheme();
    ColorRegistry colorRegistry = theme.getColorRegistry();

    drawGradient(
    // Tab Text Color      
        colorRegistry.get("org.eclipse.ui.workbench.INACTIVE_TAB_TEXT_COLOR"),
        // Tab Gradient Color and Color List
        new Color[] {colorRegistry.get("org.eclipse.ui.workbench.INACTIVE_TAB_BG_START"),
            colorRegistry.get("org.eclipse.ui.workbench.INACTIVE_TAB_BG_END")},
        // Gradient Percent
        new int[] {theme.getInt("org.eclipse.ui.workbench.INACTIVE_TAB_PERCENT")},
        // Gradient Direction
        theme.getBoolean("org.eclipse.ui.workbench.INACTIVE_TAB_VERTICAL"));
  }

  /**
   * Call the appropriate gradient method for the current tab activation state.
   */
  private void updateGradient()
  {
    if (isDisposed())
      return;

    ITheme theme = PlatformUI.getWorkbench().getThemeManager().getCurrentTheme();
    ColorRegistry colorRegistry = theme.getColorRegistry();

    // State 2 paints a flat fill, using one inactive start color and no percents, with the
    // inactive text color; state 0 and any other value use the full inactive gradient.
    if (getActive() == 1)
      setActiveTabColors();
    else if (getActive() == 2)
    {
      drawGradient(// Tab Text Color
          colorRegistry.get("org.eclipse.ui.workbench.INACTIVE_TAB_TEXT_COLOR"),
              // Tab Gradient Color
              new Color[] {colorRegistry.get("org.eclipse.ui.workbench.INACTIVE_TAB_BG_START")},
              // Gradient Drawing Parameters
              new int[0], true);
    }
    else
      setInactiveTabColors();

    Font tabFont = theme.getFontRegistry().get("org.eclipse.ui.workbench.TAB_TEXT_FONT");
    // The font is set only when it differs, so unchanged themes do not trigger a font change.
    if (!this.tabContainer.getFont().equals(tabFont))
      this.tabContainer.setFont(tabFont);
  }

  /**
   * Get whether this view is activated.
   * @return true if this view is active
   */
  public boolean isActive()
  {
    // Only state 1 counts; state 2 reports false.
    if (activeState == 1)
      return true;

    return false;
  }

  /**
   * Get the activation state
   * @return 1 if active, 2 if active with the shell deactivated, 0 if inactive
   */
  public int getActive()
  {
    return activeState;
  }

  /**
   * Set the activation state and update the gradient for the tab
   * items appropriately.
   * @param activeState 1 if active, 2 if active with the shell deactivated,
   * 0 if inactive
   */
  public void setActive(int activeState)
  {
    if (isDisposed())
      return;

    // No range check is made; values other than 1 and 2 are painted as inactive.
    this.activeState = activeState;
    updateGradient();
  }

  public void setActive(boolean active)
  {
    // For example, setActive(true) while the shell is inactive stores 2.
    setActive(active ? (shellActive ? 1 : 2) : 0);
  }

  /**
   * Request activation for this view and notify the listeners
   */
  public void activate()
  {
    // getListeners returns a new array, so listeners may add or remove listeners while being
    // notified.
    ActivationListener listeners[] = this.listenerList.getListeners(ActivationListener.class);
    for (int i = 0; i < listeners.length; i++)
      listeners[i].activated(this);
  }

  /** Activation listener interface. */
  public interface ActivationListener extends EventListener
  {
    void activated(EclipseTabView partView);
  }

}
