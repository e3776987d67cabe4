/*
 * Builds a one-row focuser control strip: in/out buttons at two step sizes, an editable position
 * field and a drop-down options menu, all placed in a task pane registered with the owner window.
 * Button clicks go through move(), which adds backlash compensation on direction reversal before
 * asking the focuser to step. The position field is refreshed after local moves and by
 * updatePosition() callbacks, which are skipped while the field has focus. The focuser is looked
 * up from the settings on every use, so the panel follows focuser changes; a null focuser disables
 * the field and makes move() a no-op.
 */
package de.lanlenix.firecapture.gui;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.common.Filter;
import de.lanlenix.firecapture.common.Settings;
import de.lanlenix.firecapture.focuser.IFocusListener;
import de.lanlenix.firecapture.focuser.IFocuser;
import de.lanlenix.firecapture.gui.widgets.Button;
import de.lanlenix.firecapture.gui.widgets.JSplitButton;
import de.lanlenix.firecapture.gui.widgets.PopupCallback;
import de.lanlenix.firecapture.gui.widgets.TaskPane;
import de.lanlenix.firecapture.profile.FocuserSettings;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.Images;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * The visible controls live in taskPane rather than in this panel itself, and setVisible() keeps
 * the two in step.
 */
public class FocuserPanel extends FirePanel implements IFocusListener {

    private JTextField posField;
    private Button inButton1;
    private Button inButton2;
    private Button outButton1;
    private Button outButton2;

    private TaskPane taskPane;

    private JSplitButton optionsButton;

    /**
     * Null until the first move, so the first move after start-up never adds backlash; afterwards
     * it holds the direction of the last compensated move.
     */
    private Boolean lastMovedOut = null;

    public FocuserPanel(final FireCapture owner) {

        super();

        // Starts hidden and is shown only through setVisible() on this panel.
        taskPane = new TaskPane(TaskPane.PaneType.Focuser, this);
        taskPane.setVisible(false);

        // Eleven columns: fast-in, gap, in, gap, growing position field, gap, options, gap, out,
        // gap, fast-out; the cell indexes used below follow this order.
        taskPane.setLayout(new FormLayout(new ColumnSpec[] {
                FormFactory.DEFAULT_COLSPEC,
                FormFactory.MIN_COLSPEC,
                FormFactory.DEFAULT_COLSPEC,
                FormFactory.RELATED_GAP_COLSPEC,
                ColumnSpec.decode("fill:default:grow(1.0)"),
                FormFactory.RELATED_GAP_COLSPEC,
                FormFactory.DEFAULT_COLSPEC,
                FormFactory.RELATED_GAP_COLSPEC,
                FormFactory.DEFAULT_COLSPEC,
                FormFactory.MIN_COLSPEC,
                FormFactory.DEFAULT_COLSPEC,
            },
            new RowSpec[] {
                FormFactory.DEFAULT_ROWSPEC
            }));

        inButton1 = new Button(Images.FOCUS_LEFT2);
        inButton1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                move(true, false);
            }
        });
        taskPane.add(inButton1, new CellConstraints(1,1,CellConstraints.FILL, CellConstraints.FILL));

        inButton2 = new Button(Images.FOCUS_LEFT);
        inButton2.setLayout(new BorderLayout());
        inButton2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                move(false, false);
            }
        });
        taskPane.add(inButton2, new CellConstraints(3,1,CellConstraints.FILL, CellConstraints.FILL));


        posField = new JTextField();
        posField.setHorizontalAlignment(SwingConstants.CENTER);
        // Bold, four points larger than the default text field font, so the position reads easily.
        posField.setFont(posField.getFont().deriveFont(Font.BOLD, posField.getFont().getSize()+4));
        posField.addMouseWheelListener(new MouseWheelListener() {

            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                IFocuser f = getFocuser();
                // Moves relative by the raw notch count, so each wheel notch is one focuser unit,
                // with the sign of the rotation deciding direction; there is no null check on the
                // focuser here.
                f.moveBy(e.getWheelRotation());
                updatePosField();

            }

        });
        posField.addKeyListener(new KeyListener() {

            @Override
            public void keyTyped(KeyEvent e) {

            }

            @Override
            public void keyReleased(KeyEvent e) {
                // Only Enter acts, and only on release, so holding the key does not repeat the
                // move.
                if (e.getKeyChar() == '\n') {

                    // Stays -1 when the text is not an integer, so both unparsable and negative
                    // input fall through the check below and no move happens.
                    int newPos = -1;
                    try {
                        newPos = Integer.parseInt(posField.getText());
                    } catch (NumberFormatException ex) {
                    }

                    if (newPos >= 0) {
                        // Ctrl+Enter moves to the absolute position
                        if (e.isControlDown()) {
                            getFocuser().moveAbsolute(newPos);
                        } else {
                            // Plain Enter passes the number to move(), which the focuser
                            // interprets itself, unlike the explicit absolute move above.
                            getFocuser().move(newPos);
                        }
                    }

                    e.consume();
                    // Moving focus out of the field lets updatePosition() write incoming positions
                    // into it again.
                    posField.transferFocus ();

                }

            }

            @Override
            public void keyPressed(KeyEvent e) {

            }
        });
        taskPane.add(posField, new CellConstraints(5,1));


        // Has no text and always opens its menu; the menu items are built fresh in the callback
        // each time it pops up.
        optionsButton = new JSplitButton("", Images.SETTINGS);
        optionsButton.setAlwaysDropDown(true);
        optionsButton.setPopupCallback(new PopupCallback() {

            @Override
            public void createPopup(JPopupMenu menu) {
                JMenuItem loadPositions = new JMenuItem(Resource.getString("FocuserPanel.loadPositions"), Images.LOAD);
                loadPositions.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if (FocuserSettings.loadSettings()) {
                            // The camera panel is refreshed only when loading reports success.
                            owner.getCamPanel().updateFocuserSettings();
                        }
                    }
                });
                JMenuItem savePositions = new JMenuItem(Resource.getString("FocuserPanel.savePositions"), Images.SAVE);
                savePositions.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        FocuserSettings.saveSettings();
                    }
                });

                JMenuItem saveCurrentPos = new JMenuItem(Resource.getString("FocuserPanel.savePosition"), Images.BACKUP);
                saveCurrentPos.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Stores the focuser's position-to-save on the currently selected filter
                        // only.
                        SystemSettings.getCurrent().currentFilter.setFocusPos(SystemSettings.getCurrent().getFocuser().getPosToSave());
                    }
                });

                JMenuItem saveCurrentPosToAll = new JMenuItem(Resource.getString("FocuserPanel.savePositionToAll"), Images.BACKUP);
                saveCurrentPosToAll.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Reads the position once and writes the same value to every configured
                        // filter, then refreshes the options dialog so its focuser widgets show
                        // the new values.
                        long pos = SystemSettings.getCurrent().getFocuser().getPosToSave();
                        List<Filter> filters = SystemSettings.getCurrent().getFilters();
                        for (Filter filter : filters) {
                            filter.setFocusPos(pos);
                        }
                        OptionsDialog.getInstance().updateFocuserWidgets();
                    }
                });
                JMenuItem openAscomSettings = new JMenuItem(Resource.getString("FocuserPanel.openASCOM"), Images.SETTINGS);
                openAscomSettings.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        SystemSettings.getCurrent().getFocuser().setupDialog();
                    }
                });

                JMenuItem openSettings = new JMenuItem(Resource.getString("FocuserPanel.openSettings"), Images.SETTINGS);
                openSettings.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        OptionsDialog.open(Settings.Focuser);
                    }
                });

                menu.add(loadPositions);
                menu.add(savePositions);
                menu.addSeparator();
                menu.add(saveCurrentPos);
                menu.add(saveCurrentPosToAll);
                menu.addSeparator();
                menu.add(openAscomSettings);
                menu.add(openSettings);
            }
        });
        taskPane.add(optionsButton, new CellConstraints(7,1,CellConstraints.FILL, CellConstraints.FILL));

        outButton1 = new Button(Images.FOCUS_RIGHT);
        outButton1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                move(false, true);
            }
        });
        taskPane.add(outButton1, new CellConstraints(9,1,CellConstraints.FILL, CellConstraints.FILL));

        outButton2 = new Button(Images.FOCUS_RIGHT2);
        outButton2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                move(true, true);
            }
        });
        taskPane.add(outButton2, new CellConstraints(11,1,CellConstraints.FILL, CellConstraints.FILL));

        owner.registerTaskPane(taskPane);

        // Sets the initial tooltips and the position field's enabled state from the current
        // settings.
        stepSizeChanged();
        useRelativePositionChanged();
    }

    /**
     * Steps the focuser by the fast or normal step size, inward for negative and outward for
     * positive, then shows the new position; returns silently when no focuser is selected.
     */
    public void move(boolean fast, boolean out) {
        if (getFocuser() == null) return;
        if (lastMovedOut == null) lastMovedOut = out;

        // add backlash compensation when the direction changes
        int backlash = 0;
        // Compensation applies only when a positive backlash is configured and the direction
        // differs from the last recorded one. Example: step 20, backlash 5, last move out, now
        // moving in gives moveBy(-(20 + 5)) = -25; a second inward move gives -20.
        if (settings.focuserBacklash > 0) {
            if (lastMovedOut != out) {
                lastMovedOut = out;
                backlash = settings.focuserBacklash;
            }
        }

        int step = fast ? settings.focuserStepFast : settings.focuserStep;
        getFocuser().moveBy((step + backlash) * (out ? 1 : -1));
        updatePosField();

    }


    protected void updatePosField() {
        // Shows an empty field when no focuser is selected.
        posField.setText(settings.getFocuser() != null ? String.valueOf(settings.getFocuser().getPos()) : "");
    }

    /**
     * Called when the selected focuser changes; refreshes both the shown position and whether the
     * field can be edited.
     */
    public void focuserChanged() {
        updatePosField();
        useRelativePositionChanged();
    }

    /**
     * Listener callback with the focuser's current position; the update is dropped while the field
     * has focus so it does not overwrite a number the user is typing.
     */
    @Override
    public void updatePosition(long pos) {
        if (!posField.hasFocus()) {
            posField.setText(String.valueOf(pos));
        }
    }

    @Override
    public void stepSizeChanged() {

        // Tooltips show the step each button moves by: the outer buttons use the fast step and the
        // inner ones use the normal step, matching the move() calls wired to them.
        inButton1.setToolTipText(Resource.getString("FocuserPanel.moveIn", settings.focuserStepFast));
        inButton2.setToolTipText(Resource.getString("FocuserPanel.moveIn", settings.focuserStep));
        outButton1.setToolTipText(Resource.getString("FocuserPanel.moveOut", settings.focuserStep));
        outButton2.setToolTipText(Resource.getString("FocuserPanel.moveOut", settings.focuserStepFast));

    }

    /**
     * The field is editable and enabled exactly when a focuser is available.
     */
    public void useRelativePositionChanged() {
        posField.setEditable(getFocuser() != null);
        posField.setEnabled(getFocuser() != null);
    }

    /**
     * Looked up on each call rather than cached, so a focuser swapped in the settings is used
     * right away.
     */
    private IFocuser getFocuser() {
        return settings.getFocuser();
    }


    @Override
    public void setVisible(boolean aFlag) {
        // Propagates visibility to the task pane that holds the actual controls.
        super.setVisible(aFlag);
        taskPane.setVisible(aFlag);
    }

    /**
     * Only the position field's text colour is changed, white in night mode and black otherwise;
     * the passed background colour is not used.
     */
    public void updateBackgroundColor(Color bg) {
        posField.setForeground(GuiUtil.useNightMode() ? Color.WHITE : Color.BLACK);
    }

}
