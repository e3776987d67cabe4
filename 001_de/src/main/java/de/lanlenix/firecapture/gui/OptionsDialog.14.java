package de.lanlenix.firecapture.gui;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.common.DisplayProperties;
import de.lanlenix.firecapture.gui.widgets.CheckListListener;
import de.lanlenix.firecapture.gui.widgets.JXCheckList;
import de.lanlenix.firecapture.gui.widgets.Slider;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.GuiUtil;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

@SuppressWarnings("serial")
public class OptionsDialog extends JDialog {
  
  private static final Border EMPTY_BORDER = BorderFactory.createEmptyBorder(20, 20, 20, 20);
  private static final SystemSettings SETTINGS = SystemSettings.getCurrent();

  private JPanel displayPanel;
  private Slider remoteMaskSlider;
  private JCheckBox remoteMaskCheckBox;
  
  /**
   * Built once on first call and cached. Every control writes straight into SETTINGS as it
   * changes, so closing the dialog has nothing to apply or undo.
   */
  private JPanel getDisplayPanel() {
    if (displayPanel == null) {
      displayPanel = new JPanel();
      // Controls sit on odd rows 1 to 15. Column 3 and row 11 are set to grow, so the content list
      // pane takes any spare width and height.
      FormLayout layout = GuiUtil.createFormLayout(2, 8);
      displayPanel.setLayout(layout);
      layout.setColumnSpec(3, ColumnSpec.decode("fill:default:grow(1.0)"));
      layout.setRowSpec(11, RowSpec.decode("fill:default:grow(1.0)"));
      displayPanel.setBorder(EMPTY_BORDER);
      
      // display select options checkbox
      JCheckBox chckbxDisplayOptions = new JCheckBox(Resource.getString("OptionsDialog.displaySelectOptions")); //$NON-NLS-1$
      displayPanel.add(chckbxDisplayOptions, new CellConstraints(1, 1, 3, 1));
      chckbxDisplayOptions.setSelected(SETTINGS.displayOptions);
      chckbxDisplayOptions.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          SETTINGS.displayOptions = chckbxDisplayOptions.isSelected();
        }
      });
      
      // scroll to planet on max size
      JCheckBox chckbxScrollToPlanetOnMaxSize = new JCheckBox(Resource.getString("OptionsDialog.scrollToPlanetOnMaxSize")); //$NON-NLS-1$
      displayPanel.add(chckbxScrollToPlanetOnMaxSize, new CellConstraints(1, 3, 3, 1));
      chckbxScrollToPlanetOnMaxSize.setSelected(SETTINGS.scrollToPlanetOnMaxSize);
      chckbxScrollToPlanetOnMaxSize.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          SETTINGS.scrollToPlanetOnMaxSize = chckbxScrollToPlanetOnMaxSize.isSelected();
        }
      });
      
      // always fit on screen
      JCheckBox chckbxAlwaysFitScren = new JCheckBox(Resource.getString("OptionsDialog.alwaysFitScreen")); //$NON-NLS-1$
      displayPanel.add(chckbxAlwaysFitScren, new CellConstraints(1, 5, 3, 1));
      chckbxAlwaysFitScren.setSelected(SETTINGS.alwaysFitToScreen);
      chckbxAlwaysFitScren.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          SETTINGS.alwaysFitToScreen = chckbxAlwaysFitScren.isSelected();
        }
      });
      
      // display images information options
      final JXCheckList contentList = new JXCheckList(DisplayProperties.values());
      final JLabel lblContent = new JLabel(Resource.getString("OptionsDialog.displayContent")); //$NON-NLS-1$
      final JScrollPane contentPane = new JScrollPane(contentList);
      
      JCheckBox chckbxDisplayTime = new JCheckBox(Resource.getString("OptionsDialog.displayDetails")); //$NON-NLS-1$
      displayPanel.add(chckbxDisplayTime, new CellConstraints(1, 7, 3, 1));
      chckbxDisplayTime.setSelected(SETTINGS.displayTime);
      chckbxDisplayTime.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          SETTINGS.displayTime = chckbxDisplayTime.isSelected();
          // The label, list and scroll pane are always shown or hidden together to match the
          // details checkbox.
          contentList.setVisible(chckbxDisplayTime.isSelected());
          lblContent.setVisible(SETTINGS.displayTime);
          contentPane.setVisible(SETTINGS.displayTime);
        }
      });
      
      // display content list
      lblContent.setVisible(SETTINGS.displayTime);
      displayPanel.add(lblContent, new CellConstraints(1, 9));
      
      // Runs before the listener is added, so restoring checks does not write back into the
      // settings.
      for (int i = 0; i < DisplayProperties.values().length; i++) {
        if (SETTINGS.getDisplayProperties().contains(DisplayProperties.values()[i]))
          contentList.setChecked(i, true);
      }
      contentList.addCheckListListener(new CheckListListener() {
        public void checkListChanged(JXCheckList list, int start, int end) {
          DisplayProperties p = (DisplayProperties) list.getModel().getElementAt(start);
          boolean selected = list.isChecked(start);
          // The contains check keeps the stored set free of duplicates when an item is checked
          // again.
          if (selected && !SETTINGS.getDisplayProperties().contains(p))
            SETTINGS.getDisplayProperties().add(p);
          else if (!selected)
            SETTINGS.getDisplayProperties().remove(p);
        }
      });
      contentPane.setVisible(SETTINGS.displayTime);
      contentList.setVisible(SETTINGS.displayTime);
      displayPanel.add(contentPane, new CellConstraints(1, 11, 3, 1));
      
      // remote mask checkbox and size slider
      final String format = Resource.getString("Action.remoteMask") + " (%d px)";
      remoteMaskCheckBox = new JCheckBox(String.format(format, SETTINGS.getCurrentProfile().getNoiseMaskDiam()));
      remoteMaskCheckBox.setSelected(SETTINGS.useRemoteMask);
      remoteMaskCheckBox.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          SETTINGS.useRemoteMask = remoteMaskCheckBox.isSelected();
        }
      });
      
      // The slider spans 0 to 500. A stored diameter of 650 shows the slider at 500 while the
      // label still reads 650 px. The setting stays 650 until the slider moves, because the
      // listener is added after construction.
      remoteMaskSlider = new Slider(0, 500, Math.min(SETTINGS.getCurrentProfile().getNoiseMaskDiam(), 500));
      remoteMaskSlider.addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent evt) {
          // Looks up the current profile on every change, so the value goes to whichever profile
          // is active then.
          SETTINGS.getCurrentProfile().setNoiseMaskDiam(remoteMaskSlider.getValue());
          remoteMaskCheckBox.setText(String.format(format, remoteMaskSlider.getValue()));
        }
      });
      displayPanel.add(remoteMaskCheckBox, new CellConstraints(1, 13));
      displayPanel.add(remoteMaskSlider, new CellConstraints(1, 15));
      
    }
    return displayPanel;
  }
  
}
