/*
 * A zoom-percentage drop-down button whose label shows the current zoom, with a popup offering
 * preset percentages and a 0–300 slider. Picking a preset moves the slider, whose change listener
 * calls updateZoom, so presets and slider share one path. updateZoom refreshes the label and
 * tooltip, stores the value in the system settings' zoom list at this button's index, then
 * notifies the listener.
 */
package de.lanlenix.firecapture.gui.widgets.dropdown;

import de.lanlenix.firecapture.gui.IZoomListener;
import de.lanlenix.firecapture.profile.SystemSettings;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class DropDownZoomButton extends DropDownButton {

  private IZoomListener zoomListener;
  private int zoom = 0;

  public DropDownZoomButton(IZoomListener zoomListener, int zoom, int buttonindex) {
    super(buttonindex);

    this.zoomListener = zoomListener;
    this.zoom = zoom;

    initGUI();
  }

  @Override
  protected Dimension getWidgetSize() {
    return new Dimension(48, 18);
  }

  /**
   * Created lazily once and reused, so every popup and preset item work on the same slider; with
   * snapping on, values land on the ticks every 5.
   */
  private SliderMenuItem getSlider() {
    if (this.slider == null) {
      this.slider = new SliderMenuItem("Select zoom");
      this.slider.setMinimum(0);
      this.slider.setMaximum(300);
      this.slider.setMajorTickSpacing(100);
      this.slider.setMinorTickSpacing(5);
      this.slider.setValue(this.zoom);
      this.slider.setPaintTicks(true);
      this.slider.setPaintLabels(true);
      this.slider.setSnapToTicks(true);
      this.slider.setSize(150, 20);

      this.slider.addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent evt) {
          updateZoom(slider.getValue());
        }
      });

    }

    return this.slider;
  }

  /**
   * Values below 10 are dropped: dragging the slider to 5 leaves the zoom, label and stored
   * setting unchanged.
   */
  protected void updateZoom(int zoom) {

    // ignore too small zoom values
    if (zoom < 10) {
      return;
    }

    this.zoom = zoom;
    getWidget().setText(getButtonText());
    this.widget.setToolTipText(getToolTip());

    // Overwrites only the entry at this button's index, so each button keeps its own stored zoom.
    SystemSettings.getCurrent().getZoomValues().set(this.index, this.zoom);

    if (this.zoomListener != null) {
      this.zoomListener.updateZoom(zoom);
    }
  }

  @Override
  protected JPopupMenu createDropDownMenu() {
    int zoomfactors[] = new int[] { 25, 50, 75, 100, 150, 200, 250, 300 };

    JMenuItem item;
    JPopupMenu popup = createNewDropDownMenu();
    for (int i = 0; i < zoomfactors.length; i++) {
      final int theZoom = zoomfactors[i];

      item = new JMenuItem(theZoom + " %");
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // Setting an unchanged value fires no change event, so re-picking the current preset
          // does nothing.
          getSlider().setValue(theZoom);
        }
      });
      popup.add(item);
    }

    popup.add(new JSeparator());
    popup.add(getSlider());

    return popup;
  }

  @Override
  protected ImageIcon getIcon() {
    return null;
  }

  @Override
  protected String getToolTip() {
    return ("Set zoom to: " + this.zoom + "%");
  }

  @Override
  protected void initButtonAction(JButton button) {
    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Clicking the main button re-applies the current zoom, storing it again and re-notifying
        // the listener.
        updateZoom(zoom);
      }
    });
  }

  @Override
  protected String getButtonText() {
    return this.zoom + "%";
  }

}
