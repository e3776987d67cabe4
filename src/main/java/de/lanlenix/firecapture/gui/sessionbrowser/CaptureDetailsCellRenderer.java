/*
 * Renders a session-table cell as a label that shows the capture profile's icon beside a three-row
 * HTML summary of one capture. The CaptureInfo is taken by row index from the session list of the
 * table's AbstractSessionTableModel, so the table's model must be of that type.
 */
package de.lanlenix.firecapture.gui.sessionbrowser;

import de.lanlenix.firecapture.capture.CaptureInfo;
import de.lanlenix.firecapture.profile.CaptureProfile;
import de.lanlenix.firecapture.util.FileUtil;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class CaptureDetailsCellRenderer extends DefaultTableCellRenderer  {

	public Component getTableCellRendererComponent(JTable table, Object value,boolean isSelected, boolean hasFocus, int row, int column) {
		JLabel c = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

		// Each render sets this row's height to 80 pixels, the same as ImageTableCellRenderer's
		// ICON_SIZE.
		table.setRowHeight(row, 80);

		CaptureInfo info = getInfo(table, row);
		// Rows past the end of the session list keep the default renderer's plain text.
		if (info == null) return c;

		CaptureProfile p = CaptureProfile.findProfile(info.profile);
		if (p != null) {
			c.setIcon(p != null ? p.getIcon() : null);
		}

		StringBuilder buff = new StringBuilder();
		buff.append("<html><table >");
		// The first row holds the bold profile name and the capture date/time, the second the file
		// name without its directory, and the third the filter, frames, fps, duration and CM.
		buff.append(String.format("<tr valign='bottom'><td align='left'><b>%s</b></td><td></td><td>%s</td></tr>", info.profile, info.getDateTimeString()));
		buff.append(String.format("<tr><td align='left' colspan='3'>%s</td></tr>", FileUtil.getFilenameWithoutPath(info.fullFilename)));
		buff.append(String.format("<tr><td style='width:400px' align='left' colspan='3''>%s</td></tr>", String.format("Filter: %s, Frames: %d, FPS:%d, Duaration: %d, CM: %s",info.filter, info.frames, info.fps, info.duration, info.cm)));
		buff.append("</table></html>");


		c.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		c.setHorizontalAlignment(SwingConstants.LEFT);
		c.setVerticalTextPosition(SwingConstants.CENTER);
		c.setIconTextGap(5);
		c.setText(buff.toString());


		return c;
	}

	// row num to info
	protected CaptureInfo getInfo(JTable table, int row) {
		// Returns null instead of throwing when row is at or beyond the list size.
		if (row < ((AbstractSessionTableModel)table.getModel()).getSessions().size()) {
			return ((AbstractSessionTableModel)table.getModel()).getSessions().get(row);
		}
		return null;
	}
}
