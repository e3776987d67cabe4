/*
 * Draws a small transparent cross of four guiding-direction buttons around a central settings
 * button, and mirrors guider activity on them. As an autoguider listener it highlights the
 * matching button while a correction runs. It hands those updates to the Swing event thread and
 * waits for them. The arrow icons follow the RA/DEC flip flags in SystemSettings and a Ctrl-held
 * state. The settings popup offers shortcuts into OptionsDialog, plus two checkboxes that stay in
 * step with that dialog's flip checkboxes.
 */
package de.lanlenix.firecapture.gui;

import de.lanlenix.firecapture.autoguider.AbstractAutoguider;
import de.lanlenix.firecapture.autoguider.IAutoguider;
import de.lanlenix.firecapture.autoguider.IAutoguiderListener;
import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.common.Settings;
import de.lanlenix.firecapture.gui.widgets.TransparentButton;
import de.lanlenix.firecapture.gui.widgets.TransparentControlButton;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.Images;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.reflect.InvocationTargetException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class AutoguiderPanel extends JPanel implements IAutoguiderListener {

    private TransparentControlButton upButton;
    private TransparentControlButton rightButton;
    private TransparentControlButton downButton;
    private TransparentControlButton leftButton;
    private TransparentButton settingsButton;
    /**
     * Used to reach the settings panel when a correction starts and the camera panel when guiding
     * is cancelled.
     */
    FireCapture owner;

    /**
     * When true, updateSlewDirection picks the X2 icon variants.
     */
    private boolean isCtrlDown = false;

    /**
     * Created by createSettingsPopup, so they are null until that has run.
     */
    private JCheckBox swapRA;
    private JCheckBox swapDEC;

    public AutoguiderPanel(FireCapture owner) {

        this.owner = owner;

        setSize(90,90);

        setOpaque(false);

        // With no layout manager, every child is placed by its setBounds call. The 35x35 buttons
        // form a cross inside the 90x90 panel: up at (23,0), left (0,24), centre settings (23,24),
        // right (46,24), down (23,48).
        setLayout(null);

        // Built before the buttons so that swapRA and swapDEC exist when the settings button is
        // used; this reads OptionsDialog.getInstance().
        final JPopupMenu popup = createSettingsPopup();

        upButton = new TransparentControlButton(IAutoguider.Direction.NORTH);
        upButton.setIcon(Images.UP_N);
        upButton.setPressedIcon(Images.UP_PRESSED);
        upButton.setSelectedIcon(Images.UP_PRESSED);
        upButton.setBorderPainted(false);
        upButton.setContentAreaFilled(false);
        upButton.setFocusPainted(false);
        upButton.setBounds(23,0,35,35);
        add(upButton);

        rightButton = new TransparentControlButton(IAutoguider.Direction.WEST);
        rightButton.setIcon(Images.RIGHT_E);
        rightButton.setPressedIcon(Images.RIGHT_PRESSED);
        rightButton.setSelectedIcon(Images.RIGHT_PRESSED);
        rightButton.setBorderPainted(false);
        rightButton.setContentAreaFilled(false);
        rightButton.setFocusPainted(false);
        rightButton.setBounds(46,24,35,35);
        add(rightButton);

        downButton = new TransparentControlButton(IAutoguider.Direction.SOUTH);
        downButton.setIcon(Images.DOWN_S);
        downButton.setPressedIcon(Images.DOWN_PRESSED);
        downButton.setSelectedIcon(Images.DOWN_PRESSED);
        downButton.setBorderPainted(false);
        downButton.setContentAreaFilled(false);
        downButton.setFocusPainted(false);
        downButton.setBounds(23,48,35,35);
        add(downButton);

        leftButton = new TransparentControlButton(IAutoguider.Direction.EAST);
        leftButton.setIcon(Images.LEFT_W);
        leftButton.setPressedIcon(Images.LEFT_PRESSED);
        leftButton.setSelectedIcon(Images.LEFT_PRESSED);
        leftButton.setBorderPainted(false);
        leftButton.setContentAreaFilled(false);
        leftButton.setFocusPainted(false);
        leftButton.setBounds(0,24,35,35);
        add(leftButton);

        settingsButton = new TransparentButton();

        settingsButton.setIcon(Images.SETTINGS);

        settingsButton.setBorderPainted(false);
        settingsButton.setContentAreaFilled(false);
        settingsButton.setFocusPainted(false);
        settingsButton.setToolTipText(Resource.getString("OptionsDialog.settings"));

        settingsButton.setBounds(23,24,35,35);

        settingsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                // Re-reads the OptionsDialog flip checkboxes each time before showing, since they
                // can change outside this popup.
                if(swapRA != null) {
                    swapRA.setSelected(OptionsDialog.getInstance().getChckbxFlipRA().isSelected());
                }
                if(swapDEC != null) {
                    swapDEC.setSelected(OptionsDialog.getInstance().getChckbxFlipDec().isSelected());
                }

                // Opens the popup at the settings button's top-left corner, in this panel's
                // coordinates.
                popup.show(AutoguiderPanel.this, settingsButton.getLocation().x, settingsButton.getLocation().y);

            }
        });

        add(settingsButton);

        // Replaces the initial icons set above with ones that match the current flip settings; it
        // must run after all four buttons exist, because it dereferences them.
        updateSlewDirection();

    }

    /**
     * Each call assigns new checkboxes to swapRA and swapDEC, so only the most recently built
     * popup is kept in sync by the settings button.
     */
    public JPopupMenu createSettingsPopup() {

        final JPopupMenu popup = new JPopupMenu();

        // Autoguiding Settings
        JButton buttonAutoguide = new JButton(Resource.getString("Settings.Autoguiding") + " " + Resource.getString("Settings.Settings"), Images.AUTOGUIDE);
        buttonAutoguide.setFocusPainted(false);
        buttonAutoguide.setBorderPainted(false);
        buttonAutoguide.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                popup.setVisible(false);
                OptionsDialog.open(Settings.Autoguiding);
            }
        });

        // Telescope Settings
        JButton buttonTelescope = new JButton(Resource.getString("Settings.Telescope") + " " + Resource.getString("Settings.Settings"), Images.TELESCOPE);
        buttonTelescope.setFocusPainted(false);
        buttonTelescope.setBorderPainted(false);
        buttonTelescope.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                popup.setVisible(false);
                OptionsDialog.open(Settings.Telescope);
            }
        });

        // Swap RA
        this.swapRA = new JCheckBox(Resource.getString("OptionsDialog.guiderSwapDirection")+" RA", OptionsDialog.getInstance().getChckbxFlipRA().isSelected());

        swapRA.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e){
                popup.setVisible(false);
                // Clicking the OptionsDialog checkbox lets that dialog's own handlers apply the
                // flip; the popup checkbox has already toggled itself.
                OptionsDialog.getInstance().getChckbxFlipRA().doClick();
            }

        });

        // Swap DEC
        this.swapDEC = new JCheckBox(Resource.getString("OptionsDialog.guiderSwapDirection")+" DEC", OptionsDialog.getInstance().getChckbxFlipDec().isSelected());

        swapDEC.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e){
                popup.setVisible(false);
                OptionsDialog.getInstance().getChckbxFlipDec().doClick();
            }

        });

        // Setup popup entries
        popup.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        popup.add(buttonAutoguide);
        popup.add(buttonTelescope);
        popup.add(swapRA);
        popup.add(swapDEC);
        // Closes the popup when the mouse leaves it or a button is released over it; the other
        // handlers are intentionally empty.
        popup.addMouseListener(new MouseListener() {
            @Override
            public void mouseEntered(MouseEvent e) {

            }

            @Override
            public void mouseExited(MouseEvent e) {
                popup.setVisible(false);
            }

            @Override
            public void mouseClicked(MouseEvent e) {

            }

            @Override
            public void mousePressed(MouseEvent e) {

            }

            @Override
            public void mouseReleased(MouseEvent e) {
                popup.setVisible(false);

            }
        });
        return popup;
    }

    /**
     * Up/down icons depend on the DEC flip flag and left/right icons on the RA flag. For example,
     * with autoguiderFlipDEC true and Ctrl held, the up button shows UP_S_X2, and the down button
     * shows DOWN_N_X2.
     */
    public void updateSlewDirection() {
        upButton.setIcon(
                SystemSettings.getCurrent().autoguiderFlipDEC
                        ?
                        isCtrlDown ? Images.UP_S_X2 : Images.UP_S
                        :
                        isCtrlDown ? Images.UP_N_X2 : Images.UP_N);

        downButton.setIcon(
                SystemSettings.getCurrent().autoguiderFlipDEC
                        ?
                        isCtrlDown ? Images.DOWN_N_X2 : Images.DOWN_N
                        :
                        isCtrlDown ? Images.DOWN_S_X2 : Images.DOWN_S);

        leftButton.setIcon(
                SystemSettings.getCurrent().autoguiderFlipRA
                        ?
                        isCtrlDown ? Images.LEFT_W_X2 : Images.LEFT_W
                        :
                        isCtrlDown ? Images.LEFT_E_X2 : Images.LEFT_E);

        rightButton.setIcon(
                SystemSettings.getCurrent().autoguiderFlipRA
                        ?
                        isCtrlDown ? Images.RIGHT_E_X2 : Images.RIGHT_E
                        :
                        isCtrlDown ? Images.RIGHT_W_X2 : Images.RIGHT_W);
    }

    /**
     * EAST maps to the left button and WEST to the right button; any other value gives null, which
     * the listener methods skip.
     */
    private TransparentControlButton getButton(IAutoguider.Direction direction) {
        switch(direction) {
            case NORTH:
                return upButton;
            case SOUTH:
                return downButton;
            case EAST:
                return leftButton;
            case WEST:
                return rightButton;
        }
        return null;
    }

    /**
     * Clears all four highlights and rebuilds each tooltip with computeToolTip(false).
     */
    public void deselectButtons() {
        downButton.setSelected(false);
        upButton.setSelected(false);
        leftButton.setSelected(false);
        rightButton.setSelected(false);

        downButton.setToolTipText(downButton.computeToolTip(false));
        upButton.setToolTipText(upButton.computeToolTip(false));
        leftButton.setToolTipText(leftButton.computeToolTip(false));
        rightButton.setToolTipText(rightButton.computeToolTip(false));
    }

    @Override
    public void correctionEnded(IAutoguider.Direction direction) {
        final TransparentControlButton b = getButton(direction);
        if(b != null) {
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        b.setSelected(false);
                    }
                });
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void correctionStarted(IAutoguider.Direction direction) {
        final TransparentControlButton b = getButton(direction);
        if(b != null) {
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        b.setSelected(true);

                        owner.getSettingsPanel().autoguiderCorrectionStarted();
                    }
                });
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void statusChanged(AbstractAutoguider.GuiderStatus status) {

    }

    @Override
    public void cancelAutoguiding() {
        owner.getCamPanel().cancelAutoguiding();
    }

    /**
     * Icons are rebuilt only when the state actually changes, so repeated key events with the same
     * state cost nothing.
     */
    public void setCtrlDown(boolean ctrlDown) {
        if(isCtrlDown != ctrlDown) {
            isCtrlDown = ctrlDown;
            updateSlewDirection();
        }
    }
}
