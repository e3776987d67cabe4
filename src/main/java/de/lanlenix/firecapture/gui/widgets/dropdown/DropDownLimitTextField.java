/*
 * Text field for a capture limit whose popup offers a frames slider, a seconds slider and, when
 * Filter.hasRGB() holds, presets that put one seconds limit on the red, green and blue filters or
 * clear them. Slider moves and presets all end in updateLimit, which rewrites the one shared
 * Limit, shows the value in the field and tells the ILimitListener. preShowDropDownMenu rebuilds
 * the popup before each show, so the RGB submenu follows the current filter state. The two sliders
 * are created once and reused, so they keep their positions between shows.
 */
package de.lanlenix.firecapture.gui.widgets.dropdown;

import de.lanlenix.firecapture.capture.Limit;
import de.lanlenix.firecapture.capture.Limit.Type;
import de.lanlenix.firecapture.common.Filter;
import de.lanlenix.firecapture.gui.ILimitListener;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.Images;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class DropDownLimitTextField extends DropDownTextField {

  private SliderMenuItem sliderSeconds;
  /**
   * updateLimit changes this one instance in place and hands it to the listener, so the listener
   * receives the same object every time; it starts as zero frames.
   */
  private Limit limit = new Limit(Type.FRAMES,0);

  private ILimitListener limitListener;

  public DropDownLimitTextField() {
    initGUI();
  }

  @Override
  protected JPopupMenu createDropDownMenu() {
    JPopupMenu popup = createNewDropDownMenu();
    popup.add(getSliderFrames());
    popup.add(getSliderSeconds());
    // Checked each time the menu is built, so the RGB section appears or disappears as the filters
    // change.
    if (Filter.hasRGB()) {
      popup.addSeparator();
      final int seconds[] = { 30, 45, 60, 90, 120 };
      JMenu item = new JMenu("RGB presets");
      item.setIcon(Images.RGB);
      for (int i = 0; i < seconds.length; i++) {
        // The anonymous listener can only capture a final local, so the changing loop counter is
        // copied once per item.
        final int index = i;
        JMenuItem presetItem = new JMenuItem(seconds[index] + "s",Images.STOPWATCH);
        presetItem.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            Filter.getRed().setLimit(new Limit(Type.SECONDS,seconds[index]));
            Filter.getGreen().setLimit(new Limit(Type.SECONDS,seconds[index]));
            Filter.getBlue().setLimit(new Limit(Type.SECONDS,seconds[index]));
            // All three filter limits are set in any case, but the field and the listener are
            // updated only when the current filter is an RGB one.
            if (SystemSettings.getCurrent().getCurrentFilter().isRGB()) {
              updateLimit(Type.SECONDS, seconds[index]);
            }
          }
        });
        item.add(presetItem);
      }
      item.addSeparator();
      JMenuItem removeItem = new JMenuItem("Remove limits",Images.REMOVE);
      removeItem.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // A null limit clears the limit of each colour filter.
          Filter.getRed().setLimit(null);
          Filter.getGreen().setLimit(null);
          Filter.getBlue().setLimit(null);
          if (SystemSettings.getCurrent().getCurrentFilter().isRGB()) {
            removeLimit();
          }
        }
      });
      item.add(removeItem);
      popup.add(item);
    }
    return popup;
  }

  private SliderMenuItem getSliderFrames() {
    // The slider field is inherited from DropDownWidget; creating it only once keeps its value
    // across menu rebuilds.
    if (slider == null) {
      slider = new SliderMenuItem("Select frames limit");
      slider.setMinimum(0);
      slider.setMaximum(6000);
      slider.setMajorTickSpacing(1000);
      slider.setMinorTickSpacing(10);
      slider.setSnapToTicks(true);
      slider.setPaintTicks(false);
      slider.setPaintLabels(true);
      slider.setSize(150,20);
      slider.addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent evt) {
          // Rounding gets coarser as the value grows, by integer division: 7 stays 7, 57 becomes
          // 50, 347 becomes 300.
          int step = (slider.getValue() <= 10) ? 1 : (slider.getValue() <= 100) ? 10 : 100;
          int value = slider.getValue()/step*step;
          updateLimit(Type.FRAMES,value);
        }
      });
    }
    return slider;
  }

  private SliderMenuItem getSliderSeconds() {
    if (sliderSeconds == null) {
      sliderSeconds = new SliderMenuItem("Select seconds limit");
      sliderSeconds.setMinimum(0);
      sliderSeconds.setMaximum(360);
      sliderSeconds.setMajorTickSpacing(60);
      sliderSeconds.setMinorTickSpacing(1);
      sliderSeconds.setSnapToTicks(true);
      sliderSeconds.setPaintTicks(false);
      sliderSeconds.setPaintLabels(true);
      sliderSeconds.setSize(150,20);
      sliderSeconds.addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent evt) {
          // Seconds are exact up to 10 and then rounded down to tens, so 137 becomes 130.
          int step = (sliderSeconds.getValue() <= 10) ? 1 : 10;
          int value = sliderSeconds.getValue()/step*step;
          updateLimit(Type.SECONDS,value);
        }
      });
    }
    return sliderSeconds;
  }

  @Override
  protected Dimension getWidgetSize() {
    return new Dimension(50,18);
  }

  @Override
  protected String getToolTip() {
    return "Insert number of frames or seconds";
  }

  public void setLimitListener(ILimitListener limitListener) {
    this.limitListener = limitListener;
  }

  /**
   * Both sliders and the RGB presets end here. The field shows only the number, not whether it
   * counts frames or seconds.
   */
  private void updateLimit(Type type, int value) {
    limit.setType(type);
    limit.setValue(value);
    getWidget().setText(""+value);
    if (limitListener != null) limitListener.updateLimit(limit);
  }

  private void removeLimit(){
    if (limitListener != null) limitListener.removeLimit();
  }

  @Override
  protected void preShowDropDownMenu() {
    // Rebuilding here replaces the cached popup, because createNewDropDownMenu stores the new menu
    // in the inherited field.
    menu = createDropDownMenu();
  }

}
