/*
 * Combo box for choosing the current capture profile from SystemSettings, with a right-click or
 * arrow menu whose single item opens the options dialog on the profiles tab. Each selection change
 * goes to the IProfileChangeListener set through setListener; while no listener is set, nothing is
 * reported.
 */
package de.lanlenix.firecapture.gui.widgets.dropdown;

import de.lanlenix.firecapture.common.Settings;
import de.lanlenix.firecapture.gui.IProfileChangeListener;
import de.lanlenix.firecapture.gui.OptionsDialog;
import de.lanlenix.firecapture.gui.widgets.ComboBox;
import de.lanlenix.firecapture.gui.widgets.ProfileComboBoxRenderer;
import de.lanlenix.firecapture.profile.CaptureProfile;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.Images;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class DropDownProfilesComboBox extends DropDownComboBox {

  IProfileChangeListener listener;

  public DropDownProfilesComboBox() {
    initGUI();
  }

  @Override
  protected JComponent createWidget() {
    // The items come from the profile list as it is when the widget is first created.
    final ComboBox profilesCombo = new ComboBox(SystemSettings.getCurrent().getCaptureProfiles().toArray());
    profilesCombo.setBounds(0, 0, 122, 17);
    profilesCombo.setRenderer(new ProfileComboBoxRenderer(profilesCombo));
    // The initial selection is made before the item listener is added, so it raises no
    // profileChanged call.
    profilesCombo.setSelectedItem(SystemSettings.getCurrent().getCurrentProfile());
    
    profilesCombo.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        // A change fires DESELECTED for the old item and SELECTED for the new one; filtering on
        // SELECTED reports each change once.
        if (e.getStateChange() == ItemEvent.SELECTED) {
          if (listener != null) {
            listener.profileChanged((CaptureProfile)profilesCombo.getSelectedItem());
          }
        } 
      }
        
    });
    
    return profilesCombo;
  }

  @Override
  protected JPopupMenu createDropDownMenu() {
    final JPopupMenu popup = createNewDropDownMenu();
    JMenuItem edit = new JMenuItem("Edit profiles...",Images.EDIT_PROFILE);
    edit.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        OptionsDialog dialog = OptionsDialog.open(Settings.Profiles);
        dialog.setVisible(true);
      }
    });
    popup.add(edit);
    return popup;
  }

  @Override
  protected ImageIcon getIcon() {
    return null;
  }

  @Override
  protected String getToolTip() {
    return "Change profile (right-click to edit)";
  }

  @Override
  protected Dimension getWidgetSize() {
    return new Dimension(122,18);
  }

  public void setListener(IProfileChangeListener listener) {
    this.listener = listener;
  }

}
