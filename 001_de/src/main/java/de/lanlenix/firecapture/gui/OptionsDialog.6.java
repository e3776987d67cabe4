package de.lanlenix.firecapture.gui;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.gui.widgets.PanelAddRemoveUpDown;
import de.lanlenix.firecapture.gui.widgets.ProfileListCellRenderer;
import de.lanlenix.firecapture.gui.widgets.TextField;
import de.lanlenix.firecapture.profile.AutoAlign;
import de.lanlenix.firecapture.profile.CaptureProfile;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.Ephemerides.PlanetType;
import de.lanlenix.firecapture.util.FileUtil;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.ImageUtil;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collections;
import java.util.HashSet;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class OptionsDialog extends JDialog {

	private static final SystemSettings SETTINGS = SystemSettings.getCurrent();

	private FireCapture owner;
	
	private JPanel profilePanel;
	private PanelAddRemoveUpDown profileListPanel;
	
	/**
	 * Built once on first call; later calls return the same panel and its listeners.
	 */
	private JPanel getProfilePanel() {
		if(profilePanel == null) {
			profilePanel = new JPanel();
			profilePanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 0, 0));

			FormLayout formLayout = GuiUtil.createFormLayout(8, 16);
			formLayout.setRowSpec(20, RowSpec.decode("20dlu"));
			formLayout.setRowSpec(28, RowSpec.decode("fill:default:grow(0.5)"));
			formLayout.setRowSpec(32, RowSpec.decode("20dlu"));
			formLayout.setColumnSpec(2, ColumnSpec.decode("20dlu"));
			formLayout.setColumnSpec(5, ColumnSpec.decode("fill:40dlu"));
			formLayout.setColumnSpec(9, ColumnSpec.decode("fill:40dlu"));
			formLayout.setColumnSpec(10, ColumnSpec.decode("30dlu"));
			profilePanel.setLayout(formLayout);
			
			final HashSet<Component> components = new HashSet<Component>();
			final DefaultListModel dataModel = new DefaultListModel();
			
			// The list model is a copy of the settings profiles and is rebuilt from them whenever
			// the order changes.
			for(CaptureProfile f : getSettings().getCaptureProfiles()) {
				dataModel.addElement(f);
			}
			
			final JList list = new JList(dataModel);
			
			
			JLabel lblName = new JLabel(Resource.getString("OptionsDialog.name"));
			profilePanel.add(lblName, new CellConstraints(3, 5));
			components.add(lblName);
			
			final JTextField nameField = new TextField();
			nameField.setEditable(false);
			profilePanel.add(nameField, new CellConstraints(5, 5, 5, 1));
			nameField.setColumns(10);
			components.add(nameField);
			
			JLabel lblBoxSize = new JLabel(Resource.getString("OptionsDialog.roi"));
			profilePanel.add(lblBoxSize, new CellConstraints(3, 13));
			components.add(lblBoxSize);
			
			final TextField boxWidth = new TextField();
			profilePanel.add(boxWidth, new CellConstraints(5, 13));
			boxWidth.setHorizontalAlignment(SwingConstants.CENTER);
			boxWidth.addFocusListener(new FocusListener() {
				
				@Override
				public void focusLost(FocusEvent e) {
					int i = getInt((JTextField) e.getSource());
					// Zero, negative or unparsable input is ignored. The field keeps the typed
					// text, but the profile keeps its old size.
					if(list.getSelectedValue() != null && i > 0) {
						((CaptureProfile) list.getSelectedValue()).setWidth(i);
					}
				}
				
				@Override
				public void focusGained(FocusEvent e) {}
			});
			components.add(boxWidth);
			
			JLabel lblX = new JLabel("x");
			profilePanel.add(lblX, new CellConstraints(7, 13, CellConstraints.CENTER, CellConstraints.CENTER));
			components.add(lblX);
			
			final TextField boxHeight = new TextField();
			profilePanel.add(boxHeight, new CellConstraints(9, 13));
			components.add(boxHeight);
			boxHeight.setColumns(4);
			boxHeight.setHorizontalAlignment(SwingConstants.CENTER);
			boxHeight.addFocusListener(new FocusListener() {
				
				@Override
				public void focusLost(FocusEvent e) {
					int i = getInt((JTextField) e.getSource());
					if(list.getSelectedValue() != null && i > 0) {
						((CaptureProfile) list.getSelectedValue()).setHeight(i);
					}
				}
				
				@Override
				public void focusGained(FocusEvent e) {}
			});
			
			JLabel lblShortName = new JLabel(Resource.getString("OptionsDialog.prefix"));
			profilePanel.add(lblShortName, new CellConstraints(3, 7));
			components.add(lblShortName);
			
			final TextField shortNameField = new TextField();
			shortNameField.setColumns(10);
			profilePanel.add(shortNameField, new CellConstraints(5, 7, 5, 1));
			components.add(shortNameField);
			shortNameField.addFocusListener(new FocusListener() {
				
				@Override
				public void focusLost(FocusEvent e) {
					String text = shortNameField.getText();
					// An empty prefix is rejected, leaving the previous short name in the profile.
					if(list.getSelectedValue() != null && text != null && !text.isEmpty()) {
						((CaptureProfile) list.getSelectedValue()).setShortName(text);
					}
				}
				
				@Override
				public void focusGained(FocusEvent e) {}
			});
			
			JLabel lblALignment = new JLabel(Resource.getString("OptionsPanel.autoAlign") + ":");
			profilePanel.add(lblALignment, new CellConstraints(3, 11));
			components.add(lblALignment);
			
			final JComboBox<AutoAlign> comboBoxAlignment = new JComboBox<AutoAlign>(AutoAlign.values());
			profilePanel.add(comboBoxAlignment, new CellConstraints(5, 11, 5, 1));
			components.add(comboBoxAlignment);
			comboBoxAlignment.addItemListener(new ItemListener() {
				
				@Override
				public void itemStateChanged(ItemEvent e) {
					CaptureProfile selectedProfile = (CaptureProfile) list.getSelectedValue();
					
					if(selectedProfile != null) {
						selectedProfile.setAlignment((AutoAlign) comboBoxAlignment.getSelectedItem());					
						
						profilePanel.repaint();
					}
				}
			});
			
			JLabel lblPlanet = new JLabel(Resource.getString("OptionsDialog.target"));
			profilePanel.add(lblPlanet, new CellConstraints(3, 9));
			components.add(lblPlanet);
			
			final SpinnerNumberModel stackModel = GuiUtil.createSpinnerModel(0, 0, 5000, 100);
			final JSpinner stackSpinner = new JSpinner(stackModel);
			
			stackModel.addChangeListener(new ChangeListener() {
				
				@Override
				public void stateChanged(ChangeEvent e) {
					CaptureProfile p = (CaptureProfile) list.getSelectedValue();
					if(p != null) {
						p.setStackFrames(stackModel.getNumber().intValue());
						if(getSettings().getCurrentProfile() == p) {
							// Only the active profile's value is copied into the live stack frame
							// count, so editing another profile never changes the running capture.
							getSettings().stackFramesCount = stackModel.getNumber().intValue();
						}
					}
				}
			});

			final JComboBox<PlanetType> comboBox = new JComboBox<PlanetType>();
			comboBox.setMaximumRowCount(20);
			profilePanel.add(comboBox, new CellConstraints(5, 9, 5, 1));
			components.add(comboBox);
			comboBox.addItemListener(new ItemListener() {
				
				@Override
				public void itemStateChanged(ItemEvent e) {
					CaptureProfile selectedProfile = (CaptureProfile) list.getSelectedValue();
					
					if(selectedProfile != null) {						
						selectedProfile.setPlanet((PlanetType) comboBox.getSelectedItem());
						// Changing the active profile's target re-initialises the ephemerides;
						// other profiles only store the new target.
						if(SETTINGS.getCurrentProfile() == selectedProfile) {
							SETTINGS.getCurrentProfile().setPlanet((PlanetType) comboBox.getSelectedItem());
							SETTINGS.initEmphemerides();
						}
						// Mid-capture stacking is only offered for planet targets.
						stackSpinner.setEnabled(selectedProfile.isPlanet());
						profilePanel.repaint();
					}
				}
			});
			
			JLabel lblCutout = new JLabel(Resource.getString("OptionsDialog.cutout"));
			profilePanel.add(lblCutout, new CellConstraints(3, 15));
			components.add(lblCutout);
			
			final TextField cutoutWidth = new TextField();
			cutoutWidth.setText(null);
			cutoutWidth.setHorizontalAlignment(SwingConstants.CENTER);
			cutoutWidth.setColumns(4);
			profilePanel.add(cutoutWidth, new CellConstraints(5, 15));
			components.add(cutoutWidth);
			cutoutWidth.addFocusListener(new FocusListener() {
				
				@Override
				public void focusLost(FocusEvent e) {
					int i = getInt((JTextField) e.getSource());
					CaptureProfile p = (CaptureProfile) list.getSelectedValue();
					// Needs the profile's ROI size, because the cutout is validated against it
					// (width against ROI width, height against ROI height).
					if(p != null && p.getSize() != null && i > 0) {
						p.setCutoutWidth(ImageUtil.getValidROIPos(i, 4, p.getSize().width));
					}
				}
				
				@Override
				public void focusGained(FocusEvent e) {}
			});
			
			JLabel label = new JLabel("x");
			profilePanel.add(label, new CellConstraints(7, 15, CellConstraints.CENTER, CellConstraints.CENTER));
			components.add(label);
			
			final TextField cutoutHeight = new TextField();
			cutoutHeight.setText(null);
			cutoutHeight.setHorizontalAlignment(SwingConstants.CENTER);
			cutoutHeight.setColumns(4);
			profilePanel.add(cutoutHeight, new CellConstraints(9, 15));
			components.add(cutoutHeight);
			cutoutHeight.addFocusListener(new FocusListener() {
				
				@Override
				public void focusLost(FocusEvent e) {
					int i = getInt((JTextField) e.getSource());
					
					CaptureProfile p = (CaptureProfile) list.getSelectedValue();
					if(p != null && p.getSize() != null && i > 0) {
						p.setCutoutHeight(ImageUtil.getValidROIPos(i, 2, p.getSize().height));
					}
				}
				
				@Override
				public void focusGained(FocusEvent e) {}
			});
			
			final JCheckBox mirroredFITS = new JCheckBox(Resource.getString("OptionsDialog.mirroredFITS"));
			mirroredFITS.addItemListener(new ItemListener() {
				
				@Override
				public void itemStateChanged(ItemEvent e) {
					CaptureProfile p = (CaptureProfile) list.getSelectedValue();
					if(p != null) {
						p.setMirroredFITS(mirroredFITS.isSelected());
					}
				}
			});
			profilePanel.add(mirroredFITS, new CellConstraints(5, 19, 9, 1));
			
			JLabel lblStack = new JLabel(Resource.getString("OptionsDialog.midCaptureStack"));
			profilePanel.add(lblStack, new CellConstraints(3, 21, 9, 1));
			profilePanel.add(stackSpinner, new CellConstraints(13, 21));
			JLabel lblFrames = new JLabel(Resource.getString("CreateLimitPanel.Frames") + "*");
			profilePanel.add(lblFrames, new CellConstraints(15, 21));
			JLabel info = new JLabel(Resource.getString("OptionsDialog.midCaptureStackInfo"));
			info.setFont(info.getFont().deriveFont(Font.ITALIC));
			profilePanel.add(info, new CellConstraints(3, 23, 13, 1));			
			
			profileListPanel = new PanelAddRemoveUpDown(Resource.getString("OptionsDialog.availableProfiles"), list);
			profileListPanel.getBtnAdd().addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					String name = JOptionPane.showInputDialog(OptionsDialog.this, Resource.getString("OptionsDialog.insertProfileName"));
					name = FileUtil.replaceUglyChars(name);
					
					// Checked after sanitising, so the stored name and the duplicate test both use
					// the sanitised form.
					if(name == null || name.isEmpty()) {
						JOptionPane.showMessageDialog(OptionsDialog.this, Resource.getString("OptionsDialog.insertValidProfileName"));
					}
					else {
						if(CaptureProfile.getAvailableProfileNames().contains(name)) {
							JOptionPane.showMessageDialog(OptionsDialog.this, Resource.getString("OptionsDialog.profileExists"));
							return;
						}
						// A new profile starts with a 640x480 ROI and a 300x300 cutout, using the
						// name as its prefix too.
						CaptureProfile profile = new CaptureProfile();
						profile.setName(name);
						profile.setShortName(name);
						profile.setHeight(480);
						profile.setWidth(640);
						profile.setCutoutWidth(300);
						profile.setCutoutHeight(300);
						// Runs after the sizes are set.
						profile.resetCutoutBox();
				
						addProfile(profile, list);
					}
				}
			});
			profileListPanel.getBtnRemove().addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					CaptureProfile profile = (CaptureProfile) list.getSelectedValue();
					if(profile == null) {
						return;
					}
					// The active profile can never be removed.
					if(getSettings().getCurrentProfile().equals(profile)) {
						JOptionPane.showMessageDialog(OptionsDialog.this, Resource.getString("OptionsDialog.profileInUse"));
						return;
					}
					// OK_CANCEL_OPTION returns OK_OPTION, which has the same value (0) as
					// YES_OPTION, so OK confirms the removal.
					if(JOptionPane.showConfirmDialog(OptionsDialog.this, Resource.getString("OptionsDialog.removeProfileValue", profile.getName()), Resource.getString("OptionsDialog.pleaseConfirm"), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.YES_OPTION) {
						removeProfile(profile, list);
					}
				}
			});
			profileListPanel.getBtnUp().addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					CaptureProfile profile = (CaptureProfile) list.getSelectedValue();
					if(profile == null) {
						return;
					}
					// The settings list is the source of the order. A profile missing from it
					// gives -1 and is ignored.
					int index = getSettings().getCaptureProfiles().indexOf(profile);
					if(index > 0) {
						Collections.swap(getSettings().getCaptureProfiles(), index, index - 1);
						// Rebuilding the model clears the selection, so the moved profile is
						// selected again afterwards.
						dataModel.clear();
						for(CaptureProfile f : getSettings().getCaptureProfiles()) {
							dataModel.addElement(f);
						}
						list.setSelectedValue(profile, true);
						// Up is disabled once the profile reaches the top. Example: index 1 moves
						// to 0, so Up turns off.
						profileListPanel.getBtnUp().setEnabled(index - 1 != 0);
						profileListPanel.getBtnDown().setEnabled(true);
					}
				}
			});
			profileListPanel.getBtnDown().addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					CaptureProfile profile = (CaptureProfile) list.getSelectedValue();
					if(profile == null) {
						return;
					}
					int index = getSettings().getCaptureProfiles().indexOf(profile);
					// Stays put when the profile is not in the settings list or is already last.
					if(index != -1 && index != getSettings().getCaptureProfiles().size()-1) {
						Collections.swap(getSettings().getCaptureProfiles(), index, index + 1);
						dataModel.clear();
						for(CaptureProfile f : getSettings().getCaptureProfiles()) {
							dataModel.addElement(f);
						}
						list.setSelectedValue(profile, true);
						// Down is disabled once the profile reaches the end. Example: with 3
						// profiles, index 1 moves to 2 = size-1, so Down turns off.
						profileListPanel.getBtnDown().setEnabled(index + 1 != getSettings().getCaptureProfiles().size()-1);
						profileListPanel.getBtnUp().setEnabled(true);
					}
				}
			});
			profilePanel.add(profileListPanel, new CellConstraints(1, 1, 1, 30));
			
			
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			list.setCellRenderer(new ProfileListCellRenderer());
			list.addListSelectionListener(new ListSelectionListener() {
				
				@Override
				public void valueChanged(ListSelectionEvent e) {
					CaptureProfile p = (CaptureProfile) list.getSelectedValue();
					for(Component c : components) {
						// Only controls registered in components are toggled. The mirrored FITS
						// box and the stack labels stay enabled; the stack spinner is handled on
						// its own below.
						c.setEnabled(p != null);
					}
					nameField.setText(p == null ? null : p.getName());
					shortNameField.setText(p == null ? null : p.getShortName());
					comboBox.setSelectedItem(p == null ? null : p.getPlanet());
					comboBoxAlignment.setSelectedItem(p == null ? null : p.getAlignment());
					boxWidth.setText(p == null ? null : p.getSize().width+"");
					boxHeight.setText(p == null ? null : p.getSize().height+"");
					cutoutWidth.setText(p == null ? null : p.getCutoutWidth()+"");
					cutoutHeight.setText(p == null ? null : p.getCutoutHeight()+"");
					mirroredFITS.setSelected(p == null ? false : p.isMirroredFITS());
					// With no selection the spinner drops to 0. Its change listener then finds no
					// profile and writes nothing.
					stackModel.setValue(p == null ? Integer.valueOf(0) : Integer.valueOf(p.getStackFrames()));
					stackSpinner.setEnabled(p == null ? false : p.isPlanet());
				}
			});
			
			// Fill the targets only now. Adding the first item to an empty combo box selects it
			// and fires its listener, but no profile is selected yet, so no profile's planet is
			// overwritten. Moved below the initial selection, it would set the active profile's
			// planet to the first selectable target.
			for(PlanetType p : PlanetType.values()) {
				if(p.isSelectable()) {
					comboBox.addItem(p);
				}
			}
			
			// This fires the selection listener, which fills every field. Setting the combo boxes
			// and spinner there fires their listeners too, which write the same values back into
			// the profile. For the active profile, a target change also re-initialises the
			// ephemerides.
			list.setSelectedValue(getSettings().getCurrentProfile(), true);
		}
		return profilePanel;
	}
	
	protected void addProfile(CaptureProfile profile, JList list) {
		// The cam panel receives the profile first; the list then shows and selects it.
		owner.getCamPanel().addNewProfile(profile);
		((DefaultListModel) list.getModel()).addElement(profile);
		list.setSelectedValue(profile, true);
	}
	
	protected void removeProfile(CaptureProfile profile, JList list) {
		// The list entry is only dropped if the cam panel accepted the removal.
		if(owner.getCamPanel().removeProfile(profile)) {
			((DefaultListModel) list.getModel()).removeElement(profile);
		}
	}
	
}
