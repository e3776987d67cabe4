package de.lanlenix.firecapture.gui.widgets.dropdown;

import de.lanlenix.firecapture.capture.CaptureInfo;
import de.lanlenix.firecapture.capture.SessionInfo;
import de.lanlenix.firecapture.gui.FireCapture;
import de.lanlenix.firecapture.gui.ImageMagic;
import de.lanlenix.firecapture.gui.SessionBrowser;
import de.lanlenix.firecapture.gui.sessionbrowser.SessionInfoDialog;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.Images;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Icon-only button that opens a popup listing the captures in SessionInfo.CURRENT_SESSIONS, below
 * an entry that opens the SessionBrowser. The arrow button is hidden, so the popup comes from
 * clicking or right-clicking the button, and preShowDropDownMenu rebuilds it each time so the list
 * matches the current sessions. Each capture gets a submenu to show its details or open it in
 * ImageMagic together with the whole list. AVI captures also get an item that passes their full
 * filename to GuiUtil.execOpenFile.
 */
public class DropDownSessionsButton extends DropDownButton {

  private FireCapture owner;

  public DropDownSessionsButton(FireCapture owner) {
    super(0);
    this.owner = owner;
    initGUI();
  }

  @Override
  protected void preShowDropDownMenu() {
    menu = createDropDownMenu();
  }

  @Override
  protected boolean showArrowButton() {
    return false;
  }

  @Override
  protected JPopupMenu createDropDownMenu() {
    // createNewDropDownMenu also stores this popup in the inherited menu field, so each rebuild
    // replaces the one that gets shown.
    JPopupMenu menu = createNewDropDownMenu();
    JMenuItem item = new JMenuItem("Open SessionBrowser",Images.SESSIONS);
    item.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        openSessionBrowser();
      }
    });
    menu.add(item);

    menu.addSeparator();
    List<CaptureInfo> sessions = SessionInfo.CURRENT_SESSIONS;
    // For the header text, one capture gives "(1 entry)", three give "(3 entries)" and none gives
    // "(no entries)".
    String entries = (sessions.size() == 1) ? "entry" : "entries";
    item = new JMenuItem("Today's capture list " + (sessions.isEmpty() ? "(no entries)" : "("+sessions.size()+" "+entries+")"));
    // The header item has no action and serves as a label for the list below it.
    menu.add(item);
    for (final CaptureInfo c : SessionInfo.CURRENT_SESSIONS) {
      final CaptureInfo info = c;
      JMenu sessionMenu = new JMenu(info.getSimpleString());
      sessionMenu.setIcon(Images.VIDEO);

      JMenuItem detailsItem = new JMenuItem("Open details",Images.CAPTURE_INFO_OPEN_DETAILS);
      detailsItem.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          new SessionInfoDialog(info).setVisible(true);
        }
      });
      sessionMenu.add(detailsItem);
      JMenuItem openItem = new JMenuItem("Open with ImageMagic",Images.CAPTURE_INFO_OPEN_IMAGE);
      openItem.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          new ImageMagic(null,info,SessionInfo.CURRENT_SESSIONS);
        }
      });
      sessionMenu.add(openItem);
      // Comparing from the literal side also handles a null filetype, which just yields no play
      // item.
      if ("AVI".equals(info.filetype)){
        JMenuItem playItem = new JMenuItem("Open AVI",Images.CAPTURE_INFO_PLAY);
        playItem.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            GuiUtil.execOpenFile(info.fullFilename);
          }
        });
        sessionMenu.add(playItem);
      }
      menu.add(sessionMenu);
    }

    return menu;
  }

  @Override
  protected ImageIcon getIcon() {
    return Images.SESSIONS;
  }

  @Override
  protected String getToolTip() {
    return "Open SessionBrowser";
  }

  @Override
  protected Dimension getWidgetSize() {
    return new Dimension(16,16);
  }

  @Override
  protected void initButtonAction(final JButton b) {
    b.setContentAreaFilled(false);
    b.setBorderPainted(false);
    b.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Shows the freshly built menu at the button's own x and y, which are read as coordinates
        // inside the button.
        showPopup(b,b.getX(),b.getY());
      }
    });
  }

  private void openSessionBrowser(){
    // The wait cursor covers loading the sessions and building the browser; the finally block
    // restores the default cursor even when either step throws.
    owner.setCursor(new Cursor(Cursor.WAIT_CURSOR));
    try {
      SessionInfo.loadSession();
      SessionBrowser browser = new SessionBrowser(false);
      browser.setVisible(true);
    }
    finally {
      owner.setCursor(null);
    }
  }

  @Override
  protected String getButtonText() {
    // With no text, the button shows only its icon.
    return null;
  }

}
