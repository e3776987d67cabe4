package de.lanlenix.firecapture.gui;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.common.Action;
import de.lanlenix.firecapture.common.Filter;
import de.lanlenix.firecapture.gui.widgets.FilterComboBoxRenderer;
import de.lanlenix.firecapture.gui.widgets.FilterListCellRenderer;
import de.lanlenix.firecapture.gui.widgets.TextField;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.FileUtil;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.Images;
import de.lanlenix.firecapture.util.StringUtil;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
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
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class OptionsDialog extends JDialog {
    private static final Border EMPTY_BORDER = BorderFactory.createEmptyBorder(20, 20, 20, 20);

    private static final SystemSettings SETTINGS = SystemSettings.getCurrent();

    private FireCapture owner;

    private JPanel filterPanel;

    private JComboBox rgb1ComboBox;
    private JComboBox rgb2comboBox;
    private JComboBox rgb3ComboBox;
    private JComboBox rgb4ComboBox;
    private JComboBox rgb5ComboBox;

    private JComboBox rgb6ComboBox;
    private JComboBox rgb7ComboBox;
    private JComboBox rgb8ComboBox;
    private JComboBox rgb9ComboBox;
    private JComboBox rgb10ComboBox;

    private JCheckBox chckbxRgbSequence;

    private JPanel layoutPanel;

    private JPanel filterListPanel;

    private JComboBox[] rgbComboBoxes;

    /**
     * Builds the filter tab once and caches it, so later calls return the same panel and
     * listeners. Every control below writes straight into the settings as it changes; nothing is
     * held back for a later apply step.
     */
    private JPanel getFilterPanel() {
        if (filterPanel == null) {
            filterPanel = new JPanel();
            filterPanel.setBorder(EMPTY_BORDER);
            FormLayout fl_filterPanel = GuiUtil.createFormLayout(6, 7);
            // The odd columns hold the RGB slot labels and combos, so each gets a fixed 70dlu
            // width.
            fl_filterPanel.setColumnSpec(1, ColumnSpec.decode("fill:70dlu"));
            fl_filterPanel.setColumnSpec(3, ColumnSpec.decode("fill:70dlu"));
            fl_filterPanel.setColumnSpec(5, ColumnSpec.decode("fill:70dlu"));
            fl_filterPanel.setColumnSpec(7, ColumnSpec.decode("fill:70dlu"));
            fl_filterPanel.setColumnSpec(9, ColumnSpec.decode("fill:70dlu"));
            fl_filterPanel.setColumnSpec(11, ColumnSpec.decode("fill:70dlu"));
            fl_filterPanel.setRowSpec(1, RowSpec.decode("fill:default:grow(1.0)"));
            fl_filterPanel.setRowSpec(2, RowSpec.decode("fill:20dlu"));
            fl_filterPanel.setRowSpec(6, RowSpec.decode("3px"));
            fl_filterPanel.setRowSpec(10, RowSpec.decode("3px"));
            fl_filterPanel.setRowSpec(12, RowSpec.decode("20dlu"));
            filterPanel.setLayout(fl_filterPanel);

            filterListPanel = new JPanel();

            FormLayout fl_filterListPanel = GuiUtil.createFormLayout(5, 7);
            fl_filterListPanel.setRowSpec(10, RowSpec.decode("fill:40dlu"));
            fl_filterListPanel.setRowSpec(11, RowSpec.decode("fill:default:grow(1.0)"));
            fl_filterListPanel.setColumnSpec(2, ColumnSpec.decode("fill:default:grow(0.5)"));
            fl_filterListPanel.setColumnSpec(6, ColumnSpec.decode("20dlu"));
            fl_filterListPanel.setColumnSpec(9, ColumnSpec.decode("100dlu"));
            filterListPanel.setLayout(fl_filterListPanel);

            final JButton filterButton = new JButton(Resource.getString("OptionsDialog.nightModeColor"));
            filterButton.setEnabled(false);

            final JTextField nameField = new TextField();
            nameField.setEnabled(false);

            final JCheckBox useAsFocus = new JCheckBox(Resource.getString("OptionsDialog.focusOnly"));
            useAsFocus.setEnabled(false);

            final JCheckBox useAsRGB = new JCheckBox(Resource.getString("OptionsDialog.useRGBIcon"));
            useAsRGB.setEnabled(false);

            final JCheckBox useNameInToolbar = new JCheckBox(Resource.getString("OptionsDialog.showNameInToolbar"));
            useNameInToolbar.setEnabled(false);

            List<Filter> filters = new ArrayList<Filter>();
            // A leading null entry lets the list and every RGB combo show an empty choice. Every
            // handler that reads the selection treats null as "no filter" and returns or disables
            // its controls.
            filters.add(null);
            filters.addAll(Filter.getAvailableFilters());
            final Object[] availableFilters = filters.toArray();

            JLabel lblAvailableFilters = new JLabel(Resource.getString("OptionsDialog.availableFilters"));
            
            filterListPanel.add(lblAvailableFilters, new CellConstraints(1, 1, 7, 1));
            final JButton btnRemove = new JButton(Resource.getString("OptionsDialog.remove"));
            final JButton btnUp = new JButton(Images.UP);
            final JButton btnDown = new JButton(Images.DOWN);

            final JScrollPane scrollPane = new JScrollPane();
            filterListPanel.add(scrollPane, new CellConstraints(1, 3, 3, 9));

            final DefaultListModel dataModel = new DefaultListModel();
            for (Object o : availableFilters) {
                dataModel.addElement(o);
            }
            
            final JList list = new JList(dataModel);
            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            scrollPane.setViewportView(list);
            list.setCellRenderer(new FilterListCellRenderer());
            list.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(final ListSelectionEvent e) {
                    final Filter f = (Filter) list.getSelectedValue();
                    btnRemove.setEnabled(f != null);
                    // availableFilters is the array captured when the panel was built, null entry
                    // included. Its length does not follow later adds or removals.
                    btnUp.setEnabled(f != null && availableFilters.length > 1);
                    btnDown.setEnabled(f != null && availableFilters.length > 1);
                    filterButton.setEnabled(f != null);
                    nameField.setEnabled(f != null);
                    filterButton.setIcon(f != null ? f.getBigIcon() : null);
                    nameField.setText(f != null ? f.getName() : null);
                    useAsFocus.setEnabled(f != null);
                    useAsFocus.setSelected(f != null && f.useForFocusing());
                    useAsRGB.setEnabled(f != null);
                    useAsRGB.setSelected(f != null && f.useRGBIcon());
                    useNameInToolbar.setEnabled(f != null);
                    useNameInToolbar.setSelected(f != null && f.useNameInToolbar());
                    // This overrides the earlier enable at line 153. The colour button stays
                    // disabled while the filter uses the RGB icon, the same rule the RGB checkbox
                    // applies at line 345.
                    filterButton.setEnabled(f != null && !f.useRGBIcon());
                }
            }); 

            final JButton btnAdd = new JButton(Resource.getString("OptionsDialog.add"));
            btnAdd.setIcon(Images.ADD);
            btnAdd.addActionListener(new ActionListener() {
                public void actionPerformed(final ActionEvent e) {
                    String name = JOptionPane.showInputDialog(OptionsDialog.this,
                            Resource.getString("OptionsDialog.insertFilterName"));
                    // The emptiness and duplicate checks run on the name after replaceUglyChars,
                    // so a name that becomes empty is rejected. Duplicates are compared in that
                    // form too.
                    name = FileUtil.replaceUglyChars(name);
                    if (name == null || name.isEmpty()) {
                        JOptionPane.showMessageDialog(OptionsDialog.this, Resource
                                .getString("OptionsDialog.insertValidFilterName"));
                        return;
                    }

                    if (Filter.getAvailableFilterNames().contains(name)) {
                        JOptionPane.showMessageDialog(OptionsDialog.this, Resource
                                .getString("OptionsDialog.filterExists"));
                        return;
                    }

                    final Filter filter = new Filter(name, null, SETTINGS.showFilterPosition);
                    getSettings().getFilters().add(filter);
                    ((DefaultListModel)list.getModel()).addElement(filter);
                    filterAdded(filter);
                    
                    Action.ACTIONS.clear();
                }
            });
            filterListPanel.add(btnAdd, new CellConstraints(1, 13));

            btnRemove.setEnabled(false);
            btnRemove.setIcon(Images.REMOVE);
            btnRemove.addActionListener(new ActionListener() {
                
                public void actionPerformed(final ActionEvent e) {
                    final Filter filter = (Filter) list.getSelectedValue();
                    if (filter == null) {
                        return;
                    }
                    // At least one filter must always remain in the settings.
                    if (getSettings().getFilters().size() == 1) {
                        JOptionPane.showMessageDialog(OptionsDialog.this,
                                Resource.getString("OptionsDialog.cantRemoveFilter"),
                                Resource.getString("OptionsDialog.info"), JOptionPane.INFORMATION_MESSAGE);
                        return;
                    }
                    
                    // This is an identity check. The filter currently in use cannot be removed;
                    // the user must select another one first.
                    if (getSettings().currentFilter == filter) {
                        JOptionPane.showMessageDialog(OptionsDialog.this,
                                Resource.getString("OptionsDialog.filterIsSelected"),
                                Resource.getString("OptionsDialog.info"), JOptionPane.INFORMATION_MESSAGE);
                        return;
                    }
                    
                    final int ans = JOptionPane.showConfirmDialog(OptionsDialog.this, Resource
                            .getString("OptionsDialog.removeFilterValue", filter.getName()),
                            Resource.getString("OptionsDialog.pleaseConfirm"), JOptionPane.OK_CANCEL_OPTION);
                    // Any answer other than OK, including closing the dialog, leaves the filter in
                    // place.
                    if (ans == JOptionPane.OK_OPTION) {
                        getSettings().getFilters().remove(filter);
                        ((DefaultListModel)list.getModel()).removeElement(filter);
                        filterRemoved(filter);
                    }
                }
            });
            filterListPanel.add(btnRemove, new CellConstraints(3, 13));

            btnUp.setEnabled(false);
            btnUp.setToolTipText(Resource.getString("OptionsDialog.movePosUp"));
            btnUp.addActionListener(new ActionListener() {
                public void actionPerformed(final ActionEvent e) {
                    final Filter filter = (Filter) list.getSelectedValue();
                    if (filter == null) {
                        return;
                    }
                    final int index = getSettings().getFilters().indexOf(filter);
                    // This covers both -1 (the filter is not in the settings list) and 0 (it is
                    // already at the top).
                    if (index <= 0) {
                        return;
                    }
                    Collections.swap(getSettings().getFilters(), index, index - 1);
                    
                    // Clearing the model drops the selection, which fires the selection listener
                    // with null and disables the editing controls. The reselect below turns them
                    // back on, and the two lines after it then set the arrow buttons for the new
                    // position.
                    dataModel.clear();
                    // The model is rebuilt only from the settings list, so its order mirrors that
                    // list after the swap. The leading null added when the panel was built is not
                    // part of this rebuild.
                    for (Filter f : getSettings().getFilters()) {
                        dataModel.addElement(f);
                    }
                    list.setSelectedValue(filter, true);

                    // The filter now sits at index - 1. Example: moving from 2 to 1 keeps Up
                    // enabled; moving from 1 to 0 disables it.
                    btnUp.setEnabled((index - 1) != 0);
                    btnDown.setEnabled(true);
                }
            });
            filterListPanel.add(btnUp, new CellConstraints(5, 3, 1, 5));

            btnDown.setEnabled(false);
            btnDown.setToolTipText(Resource.getString("OptionsDialog.movePosDown"));
            btnDown.addActionListener(new ActionListener() {
                public void actionPerformed(final ActionEvent e) {
                    final Filter filter = (Filter) list.getSelectedValue();
                    if (filter == null) {
                        return;
                    }
                    final int index = getSettings().getFilters().indexOf(filter);
                    // There is no move when the filter is missing or already last.
                    if (index == -1 || index == getSettings().getFilters().size() - 1) {
                        return;
                    }
                    Collections.swap(getSettings().getFilters(), index, index + 1);
                    
                    dataModel.clear();
                    for (Filter f : getSettings().getFilters()) {
                        dataModel.addElement(f);
                    }
                    list.setSelectedValue(filter, true);
                    
                    // The filter now sits at index + 1. Example: with 4 filters, moving from 2 to
                    // 3 reaches the last slot (size - 1 = 3), so Down is disabled.
                    btnDown.setEnabled((index + 1) != (getSettings().getFilters().size() - 1));
                    btnUp.setEnabled(true);
                }
            });
            filterListPanel.add(btnDown, new CellConstraints(5, 9, 1, 2));

            final JLabel label = new JLabel(Resource.getString("OptionsDialog.name"));
            filterListPanel.add(label, new CellConstraints(7, 3));

            filterListPanel.add(nameField, new CellConstraints(9, 3));
            nameField.setColumns(10);
            nameField.addKeyListener(new KeyListener() {
                public void keyTyped(final KeyEvent e) {}

                public void keyReleased(final KeyEvent e) {
                    // The filter is renamed on every key release. A name that is empty after
                    // replacing characters is ignored, so the filter keeps its last non-empty
                    // name.
                    final String name = FileUtil.replaceUglyChars(nameField.getText());
                    if (list.getSelectedValue() != null && StringUtil.notEmpty(name)) {
                        ((Filter) list.getSelectedValue()).setName(name);
                    }
                }

                public void keyPressed(final KeyEvent e) {}
            });

            
            filterButton.addActionListener(new ActionListener() {
                public void actionPerformed(final ActionEvent e) {
                    final Filter f = (Filter) list.getSelectedValue();
                    if (f == null) {
                        return;
                    }
                    // The colour is applied to the filter on every change in the chooser, not only
                    // when the dialog closes. The button icon and the live view's filter buttons
                    // are refreshed each time.
                    final JColorChooser colorChooser = new JColorChooser(f.getColor());
                    ColorSelectionModel model = colorChooser.getSelectionModel();
                    ChangeListener changeListener = new ChangeListener() {
                        public void stateChanged(ChangeEvent changeEvent) {
                            f.updateColor(colorChooser.getColor());
                            filterButton.setIcon(f.getBigIcon());
                            filterPanel.updateUI();
                            owner.getLiveView().updateFilterButtons();
                        }
                    };
                    model.addChangeListener(changeListener);
                    
                    // The dialog is modal, so setVisible blocks until it is closed. No OK or
                    // cancel listeners are passed; the change listener above is what updates the
                    // filter.
                    JDialog dialog = JColorChooser.createDialog(layoutPanel, "Choose a color", true, colorChooser, null, null);
                    dialog.setVisible(true);
                }
            });
            filterListPanel.add(filterButton, new CellConstraints(7, 11, 3, 1));

            useAsFocus.addActionListener(new ActionListener() {
                public void actionPerformed(final ActionEvent e) {
                    final Filter f = (Filter) list.getSelectedValue();
                    if (f != null) {
                        f.useForFocusing(useAsFocus.isSelected());
                        filterButton.setIcon(f.getBigIcon());
                        filterPanel.repaint();
                        owner.getLiveView().updateFilterButtons();
                    }
                }
            });
            filterListPanel.add(useAsFocus, new CellConstraints(7, 5, 3, 1));

            useAsRGB.addActionListener(new ActionListener() {
                public void actionPerformed(final ActionEvent e) {
                    final Filter f = (Filter) list.getSelectedValue();
                    if (f != null) {
                        f.useRGBIcon(useAsRGB.isSelected());
                        filterButton.setIcon(f.getBigIcon());
                        // An RGB icon replaces the custom colour, so the colour button is disabled
                        // while this box is ticked.
                        filterButton.setEnabled(!useAsRGB.isSelected());
                        filterPanel.repaint();
                        owner.getLiveView().updateFilterButtons();
                    }
                }
            });
            filterListPanel.add(useAsRGB, new CellConstraints(7, 7, 3, 1));

            useNameInToolbar.addActionListener(new ActionListener() {
                public void actionPerformed(final ActionEvent e) {
                    final Filter f = (Filter) list.getSelectedValue();
                    if (f != null) {
                        f.useNameInToolbar(useNameInToolbar.isSelected());
                        owner.getLiveView().toolbarActionsChanged(true);
                        owner.getLiveView().toolbarActionsChanged(false);
                    }
                }
            });
            filterListPanel.add(useNameInToolbar, new CellConstraints(7, 9, 3, 1));

            // End of filter list

            // RGB sequence
            filterPanel.add(filterListPanel, new CellConstraints(1, 1, 9, 1));
            chckbxRgbSequence = new JCheckBox(Resource.getString("OptionsDialog.useRGBSequence"));
            filterPanel.add(chckbxRgbSequence, new CellConstraints(1, 3, 3, 1));
            chckbxRgbSequence.setSelected(SETTINGS.useRgbSequence);

            JLabel lblStartdelay = new JLabel(Resource.getString("OptionsDialog.delayBetween"));
            filterPanel.add(lblStartdelay, new CellConstraints(3, 3, 5, 1, CellConstraints.RIGHT,
                    CellConstraints.CENTER));

            final JComboBox rgbDelayCombo = new JComboBox(Filter.RGB_DELAYS);
            filterPanel.add(rgbDelayCombo, new CellConstraints(9, 3));
            rgbDelayCombo.setEnabled(SETTINGS.useRgbSequence);
            // The stored delay is selected before the item listener is attached at line 437.
            // Building the panel therefore does not write rgbDelay back.
            rgbDelayCombo.setSelectedItem(Filter.getCurrentRGBDelayString());

            // Slots #1 to #5 fill the odd columns of the upper row; the combos sit two rows below
            // their labels.
            filterPanel.add(new JLabel("#1"), new CellConstraints(1, 5));
            filterPanel.add(new JLabel("#2"), new CellConstraints(3, 5));
            filterPanel.add(new JLabel("#3"), new CellConstraints(5, 5));
            filterPanel.add(new JLabel("#4"), new CellConstraints(7, 5));
            filterPanel.add(new JLabel("#5"), new CellConstraints(9, 5));

            // Slots #6 to #10 repeat the same columns in the lower row.
            filterPanel.add(new JLabel("#6"), new CellConstraints(1, 9));
            filterPanel.add(new JLabel("#7"), new CellConstraints(3, 9));
            filterPanel.add(new JLabel("#8"), new CellConstraints(5, 9));
            filterPanel.add(new JLabel("#9"), new CellConstraints(7, 9));
            filterPanel.add(new JLabel("#10"), new CellConstraints(9, 9));

            rgb1ComboBox = new JComboBox(availableFilters);
            initAndAddRGBCombo(rgb1ComboBox, 0, new CellConstraints(1, 7));

            rgb2comboBox = new JComboBox(availableFilters);
            initAndAddRGBCombo(rgb2comboBox, 1, new CellConstraints(3, 7));

            rgb3ComboBox = new JComboBox(availableFilters);
            initAndAddRGBCombo(rgb3ComboBox, 2, new CellConstraints(5, 7));

            rgb4ComboBox = new JComboBox(availableFilters);
            initAndAddRGBCombo(rgb4ComboBox, 3, new CellConstraints(7, 7));

            rgb5ComboBox = new JComboBox(availableFilters);
            initAndAddRGBCombo(rgb5ComboBox, 4, new CellConstraints(9, 7));

            rgb6ComboBox = new JComboBox(availableFilters);
            initAndAddRGBCombo(rgb6ComboBox, 5, new CellConstraints(1, 11));

            rgb7ComboBox = new JComboBox(availableFilters);
            initAndAddRGBCombo(rgb7ComboBox, 6, new CellConstraints(3, 11));

            rgb8ComboBox = new JComboBox(availableFilters);
            initAndAddRGBCombo(rgb8ComboBox, 7, new CellConstraints(5, 11));

            rgb9ComboBox = new JComboBox(availableFilters);
            initAndAddRGBCombo(rgb9ComboBox, 8, new CellConstraints(7, 11));
            
            rgb10ComboBox = new JComboBox(availableFilters);
            initAndAddRGBCombo(rgb10ComboBox, 9, new CellConstraints(9, 11));

            final JCheckBox chckbxResetSequence = new JCheckBox(Resource
                    .getString("OptionsDialog.resetFilterAtEnd"));
            // The reset checkbox spans the full width of the panel, below both rows of RGB slots.
            filterPanel.add(chckbxResetSequence, new CellConstraints(1, 13, 12, 1));
            chckbxResetSequence.setSelected(SETTINGS.resetRGBSequence);
            // The reset option is only editable while the RGB sequence is enabled. Its enabled
            // state is kept in step by the sequence checkbox listener.
            chckbxResetSequence.setEnabled(getSettings().useRgbSequence);
            chckbxResetSequence.addActionListener(new ActionListener() {
                public void actionPerformed(final ActionEvent e) {
                    getSettings().resetRGBSequence = chckbxResetSequence.isSelected();
                }
            });

            // This array is filled only after all ten combos exist. Element 0 is slot #1 and
            // element 9 is slot #10. The listener below and the call at line 461 depend on it
            // being set.
            rgbComboBoxes = new JComboBox[] { rgb1ComboBox, rgb2comboBox, rgb3ComboBox, rgb4ComboBox,
                    rgb5ComboBox, rgb6ComboBox, rgb7ComboBox, rgb8ComboBox, rgb9ComboBox, rgb10ComboBox };
            // The delay entries map to settings values as follows. RGB_DELAY_UNUSED becomes -1,
            // RGB_DELAY_DIRECTLY becomes 0 and RGB_DELAY_WAIT becomes -2. Any other entry must be
            // digits once every "s" is removed: "5s" is stored as 5, and anything else throws
            // NumberFormatException. A selection change fires for both the deselected and the
            // selected item, so the same value is written twice.
            rgbDelayCombo.addItemListener(new ItemListener() {
                public void itemStateChanged(final ItemEvent e) {
                    final String delay = (String) rgbDelayCombo.getSelectedItem();
                    if (delay.equals(Filter.RGB_DELAY_UNUSED)) {
                        SETTINGS.rgbDelay = -1;
                    } else if (delay.equals(Filter.RGB_DELAY_DIRECTLY)) {
                        SETTINGS.rgbDelay = 0;
                    } else if (delay.equals(Filter.RGB_DELAY_WAIT)) {
                        SETTINGS.rgbDelay = -2;
                    } else {
                        final int delayValue = Integer.parseInt(delay.replaceAll("s", ""));
                        SETTINGS.rgbDelay = delayValue;
                    }
                }
            });

            chckbxRgbSequence.addActionListener(new ActionListener() {
                public void actionPerformed(final ActionEvent e) {
                    rgbDelayCombo.setEnabled(chckbxRgbSequence.isSelected());
                    getSettings().useRgbSequence = chckbxRgbSequence.isSelected();
                    chckbxResetSequence.setEnabled(chckbxRgbSequence.isSelected());
                    // The RGB combos follow the checkbox here. Before this they take their enabled
                    // state from useRgbSequence when they are built.
                    updateEnablements(rgbComboBoxes);
                }
            });
            updateEnablements(rgbComboBoxes);

        }
        return filterPanel;
    }

    /**
     * Wires one RGB sequence slot. pos is the zero-based slot index (0 to 9), and it is used both
     * to read the stored filter and to report changes.
     */
    private void initAndAddRGBCombo(final JComboBox cb, final int pos, final CellConstraints cc) {
        cb.setEnabled(SETTINGS.useRgbSequence);
        initFilterCombo(cb);
        // The stored filter is selected before the item listener is added, so building the combo
        // does not call rgbFilterChanged.
        cb.setSelectedItem(Filter.getRGBFilter(pos));
        // This shows up to 15 filters before the popup scrolls.
        cb.setMaximumRowCount(15);
        cb.addItemListener(new ItemListener() {
            public void itemStateChanged(final ItemEvent e) {
                rgbFilterChanged(cb, pos);
            }
        });
        
        filterPanel.add(cb, cc);
    }

    private void initFilterCombo(final JComboBox box) {
        box.setRenderer(new FilterComboBoxRenderer(box));
        box.setFont(new Font("Tahoma", Font.BOLD, 10));
    }
    
}
