package de.lanlenix.firecapture.gui;

import com.fazecast.jSerialComm.SerialPort;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.common.Filter;
import de.lanlenix.firecapture.filterwheel.FilterWheel;
import de.lanlenix.firecapture.filterwheel.FilterWheelHelper;
import de.lanlenix.firecapture.gui.widgets.FilterWheelComboBoxRenderer;
import de.lanlenix.firecapture.gui.widgets.Slider;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.GuiUtil;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Options dialog. The filter wheel panel maps ten combo boxes to wheel positions 0 to 9 and stores
 * changes in the shared SystemSettings.
 */
public class OptionsDialog extends JDialog {

    private static final Border EMPTY_BORDER = BorderFactory.createEmptyBorder(20, 20, 20, 20);
    private static final SystemSettings SETTINGS = SystemSettings.getCurrent();

    private FireCapture owner;

    private JComboBox wheelInterfaceComboBox;
    /**
     * fw1 to fw10 stand for wheel positions 0 to 9 in the calls to getWheelFilter and
     * fwFilterChanged.
     */
    private JComboBox fw1ComboBox;
    private JComboBox fw2ComboBox;
    private JComboBox fw3ComboBox;
    private JComboBox fw4ComboBox;
    private JComboBox fw5ComboBox;
    private JComboBox fw6ComboBox;
    private JComboBox fw7ComboBox;
    private JComboBox fw8ComboBox;
    private JComboBox fw9ComboBox;
    private JComboBox fw10ComboBox;

    private JComboBox[] rgbComboBoxes;
    /**
     * Holds the ten position boxes in position order; it is filled once all of them exist.
     */
    private JComboBox[] fwComboBoxes;

    private JCheckBox filterWheelCheckBox;
    private JPanel filterWheelPanel;
    private JComboBox wheelComPortComboBox;

    // Builds the filter wheel settings panel lazily on first access.
    private JPanel getFilterWheelPanel() {
        if (filterWheelPanel == null) {
            filterWheelPanel = new JPanel();
            filterWheelPanel.setBorder(EMPTY_BORDER);
            FormLayout formLayout = GuiUtil.createFormLayout(5, 8);
            // Rows 2, 8 and 12 are 10dlu spacers. Row 3 holds the initialize button, row 13 the
            // burst controls and row 15 the position checkbox.
            formLayout.setRowSpec(2, RowSpec.decode("10dlu"));
            formLayout.setRowSpec(3, RowSpec.decode("fill:30dlu"));
            formLayout.setRowSpec(4, RowSpec.decode("30dlu"));
            formLayout.setRowSpec(8, RowSpec.decode("10dlu"));
            formLayout.setRowSpec(12, RowSpec.decode("10dlu"));

            // Odd columns 1 to 9 take the five slots per row, with equal growth so they share the
            // width evenly.
            formLayout.setColumnSpec(1, ColumnSpec.decode("fill:default:grow(0.2)"));
            formLayout.setColumnSpec(3, ColumnSpec.decode("fill:default:grow(0.2)"));
            formLayout.setColumnSpec(5, ColumnSpec.decode("fill:default:grow(0.2)"));
            formLayout.setColumnSpec(7, ColumnSpec.decode("fill:default:grow(0.2)"));
            formLayout.setColumnSpec(9, ColumnSpec.decode("fill:default:grow(0.2)"));
            filterWheelPanel.setLayout(formLayout);
            CellConstraints cc = new CellConstraints();

            List<Filter> filterList = new ArrayList<>();
            // The leading null gives every slot an empty first entry, so a position can hold no
            // filter; fwFilterChanged then receives null for that position.
            filterList.add(null);
            filterList.addAll(Filter.getAvailableFilters());
            // The same item list backs all ten position boxes.
            Object[] filters = filterList.toArray();

            fw1ComboBox = new JComboBox<>(filters);
            fw1ComboBox.setEnabled(SETTINGS.useFilterWheel);
            initFilterCombo(fw1ComboBox);
            fw1ComboBox.setSelectedItem(Filter.getWheelFilter(0));
            fw1ComboBox.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    fwFilterChanged((Filter) fw1ComboBox.getSelectedItem(), 0);
                }
            });
            filterWheelPanel.add(fw1ComboBox, cc.xy(1, 7));

            fw2ComboBox = new JComboBox<>(filters);
            fw2ComboBox.setEnabled(SETTINGS.useFilterWheel);
            initFilterCombo(fw2ComboBox);
            fw2ComboBox.setSelectedItem(Filter.getWheelFilter(1));

            fw2ComboBox.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    fwFilterChanged((Filter) fw2ComboBox.getSelectedItem(), 1);
                }
            });
            filterWheelPanel.add(fw2ComboBox, cc.xy(3, 7));

            fw3ComboBox = new JComboBox<>(filters);
            fw3ComboBox.setEnabled(SETTINGS.useFilterWheel);
            initFilterCombo(fw3ComboBox);
            fw3ComboBox.setSelectedItem(Filter.getWheelFilter(2));

            fw3ComboBox.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    fwFilterChanged((Filter) fw3ComboBox.getSelectedItem(), 2);
                }
            });
            filterWheelPanel.add(fw3ComboBox, cc.xy(5, 7));

            fw4ComboBox = new JComboBox<>(filters);
            fw4ComboBox.setEnabled(SETTINGS.useFilterWheel);
            initFilterCombo(fw4ComboBox);
            fw4ComboBox.setSelectedItem(Filter.getWheelFilter(3));

            fw4ComboBox.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    fwFilterChanged((Filter) fw4ComboBox.getSelectedItem(), 3);
                }
            });
            filterWheelPanel.add(fw4ComboBox, cc.xy(7, 7));

            fw5ComboBox = new JComboBox<>(filters);
            fw5ComboBox.setEnabled(SETTINGS.useFilterWheel);
            initFilterCombo(fw5ComboBox);
            fw5ComboBox.setSelectedItem(Filter.getWheelFilter(4));

            fw5ComboBox.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    fwFilterChanged((Filter) fw5ComboBox.getSelectedItem(), 4);
                }
            });
            filterWheelPanel.add(fw5ComboBox, cc.xy(9, 7));

            fw6ComboBox = new JComboBox<>(filters);
            fw6ComboBox.setEnabled(SETTINGS.useFilterWheel);
            // Positions 6 to 10 set their selection before initFilterCombo, while positions 1 to 5
            // set it after. In every slot the selection is made before the ItemListener is added,
            // so loading the stored filter never calls fwFilterChanged.
            fw6ComboBox.setSelectedItem(Filter.getWheelFilter(5));
            initFilterCombo(fw6ComboBox);
            fw6ComboBox.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    fwFilterChanged((Filter) fw6ComboBox.getSelectedItem(), 5);
                }
            });
            filterWheelPanel.add(fw6ComboBox, cc.xy(1, 11));

            fw7ComboBox = new JComboBox<>(filters);
            fw7ComboBox.setEnabled(SETTINGS.useFilterWheel);
            fw7ComboBox.setSelectedItem(Filter.getWheelFilter(6));
            initFilterCombo(fw7ComboBox);
            fw7ComboBox.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    fwFilterChanged((Filter) fw7ComboBox.getSelectedItem(), 6);
                }
            });
            filterWheelPanel.add(fw7ComboBox, cc.xy(3, 11));

            fw8ComboBox = new JComboBox<>(filters);
            fw8ComboBox.setEnabled(SETTINGS.useFilterWheel);
            fw8ComboBox.setSelectedItem(Filter.getWheelFilter(7));
            initFilterCombo(fw8ComboBox);
            fw8ComboBox.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    fwFilterChanged((Filter) fw8ComboBox.getSelectedItem(), 7);
                }
            });
            filterWheelPanel.add(fw8ComboBox, cc.xy(5, 11));

            fw9ComboBox = new JComboBox<>(filters);
            fw9ComboBox.setEnabled(SETTINGS.useFilterWheel);
            fw9ComboBox.setSelectedItem(Filter.getWheelFilter(8));
            initFilterCombo(fw9ComboBox);
            fw9ComboBox.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    fwFilterChanged((Filter) fw9ComboBox.getSelectedItem(), 8);
                }
            });
            filterWheelPanel.add(fw9ComboBox, cc.xy(7, 11));

            fw10ComboBox = new JComboBox<>(filters);
            fw10ComboBox.setEnabled(SETTINGS.useFilterWheel);
            fw10ComboBox.setSelectedItem(Filter.getWheelFilter(9));
            initFilterCombo(fw10ComboBox);
            fw10ComboBox.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    fwFilterChanged((Filter) fw10ComboBox.getSelectedItem(), 9);
                }
            });
            filterWheelPanel.add(fw10ComboBox, cc.xy(9, 11));

            // The checkbox and initialize-button listeners read this array, so it must be set
            // before either of them can fire.
            fwComboBoxes = new JComboBox[]{
                fw1ComboBox, fw2ComboBox, fw3ComboBox, fw4ComboBox, fw5ComboBox,
                fw6ComboBox, fw7ComboBox, fw8ComboBox, fw9ComboBox, fw10ComboBox
            };

            final JLabel burstsLabel = new JLabel(Resource.getString("OptionsDialog.filterWheelTuningValue", SETTINGS.filterWheelBursts));
            // Burst controls are shown only when the wheel is on and supports tuning. Later, the
            // interface listener shows or hides them from the selected interface alone.
            burstsLabel.setVisible(SETTINGS.useFilterWheel && FilterWheelHelper.supportsBurstTuning());
            filterWheelPanel.add(burstsLabel, cc.xywh(1, 13, 5, 1));

            // The range is 1 to 100. Every slider move writes straight to the settings and
            // relabels.
            final Slider burstsSlider = new Slider(1, 100, SETTINGS.filterWheelBursts);
            burstsSlider.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent evt) {
                    SETTINGS.filterWheelBursts = burstsSlider.getValue();
                    burstsLabel.setText(Resource.getString("OptionsDialog.filterWheelTuningValue", SETTINGS.filterWheelBursts));
                }
            });
            burstsSlider.setVisible(SETTINGS.useFilterWheel && FilterWheelHelper.supportsBurstTuning());
            filterWheelPanel.add(burstsSlider, cc.xywh(5, 13, 3, 1));

            final JCheckBox showPositions = new JCheckBox(Resource.getString("OptionsDialog.showFilterPosition"));
            showPositions.setSelected(SETTINGS.showFilterPosition);
            showPositions.setEnabled(SETTINGS.useFilterWheel);
            showPositions.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    SETTINGS.showFilterPosition = showPositions.isSelected();
                    // The filter colour depends on both the wheel being on and the box being
                    // checked.
                    Filter.updateColor(SETTINGS.useFilterWheel && showPositions.isSelected());
                    // A repaint and a button refresh make the colour change visible in this panel
                    // and in the live view.
                    filterWheelPanel.repaint();
                    owner.getLiveView().updateFilterButtons();
                }
            });
            filterWheelPanel.add(showPositions, cc.xywh(1, 15, 5, 1));

            // A HashSet drops duplicate port names but gives no fixed order. With no ports found
            // the list is empty, and the selected port passed to initialization is null.
            Collection<String> portList = new HashSet<>();
            for (SerialPort port : SerialPort.getCommPorts()) {
                portList.add(port.getSystemPortName());
            }

            wheelComPortComboBox = new JComboBox<>(portList.toArray());
            // If the stored port is not in the list, the selection is left as it was.
            wheelComPortComboBox.setSelectedItem(SETTINGS.filterWheelComPort);
            wheelComPortComboBox.setEnabled(SETTINGS.useFilterWheel);

            final JButton initializeButton = new JButton(Resource.getString("OptionsDialog.initWheel"));

            wheelInterfaceComboBox = new JComboBox<>(FilterWheel.getAvailableInterfaces());
            // Without an enabled, existing wheel the combo keeps its default selection. The
            // listener below is added after this, so the initial selection does not fire it.
            if (SETTINGS.useFilterWheel && FilterWheelHelper.getWheel() != null) {
                wheelInterfaceComboBox.setSelectedItem(FilterWheelHelper.getWheel().getType());
                wheelComPortComboBox.setVisible(FilterWheelHelper.getWheel().getType().supportsCOMPort());
            }
            wheelInterfaceComboBox.setEnabled(SETTINGS.useFilterWheel);
            wheelInterfaceComboBox.setMaximumRowCount(20);
            wheelInterfaceComboBox.setRenderer(new FilterWheelComboBoxRenderer(wheelInterfaceComboBox));

            wheelInterfaceComboBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    FilterWheel interFace = (FilterWheel) wheelInterfaceComboBox.getSelectedItem();
                    // Guards against an empty selection, which would otherwise throw on
                    // supportsCOMPort.
                    if (interFace == null) {
                        return;
                    }
                    wheelComPortComboBox.setVisible(interFace.supportsCOMPort());
                    burstsLabel.setVisible(interFace.supportsBurstTuning());
                    burstsSlider.setVisible(interFace.supportsBurstTuning());
                }
            });
            filterWheelPanel.add(wheelInterfaceComboBox, cc.xyw(5, 1, 3));

            // This runs after the branch above, so the initial port visibility depends only on
            // whether ASCOM is selected, not on supportsCOMPort.
            wheelComPortComboBox.setVisible(wheelInterfaceComboBox.getSelectedItem() != FilterWheel.ASCOM);
            filterWheelPanel.add(wheelComPortComboBox, cc.xy(9, 1));

            filterWheelCheckBox = new JCheckBox(Resource.getString("OptionsDialog.motorizedWheel"));

            filterWheelCheckBox.setSelected(SETTINGS.useFilterWheel);
            filterWheelCheckBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    wheelInterfaceComboBox.setEnabled(filterWheelCheckBox.isSelected());
                    wheelComPortComboBox.setEnabled(filterWheelCheckBox.isSelected());
                    initializeButton.setEnabled(filterWheelCheckBox.isSelected());
                    SETTINGS.useFilterWheel = filterWheelCheckBox.isSelected();
                    // Unchecking resets the wheel at once. Checking only enables the controls; the
                    // wheel is set up by the initialize button.
                    if (!filterWheelCheckBox.isSelected()) {
                        resetFilterWheel();
                    }
                    // Only the position slots are refreshed here; the RGB boxes are refreshed on
                    // the failure path and at the end of panel setup.
                    updateEnablements(fwComboBoxes);
                }
            });
            filterWheelPanel.add(filterWheelCheckBox, cc.xyw(1, 1, 3));

            initializeButton.setEnabled(SETTINGS.useFilterWheel);
            initializeButton.setFont(initializeButton.getFont().deriveFont(Font.BOLD));
            initializeButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    boolean isOk = initFilterWheelInterface((FilterWheel) wheelInterfaceComboBox.getSelectedItem(),
                            (String) wheelComPortComboBox.getSelectedItem());
                    if (!isOk) {
                        wheelInterfaceComboBox.setEnabled(false);
                        wheelComPortComboBox.setEnabled(false);
                        initializeButton.setEnabled(false);
                        updateEnablements(rgbComboBoxes);
                        updateEnablements(fwComboBoxes);
                        showPositions.setEnabled(false);
                        SETTINGS.useFilterWheel = false;
                        SETTINGS.filterWheelInterface = "";
                        // setSelected does not fire the checkbox's ActionListener, so
                        // resetFilterWheel is not run on this path; this block switches off the
                        // wheel state itself.
                        filterWheelCheckBox.setSelected(false);
                        // Only a delay of -2 is replaced with 5 when initialization fails; any
                        // other delay is kept.
                        if (SETTINGS.rgbDelay == -2) {
                            SETTINGS.rgbDelay = 5;
                        }
                    } else {
                        SETTINGS.useFilterWheel = true;
                        showPositions.setEnabled(true);
                        // The port is saved only after a successful initialization.
                        SETTINGS.filterWheelComPort = (String) wheelComPortComboBox.getSelectedItem();
                    }

                    // This runs after both success and failure so the owner sees the new wheel
                    // state.
                    owner.autoguiderChanged();
                }
            });
            filterWheelPanel.add(initializeButton, cc.xyw(1, 3, 9));

            int x = 1;
            // Labels #1 to #5 sit in row 5 above the first row of slots. x steps 1, 3, 5, 7, 9 to
            // match the slot columns.
            for (int i = 1; i < 6; i++) {
                JLabel numberLabel = new JLabel("#" + i);
                filterWheelPanel.add(numberLabel, cc.xy(x, 5, CellConstraints.LEFT, CellConstraints.BOTTOM));
                x += 2;
            }

            x = 1;
            // Labels #6 to #10 sit in row 9 above the second row of slots, in the same columns.
            for (int i = 6; i < 11; i++) {
                JLabel numberLabel = new JLabel("#" + i);
                filterWheelPanel.add(numberLabel, cc.xy(x, 9, CellConstraints.LEFT, CellConstraints.BOTTOM));
                x += 2;
            }
            // This final pass syncs enablement once every control has been built.
            updateEnablements(rgbComboBoxes);
            updateEnablements(fwComboBoxes);
        }

        return filterWheelPanel;
    }
}
