package de.lanlenix.firecapture.gui.widgets.dropdown;

import de.lanlenix.firecapture.common.Settings;
import de.lanlenix.firecapture.gui.OptionsDialog;
import de.lanlenix.firecapture.profile.SystemSettings;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Button bound to one Settings tab: clicking it opens the options dialog on that tab, and its
 * popup lists every Settings value so the button can be rebound. Rebinding changes the icon and
 * tooltip and writes the choice into the SystemSettings setting-button list at this button's
 * index.
 */
public class DropDownSettingsButton extends DropDownButton {

  private Settings tab;

  public DropDownSettingsButton(Settings tab, int index) {
    super(index);
    this.index = index;
    this.tab = tab;
    initGUI();
  }

  @Override
  protected JPopupMenu createDropDownMenu() {
    JPopupMenu menu = createNewDropDownMenu();
    for (final Settings theTab : Settings.values()) {
      JMenuItem item = new JMenuItem(getTooltip(theTab),theTab.getIcon());
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          tab = theTab;
          getWidget().setToolTipText(getTooltip(theTab));
          getWidget().setIcon(theTab.getIcon());
          SystemSettings.getCurrent().getSettingButtons().set(index, theTab);
        }
      });
      menu.add(item);
    }
    return menu;
  }

  @Override
  protected ImageIcon getIcon() {
    return (tab == null) ? null : tab.getIcon();
  }

  @Override
  protected String getToolTip() {
    return getTooltip(tab);
  }

  @Override
  protected Dimension getWidgetSize() {
    return new Dimension(35,24);
  }

  @Override
  protected void initButtonAction(JButton b) {
    b.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // tab is read at click time, so a tab picked from the popup takes effect on the next
        // click.
        OptionsDialog dialog = OptionsDialog.open(tab);
        dialog.setVisible(true);
      }
    });
  }

  private String getTooltip(Settings setting) {
    // A null tab gives no tooltip; otherwise the text is the tab's string followed by " settings".
    return (setting == null) ? null : setting.toString()+" settings";
  }

  @Override
  protected String getButtonText() {
    return null;
  }

}
