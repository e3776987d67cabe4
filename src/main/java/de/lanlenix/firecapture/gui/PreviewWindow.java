/*
 * Builds and runs the camera preview frame. It has a horizontal toolbar across the top, a vertical
 * toolbar on the left and a scrolling live view. In single-window mode these sit on the right of a
 * split pane whose left side holds the main window's task panes; otherwise they go directly into
 * the content pane. The constructor wires the window, component, drop and key handlers, then fills
 * the layout in a fixed order. Most later calls are forwarded to both toolbars and the live view,
 * while bounds and divider position are written back into the shared SystemSettings as the user
 * changes them.
 */
package de.lanlenix.firecapture.gui;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import de.lanlenix.firecam.IFireCam;
import de.lanlenix.firecapture.common.Action;
import de.lanlenix.firecapture.gui.widgets.ISplitButton;
import de.lanlenix.firecapture.image.Blob;
import de.lanlenix.firecapture.image.ImageData;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.Images;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.AWTEventListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

public class PreviewWindow extends JFrame implements ICamListener {

  /**
   * Static, so it is shared by every instance; while true, the hover listener leaves the main
   * window visible, and the listener resets it to false once the pointer moves over the main
   * window.
   */
  public static boolean ARMED = false;

  /**
   * Captured once when the class loads, while several methods below call
   * SystemSettings.getCurrent() each time instead.
   */
  private final static SystemSettings SETTINGS = SystemSettings.getCurrent();

  private IFireCam cam;
  private FireCapture parent;
  private PanelLiveView pLiveView;
  public JScrollPane scrollPane;
  /**
   * Temperature text passed to the camera's detailed name; when the camera reports exactly 0 the
   * previous text is kept.
   */
  public String ccdTemp;
  /**
   * Chooses between the second configured zoom value and the live view's current scale when a grab
   * starts.
   */
  private boolean firstStart = true;
  private ToolbarVerticalPanel toolsPanel;
  private ToolbarHorizontalPanel zoomPanel;
  private AWTEventListener hoverListener;
  protected CamWorker.Command lastCommand;
  private ISplitButton captureButton;
  private JPanel controlPanel;
  /**
   * Unscaled view position set by scrollToView(Point); updateSize() multiplies it by the live view
   * scale before moving the viewport.
   */
  private Point scrollPoint;
  private JPanel previewPanel;
  private JSplitPane splitPane;

  public PreviewWindow(final FireCapture fireCapture, IFireCam theCam) {
    super();
    cam = theCam;
    parent = fireCapture;
    Image image = Images.getImage(theCam.getInterface().getIconName());
    setIconImage(image);
    GuiUtil.setMacDockIcon(image);

    if (SETTINGS.useSingleWindow) {
      getContentPane().add(getSplitPane());
      // Zero minimum sizes let the split pane divider move freely, since JSplitPane honours
      // component minimum sizes when placing it.
      getControlPanel().setMinimumSize(new Dimension(0, 0));
      getPreviewPanel().setMinimumSize(new Dimension(0, 0));
    } else {
      getContentPane().setLayout(getDefaultLayout());
    }
    // Closing is routed to the listener below, which disposes the main FireCapture window rather
    // than only this frame.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {

      public void windowClosing(WindowEvent e) {
        parent.dispose();
      }
    });
    // Every move or resize persists the bounds through storeBounds().
    addComponentListener(new ComponentListener() {

      @Override
      public void componentShown(ComponentEvent e) {
      }

      @Override
      public void componentResized(ComponentEvent e) {
        storeBounds();
      }

      @Override
      public void componentMoved(ComponentEvent e) {
        storeBounds();
      }

      @Override
      public void componentHidden(ComponentEvent e) {
      }
    });

    setDropTarget(new DropTarget() {

      public synchronized void drop(DropTargetDropEvent evt) {
        fireCapture.doDragDrop(evt, PreviewWindow.this);
      }
    });
    // A dispatcher on the global focus manager sees key events for all windows of the application,
    // not only this frame.
    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(fireCapture.getKeyListener(this));
    // Order matters: initToolsPanel needs the toolbar to look up the capture button, and
    // initHoverListener calls updateRollover, which dereferences zoomPanel and would fail if it
    // ran first.
    initZoomPanel();
    initToolsPanel();
    initPreviewPanel();
    initHoverListener();
  }

  /**
   * Two columns and two rows: a fixed toolbar column and header row, then a second column and row
   * that grow. For example, iconSizeFactor 1.5 gives a column of (int)(65*1.5)=97 px and a row of
   * 30 dlu.
   */
  private FormLayout getDefaultLayout() {
    final int iconWidth = (int) (65.0 * SETTINGS.iconSizeFactor);
    final int iconHeight = (int) (20.0 * SETTINGS.iconSizeFactor);
    return new FormLayout(// columns
            new ColumnSpec[]{ColumnSpec.decode("fill:" + iconWidth + "px"), ColumnSpec.decode("fill:default:grow(1.0)")}, // rows
            new RowSpec[]{RowSpec.decode("fill:" + iconHeight + "dlu"), RowSpec.decode("fill:default:grow(1.0))")});
  }

  /**
   * Created lazily once; the divider starts at the stored splitPaneSize and each divider move
   * writes the new location back.
   */
  private JSplitPane getSplitPane() {
    if (splitPane == null) {
      splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, getControlPanel(), getPreviewPanel());
      splitPane.setOneTouchExpandable(false);
      splitPane.setContinuousLayout(true);
      splitPane.setDividerSize(3);
      splitPane.setDividerLocation(SETTINGS.splitPaneSize);
      splitPane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, new PropertyChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent pce) {
          SETTINGS.splitPaneSize = splitPane.getDividerLocation();
        }
      });
    }
    return splitPane;
  }

  private JPanel getPreviewPanel() {
    if (previewPanel == null) {
      previewPanel = new JPanel();
      previewPanel.setLayout(getDefaultLayout());
    }
    return previewPanel;
  }

  /**
   * Target of the three init methods; both choices use getDefaultLayout, so the same cell
   * constraints apply in either mode.
   */
  private Container getOuterPanel() {
    return SETTINGS.useSingleWindow ? getPreviewPanel() : getContentPane();
  }

  /**
   * Creates a hover listener that hides the main window when the mouse moves
   * over this preview window (unless ARMED), and clears ARMED when the mouse
   * moves over the main window
   */
  private void initHoverListener() {
    hoverListener = new AWTEventListener() {

      public void eventDispatched(AWTEvent event) {
        if (!(event instanceof MouseEvent) || event.getSource() == null) {
          return;
        }
        MouseEvent e = (MouseEvent) event;
        if (e.getID() == MouseEvent.MOUSE_MOVED) {
          // A top-level frame has no window ancestor, so the event source itself is then compared
          // against the two windows.
          Object w = SwingUtilities.getWindowAncestor((Component) e.getSource());
          if (w == null) {
            w = event.getSource();
          }
          if (w == PreviewWindow.this) {
            if (!ARMED) {
              parent.setVisible(false);
            }
          } else if (w == parent) {
            ARMED = false;
          }
        }
      }
    };
    // Registers or removes the global listener according to the current rollover setting.
    updateRollover();
  }

  private JPanel getControlPanel() {
    if (controlPanel == null) {
      controlPanel = new JPanel();
      controlPanel.setLayout(
              new FormLayout(
              new ColumnSpec[]{
                ColumnSpec.decode("fill:default:grow(1.0)")},
              new RowSpec[]{
                RowSpec.decode("fill:default:grow(1.0)"),
                FormFactory.DEFAULT_ROWSPEC}));
      // Wraps the main window's task pane container; a Swing component has one parent, so adding
      // it here takes it out of any earlier container.
      JScrollPane scrollPane = new JScrollPane(parent.getTaskPaneContainer());
      scrollPane.setBorder(BorderFactory.createEmptyBorder());
      JLabel copyrightLabel = new JLabel("    \u00A9 Jonas Weber");
      copyrightLabel.setFont(copyrightLabel.getFont().deriveFont(Font.ITALIC));
      // Row 1 grows with the scroll pane, while row 2 keeps the label at its default height.
      controlPanel.add(scrollPane, new CellConstraints(1, 1));
      controlPanel.add(copyrightLabel, new CellConstraints(1, 2));
    }
    return controlPanel;
  }

  /**
   * Can be called again after settings change; removing a listener that is not registered has no
   * effect in Toolkit.
   */
  public void updateRollover() {
    // updates the hover feature
    if (SystemSettings.getCurrent().useRollover()) {
      Toolkit.getDefaultToolkit().addAWTEventListener(hoverListener, AWTEvent.MOUSE_MOTION_EVENT_MASK);
    } else {
      Toolkit.getDefaultToolkit().removeAWTEventListener(hoverListener);
    }
    zoomPanel.updateRollover();
  }

  private void initZoomPanel() {
    zoomPanel = new ToolbarHorizontalPanel(this, parent, cam);
    // Spans both columns of the top row, left aligned and vertically centred.
    getOuterPanel().add(
            zoomPanel,
            new CellConstraints(1, 1, 2, 1, CellConstraints.LEFT, CellConstraints.CENTER));
  }

  private void initToolsPanel() {
    toolsPanel = new ToolbarVerticalPanel(this, parent, cam);
    toolsPanel.setMinimumSize(new Dimension(50, 100));
    getOuterPanel().add(toolsPanel, new CellConstraints(1, 2));
    // Null when the vertical toolbar has no START button; toolbarActionsChanged repeats the lookup
    // with a fallback to the horizontal toolbar.
    captureButton = getToolsPanel().findButton(Action.Command.START);
  }

  private void initPreviewPanel() {
    pLiveView = new PanelLiveView(this, parent);
    scrollPane = new JScrollPane(pLiveView);
    scrollPane.setBorder(null);
    // Both scroll bars forward each adjustment to the live view so it can react to the new visible
    // region.
    scrollPane.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {

      public void adjustmentValueChanged(AdjustmentEvent e) {
        verticalScroll();
      }
    });
    scrollPane.getHorizontalScrollBar().addAdjustmentListener(new AdjustmentListener() {

      public void adjustmentValueChanged(AdjustmentEvent e) {
        horizontalScroll();
      }
    });
    getOuterPanel().add(scrollPane, new CellConstraints(2, 2));
  }

  public void updateLayout(int zoom, boolean resize, boolean updateZoom) {
    pLiveView.updateLayout(zoom, resize, updateZoom);
    if (updateZoom) {
      getZoomPanel().updateZoom();
    }
  }

  /**
   * The first grab uses the second entry of the zoom list, and later grabs keep the current scale
   * as a percentage, e.g. scale 0.5 gives 50. Exceptions are logged and not rethrown.
   */
  public void grabStarted(ImageData imgData) {
    try {
      updateCamTitle();
      pLiveView.init(imgData);
      if (firstStart) {
        updateLayout(SystemSettings.getCurrent().getZoomValues().get(1), true,
                true);
        firstStart = false;
      } else {
        updateLayout((int) (getLiveView().getScale() * 100), true, true);
      }
      pLiveView.repaint();
    } catch (Exception e) {
      Log.logError(getClass().getName() + ": could not init live view", e);
    }
  }

  protected void verticalScroll() {
    pLiveView.verticalScroll();
  }

  protected void horizontalScroll() {
    pLiveView.horizontalScroll();
  }

  public void updateCamTitle() {
    // In single-window mode the main window's title is prefixed, followed by five spaces.
    String prefix = (SystemSettings.getCurrent().useSingleWindow) ? parent.getTitle() + "     " : "";
    float temp = cam.getTemperature();
    if (temp != 0) {
      // Fahrenheit is 9*t/5+32, so 20 reads as 68.0°F; both units use one decimal.
      ccdTemp = SystemSettings.getCurrent().tempInCelsius ? GuiUtil.DEC_FORMAT_1D.format(temp) + "°C" : GuiUtil.DEC_FORMAT_1D.format((9f * temp / 5f) + 32f) + "°F";
    }
    setTitle(prefix + cam.getDetailedName(ccdTemp));
  }

  public void grabStoped() {
    if (pLiveView != null) {
      pLiveView.setVisible(false);
    }
  }

  /**
   * Computes a frame size that fits the displayed image of size d. Example: d 800x600, zero
   * insets, toolbar width 70, zoom bar height 40 gives extraX 90 and extraY 60, so 890x660. Each
   * side is at least 640x480 and is capped by the room between the window origin and the screen's
   * right edge, or bottom edge minus 30.
   */
  public void updateSize(Dimension d) {
    Dimension newSize = null;

    if (SystemSettings.getCurrent().zoomGrowPreview) {
      int offsetToAvoidScrollbars = 20;
      int extraX = getInsets().left + getInsets().right
              + getToolsPanel().getWidth() + offsetToAvoidScrollbars;
      int extraY = getInsets().top + getInsets().bottom
              + getZoomPanel().getHeight() + offsetToAvoidScrollbars;
      if (SETTINGS.useSingleWindow) {
        extraX += 300; // take the settings panel into account
      }

      Rectangle screenBounds = getCurrentScreenBounds();
      int xMax = (int) (screenBounds.x + screenBounds.getWidth() - getBounds().x);
      int yMax = (int) (screenBounds.y + screenBounds.getHeight() - 30 - getBounds().y);
      newSize = new Dimension(Math.min(
              Math.max(640, d.width + extraX), xMax),
              Math.min(Math.max(480, d.height + extraY), yMax));
    } else {
      newSize = getSize();
    }
    // An unchanged size would make setSize do nothing, so revalidation and scroll restore are run
    // directly.
    if (newSize.width == getWidth() && newSize.height == getHeight()) {
      updateSize();
    } else {
      setSize(newSize);
    }
  }

  public void updateSize() {
    revalidate();
    if (scrollPoint != null) {
      // Deferred so the viewport moves after the layout queued by revalidate(); scale 2 and
      // scrollPoint (100,50) give view position (200,100).
      SwingUtilities.invokeLater(new Runnable() {

        public void run() {
            scrollPane.getViewport().setViewPosition(new Point((int) (pLiveView.getScale() * scrollPoint.x), (int) (pLiveView.getScale() * scrollPoint.y)));
        }
      });
    }
  }

  /**
   * Matches the window's top-left corner against each screen configuration; otherwise the default
   * screen size at origin 0,0 is used.
   */
  private Rectangle getCurrentScreenBounds() {
    GraphicsEnvironment localGE = GraphicsEnvironment.getLocalGraphicsEnvironment();
    // Search through all the screens to find which one contains the window. If none found, return the default screen.
    for (GraphicsDevice gd : localGE.getScreenDevices()) {
      for (GraphicsConfiguration graphicsConfiguration : gd.getConfigurations()) {
        if (graphicsConfiguration.getBounds().contains(getLocation())) {
          return graphicsConfiguration.getBounds();
        }
      }
    }
    return new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
  }

  public PanelLiveView getLiveView() {
    return pLiveView;
  }

  public void commandDone(CamWorker.Command command) {
    lastCommand = command;
  }

  public void captureError(Throwable t) {
  }

  public void autoguiderChanged() {
    if (pLiveView != null) {
      pLiveView.autoguiderChanged();
    }
  }

  /**
   * The split pane and preview panel are only created in single-window mode, hence the null
   * checks.
   */
  public void updateBackgroundColor(Color bg) {
    getContentPane().setBackground(bg);
    toolsPanel.updateBackgroundColor(bg);
    zoomPanel.updateBackgroundColor(bg);
    pLiveView.setBackground(bg);
    if (splitPane != null) {
      splitPane.setBackground(bg);
    }
    if (previewPanel != null) {
      previewPanel.setBackground(bg);
    }
  }

  public ToolbarVerticalPanel getToolsPanel() {
    return toolsPanel;
  }

  public void optionsChanged() {
    getLiveView().optionsChanged();
    getToolsPanel().optionsChanged();
    getZoomPanel().optionsChanged();
  }

  public void profileChanged() {
    getToolsPanel().profileChanged();
    getZoomPanel().profileChanged();
  }

  public void triggerButton(Action.Command c, boolean selected) {
    getToolsPanel().triggerButton(c, selected);
    getZoomPanel().triggerButton(c, selected);
  }

  public ToolbarHorizontalPanel getZoomPanel() {
    return zoomPanel;
  }

  public boolean hasInputFocus() {
    return getZoomPanel().hasInputFocus();
  }

  /**
   * The toolbar was rebuilt, so the cached capture button is looked up again, vertical toolbar
   * first; it stays null when neither toolbar has START, and animateCaptureButton then does
   * nothing.
   */
  public void toolbarActionsChanged(boolean vertical) {
    if (vertical) {
      getToolsPanel().toolbarActionsChanged();
    } else {
      getZoomPanel().toolbarActionsChanged();
    }
    captureButton = getToolsPanel().findButton(Action.Command.START);
    if (captureButton == null) {
      captureButton = getZoomPanel().findButton(Action.Command.START);
    }
  }

  public void updateFilterButtons() {
    getToolsPanel().updateFilterButtons();
    getZoomPanel().updateFilterButtons();
  }

  public void updateButtonTextAndIcon(Action.Command c) {
    getToolsPanel().updateButtonTextAndIcon(c);
    getZoomPanel().updateButtonTextAndIcon(c);
  }

  public void animateCaptureButton(ImageIcon disabledIcon) {
    if (captureButton != null) {
      captureButton.setDisabledIcon(disabledIcon);
    }
  }

  /**
   * Example: content pane 1000x700, toolbar width 70, zoom bar height 40 gives 920x650; in
   * single-window mode the control panel width is subtracted too.
   */
  public Dimension getEffectivePreviewDisplayArea() {
    int width = getContentPane().getBounds().width - getToolsPanel().getBounds().width - 10;
    int height = getContentPane().getBounds().height - getZoomPanel().getBounds().height - 10;
    if (SETTINGS.useSingleWindow && controlPanel != null) {
      width -= getControlPanel().getSize().width;
    }
    return new Dimension(width, height);
  }

  /**
   * Places the blob centre in the middle of the visible area, clamping the origin at 0. Centre
   * (500,300) with a 400x200 visible area gives (300,200), and centre (100,50) gives (0,0).
   */
  public void scrollToView(Blob b) {
    if (b != null) {
      Rectangle r = pLiveView.getVisibleRect();
      Point p = new Point(
              Math.max(0, b.getCentreX() - r.width / 2),
              Math.max(0, b.getCentreY() - r.height / 2));

      scrollPane.getViewport().setViewPosition(p);
    }
  }

  /**
   * Only records the point; scrolling happens on the next updateSize() call.
   */
  public void scrollToView(Point p) {
    scrollPoint = p;
  }

  public Point getScrollOffset() {
    return new Point(
            scrollPane.getHorizontalScrollBar().getValue(),
            scrollPane.getVerticalScrollBar().getValue());
  }

  /*
   * Store the new size/position of the preview window
   */
  private void storeBounds() {
    // Maximized bounds are not stored, so the saved value keeps the last normal window geometry.
    if (getExtendedState() != MAXIMIZED_BOTH) {
      SETTINGS.setBounds(FireCapture.KEY_BOUNDS_PREVIEW, getBounds());
    }
  }
}
