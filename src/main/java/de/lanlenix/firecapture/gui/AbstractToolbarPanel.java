/*
 * Builds a toolbar of split buttons from configured actions and keeps each button in step with a
 * matching checkbox in the options panel or options dialog, so the two controls show the same
 * enabled, selected and visible state. Subclasses lay out the panel in initGUI and pick the
 * buttons in createButtons, usually through createButton; createButton builds the widget,
 * createAction links it to its checkbox and records it in itemMap, and initButton styles it.
 * itemMap is the state shared by the lookup and update methods, which all walk its keys. Capture
 * start, pause and stop events switch the transport buttons on and off. Popup side menus built in
 * createPopupMenu write the user's choices straight into the settings objects.
 */
package de.lanlenix.firecapture.gui;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import de.lanlenix.firecam.ICaptureListener;
import de.lanlenix.firecam.IFireCam;
import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.common.Action;
import de.lanlenix.firecapture.common.Action.Command;
import de.lanlenix.firecapture.common.Settings;
import de.lanlenix.firecapture.gui.widgets.ISplitButton;
import de.lanlenix.firecapture.gui.widgets.JSplitButton;
import de.lanlenix.firecapture.gui.widgets.JSplitCheckBoxMenuItem;
import de.lanlenix.firecapture.gui.widgets.PopupCallback;
import de.lanlenix.firecapture.gui.widgets.PopupGroup;
import de.lanlenix.firecapture.gui.widgets.Slider;
import de.lanlenix.firecapture.image.DarkFrame;
import de.lanlenix.firecapture.image.FlatField;
import de.lanlenix.firecapture.preprocessing.IFocusHelper;
import de.lanlenix.firecapture.profile.AutoAlign;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.Debayer;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.ImageUtil;
import de.lanlenix.firecapture.util.Images;
import de.lanlenix.firecapture.util.SoundUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Base for the toolbar panels; as a capture listener it also gets the capture start, pause and
 * stop callbacks that switch button enablement.
 */
@SuppressWarnings("serial")
public abstract class AbstractToolbarPanel extends FirePanel implements ICaptureListener {
    
    /**
     * Maps each button made by createButton to the checkbox it mirrors, or to null when its
     * command has none; findButton and the bulk update methods depend on every created button
     * being a key here.
     */
    protected HashMap<ISplitButton, JCheckBox> itemMap = new HashMap<>();

    /**
     * Options panel whose checkboxes most toolbar buttons mirror; it is taken from fc in the
     * constructor.
     */
    protected OptionsPanel				optionsPanel;
    /**
     * Preview window whose live view the focus popup retriggers after a setting change.
     */
    protected PreviewWindow				owner;
    /**
     * Application object used to reach the options and camera panels and to report autoguider
     * changes.
     */
    protected FireCapture				fc;
    /**
     * Built lazily by getAddButton and then reused, so repeated calls return the same widget.
     */
    protected ISplitButton                      addActionButton;
    
    protected JPopupMenu menu = new JPopupMenu();
    
    /**
     * Fields are assigned before initGUI and createButtons because those overrides use
     * optionsPanel, owner and fc. Both run inside this superclass constructor, before any subclass
     * field initializers, so overrides see subclass fields at their default values.
     */
    public AbstractToolbarPanel(PreviewWindow owner, FireCapture fc, IFireCam capture) {
        this.optionsPanel = fc.getOptionsPanel();
        this.owner        = owner;
        this.fc           = fc;
        // Registers this panel with the capture object in the capture field, which is what makes
        // captureStarted, capturePaused and captureStoped reach it.
        this.capture.addCaptureListener(this);
        
        // Layout must exist before buttons are created and added to it.
        initGUI();
        createButtons();
    }

    /**
     * Set up the panel
     */
    protected abstract void initGUI();
    
    /**
     * Create buttons from the user's selection
     */
    protected abstract void createButtons();
    
    /**
     * Button to trigger the adding of a new toolbar action button
     */
    protected ISplitButton getAddButton() {
        // Creates the add button only on first use; later calls skip all setup and return the
        // cached instance.
        if (addActionButton == null) {
            // The text "+" is shown at a 22 point font and no icon is passed.
            addActionButton = new JSplitButton("+", null);
            addActionButton.setBorderPainted(false);
            addActionButton.setContentAreaFilled(false);
            // A split width of zero leaves no separate arrow area on the button.
            addActionButton.setSplitWidth(0);
            ((AbstractButton) addActionButton).setName("addAction");
            ((AbstractButton) addActionButton).setFont(((AbstractButton) addActionButton).getFont().deriveFont(22.0f));
            addActionButton.setAlwaysDropDown(true);
            ((AbstractButton) addActionButton).setFocusable(false);
            addActionButton.setIconTextGap(0);
            ((AbstractButton) addActionButton).setBorder(null);
            // A click asks the options dialog to add a toolbar action for this panel.
            addActionButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent arg0) {
                    addNewAction();
                }
            });
            // Subclass styling is applied last so it can override the defaults set above.
            initButton(addActionButton);
        }
        return addActionButton;
    }
    
    /**
     * Triggers the options dialog for adding a new action
     */
    protected void addNewAction() {
        // The flag tells the dialog whether this panel is the vertical toolbar, so the new action
        // is added to that toolbar's list and not to the other one.
        OptionsDialog.getInstance().addToolbarAction(this instanceof ToolbarVerticalPanel);
    }
    
    /**
     * Removes an action from the selection
     * 
     * @param myAction
     */
    protected void removeAction(Action myAction) {
        // Uses the same vertical-or-not flag as addNewAction, so the action is removed from the
        // matching toolbar list.
        OptionsDialog.getInstance().removeToolbarAction(myAction, this instanceof ToolbarVerticalPanel);
    }
    
    /**
     * Creates a button for an action
     * 
     * @param action
     */
    protected ISplitButton createButton(final Action action) {
        ISplitButton button;
        // Decided once here, then used both for the drop-down flag and for whether a popup
        // callback is installed.
        boolean usePopup = usePopup(action.command);
        
        // Commands flagged as buttons get a JSplitButton with text and icon; all others become a
        // JSplitCheckBoxMenuItem with only the command icon.
        if (action.command.isButton()) {
            button = new JSplitButton(getButtonText(action), action.getIcon());
            button.setBorderPainted(false);
            button.setContentAreaFilled(false);
            // Only CENTER_PLANET gets a split area, scaled by the icon size factor; for example a
            // factor of 1.5 gives (int)(20.0 * 1.5) = 30 pixels, while every other button gets 0.
            button.setSplitWidth(action.command == Command.CENTER_PLANET ? (int)(20. * settings.iconSizeFactor) : 0);
            // The always-drop-down flag is the inverse of usePopup, so it is false exactly when a
            // popup callback is installed below.
            button.setAlwaysDropDown(!usePopup);
            button.setIconTextGap(0);
            // On the vertical toolbar the filter name is placed under the icon and centred.
            if (action.command == Command.FILTER && isVerticalToolbar()) {
                ((JSplitButton)button).setHorizontalTextPosition(SwingConstants.CENTER);
                ((JSplitButton)button).setVerticalTextPosition(SwingConstants.BOTTOM);
            }
            ((AbstractButton) button).setBorder(null);
            // Every button-type action runs its command on click, with a null argument.
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    action.processCommand(null);
                }
            });
            // The callback is handed a menu to fill each time the popup is requested, so
            // createPopupMenu reads the current settings at that moment.
            if (usePopup) {
                button.setPopupCallback(new PopupCallback() {
                    @Override
                    public void createPopup(JPopupMenu menu) {
                        createPopupMenu(action, menu);
                    }
                });
            }
            // Passing a null listener adds nothing, because connect only registers a non-null one.
            connect(button, null);
        } else {
            // Checkbox-style items always get a split area of 20 pixels times the icon size
            // factor, truncated to int; a factor of 1.25 gives 25.
            button = new JSplitCheckBoxMenuItem(action.command.getIcon());
            // Unlike button-type actions, no processCommand listener is added here; the click
            // handling for these items comes only from createAction.
            button.setSplitWidth((int)(20. * settings.iconSizeFactor));
            if (usePopup) {
                button.setPopupCallback(new PopupCallback() {
                    @Override
                    public void createPopup(JPopupMenu menu) {
                        createPopupMenu(action, menu);
                    }
                });
            }
        }
        
        // Links the button to its checkbox and records it in itemMap; without this, findButton,
        // optionsChanged and the capture callbacks would not see the button.
        createAction(button, action);
        
        // The tooltip, stored action and name are set after createAction, so the name comes from
        // the command and the tooltip from the action's own text.
        button.setToolTipText(action.toString());
        button.setMyAction(action);
        button.setName(action.command.toString());
        
        // Subclass styling runs last, after all listeners and state are in place.
        initButton(button);
        
        return button;
    }
    
    /**
     * Configure ISplitButton properties
     * @param button
     */
    protected abstract void initButton(ISplitButton button);
    
    /**
     * Returns the button text, if the action should show
     * @param command
     */
    protected String getButtonText(Action.Command command) {
        // Only the five zoom commands have text: ZOOM_1 to ZOOM_5 read entries 0 to 4 of the
        // current zoom value list. If entry 1 is 100, ZOOM_2 shows "100%".
        switch (command) {
        case ZOOM_1: return SystemSettings.getCurrent().getZoomValues().get(0) + "%";
        case ZOOM_2: return SystemSettings.getCurrent().getZoomValues().get(1) + "%";
        case ZOOM_3: return SystemSettings.getCurrent().getZoomValues().get(2) + "%";
        case ZOOM_4: return SystemSettings.getCurrent().getZoomValues().get(3) + "%";
        case ZOOM_5: return SystemSettings.getCurrent().getZoomValues().get(4) + "%";
        // All other commands return null, which means the button shows no text.
        default: return null;
        }
    }
    
    /**
     * Returns the button text, if the action should show
     * @param action
     */
    protected String getButtonText(Action action) {
        // Zoom text takes priority; only when it is null are the action-specific cases checked.
        String text = getButtonText(action.command);
        if (text != null) {
            return text;
        }
        // For a filter, the text is the filter name when the action asks to show it, otherwise an
        // empty text, which shows nothing on the button but is not null.
        if (action.command == Command.FILTER) {
            return action.showFilterNameInToolbar() ? action.filter : "";
        }
        // Any other action has no button text.
        return null;
    }

    /**
     * Lists the commands that get a side popup menu; each listed command has a branch in
     * createPopupMenu, or a settings page, that fills it.
     */
    protected boolean usePopup(Command command) {
        switch (command) {
        case REMOTE_MASK:
        case AUTOGUIDE:
        case ADC:
        case DARK: case FLAT:
        case SPEAKER: case SNAPSHOT: 
        case AUTO_CENTER_PLANET: case RETICLE:
        case FOCUS: case ALIGN: case HISTO: case DEBAYER:
            return true;
        default:
            return false;
        }
    }

    /**
     * Returns the checkbox according to the command
     * 
     * @param command
     */
    protected JCheckBox getCheckbox(Command command) {
        // Maps a command to the checkbox that holds its on/off state; most live on the options
        // panel, while TIMESTAMP, ADC and REMOTE_MASK come from the options dialog singleton.
        switch (command) {
        case ALIGN:
            return optionsPanel.chckbxStabilizer;
        case AUTOGUIDE:
            return optionsPanel.chckbxAutoguide;
        case HISTO:
            return optionsPanel.chckbxShowHistogramm;
        case DARK:
            return optionsPanel.chckbxDarkframe;
        case FLAT:
            return optionsPanel.chckbxFlatField;
        case RETICLE:
            return optionsPanel.chckbxCrosshairs;
        case FOCUS:
            return optionsPanel.chckbxFocushelp;
        case DEBAYER:
            return optionsPanel.chckbxDebayer;
        case FLIPX:
            return optionsPanel.chckbxFlipX;
        case FLIPY:
            return optionsPanel.chckbxFlipY;
        case INVERT:
            return optionsPanel.invertCheckBox;
        case CUTOUT:
            return optionsPanel.chckbxCutout;
        case EPHEM:
            return optionsPanel.chckbxShowObjectInfo;
        case TIMESTAMP:
            return OptionsDialog.getInstance().getChckbxTimestamp();
        // SPEAKER has no checkbox and falls through to null, so createAction handles it through
        // SoundUtils instead.
        case SPEAKER:
            break;
        case ADC:
            return OptionsDialog.getInstance().getChckbxCalculateRGBCentres();
        case REMOTE_MASK:
            return OptionsDialog.getInstance().getRemoteMaskCheckBox();
        default:
            break;
        }
        // A null result means the button keeps its own state and is skipped by updateEnablement
        // and by optionsChanged.
        return null;
    }
    
    /**
     * Configure an action item and register action handlers
     * @param action
     */
    protected void createAction(final ISplitButton button, final Action action) {
        // The lookup result is stored in itemMap even when null, so every button passed through
        // here becomes findable by command.
        final JCheckBox checkBox = getCheckbox(action.command);
        itemMap.put(button, checkBox);
        if (checkBox != null) {
            // Initial state is copied from the checkbox so the button starts out matching it.
            updateEnablement(button, checkBox);
            
            // Clicking the button clicks the checkbox, which toggles it and runs the checkbox's
            // own listeners, so the option logic lives in one place.
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    checkBox.doClick();
                }
            });
            
        } else if (action.command == Command.SPEAKER) {
            
            // The speaker button starts selected when sound is on, and each click toggles the
            // global sound flag.
            button.setSelected(SoundUtils.ON);
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    SoundUtils.toggleSounding();
                }
            });
            
        } else if (action.command == Command.AUTO_CENTER_PLANET) {
            // Auto-centre is only usable with a planet profile, and shows as selected only when
            // the profile is a planet and the option is set; profileChanged applies the same rule
            // later.
            button.setEnabled(settings.getCurrentProfile().isPlanet());
            button.setSelected(settings.getCurrentProfile().isPlanet() && settings.autoCenterROIOnPlanet);
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The listener copies the button's selected state into the current system
                    // settings after the click has toggled it.
                    SystemSettings.getCurrent().autoCenterROIOnPlanet = button.isSelected();
                }
            });
        }
        
        // The popup trigger is checked on both press and release because platforms differ in which
        // of the two events reports it.
        button.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                if (evt.isPopupTrigger())
                    doPop(evt);
            }
            public void mouseReleased(MouseEvent evt) {
                if (evt.isPopupTrigger())
                    doPop(evt);
            }
            private void doPop(MouseEvent evt) {
                JPopupMenu popup = new JPopupMenu();
                // The context menu holds a single item that removes this action from the toolbar.
                JMenuItem item = new JMenuItem(Resource.getString("Toolbar.removeFromToolbar"), Images.REMOVE);
                item.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // The action is removed only when the user confirms with OK; cancelling or
                        // closing the dialog leaves the toolbar unchanged.
                        if (JOptionPane.showConfirmDialog(AbstractToolbarPanel.this, Resource.getString("Toolbar.removeFromToolbar") + "?", "Info", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
                            // remove action from toolbar
                            removeAction(button.getMyAction());
                        }
                    }
                });
                popup.add(item);
                popup.show(evt.getComponent(), evt.getX(), evt.getY());
            }
        });
    }
    
    /**
     * Registers the listener only when it is not null; a null listener is ignored.
     */
    protected void connect(ISplitButton button, ActionListener action) {
        if (action != null) {
            button.addActionListener(action);
        }
    }

    protected void updateEnablement(ISplitButton button, JCheckBox chckbox) {
        // Buttons without a checkbox keep whatever state they have.
        if (chckbox == null) {
            return;
        }

        // Enabled, selected and visible are copied from the checkbox, so a hidden option also
        // hides its button.
        button.setEnabled(chckbox.isEnabled());
        button.setSelected(chckbox.isSelected());
        button.setVisible(chckbox.isVisible());
    }

    public void updateBackgroundColor(Color bg) {
        setBackground(bg);
        // Only buttons recorded in itemMap are recoloured.
        for (ISplitButton b : itemMap.keySet()) {
            b.setBackground(bg);
        }
    }

    public void updateFilterButtons() {
        for (ISplitButton button : itemMap.keySet()) {
            // Filter buttons take their icon from the action again, so a change to the filter
            // shows up on the toolbar.
            if (button.getMyAction().isFilterAction()) {
                button.setIcon(button.getMyAction().getIcon());
            }
        }
    }

    public void optionsChanged() {
        // Re-reads each button's checkbox so changes made in the options UI are reflected on the
        // toolbar.
        for (ISplitButton button : itemMap.keySet()) {
            JCheckBox cb = getCheckbox(button.getMyAction().command);
            if (cb != null) {
                updateEnablement(button, cb);
            }
        }
        
        // turn off adc on mono 16
        ISplitButton adc = findButton(Command.ADC);
        // ADC is switched off for mono 16 mode by clicking its button, which also clicks the ADC
        // checkbox through the createAction listener, so both controls stay consistent.
        if (adc != null && adc.isSelected() && settings.isMono16()) {
            adc.doClick();
        }
    }
    
    public void triggerButton(Command command, boolean select) {
        ISplitButton adc = findButton(command);
        // Clicks only when the current state differs from the one requested, so calling it twice
        // with the same value is a no-op.
        if (adc != null && adc.isSelected() != select) {
            adc.doClick();
        }
    }

    public void profileChanged() {
        // updates for changed profile
        ISplitButton button = findButton(Command.AUTO_CENTER_PLANET);
        if (button != null) {
            button.setEnabled(settings.getCurrentProfile().isPlanet());
            button.setSelected(settings.getCurrentProfile().isPlanet() && settings.autoCenterROIOnPlanet);
        }
    }

    /**
     * Buttons are rebuilt from the current selection; how old buttons are dropped is up to the
     * createButtons override.
     */
    public void toolbarActionsChanged() {
        // rebuild buttons
        createButtons();
    }

    public ISplitButton findButton(Command command) {
        for (ISplitButton button : itemMap.keySet()) {
            // Returns the first match in HashMap iteration order, which is unspecified, so with
            // two buttons for one command either may come back; null means none.
            if (button.getCommand() == command) {
                return button;
            }
        }
        return null;
    }
    
    /**
     * A missing button is silently ignored, so the capture callbacks work whichever buttons the
     * user chose.
     */
    protected void updateButton(Command command, boolean enabled) {
        ISplitButton button = findButton(command);
        if (button != null) {
            button.setEnabled(enabled);
        }
    }
    
    public void updateButtonTextAndIcon(Command command) {
        ISplitButton button = findButton(command);
        if (button != null) {
            // For commands other than the zoom ones getButtonText returns null, so the text is
            // cleared and only the icon is refreshed.
            button.setText(getButtonText(command));
            button.setIcon(command.getIcon());
        }
    }

    protected void updateZoomButton(int zoom) {
        ISplitButton button = null;
        // Zoom index 0 to 4 selects ZOOM_1 to ZOOM_5; any other index matches no case, leaves
        // button null and changes nothing.
        switch (zoom) {
        case 0: button = findButton(Command.ZOOM_1); break;
        case 1: button = findButton(Command.ZOOM_2); break;
        case 2: button = findButton(Command.ZOOM_3); break;
        case 3: button = findButton(Command.ZOOM_4); break;
        case 4: button = findButton(Command.ZOOM_5); break;
        }
        if (button != null) {
            // The label comes from the same list entry as the index; for zoom 2 with entry 200 the
            // ZOOM_3 button shows "200%".
            button.setText(SystemSettings.getCurrent().getZoomValues().get(zoom) + "%");
        }
    }

    @Override
    public void captureStoped(IFireCam camera, boolean displayRestart) {
        // After a stop only START and DEBAYER are usable, so debayer settings can be changed
        // again.
        updateButton(Command.STOP, false);
        updateButton(Command.PAUSE, false);
        updateButton(Command.START, true);
        updateButton(Command.DEBAYER, true);
    }

    @Override
    public void captureStarted(IFireCam camera) {
        // While capturing, START and DEBAYER are disabled and STOP and PAUSE are enabled.
        updateButton(Command.STOP, true);
        updateButton(Command.PAUSE, true);
        updateButton(Command.START, false);
        updateButton(Command.DEBAYER, false);
        
        // Update the capture counters button text
        updateButtonTextAndIcon(Command.RESET_CAPTURE_COUNTER);
    }

    @Override
    public void capturePaused(IFireCam camera) {
        // While paused, capture can be resumed with START or ended with STOP, but not paused
        // again; DEBAYER is left as it was.
        updateButton(Command.STOP, true);
        updateButton(Command.PAUSE, false);
        updateButton(Command.START, true);
    }
    
    private void createPopupMenu(final Action action, JPopupMenu menu) {
        // Commands linked to a settings page get an Options item that opens the options dialog at
        // that page.
        final Settings setting = action.command.getSetting();
        
        if (setting != null) {
            // Options button
            JMenuItem options = new JMenuItem(Resource.getString("PreviewToolsPanel.optionsDot"), Images.EDIT_PROFILE);
            options.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    OptionsDialog.open(setting);
                }
            });
            // Autoguiding adds a restart item for the telescope interface before the Options item.
            if (setting == Settings.Autoguiding) {
                JMenuItem startAscom = new JMenuItem(Resource.getString("Autoguider.restartTelescopeInterface"), Images.ASCOM);
                startAscom.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        boolean initialized = SystemSettings.getCurrent().initAutoguider();
                        
                        // Only a successful restart is reported to the application through
                        // autoguiderChanged.
                        if (initialized) {
                            fc.autoguiderChanged();
                        }
                    }
                });
                menu.add(startAscom);
                menu.add(options);
                
                // when surface mode is enabled, an additional option can be
                // set for refreshing the reference shift once in a while
                if (settings.getCurrentProfile().getAlignment() == AutoAlign.Surface) {
                    // This section is added only when the current profile uses surface alignment.
                    menu.addSeparator();
                    // The label is built with the current refresh cycle in minutes, and ticking it
                    // stores the choice in settings right away.
                    final JCheckBoxMenuItem refresh = new JSplitCheckBoxMenuItem("Refresh autoguiding anchor every " + settings.autoguideRefreshAnchorCycle + " minutes");
                    refresh.setSelected(settings.autoguideRefreshAnchor);
                    refresh.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            settings.autoguideRefreshAnchor = refresh.isSelected();
                        }
                    });
                    menu.add(refresh);
                    
                    // The reset item appears only while a manual anchor box is set; clearing it
                    // recomputes the target spot when autoguiding is active.
                    if (settings.getProcessor().getSurfaceAnchorBox() != null) {
                        JMenuItem reset = new JMenuItem(Resource.getString("Autoguider.resetManualAnchorSelection"), null);
                        reset.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                settings.getProcessor().setSurfaceAnchorBox(null);
                                if (settings.autoguider != null && settings.autoguide) {
                                    settings.autoguider.computeTargetSpot();
                                }
                            }
                        });
                        menu.add(reset);
                    }                    
                    GuiUtil.addPopupInfo(menu, Resource.getString("Autoguider.manualAnchorSelectionInfo"));
                }
            } else {
                menu.add(options);
            }
        }
        
        if (action.command == Command.DEBAYER) {
            // The group is sized to the number of debayer modes so each mode gets one button.
            final PopupGroup pg = new PopupGroup(Resource.getString("OptionsDialog.debayerAlgorithm").replace(':', ' '), menu, Debayer.MODE.values().length);
            for (final Debayer.MODE m : Debayer.MODE.values()) {
                // The mode active when the menu is built gets a tick icon and a bold font;
                // choosing another mode only stores it and does not redraw this menu.
                ImageIcon icon = SystemSettings.getCurrent().debayerMode == m ? Images.TICK_SMALL : null;
                final JButton button = new JButton(m.toString(), icon);
                if (icon != null) button.setFont(button.getFont().deriveFont(Font.BOLD));
                button.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        SystemSettings.getCurrent().debayerMode = m;
                    }
                });
                pg.addButton(button, 0, 2);
            }
            pg.addToMenu(menu);
            final PopupGroup bayerPatternGroup = new PopupGroup(Resource.getString("OptionsDialog.bayerPattern").replace(':', ' '), menu);
            for (final Debayer.BayerPattern m : Debayer.BayerPattern.values()) {
                ImageIcon icon = SystemSettings.getCurrent().getDebayerPattern() == m ? Images.TICK_SMALL : null;
                final JButton button = new JButton(m.toString(), icon);
                if (icon != null) button.setFont(button.getFont().deriveFont(Font.BOLD));
                button.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        SystemSettings.getCurrent().setDebayerPattern(m);
                    }
                });
                bayerPatternGroup.addButton(button, 0, 2);
            }
            bayerPatternGroup.addToMenu(menu);
            // Ticking the raw capture item stores the flag and then rebuilds the camera panel's
            // format list, because the available formats depend on it.
            final JCheckBoxMenuItem alwaysCaptureRawItem = new JSplitCheckBoxMenuItem(Resource.getString("PreviewToolsPanel.tempDisableDebayer"));
            alwaysCaptureRawItem.setSelected(SystemSettings.getCurrent().alwaysCaptureRaw);
            alwaysCaptureRawItem.setMargin(new Insets(0, 15, 0, 0));
            alwaysCaptureRawItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    SystemSettings.getCurrent().alwaysCaptureRaw = alwaysCaptureRawItem.isSelected();
                    fc.getCamPanel().initFormats();
                }
            });
            menu.add(alwaysCaptureRawItem);
        } else if (action.command == Command.ADC) {
            // Two tuning methods are offered: mode 0 for the centre method and mode 1 for the limb
            // method; the stored mode picks the extra sections further down.
            final PopupGroup pg = new PopupGroup(Resource.getString("Toolbar.adcTuningMethod"), menu, 2);
            JButton button = new JButton(Resource.getString("Toolbar.adcTuningCentre"), settings.adcTuningMode == 0 ? Images.TICK_SMALL : null);
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    settings.adcTuningMode = 0;
                }
            });
            pg.addButton(button, 0, 2);
            button = new JButton(Resource.getString("Toolbar.adcTuningLimb"), settings.adcTuningMode == 1 ? Images.TICK_SMALL : null);
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    settings.adcTuningMode = 1;
                }
            });
            pg.addButton(button, 0, 2);
            pg.addToMenu(menu);
            final int[] average = {1, 3, 5, 10, 25, 50, 100};
            // The group title shows the current average count and is updated in place when another
            // count is picked, so it stays correct while the menu is open.
            final PopupGroup averageGroup = new PopupGroup(Resource.getString("Toolbar.averageOf", settings.adcTuningAverage), menu, average.length);
            for (final int avg : average) {
                ImageIcon icon = settings.adcTuningAverage == avg ? Images.TICK_SMALL : null;
                button = new JButton(avg + "", icon);
                if (icon != null) button.setFont(button.getFont().deriveFont(Font.BOLD));
                button.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        settings.adcTuningAverage = avg;
                        averageGroup.getGroupLabel().setText(Resource.getString("Toolbar.averageOf", settings.adcTuningAverage));
                    }
                });
                averageGroup.addButton(button, 0, 2);
            }
            averageGroup.addToMenu(menu);
            // The on-screen enlargement choice of 1x to 6x appears only for the centre method,
            // mode 0.
            if (settings.adcTuningMode == 0) {
                final int[] factors = {1, 2, 3, 4, 5, 6};
                final PopupGroup factorGroup = new PopupGroup(Resource.getString("Toolbar.enlargementFactorOnScreen"), menu, factors.length);
                for (final int factor : factors) {
                    ImageIcon icon = SystemSettings.getCurrent().adcTuningFactor == factor ? Images.TICK_SMALL : null;
                    button = new JButton(factor + "x", icon);
                    if (icon != null) button.setFont(button.getFont().deriveFont(Font.BOLD));
                    button.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            SystemSettings.getCurrent().adcTuningFactor = factor;
                        }
                    });
                    factorGroup.addButton(button, 0, 2);
                }
                factorGroup.addToMenu(menu);
            }
            menu.addSeparator();
            final JCheckBoxMenuItem separateWindowItem = new JSplitCheckBoxMenuItem(Resource.getString("Toolbar.adcSeparateWindow"));
            separateWindowItem.setSelected(settings.adcSeparateWindow);
            separateWindowItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    settings.adcSeparateWindow = separateWindowItem.isSelected();
                    // After storing the window flag, the RGB centre calculation is toggled again
                    // with the dialog checkbox's current state, so the display follows the new
                    // window choice.
                    fc.getCamPanel().toggleCalculateRGBCentres(OptionsDialog.getInstance().getChckbxCalculateRGBCentres().isSelected());
                }
            });
            menu.add(separateWindowItem);
            // The outline controls appear only for the limb method, mode 1.
            if (settings.adcTuningMode == 1) {
                menu.addSeparator();
                JPanel p = new JPanel(new FormLayout(
                        new ColumnSpec[] {FormFactory.DEFAULT_COLSPEC, FormFactory.RELATED_GAP_COLSPEC,
                                FormFactory.DEFAULT_COLSPEC,},
                        new RowSpec[] {FormFactory.DEFAULT_ROWSPEC, FormFactory.RELATED_GAP_ROWSPEC,
                                FormFactory.DEFAULT_ROWSPEC, FormFactory.RELATED_GAP_ROWSPEC,
                                FormFactory.DEFAULT_ROWSPEC,}));
                p.setBackground(menu.getBackground());
                p.setBorder(BorderFactory.createEmptyBorder(15, 15, 0, 0));
                // Slider changes write straight into the static ImageUtil fields, so they take
                // effect at once without a separate apply step.
                final JLabel outlineThresholdLabel = new JLabel(String.format("Outline threshold: %dpx", ImageUtil.OUTLINE_STEP));
                p.add(outlineThresholdLabel, "1,1");
                // Outline threshold ranges from 0 to 30 pixels and starts at the current value.
                final Slider outlineThresholdSlider = new Slider(0, 30, ImageUtil.OUTLINE_STEP);
                outlineThresholdSlider.addChangeListener(new ChangeListener() {
                    @Override
                    public void stateChanged(ChangeEvent e) {
                        ImageUtil.OUTLINE_STEP = outlineThresholdSlider.getValue();
                        outlineThresholdLabel.setText(String.format("Outline threshold: %dpx", ImageUtil.OUTLINE_STEP));
                    }
                });
                p.add(outlineThresholdSlider, "1, 3");
                final JLabel outlineSizeLabel = new JLabel(String.format("B outline size: %d%%", ImageUtil.OUTLINE_SIZE));
                p.add(outlineSizeLabel, "3,1");
                // Outline size ranges from 80 to 120 percent; the format prints, for example, "B
                // outline size: 100%".
                final Slider outlineSizeSlider = new Slider(80, 120, ImageUtil.OUTLINE_SIZE);
                outlineSizeSlider.addChangeListener(new ChangeListener() {
                    @Override
                    public void stateChanged(ChangeEvent e) {
                        ImageUtil.OUTLINE_SIZE = outlineSizeSlider.getValue();
                        outlineSizeLabel.setText(String.format("B outline size: %d%%", ImageUtil.OUTLINE_SIZE));
                    }
                });
                p.add(outlineSizeSlider, "3, 3");
                menu.add(p);
                // The two check items below share the menu background colour so they match the
                // slider panel.
                final JCheckBoxMenuItem showGreenItem = new JSplitCheckBoxMenuItem(Resource.getString("Toolbar.adcShowGreen"));
                showGreenItem.setSelected(settings.adcShowGreen);
                showGreenItem.setBackground(menu.getBackground());
                showGreenItem.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        settings.adcShowGreen = showGreenItem.isSelected();
                    }
                });
                menu.add(showGreenItem);
                final JCheckBoxMenuItem whiteOutItem = new JSplitCheckBoxMenuItem("White-out overlapping outlines");
                whiteOutItem.setSelected(ImageUtil.OUTLINE_WHITE);
                whiteOutItem.setBackground(menu.getBackground());
                whiteOutItem.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        ImageUtil.OUTLINE_WHITE = whiteOutItem.isSelected();
                    }
                });
                menu.add(whiteOutItem);
            }
        } else if (action.command == Command.FOCUS) {
            // Picking a focus estimator or averaging count stores it and calls toggleFocusHelp on
            // the live view so the focus helper restarts with the new setting.
            PopupGroup pg = new PopupGroup(Resource.getString("PreviewToolsPanel.FocusHelpAlgorithm"), menu);
            for (final IFocusHelper.EstimatorType type : IFocusHelper.EstimatorType.values()) {
                ImageIcon icon = SystemSettings.getCurrent().focusEstimatorType == type ? Images.TICK_SMALL : null;
                JButton button = new JButton(type.toString(), icon);
                button.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        SystemSettings.getCurrent().focusEstimatorType = type;
                        owner.getLiveView().toggleFocusHelp(); // retrigger focus helper button
                    }
                });
                pg.addButton(button, 0, 4);
            }
            pg.addToMenu(menu);
            final PopupGroup focusAverageGroup = new PopupGroup(Resource.getString("PreviewToolsPanel.FocusHelpAverage"), menu);
            final int[] frames = {1, 2, 3, 4, 5, 10};
            for (final int runs : frames) {
                // A count of 1 is labelled as every frame; other counts use the frames text filled
                // with the number.
                String t = runs == 1 ? Resource.getString("PreviewToolsPanel.FocusHelpEveryFrame") : Resource.getString("RAMStatusPanel.framesValue", runs);
                ImageIcon icon = SystemSettings.getCurrent().focusEstimatorRuns == runs ? Images.TICK_SMALL : null;
                JButton button = new JButton(t, icon);
                button.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        SystemSettings.getCurrent().focusEstimatorRuns = runs;
                        owner.getLiveView().toggleFocusHelp(); // retrigger focus helper button
                    }
                });
                focusAverageGroup.addButton(button, 0, 4);
            }
            focusAverageGroup.addToMenu(menu);
        } else if (action.command == Command.SPEAKER) {
            // This option only stores whether the speaker starts enabled; it does not change the
            // current sound state.
            final JCheckBoxMenuItem enableSpeakerItem = new JSplitCheckBoxMenuItem(Resource.getString("PreviewToolsPanel.enableAfterStartup"));
            enableSpeakerItem.setSelected(SystemSettings.getCurrent().enableSpeaker);
            enableSpeakerItem.setMargin(new Insets(0, 15, 0, 0));
            enableSpeakerItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    SystemSettings.getCurrent().enableSpeaker = enableSpeakerItem.isSelected();
                }
            });
            menu.add(enableSpeakerItem);
        } else if (action.command == Command.AUTO_CENTER_PLANET) {
            // One button per configured border distance percentage, with the current one ticked.
            PopupGroup pg = new PopupGroup("Min border distance in %", menu, SystemSettings.AUTO_CENTRE_PLANET_BORDERS.length);
            for (final int minDistance : SystemSettings.AUTO_CENTRE_PLANET_BORDERS) {
                ImageIcon icon = SystemSettings.getCurrent().autoCenterROIBorderDistance == minDistance ? Images.TICK_SMALL : null;
                JButton button = new JButton(minDistance + "%", icon);
                button.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        SystemSettings.getCurrent().autoCenterROIBorderDistance = minDistance;
                    }
                });
                pg.addButton(button, 0, 2);
            }
            pg.addToMenu(menu);
        } else if (action.command == Command.RETICLE) {
            // Four reticle size sliders, each from 0 to 400 pixels, placed on rows 1, 3, 5 and 7
            // with an empty row between them.
            JPanel p = new JPanel();
            p.setLayout(GuiUtil.createFormLayout(3, 8));
            int row = 1;
            for (int i = 0; i < 4; i++) {
                final int index = i;
                // Reticle numbers shown to the user start at zero, giving labels "#0" to "#3".
                final JLabel label = new JLabel(String.format("%d px", settings.reticles[index]));
                final JSlider slider = new JSlider(0, 400, settings.reticles[index]);
                slider.addChangeListener(new ChangeListener() {
                    @Override
                    public void stateChanged(ChangeEvent e) {
                        label.setText(String.format("%d px", slider.getValue()));
                        // Each slider writes its reticle size into settings as it moves, so the
                        // overlay changes live.
                        settings.reticles[index] = slider.getValue();
                    }
                });
                p.add(new JLabel(Resource.getString("PreviewToolsPanel.reticle") + " #" + index), new CellConstraints(1, row));
                p.add(slider, new CellConstraints(3, row));
                p.add(label, new CellConstraints(5, row));
                row += 2; // skip 1 row
            }
            // The centre button is shown when either offset width or height is non-zero.
            // Clicking it replaces the offset with an empty Rectangle.
            if (settings.crosshairOffset.width != 0 || settings.crosshairOffset.height != 0) {
                JButton center = new JButton(Resource.getString("PreviewToolsPanel.reticleCentre"), Images.CENTER);
                center.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        settings.crosshairOffset = new Rectangle();
                    }
                });
                // The pre-increment puts the centre button two rows below the last slider; after
                // four sliders row is 9, so it lands on row 11.
                p.add(center, new CellConstraints(3, row += 2, 3, 1));
            }
            // An empty label leaves a spacer row before the info text; its row also depends on
            // whether the centre button was added.
            JLabel l = new JLabel();
            p.add(l, new CellConstraints(3, row += 2, 3, 1));
            l = new JLabel(Resource.getString("PreviewToolsPanel.reticleInfo"));
            l.setIcon(Images.INFO_SMALL);
            l.setFont(l.getFont().deriveFont(Font.ITALIC));
            p.add(l, new CellConstraints(3, row += 2, 3, 1));
            menu.add(p);
        } else if (action.command == Command.DARK) {
            // The dark and flat menus differ only in which file list they load and which store
            // flag they edit.
            createDarkFlatList(menu, true);
            final JCheckBoxMenuItem storeDark = new JSplitCheckBoxMenuItem(Resource.getString("PreviewToolsPanel.storeDarks"));
            storeDark.setSelected(settings.storeDarks);
            storeDark.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    settings.storeDarks = storeDark.isSelected();
                }
            });
            menu.add(storeDark);
            GuiUtil.addPopupInfo(menu, Resource.getString("PreviewToolsPanel.dragDropInfo"));
        } else if (action.command == Command.FLAT) {
            createDarkFlatList(menu, false);
            final JCheckBoxMenuItem storeFlat = new JSplitCheckBoxMenuItem(Resource.getString("PreviewToolsPanel.storeFlats"));
            storeFlat.setSelected(settings.storeFlats);
            storeFlat.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    settings.storeFlats = storeFlat.isSelected();
                }
            });
            menu.add(storeFlat);
            GuiUtil.addPopupInfo(menu, Resource.getString("PreviewToolsPanel.dragDropInfo"));
        } else if (action.command == Command.REMOTE_MASK) {
            // The slider stops at 500, so a stored diameter above that starts at the top; a
            // diameter of 650 is shown as 500.
            final Slider slider = new Slider(0, 500, Math.min(settings.getCurrentProfile().getNoiseMaskDiam(), 500));
            slider.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent evt) {
                    settings.getCurrentProfile().setNoiseMaskDiam(slider.getValue());
                }
            });
            menu.add(slider);
        }
        
        // Every component now in the menu, including items added before this method ran, gets the
        // shared background colour.
        for (Component c : menu.getComponents()) {
            c.setBackground(GuiUtil.getBackgroundColor());
        }
    }

    private void createDarkFlatList(final JPopupMenu menu, final boolean dark) {
        // create file-settings lists
        final HashMap<String, File> files = dark ? DarkFrame.findMatchingFiles("darks") : FlatField.findMatchingFiles("flats");
        // With no matching files nothing is added, so the menu shows only the store option and the
        // info text.
        if (!files.isEmpty()) {
            FormLayout layout = GuiUtil.createFormLayout(1, 3);
            layout.setColumnSpec(1, ColumnSpec.decode("fill:default:grow(1.0)"));
            final JPanel list = new JPanel(layout);
            list.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            // List entries are the map's keys in HashMap order; the selected key is used to look
            // up its file.
            JList<String> jlist = new JList<>(new Vector<>(files.keySet()));
            jlist.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            final JList<String> flist = jlist;
            flist.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    // A double click with a selected entry loads that file as a dark or flat and
                    // then closes the popup.
                    if (e.getClickCount() == 2 && !e.isConsumed() && flist.getSelectedValue() != null) {
                        fc.getCamPanel().loadDarkFlat(files.get(flist.getSelectedValue()), dark);
                        menu.setVisible(false);
                    }
                }
            });
            list.add(new JLabel(Resource.getString(dark ? "PreviewToolsPanel.loadDark" : "PreviewToolsPanel.loadFlat")), new CellConstraints(1, 1));
            list.add(new JScrollPane(flist), new CellConstraints(1, 3));
            menu.add(list);
        }
    }

    /**
     * Used by createButton to place a filter name under its icon on the vertical toolbar.
     */
    abstract protected boolean isVerticalToolbar();
}
