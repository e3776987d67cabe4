/*
 * Drops files on a component by building a Transferable that offers only the Java file-list
 * flavor, and a drop event whose getTransferable returns it. The drop runs on the event thread
 * through invokeAndWait, so drop returns only after the component's drop handler has finished.
 * find walks a container tree depth first and collects every component of a type; Dialogs uses it
 * to locate shown dialogs, popups and their buttons.
 */
package de.lanlenix.firecapture.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Drops files on a component's own DropTarget, as a file manager would, on the event thread.
 */
public class FileDrop {

	/**
	 * The target must already have a DropTarget installed, since getDropTarget is used unchecked
	 * inside the event-thread lambda.
	 */
	public static void drop(Component target, File... files) throws Exception {
		List<File> list = Arrays.asList(files);
		Transferable t = new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { DataFlavor.javaFileListFlavor };
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.javaFileListFlavor.equals(flavor);
			}

			// The same file list is returned for whatever flavor is asked, so no
			// UnsupportedFlavorException is ever thrown.
			public Object getTransferData(DataFlavor flavor) {
				return list;
			}
		};
		SwingUtilities.invokeAndWait(() -> {
			DropTarget dt = target.getDropTarget();
			dt.drop(new DropTargetDropEvent(dt.getDropTargetContext(), new Point(1, 1), DnDConstants.ACTION_COPY,
					DnDConstants.ACTION_COPY) {
				// Hands over the files directly instead of asking the drop target context, because
				// no drag is in progress behind this event.
				@Override
				public Transferable getTransferable() {
					return t;
				}
			});
		});
	}

	/**
	 * The components of the given type below c, in the order they were added.
	 */
	public static <T> List<T> find(Container c, Class<T> type) {
		List<T> found = new java.util.ArrayList<>();
		for (Component child : c.getComponents()) {
			// A match is not descended into, so a component of the type nested inside another
			// match is not returned.
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			} else if (child instanceof Container) {
				found.addAll(find((Container) child, type));
			}
		}
		return found;
	}
}
