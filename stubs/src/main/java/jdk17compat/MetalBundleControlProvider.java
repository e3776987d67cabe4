package jdk17compat;

import java.util.Collections;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.spi.ResourceBundleControlProvider;

import javax.swing.UIDefaults;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * Stand-in for the JDK's metal resource bundle (com.sun.swing.internal.plaf.metal.resources.metal)
 * as Substance 7.3 loads it with ResourceBundle.getBundle(String) when a skin is set. Since Java 9
 * the bundle sits unexported in java.desktop and the lookup fails, which leaves Substance without
 * a skin and makes the first frame fail. Registered in META-INF/services, this provider answers
 * that name with the file chooser texts Substance copies from it, taken from the JDK's own Metal
 * defaults for the requested locale.
 */
public class MetalBundleControlProvider implements ResourceBundleControlProvider {

	private static final String METAL = "com.sun.swing.internal.plaf.metal.resources.metal";

	/** the texts the Metal file chooser reads */
	private static final String[] KEYS = { "FileChooser.lookInLabelText", "FileChooser.lookInLabelMnemonic",
			"FileChooser.saveInLabelText", "FileChooser.fileNameLabelText", "FileChooser.fileNameLabelMnemonic",
			"FileChooser.folderNameLabelText", "FileChooser.folderNameLabelMnemonic",
			"FileChooser.filesOfTypeLabelText", "FileChooser.filesOfTypeLabelMnemonic",
			"FileChooser.upFolderToolTipText", "FileChooser.upFolderAccessibleName",
			"FileChooser.homeFolderToolTipText", "FileChooser.homeFolderAccessibleName",
			"FileChooser.newFolderToolTipText", "FileChooser.newFolderAccessibleName",
			"FileChooser.listViewButtonToolTipText", "FileChooser.listViewButtonAccessibleName",
			"FileChooser.detailsViewButtonToolTipText", "FileChooser.detailsViewButtonAccessibleName" };

	@Override
	public ResourceBundle.Control getControl(String baseName) {
		return METAL.equals(baseName) ? new MetalControl() : null;
	}

	private static class MetalControl extends ResourceBundle.Control {

		@Override
		public List<Locale> getCandidateLocales(String baseName, Locale locale) {
			return Collections.singletonList(locale);
		}

		@Override
		public Locale getFallbackLocale(String baseName, Locale locale) {
			return null;
		}

		@Override
		public ResourceBundle newBundle(String baseName, final Locale locale, String format, ClassLoader loader,
				boolean reload) {
			final UIDefaults metal = new MetalLookAndFeel().getDefaults();
			return new ListResourceBundle() {
				@Override
				protected Object[][] getContents() {
					Object[][] contents = new Object[KEYS.length][];
					for (int i = 0; i < KEYS.length; i++)
						contents[i] = new Object[] { KEYS[i], String.valueOf(metal.get(KEYS[i], locale)) };
					return contents;
				}
			};
		}
	}
}
