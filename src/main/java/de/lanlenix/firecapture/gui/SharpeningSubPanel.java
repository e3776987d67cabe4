/*
 * Builds a label above a row of left button, slider and right button that sets the blur or sharpen
 * strength of the visible filter. The slider runs from -5 to 5: negative values blur, positive
 * ones sharpen and 0 is none. Its change listener passes the value to the filter as the radius and
 * rewrites the label, but only when the visible filter is an AbstractSharpenFilter. The
 * constructor ends by running that update once, so the label matches the starting value.
 */
package de.lanlenix.firecapture.gui;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import de.lanlenix.firecapture.gui.widgets.Slider;
import de.lanlenix.firecapture.plugin.IFilter;
import de.lanlenix.firecapture.preprocessing.AbstractSharpenFilter;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.Images;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SharpeningSubPanel extends FirePanel {

    private Slider sharpenSlider;
    private JLabel lblSharpen;
    private JButton leftButton, rightButton;

    public SharpeningSubPanel() {

        // Five columns (button, gap, growing slider cell, gap, button) and three rows (label,
        // narrow gap, controls), so the slider takes all extra width while the label spans the
        // whole first row.
        setLayout(new FormLayout(new ColumnSpec[] {
                FormFactory.DEFAULT_COLSPEC,
                FormFactory.RELATED_GAP_COLSPEC,
                ColumnSpec.decode("fill:default:grow(1.0)"),
                FormFactory.RELATED_GAP_COLSPEC,
                FormFactory.DEFAULT_COLSPEC,},
            new RowSpec[] {FormFactory.DEFAULT_ROWSPEC,
                FormFactory.NARROW_LINE_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC,}));

        lblSharpen = new JLabel("Blur/Sharpen: "); //$NON-NLS-1$

        add(lblSharpen, new CellConstraints(1,1,5,1));

        leftButton = new JButton(Images.FOCUS_LEFT2);
        leftButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Steps down by one but never below the minimum, so at -5 a click does nothing;
                // the radius is applied only by the slider's change listener.
                if(sharpenSlider.getValue() > sharpenSlider.getMinimum()) {
                    sharpenSlider.setValue(sharpenSlider.getValue() - 1);
                }
            }
        });
        add(leftButton, new CellConstraints(1,3));

        sharpenSlider = new Slider();

        // The range -5..5 starts at 0, which the label shows as none; the slider never takes
        // keyboard focus.
        sharpenSlider.setMaximum(5);
        sharpenSlider.setMinimum(-5);
        sharpenSlider.setValue(0);
        sharpenSlider.setFocusable(false);
        sharpenSlider.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent evt) {
                sharpeningChanged();
            }
        });
        add(sharpenSlider,new CellConstraints(3,3));

        rightButton = new JButton(Images.FOCUS_RIGHT2);
        rightButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if(sharpenSlider.getValue() < sharpenSlider.getMaximum()) {
                    sharpenSlider.setValue(sharpenSlider.getValue() + 1);
                }
            }
        });
        add(rightButton, new CellConstraints(5,3));

        // init
        sharpeningChanged();
    }

    public Slider getSharpenSlider() {
        return sharpenSlider;
    }

    private IFilter getFilter() {
        return capture.getVisibleFilter();
    }

    /**
     * Sharpening/Blur
     */
    protected void sharpeningChanged() {
        // When the visible filter is not a sharpen filter, neither the radius nor the label
        // changes, so the label keeps its previous text.
        if(getFilter() instanceof AbstractSharpenFilter) {
            ((AbstractSharpenFilter)getFilter()).setRadius(sharpenSlider.getValue());
            refreshLblSharpen();
        }
    }

    private void refreshLblSharpen() {
        // In 16-bit mono mode the label becomes a red warning instead of the strength, although
        // the radius has already been set on the filter.
        if(settings.isMono16()) {
            lblSharpen.setForeground(Color.red);
            lblSharpen.setText("Blur/Sharpen only supported in 8bit mode !!"); //$NON-NLS-1$
        } else {
            lblSharpen.setForeground(GuiUtil.getTextForegroundColor());

            // For example, 0 gives 'Blur / Sharpen:  none', -3 gives 'Blur 3x' through Math.abs,
            // and 4 gives 'Sharpen 4x'.
            if (sharpenSlider.getValue() == 0) {
                lblSharpen.setText("Blur / Sharpen: " + " none"); //$NON-NLS-1$ //$NON-NLS-2$
            } else if (sharpenSlider.getValue() < 0) {
                lblSharpen.setText("Blur " + Math.abs(sharpenSlider.getValue()) + "x"); //$NON-NLS-1$ //$NON-NLS-2$
            } else {
                lblSharpen.setText("Sharpen " + sharpenSlider.getValue() + "x"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }

    public void updateBackgroundColor(Color bg) {
        setBackground(bg);
    }
}
