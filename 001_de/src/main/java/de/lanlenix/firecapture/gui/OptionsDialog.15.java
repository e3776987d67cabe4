package de.lanlenix.firecapture.gui;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.common.Action;
import de.lanlenix.firecapture.gui.widgets.ActionListCellRenderer;
import de.lanlenix.firecapture.gui.widgets.CheckListListener;
import de.lanlenix.firecapture.gui.widgets.JSplitCheckBoxMenuItem;
import de.lanlenix.firecapture.gui.widgets.JXCheckList;
import de.lanlenix.firecapture.gui.widgets.PaneSetting;
import de.lanlenix.firecapture.gui.widgets.PanelAddRemoveUpDown;
import de.lanlenix.firecapture.gui.widgets.TaskPane;
import de.lanlenix.firecapture.gui.widgets.TaskPane.PaneType;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.Images;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.Border;
import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.plaf.FontUIResource;

/**
 * Options dialog. Every control writes straight into the shared SystemSettings and pushes the
 * change to the owner as soon as it happens. Nothing is held back for an OK step.
 */
public class OptionsDialog extends JDialog {

	private static final Border EMPTY_BORDER = BorderFactory.createEmptyBorder(20, 20, 20, 20);

	private static final SystemSettings SETTINGS = SystemSettings.getCurrent();

	private FireCapture owner;

	private JPanel layoutPanel;

	private JCheckBox nightmodeCheckbox;
	
	private PanelAddRemoveUpDown panelHorizontalToolbarAddRemove;
	private PanelAddRemoveUpDown panelVerticalToolbarAddRemove;
	
	/**
	 * Layout.
	 */
	@SuppressWarnings({ "unchecked", "serial" })
	private JPanel getLayoutPanel() {
		// Built once. Later calls return the same panel with its listeners.
		if (layoutPanel == null) {
			layoutPanel = new JPanel();
			FormLayout layout = GuiUtil.createFormLayout(6, 12);
			layoutPanel.setLayout(layout);
			
			// Columns 6 and 8 share spare width 0.1 to 0.9. Row 15 holds the task pane list at a
			// fixed 70dlu. Row 17 holds both toolbar panels and takes all spare height.
			layout.setColumnSpec(4, ColumnSpec.decode("5dlu"));
			layout.setColumnSpec(5, ColumnSpec.decode("30dlu"));
			layout.setColumnSpec(6, ColumnSpec.decode("fill:default:grow(0.1)"));
			layout.setColumnSpec(7, ColumnSpec.decode("15dlu"));
			layout.setColumnSpec(8, ColumnSpec.decode("fill:default:grow(0.9)"));
			layout.setRowSpec(15, RowSpec.decode("70dlu"));
			layout.setRowSpec(17, RowSpec.decode("fill:default:grow(1.0)"));
			layoutPanel.setBorder(EMPTY_BORDER);
			
			final JButton nightModeColorPicker = new JButton();
			nightModeColorPicker.setBorder(BorderFactory.createLineBorder(Color.WHITE.darker(), 3));
			nightModeColorPicker.setBackground(SETTINGS.nightModeColor);
			nightModeColorPicker.setText("   " + Resource.getString("OptionsDialog.nightModeColor") + "   ");
			nightModeColorPicker.setVisible(SETTINGS.nightMode);
			
			// Shares cell (3,1) with the look-and-feel combo. The night mode checkbox keeps
			// exactly one of the two visible.
			layoutPanel.add(nightModeColorPicker, new CellConstraints(3, 1, CellConstraints.FILL, CellConstraints.FILL));
			
			final JLabel lblLookfeel = new JLabel(Resource.getString("OptionsDialog.lookAndFeel"));
			lblLookfeel.setVisible(!SETTINGS.nightMode);

			final JComboBox lfComboBox = new JComboBox<>(GuiUtil.getLookAndFeels());
			lfComboBox.setSelectedItem(SETTINGS.lookAndFeel);
			lfComboBox.setVisible(!SETTINGS.nightMode);
			
			// An ItemListener fires for the deselected and the selected item, so this body runs
			// twice per change. The setting is stored first, then night mode is recomputed from
			// the new look and feel.
			lfComboBox.addItemListener(new ItemListener() {
				
				@Override
				public void itemStateChanged(ItemEvent e) {
					SETTINGS.lookAndFeel = (String) lfComboBox.getSelectedItem();
					GuiUtil.setLookAndFeel((String) lfComboBox.getSelectedItem());
					owner.setNightMode(GuiUtil.useNightMode());
					updateBackground();
					getContentPane().repaint();
				}
			});
			
			layoutPanel.add(lfComboBox, new CellConstraints(3, 1, CellConstraints.FILL, CellConstraints.FILL));
			
			nightmodeCheckbox = new JCheckBox(Resource.getString("OptionsDialog.nightMode"));
			// The checkbox starts from GuiUtil.useNightMode(), whereas the picker, label and combo
			// visibility start from SETTINGS.nightMode.
			nightmodeCheckbox.setSelected(GuiUtil.useNightMode());
			nightmodeCheckbox.addItemListener(new ItemListener() {
				
				@Override
				public void itemStateChanged(ItemEvent e) {
					owner.setNightMode(nightmodeCheckbox.isSelected());
					nightModeColorPicker.setVisible(nightmodeCheckbox.isSelected());
					lblLookfeel.setVisible(!nightmodeCheckbox.isSelected());
					lfComboBox.setVisible(!nightmodeCheckbox.isSelected());
					updateBackground();
					owner.optionsChanged();
				}
			});
			layoutPanel.add(nightmodeCheckbox, new CellConstraints(1, 1));
			
			nightModeColorPicker.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Captured before the chooser opens so that Cancel can restore it. Picks are
					// applied live through the change listener below.
					final Color initialColor = SETTINGS.nightModeColor;
					final JColorChooser colorChooser = new JColorChooser(initialColor);
					final ColorSelectionModel model = colorChooser.getSelectionModel();									
					ChangeListener changeListener = new ChangeListener() {
						public void stateChanged(final ChangeEvent changeEvent) {
							SETTINGS.nightModeColor = colorChooser.getColor();
							nightModeColorPicker.setBackground(colorChooser.getColor());
							owner.setNightMode(GuiUtil.useNightMode());
							updateBackground();
						}
					};					
					model.addChangeListener(changeListener);
					// The dialog is modal, so setVisible blocks. The OK listener is null, so the
					// live-applied colour is kept. The cancel listener reverts the setting, the
					// button and the night mode to initialColor.
					final JDialog dialog = JColorChooser.createDialog(layoutPanel, "Choose a color", true, colorChooser, null, new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							SETTINGS.nightModeColor = initialColor;
							nightModeColorPicker.setBackground(initialColor);
							owner.setNightMode(GuiUtil.useNightMode());
							updateBackground();
						}
					});
					dialog.setVisible(true);
				}
			});		
			
			final JCheckBox chckbxRollover = new JCheckBox(Resource.getString("OptionsDialog.enableRollover"));
			// Rollover is only shown as on while single window is off, and the box is disabled
			// while single window is on.
			chckbxRollover.setSelected(SETTINGS.useRollover() && !SETTINGS.useSingleWindow);
			chckbxRollover.setEnabled(!SETTINGS.useSingleWindow);
			chckbxRollover.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					SETTINGS.setUseRollover(chckbxRollover.isSelected());
					owner.getLiveView().updateRollover();
					// Turning rollover off always makes the owner window visible again.
					if(!chckbxRollover.isSelected()) {
						owner.setVisible(true);
					}
				}
			});
			layoutPanel.add(chckbxRollover, new CellConstraints(1, 5, 10, 1));
			
			final JCheckBox chckbxSingleWindow = new JCheckBox(Resource.getString("OptionsDialog.singleWindow"));
			chckbxSingleWindow.setSelected(SETTINGS.useSingleWindow);
			chckbxSingleWindow.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					SETTINGS.useSingleWindow = chckbxSingleWindow.isSelected();
					// Only enables or disables the rollover box. Its checked state and the
					// rollover setting are left as they are.
					chckbxRollover.setEnabled(!chckbxSingleWindow.isSelected());
				}
			});
			
			layoutPanel.add(chckbxSingleWindow, new CellConstraints(1, 3, 10, 1));

			// The range runs from 0.999 to 2.0 in steps of 0.1. 1.0 lies inside it, while a step
			// down from 1.0 gives 0.9, which is below the minimum.
			final JSpinner iconSizeSpinner = new JSpinner(GuiUtil.createSpinnerModel(new Double(SETTINGS.iconSizeFactor).doubleValue(), 
					new Double(0.999).doubleValue(), 
					new Double(2.0).doubleValue(), 
					new Double(0.1).doubleValue()));
			iconSizeSpinner.setEditor(new JSpinner.NumberEditor(iconSizeSpinner, "0.0"));
			iconSizeSpinner.getModel().addChangeListener(new ChangeListener() {

				@Override
				public void stateChanged(ChangeEvent e) {
					Double value = (Double) iconSizeSpinner.getValue();
					// A null value falls back to a factor of 1.0.
					SETTINGS.iconSizeFactor = value == null ? 1.0 : value.doubleValue();;
				}
			});
			layoutPanel.add(new JLabel(Resource.getString("OptionsDialog.iconSize")), 
					new CellConstraints(1, 7));
			layoutPanel.add(iconSizeSpinner, 
					new CellConstraints(3, 7));

			final JButton testIcons = new JButton("Test");
			testIcons.setMaximumSize(new Dimension(30, 16));
			testIcons.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					// test icon sizes
					
					JPanel panel = new JPanel();
					FormLayout layout = GuiUtil.createFormLayout(5, 13);
					layout.setColumnSpec(4, ColumnSpec.decode("80px"));
					layout.setColumnSpec(6, ColumnSpec.decode("30px"));
					layout.setColumnSpec(8, ColumnSpec.decode("20px"));
					panel.setLayout(layout);
					
					int y = 1;
					int x = 1;
					// The factor starts at 1.0 and rises by 0.1 over 11 rows to about 2.0,
					// matching the spinner's maximum. Summing 0.1 drifts slightly, which the
					// one-decimal format hides.
					double factor = 1f;
					
					ImageIcon icon1 = Images.createImage("colorchannels.png");
					ImageIcon icon2 = Images.createImage("centerPlanet.png");
					ImageIcon icon3 = Images.createImage("jupiter.png");
					
					// Columns 3, 5, 7 and 9 on odd rows 1 to 21.
					for(int i=0; i<=10; i++) {
						x = 1;
						// The comma is replaced by a dot so that locales with a decimal comma show
						// the same text as the spinner.
						JLabel factorLabel = new JLabel("<html>Factor:  <b>" + GuiUtil.DEC_FORMAT_1D.format(factor).replace(",", ".") + "</b></html>"); 
						x += 2;
						panel.add(factorLabel, new CellConstraints(x,y));
						
						factorLabel = new JLabel(Images.resize(icon1, factor));
						x += 2;
						panel.add(factorLabel, new CellConstraints(x,y));
						
						JSplitCheckBoxMenuItem lbl = new JSplitCheckBoxMenuItem(Images.resize(icon2, factor));
						x += 2;
						panel.add(lbl, new CellConstraints(x,y));
						
						factorLabel = new JLabel(Images.resize(icon3, factor));
						x += 2;
						panel.add(factorLabel, new CellConstraints(x,y));
						
						y += 2;
						factor += 0.1;
					}
					
					JOptionPane.showMessageDialog(OptionsDialog.this, panel, "Test", JOptionPane.PLAIN_MESSAGE);
				}
			});
			layoutPanel.add(testIcons, new CellConstraints(5, 7));

			layoutPanel.add(new JLabel(Resource.getString("OptionsDialog.fontName")), new CellConstraints(1, 9));
			
			// Each name goes straight to a Font. For a name that is not installed, java.awt.Font
			// falls back to its default family.
			final String[] fonts = { "Arial", "Arial Black", "Calibri", "Lucidia Sans", "MS Song", "Tahoma", "Trebuchet MS", "Verdana", "System" };
			final JComboBox<String> fontCombo = new JComboBox<String>(fonts);
			fontCombo.setSelectedItem(SETTINGS.fontName);
			fontCombo.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					SETTINGS.fontName = (String) fontCombo.getSelectedItem();
					
				}
			});
			layoutPanel.add(fontCombo, new CellConstraints(3, 9));
			
			final JButton testFonts = new JButton("Test");
			testFonts.setMaximumSize(new Dimension(30, 16));
			testFonts.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					JPanel panel = new JPanel();
					panel.setLayout(GuiUtil.createFormLayout(3, fonts.length));
					
					int y = 1;
					int x = 1;
					
					for(int i=0; i<fonts.length; i++) {
						x = 1;
						final JLabel l = new JLabel(fonts[i]);
						// Size = the label's default size + the stored increment, read at click
						// time. With a default of 12 and an increment of 2, the preview is 14.
						l.setFont(new FontUIResource(fonts[i], Font.PLAIN, l.getFont().getSize() + SystemSettings.getCurrent().fontSizeIncrement));
						x += 2;
						panel.add(l, new CellConstraints(x, y));
						JButton b = new JButton("Test Button");
						b.setFont(new FontUIResource(fonts[i], Font.PLAIN, b.getFont().getSize() + SystemSettings.getCurrent().fontSizeIncrement));
						x += 2;
						panel.add(b, new CellConstraints(x, y));
						y += 2;
					}
					
					JOptionPane.showMessageDialog(OptionsDialog.this, panel, "Test", JOptionPane.PLAIN_MESSAGE);
				}
			});
			layoutPanel.add(testFonts, new CellConstraints(5, 9));
			// font sizes
			final int fontSizeMin = -2;
			final int fontSizeMax = 15; 
			// Increments run from -2 to 15 in steps of 1.
			final SpinnerNumberModel fontSizeModel = GuiUtil.createSpinnerModel(SETTINGS.fontSizeIncrement, fontSizeMin, fontSizeMax, 1);
			final JSpinner fontSpinner = new JSpinner(fontSizeModel);
			fontSizeModel.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					SETTINGS.fontSizeIncrement = (Integer) fontSizeModel.getValue();
				}
			});
			layoutPanel.add(new JLabel(Resource.getString("OptionsDialog.fontSize")), new CellConstraints(1, 11));
			layoutPanel.add(fontSpinner, new CellConstraints(3, 11));
			
			final JButton testFontSize = new JButton("Test");
			testFontSize.setMaximumSize(new Dimension(30, 16));
			testFontSize.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					JPanel panel = new JPanel();
					panel.setLayout(GuiUtil.createFormLayout(3, 18));
					
					int x = 1;
					int y = 1;
					
					int fontSize = fontSizeMin;
					
					// Runs fontSizeMax - fontSizeMin + 1 = 15 - (-2) + 1 = 18 times, one row per
					// size from -2 to 15. The "+3" only holds while fontSizeMin is -2, so change
					// both together. The 18 rows also match createFormLayout(3, 18).
					for(int i=0; i<(fontSizeMax+3); i++, fontSize++) {
						x = 1;
						final JLabel l = new JLabel("Font size: " + fontSize);
						// Uses the font name stored at click time, so the preview follows the
						// current combo choice. Sizes run from default - 2 to default + 15.
						final FontUIResource font = new FontUIResource(SETTINGS.fontName, Font.PLAIN, l.getFont().getSize() + fontSize);
						l.setFont(font);
						x += 2;
						panel.add(l, new CellConstraints(x, y));
						JButton b = new JButton("Test Button");
						b.setFont(font);
						x += 2;
						panel.add(b, new CellConstraints(x, y));
						y += 2;
					}
					
					JOptionPane.showMessageDialog(OptionsDialog.this, panel, "Test", JOptionPane.PLAIN_MESSAGE);
				}
			});
			layoutPanel.add(testFontSize, new CellConstraints(5, 11));
			
			final List<TaskPane.PaneType> panes = new ArrayList<TaskPane.PaneType>();
			
			// Image, Capture, Control and Focuser never appear in the list, so the user cannot
			// hide them here.
			for(PaneType p : TaskPane.PaneType.values()) {
				if(p != PaneType.Image && 
					p != PaneType.Capture && 
					p != PaneType.Control &&
					p != PaneType.Focuser) panes.add(p);
			}
			
			final JXCheckList taskPaneList = new JXCheckList(panes.toArray());
			
			JLabel lblContent = new JLabel(Resource.getString("OptionsDialog.taskPaneContent"));
			
			JScrollPane contentPane = new JScrollPane(taskPaneList);					
			layoutPanel.add(lblContent, new CellConstraints(1, 13, 9, 1));
			// Row i of taskPaneList is panes.get(i), so the indexes line up. Panes without a
			// stored setting get a default one, which is saved here. This keeps the check
			// listener's lookup non-null for every listed pane.
			for(int i=0; i<panes.size(); i++) {
				PaneSetting s = (PaneSetting)SETTINGS.getTaskPaneSettings().get(panes.get(i));
				if(s == null) {
					s = new PaneSetting(panes.get(i));
					SETTINGS.getTaskPaneSettings().put(panes.get(i), s);
				}
				taskPaneList.setChecked(i, s.selected);
			}
			taskPaneList.addCheckListListener(new CheckListListener() {
				
				@Override
				public void checkListChanged(JXCheckList list, int startIndex, int endIndex) {
					// Only the row at startIndex is read and applied, even when endIndex differs.
					boolean selected = list.isChecked(startIndex);
					PaneType p = (PaneType)list.getModel().getElementAt(startIndex);
					PaneSetting s = (PaneSetting)SETTINGS.getTaskPaneSettings().get(p);
					if(s != null) {
						s.selected = selected;
						owner.updateTaskPane(p, selected);
					}
				}
			});		
			layoutPanel.add(contentPane, new CellConstraints(1, 15, 9, 1));
			
			//Vertical toolbar
			final JList verticalList = new JList(getVerticalToolbarDataModel());
			verticalList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			verticalList.setCellRenderer(new ActionListCellRenderer());
			verticalList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {

				@Override
				public void valueChanged(ListSelectionEvent e) {
				}
			});
			panelVerticalToolbarAddRemove = new PanelAddRemoveUpDown(Resource.getString("OptionsDialog.toolbarContent"), verticalList);
			panelVerticalToolbarAddRemove.getBtnAdd().addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					addToolbarAction(true);
				}
			});
			panelVerticalToolbarAddRemove.getBtnRemove().addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					// The item is removed from both the view and the settings. Both removals take
					// the first equal element, so of two equal actions only one goes per selected
					// value.
					for(Object o : verticalList.getSelectedValues()) {
						((DefaultListModel)verticalList.getModel()).removeElement(o);
						SETTINGS.getVerticalToolbarActions().remove(o);
					}
					// true marks the vertical toolbar, matching addToolbarAction(true). The
					// horizontal handlers pass false.
					owner.getLiveView().toolbarActionsChanged(true);
				}
			});
			panelVerticalToolbarAddRemove.getBtnUp().addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					Action a = (Action)verticalList.getSelectedValue();
					
					if(a == null) return;
					
					// The position comes from the settings list, not from the view. This relies on
					// the list model mirroring the settings in the same order. indexOf finds the
					// first equal element, and index > 0 also rejects -1.
					int index = SETTINGS.getVerticalToolbarActions().indexOf(a);
					if(index > 0) {
						Collections.swap(SETTINGS.getVerticalToolbarActions(), index, index-1);
						// The model is rebuilt from the settings after the swap so the view shows
						// the new order. The moved item is then reselected and scrolled into view.
						getVerticalToolbarDataModel().clear();
						for(Object f : SETTINGS.getVerticalToolbarActions()) getVerticalToolbarDataModel().addElement(f);
						verticalList.setSelectedValue(a, true);
						owner.getLiveView().toolbarActionsChanged(true);
					}
				}
			});
			panelVerticalToolbarAddRemove.getBtnDown().addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					Action a = (Action)verticalList.getSelectedValue();
					
					if(a == null) return;
					
					int index = SETTINGS.getVerticalToolbarActions().indexOf(a);
					// -1 means the selected item is missing from the settings. The last element
					// cannot move further down.
					if(index != -1 && index != SETTINGS.getVerticalToolbarActions().size()-1) {
						Collections.swap(SETTINGS.getVerticalToolbarActions(), index, index+1);
						getVerticalToolbarDataModel().clear();
						for(Object f : SETTINGS.getVerticalToolbarActions()) getVerticalToolbarDataModel().addElement(f);
						verticalList.setSelectedValue(a, true);
						owner.getLiveView().toolbarActionsChanged(true);
					}
				}
			});
			
			layoutPanel.add(panelVerticalToolbarAddRemove, new CellConstraints(1, 17, 6, 1));
			
			//Horizontal toolbar
			final JList horizontalList = new JList(getHorizontalToolbarDataModel());
			horizontalList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			horizontalList.setCellRenderer(new ActionListCellRenderer());
			horizontalList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {

				@Override
				public void valueChanged(ListSelectionEvent e) {
				}
			});
			panelHorizontalToolbarAddRemove = new PanelAddRemoveUpDown(Resource.getString("OptionsDialog.toolbarHorizontalContent"), horizontalList);
			panelHorizontalToolbarAddRemove.getBtnAdd().addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					addToolbarAction(false);
				}
			});
			panelHorizontalToolbarAddRemove.getBtnRemove().addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					for(Object o : horizontalList.getSelectedValues()) {
						((DefaultListModel)horizontalList.getModel()).removeElement(o);
						SETTINGS.getHorizontalToolbarActions().remove(o);
					}
					owner.getLiveView().toolbarActionsChanged(false);
				}
			});
			panelHorizontalToolbarAddRemove.getBtnUp().addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					Action a = (Action)horizontalList.getSelectedValue();
					if(a == null) return;
					int index = SETTINGS.getHorizontalToolbarActions().indexOf(a);
					if(index > 0) {
						Collections.swap(SETTINGS.getHorizontalToolbarActions(), index, index-1);
						getHorizontalToolbarDataModel().clear();
						for(Object f : SETTINGS.getHorizontalToolbarActions()) getHorizontalToolbarDataModel().addElement(f);
						horizontalList.setSelectedValue(a, true);
						owner.getLiveView().toolbarActionsChanged(false);
					}
				}
			});
			panelHorizontalToolbarAddRemove.getBtnDown().addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					Action a = (Action)horizontalList.getSelectedValue();
					
					if(a == null) return;
					
					int index = SETTINGS.getHorizontalToolbarActions().indexOf(a);
					
					if(index != -1 && index != SETTINGS.getHorizontalToolbarActions().size()-1) {
						Collections.swap(SETTINGS.getHorizontalToolbarActions(), index, index+1);
						getHorizontalToolbarDataModel().clear();
						for(Object f : SETTINGS.getHorizontalToolbarActions()) getHorizontalToolbarDataModel().addElement(f);
						horizontalList.setSelectedValue(a, true);
						owner.getLiveView().toolbarActionsChanged(false);
					}
				}
			});
			
			// Starts at column 8, to the right of the vertical toolbar panel, which spans columns
			// 1 to 6.
			layoutPanel.add(panelHorizontalToolbarAddRemove, new CellConstraints(8, 17, 5, 1));
			
			JLabel lblIconsInLiveviews = new JLabel(Resource.getString("OptionsDialog.needsRestart"));
			layoutPanel.add(lblIconsInLiveviews, new CellConstraints(1, 21, 12, 1));
		}
		return layoutPanel;
	}
}
