/*
 * Holds one-off information messages and shows them in modal option panes that the user can switch
 * off. Each Info carries a slot number, and show() asks SystemSettings whether that slot may still
 * be shown before building anything. The panel puts the message above a "don't show again"
 * checkbox, whose listener writes the choice back under the same slot, so a later show() for it
 * returns false. A String message appears as a linked HTML label or in a disabled text pane, and
 * an Icon message as an image.
 */
package de.lanlenix.firecapture.gui;

import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.Images;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.UIManager;

public class SkipDialog {

  private static final int TRANSLATOR_INFO = 0;

  /**
   * Maps a language code to a value made of language name, underscore and translator name;
   * showTranslatorInfo splits the value on the underscore.
   */
  private static HashMap<String,String> TRANSLATORS_HELP = new HashMap<String,String>();

  static {
    TRANSLATORS_HELP.put(Locale.FRENCH.getLanguage(),"French_Alex Sample"); //$NON-NLS-1$
    TRANSLATORS_HELP.put("pt", "Portuguese_Sam Example"); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * Describes one skippable message: pos is its settings slot, msg a String or Icon, confirm picks
   * a yes/no pane over a plain one, and type is a JOptionPane message type that also picks the
   * title.
   */
  public static class Info {

    int pos;
    Object msg;
    boolean confirm;
    int type;

    public Info(int pos, Object msg, boolean confirm, int type) {
      this.pos = pos;
      this.msg = msg;
      this.confirm = confirm;
      this.type = type;
    }
  }

  /**
   * showTranslatorInfo replaces this message before each display, so the text given here never
   * appears through that method.
   */
  public static final Info TRANSLATION_INFO = new Info(TRANSLATOR_INFO,
      "Thanks for {0} translation to {1}",false,JOptionPane.INFORMATION_MESSAGE);

  public static final Info TOOLBAR_INFO = new Info(1,
      Resource.getString("SkipDialog.toolbarInfo"),false,JOptionPane.INFORMATION_MESSAGE); //$NON-NLS-1$

  public static final Info UEYE_INFO = new Info(2,
      Resource.getString("SkipDialog.uEyeInfo")+"the preview window shows up. The camera is setting up the optimal pixel clock then.",false,JOptionPane.INFORMATION_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$

  public static final Info EMPTY3 = new Info(3,
      "",false,JOptionPane.INFORMATION_MESSAGE);  //$NON-NLS-1$

  public static final Info CUTOUT_INFO = new Info(4,
      Resource.getString("SkipDialog.cutoutInfo"),false,JOptionPane.INFORMATION_MESSAGE); //$NON-NLS-1$

  public static final Info GAINBOOST_INFO = new Info(5,
      Resource.getString("SkipDialog.fireflyInfo"),false,JOptionPane.INFORMATION_MESSAGE); //$NON-NLS-1$

  public static final Info PGR_FPS_LONG_EXPOSURE_INFO = new Info(6,
      Resource.getString("SkipDialog.fpsInfo"),false,JOptionPane.INFORMATION_MESSAGE); //$NON-NLS-1$

  public static final Info EXTENDED_AVI_INFO = new Info(7,
      Resource.getString("SkipDialog.extendedAviInfo"),false,JOptionPane.INFORMATION_MESSAGE); //$NON-NLS-1$

  public static final Info COMPRESSED_AVI_INFO = new Info(8,
      Resource.getString("SkipDialog.compressedAviInfo"),false,JOptionPane.INFORMATION_MESSAGE); //$NON-NLS-1$

  public static final Info COLOR_CAM_INFO = new Info(9,
      Resource.getString("SkipDialog.debayerInfo"),false,JOptionPane.INFORMATION_MESSAGE); //$NON-NLS-1$

  public static final Info ASI_INFO = new Info(10,
      Resource.getString("SkipDialog.asiInfo"),false,JOptionPane.INFORMATION_MESSAGE); //$NON-NLS-1$

  public static final Info HIGH_DPI_SCREEN_INFO = new Info(12,
      Resource.getString("SkipDialog.screenInfo"),false,JOptionPane.INFORMATION_MESSAGE); //$NON-NLS-1$

  public static final Info TIS_DRIVER_INFO = new Info(13,
      "<html>When using TIS/Skyris/NexImage cameras FC will instantly crash when running on old drivers which is<br>"+ //$NON-NLS-1$
      "especially true for Skyris and NexImage models. It's very important to run the latest TIS driver from here:<br><br>"+ //$NON-NLS-1$
      "<a href=\"https://www.astronomycameras.com/products/software/icwdmuvccamtis/\">https://www.astronomycameras.com/products/software/icwdmuvccamtis/</a><br><br><br><br></html>", //$NON-NLS-1$
      false,JOptionPane.INFORMATION_MESSAGE);

  private static final String TIS_URL = "https://www.astronomycameras.com/products/software/icwdmuvccamtis/"; //$NON-NLS-1$

  public static final Info SPINNAKER_CREDIT_INFO = new Info(14,
      "Kudos to Chris Example for implementing most parts of the Spinnaker and Lucam interface!", //$NON-NLS-1$
      false,JOptionPane.INFORMATION_MESSAGE);

  public static final Info RASPBERRY_CREDIT_INFO = new Info(15,
      "</html><p style=\"font-family: System\" size=\"12px\">Kudos to Pat Sample, Robin Example & Kim Placeholder for making FireCapture available on the Raspberry!<br><br>"+ //$NON-NLS-1$
      "<b>Important NOTE: </b>the Raspberry is a very limited device and may not reach high framrates when using bigger ROIs !<br>  "+ //$NON-NLS-1$
      "<br>   </p></html>",false,JOptionPane.INFORMATION_MESSAGE); //$NON-NLS-1$

  private static final String FC_EXPLAINER_URL = "https://explainer.example/firecapture-features-explainer/"; //$NON-NLS-1$

  public static final Info MARTIN_FC_EXPLAINER_INFO = new Info(16,
      "<html>Thanks to Lee Example for explaining some of the most important FC features on his excellent website:<br><br><br>"+ //$NON-NLS-1$
      "<a href=\"https://explainer.example/firecapture-features-explainer/\">https://explainer.example/firecapture-features-explainer/</a><br><br></html>", //$NON-NLS-1$
      false,JOptionPane.INFORMATION_MESSAGE);

  public static final Info SER_GZIP_INFO = new Info(17,
      "<html>SER gzip compresses every frame while capturing. This needs more CPU power and may lower the frame rate.<br>"+ //$NON-NLS-1$
      "Most processing programs cannot read the compressed files: uncompress them with the SER uncompress tool first.</html>", //$NON-NLS-1$
      false,JOptionPane.INFORMATION_MESSAGE);

  /**
   * Show translator info
   * @param parent
   */
  public static void showTranslatorInfo(Component parent) {

    // Looks up only the language of the default locale, e.g. "fr"; a language without an entry
    // shows nothing.
    String s = TRANSLATORS_HELP.get(Locale.getDefault().getLanguage());
    if(s == null) return;

    String[] info = s.split("_"); //$NON-NLS-1$
    // Exactly two parts are needed: for a value 'A_B' the text thanks B for the A translation,
    // while a missing or extra underscore skips the dialog.
    if(info.length != 2) return;

    // Writes into the shared static TRANSLATION_INFO, so its message stays changed for any later
    // caller.
    TRANSLATION_INFO.msg =
        "Thanks to " + info[1] + " for providing the " + info[0] + " translation of FireCapture !"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    show(parent, TRANSLATION_INFO);
  }

  /**
   * Show info dialog
   * @param parent
   * @param info
   * @return true if a dialog was shown
   */
  public static boolean show(Component parent, Info info) {
    // Returns false without opening anything when the slot is switched off; otherwise the call
    // blocks until the modal pane closes, then returns true.
    if(!SystemSettings.getCurrent().askForDialog(info.pos)) return false;
    createAndOpen(parent, info);
    return true;
  }

  /**
   * Create and show dialog
   * @param parent
   * @param info
   */
  private static void createAndOpen(Component parent, final Info info) {

    // UIManager defaults are global, so panes and panels created later anywhere in the application
    // also get this background.
    UIManager.put("OptionPane.background", GuiUtil.getBackgroundColor()); //$NON-NLS-1$
    UIManager.put("Panel.background", GuiUtil.getBackgroundColor()); //$NON-NLS-1$

    // Plain messages get a single default button, the large info icon, and an info or warning
    // title chosen by type.
    if(!info.confirm) {
      JOptionPane.showConfirmDialog(
          parent,
          createPanel(info),
          info.type == JOptionPane.INFORMATION_MESSAGE ?
          Resource.getString("SkipDialog.info") : //$NON-NLS-1$
            Resource.getString("SkipDialog.warning"), //$NON-NLS-1$
            JOptionPane.DEFAULT_OPTION,
            info.type,Images.INFO_BIG);
    } else {
      JOptionPane.showConfirmDialog(parent,
          createPanel(info),
          Resource.getString("SkipDialog.info"), //$NON-NLS-1$
          JOptionPane.YES_NO_OPTION);
    }
  }

  /**
   * Create panel
   * @param info
   * @return
   */
  private static JPanel createPanel(final Info info) {
    final JPanel p = new JPanel();
    p.setLayout(new GridBagLayout());

    // The message fills cell (0,0), takes all spare space in both directions and sits at the top
    // left.
    GridBagConstraints gbc_textArea = new GridBagConstraints();
    gbc_textArea.weightx = 1.0;
    gbc_textArea.weighty = 1.0;
    gbc_textArea.insets = new Insets(0, 5, 5, 5);
    gbc_textArea.anchor = GridBagConstraints.NORTHWEST;
    gbc_textArea.fill = GridBagConstraints.BOTH;
    gbc_textArea.gridx = 0;
    gbc_textArea.gridy = 0;

    if(info.msg instanceof String) {

      // The two messages that carry a link become HTML labels, with their URL constant passed
      // separately, instead of going into the text pane.
      if(info == TIS_DRIVER_INFO) {
        p.add(GuiUtil.createHtmlLabel((String) info.msg,TIS_URL),gbc_textArea);
      } else if(info == MARTIN_FC_EXPLAINER_INFO) {
        p.add(GuiUtil.createHtmlLabel((String) info.msg,FC_EXPLAINER_URL),gbc_textArea);
      } else {

        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setPreferredSize(new Dimension(550,100));

        JTextPane textArea = new JTextPane();

        // content type is set before the text
        if(info == RASPBERRY_CREDIT_INFO) {
          // setContentType installs a new editor kit and an empty document, so it must come before
          // setText; only this message is rendered as HTML, and every other string as plain text.
          textArea.setContentType("text/html"); //$NON-NLS-1$
        }

        textArea.setBorder(null);
        textArea.setText((String)info.msg);
        textArea.setBackground(GuiUtil.getBackgroundColor());
        textArea.setDisabledTextColor(new JCheckBox().getForeground());
        // Disabling makes the pane read-only; the disabled text colour comes from a fresh
        // checkbox, so the text keeps the normal foreground instead of turning grey.
        textArea.setEnabled(false);

        scrollPane.setPreferredSize(new Dimension(650,150));
        scrollPane.setViewportView(textArea);
        scrollPane.setBorder(null);
        p.add(scrollPane,gbc_textArea);
      }

    } else if(info.msg instanceof Icon) {
      // An Icon message becomes a plain image label; a message of any other type leaves the first
      // cell empty, and only the checkbox appears.
      JLabel label = new JLabel((Icon)info.msg);
      p.add(label,gbc_textArea);
    }

    // checkbox
    final JCheckBox checkBox = new JCheckBox(Resource.getString("SkipDialog.dontShowAgain")); //$NON-NLS-1$
    // The checkbox sits in cell (0,1), anchored at the bottom left below the message.
    checkBox.setPreferredSize(new Dimension(400,20));
    GridBagConstraints gbc_checkBox = new GridBagConstraints();
    gbc_checkBox.weighty = 1.0;
    gbc_checkBox.anchor = GridBagConstraints.SOUTHWEST;
    gbc_checkBox.gridx = 0;
    gbc_checkBox.gridy = 1;
    checkBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Each toggle is saved at once, not when the dialog closes: ticking stores false for the
        // slot, so show() skips it next time, and unticking stores true again.
        SystemSettings.getCurrent().setAskForDialog(info.pos, !checkBox.isSelected());
      }
    });
    p.add(checkBox, gbc_checkBox);

    return p;
  }
}
