/*
 * Base for drop-down widgets whose main component is a TextField sized by getWidgetSize. It draws
 * no icon, moves the arrow down slightly and passes setText and getText straight to the field.
 */
package de.lanlenix.firecapture.gui.widgets.dropdown;

import de.lanlenix.firecapture.gui.widgets.TextField;

import java.awt.Rectangle;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

public abstract class DropDownTextField extends DropDownWidget {

  @Override
  protected JComponent createWidget() {
    TextField textField = new TextField();
    textField.setBounds(0, 0, getWidgetSize().width, getWidgetSize().height);
    return textField;
  }

  @Override
  protected Rectangle getMenuButtonPos() {
    Rectangle pos = super.getMenuButtonPos();
    // Two pixels below the centred spot from DropDownWidget; for an 18-pixel-high field that puts
    // y at 7 instead of 5.
    pos.y += 2;
    return pos;
  }

  @Override
  protected ImageIcon getIcon() {
    return null;
  }

  @Override
  protected void updateWidget() {
    getWidget().setToolTipText(getToolTip());
  }

  @Override
  public TextField getWidget() {
    // The cast holds only while createWidget returns a TextField; a subclass that replaces
    // createWidget must keep that.
    return (TextField)super.getWidget();
  }

  public void setText(String string) {
    getWidget().setText(string);
  }

  public String getText() {
    return getWidget().getText();
  }

}
