/*
 * Panel with null layout holding a widget built by the subclass and a small arrow button at its
 * right edge; both open a popup menu. The arrow shows the popup 15 pixels below the press point,
 * and a right-click on the widget shows it at the mouse. The popup is built lazily by
 * createDropDownMenu and kept in menu, and subclasses may replace it in preShowDropDownMenu, which
 * runs before each show. The panel's size is always getWidgetSize. Visibility and enabled state
 * are passed to both children and the font to the widget.
 */
package de.lanlenix.firecapture.gui.widgets.dropdown;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public abstract class DropDownWidget extends JPanel {

  protected final static Font ARIAL_10 = new Font("Arial",Font.PLAIN,10);
  protected final static Font ARIAL_11 = new Font("Arial",Font.PLAIN,11);

  /**
   * Loaded from dropdown.gif, found next to this class on the classpath.
   */
  protected final static ImageIcon ARROW_ICON = new ImageIcon(DropDownWidget.class.getResource("dropdown.gif"));

  protected final static int MENU_BUTTON_HEIGHT = 8;
  protected final static int MENU_BUTTON_WIDTH = 10;

  protected JComponent widget;
  protected JButton menuButton;
  /**
   * Set when the arrow button is pressed and read by its action listener, which Swing fires after
   * the press.
   */
  protected Point clickPos;
  /**
   * Cached popup; createNewDropDownMenu overwrites it, which is how subclasses rebuild the menu
   * before each show.
   */
  protected JPopupMenu menu;
  protected SliderMenuItem slider;

  /**
   * Subclasses call this from their constructor after setting the fields their abstract methods
   * read. With the null layout, each child keeps the bounds it was given.
   */
  protected void initGUI() {
    setLayout(null);
    add(getWidget());
    add(getMenuButton());
    // keep the arrow button drawn on top of the widget
    setComponentZOrder(getMenuButton(), 0);
    updateWidget();
  }

  @Override
  public void setBounds(int x, int y, int width, int height) {
    // The requested width and height are ignored: setBounds(10, 5, 200, 40) on a widget sized 50
    // by 18 gives 50 by 18 at (10, 5).
    super.setBounds(x,y,getWidgetSize().width,getWidgetSize().height);
  }

  @Override
  public void setFont(Font font) {
    super.setFont(font);
    getWidget().setFont(font);
  }

  public JComponent getWidget() {
    if (widget == null) {
      widget = createWidget();
      widget.addMouseListener(new MouseAdapter(){
        @Override
        public void mousePressed(MouseEvent evt) {
          // A right-click lets the subclass rebuild the popup and then shows it at the mouse
          // point.
          if (SwingUtilities.isRightMouseButton(evt)) {
            preShowDropDownMenu();
            getMenu().show(evt.getComponent(), evt.getX(), evt.getY());
          }
        }
      });
    }
    return widget;
  }

  protected abstract JComponent createWidget();

  protected abstract void updateWidget();

  protected boolean showArrowButton() {
    return true;
  }

  public JButton getMenuButton() {
    if (menuButton == null) {
      menuButton = new JButton(ARROW_ICON);
      menuButton.setContentAreaFilled(false);
      menuButton.setBorderPainted(false);
      menuButton.setFocusable(false);
      menuButton.setVisible(showArrowButton());
      // This position depends on the widget already having its size, so createWidget must set the
      // widget's bounds.
      Rectangle pos = getMenuButtonPos();
      menuButton.setBounds(pos.x,pos.y,pos.width,pos.height);
      menuButton.add(getMenu());
      menuButton.addMouseListener(new MouseAdapter(){
        @Override
        public void mousePressed(MouseEvent evt) {
          clickPos = evt.getPoint();
        }
      });
      menuButton.addActionListener(new ActionListener(){
        public void actionPerformed(ActionEvent e) {
          // The popup opens 15 pixels below the point where the arrow was pressed.
          int y = clickPos.y + 15;
          showPopup(DropDownWidget.this,clickPos.x,y);
        }
      });
    }
    return menuButton;
  }

  public void showPopup(Component invoker,int x,int y) {
    preShowDropDownMenu();
    getMenu().show(invoker,x,y);
  }

  protected Rectangle getMenuButtonPos() {
    // Right edge, centred vertically: for a 50 by 18 widget this gives x 40, y 5 and a size of 10
    // by 8.
    return new Rectangle(getWidget().getWidth()-MENU_BUTTON_WIDTH,(getWidget().getHeight()-MENU_BUTTON_HEIGHT)/2,MENU_BUTTON_WIDTH,MENU_BUTTON_HEIGHT);
  }

  /**
   * Empty by default, so getMenu builds the menu once and it is reused.
   */
  protected void preShowDropDownMenu() {
  }

  protected abstract JPopupMenu createDropDownMenu();

  protected abstract ImageIcon getIcon();

  protected abstract String getToolTip();

  protected abstract Dimension getWidgetSize();

  @Override
  public boolean hasFocus() {
    return getWidget().hasFocus();
  }

  @Override
  public void setVisible(boolean aFlag) {
    super.setVisible(aFlag);
    getWidget().setVisible(aFlag);
    // The arrow stays hidden whenever showArrowButton is false, even when the panel is shown.
    getMenuButton().setVisible(aFlag && showArrowButton());
  }

  @Override
  public void setEnabled(boolean aFlag) {
    super.setEnabled(aFlag);
    getWidget().setEnabled(aFlag);
    getMenuButton().setEnabled(aFlag);
  }

  protected JPopupMenu createNewDropDownMenu() {
    // The new popup is stored in menu as well as returned, and a cancelled popup is passed on to
    // menuCanceled.
    menu = new JPopupMenu();
    menu.addPopupMenuListener(new PopupMenuListener(){
      public void popupMenuWillBecomeVisible(PopupMenuEvent e) {}
      public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}
      public void popupMenuCanceled(PopupMenuEvent e) {
        menuCanceled();
      }
    });

    return menu;
  }

  protected void menuCanceled() {}

  private JPopupMenu getMenu() {
    if (menu == null) {
      menu = createDropDownMenu();
    }
    return menu;
  }




  /**
   * JSlider that can sit inside a JPopupMenu; as a MenuElement it receives mouse and key events
   * from MenuSelectionManager while the popup is open.
   */
  class SliderMenuItem extends JSlider implements MenuElement {

    public SliderMenuItem(String title) {
      setBorder(new CompoundBorder(new TitledBorder(title), new EmptyBorder(0,0,0,0)));
    }

    @Override
    public void processMouseEvent(MouseEvent e, MenuElement[] path, MenuSelectionManager manager) {
      super.processMouseEvent(e);
      // Drag events are also handed to the motion listeners, so the thumb follows a drag inside
      // the popup.
      for (MouseMotionListener m : getMouseMotionListeners()) {
        if (e.getID() == MouseEvent.MOUSE_DRAGGED) {
          m.mouseDragged(e);
        }
      }
    }

    @Override
    public void processKeyEvent(KeyEvent e, MenuElement[] path, MenuSelectionManager manager) {
      // Only KEY_TYPED events reach the key listeners; key presses and releases are dropped.
      for (KeyListener k : getKeyListeners()) {
        if (e.getID() == KeyEvent.KEY_TYPED) {
          k.keyTyped(e);
        }
      }
    }

    /**
     * The slider has no submenu and no selection highlight, so these methods do nothing or return
     * an empty array.
     */
    public void menuSelectionChanged(boolean isIncluded) {}

    public MenuElement[] getSubElements() {
      return new MenuElement[]{};
    }

    public Component getComponent() {
      return this;
    }
  }
}
