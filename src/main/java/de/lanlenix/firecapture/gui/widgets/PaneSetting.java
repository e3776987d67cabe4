/*
 * Per-pane display state that round-trips through a short string: the pane type name, an
 * underscore, then c, s and w for each flag that is set.
 */
package de.lanlenix.firecapture.gui.widgets;

import java.awt.Rectangle;

public class PaneSetting {

	public TaskPane.PaneType type;
	public boolean collapsed = false;
	public boolean selected = true;
	public boolean ownWindow = false;
	public Rectangle bounds; // for stored window size
	
	private static final String COLLAPSED = "c"; 
	private static final String SELECTED = "s";
	private static final String WINDOW = "w";
	
	
	public PaneSetting(final TaskPane.PaneType type) {
		this.type = type;
	}
	
	/**
	 * Flags are read by letter presence, so their order does not matter. With all flags off,
	 * toString yields a type name and a bare underscore; split drops the empty tail, and this
	 * branch parses it back as unselected. An unknown or empty type name throws inside the try and
	 * gives null.
	 */
	public static PaneSetting parse(final String list) {
		final String[] s = list.split("_");	
		if (s.length<1) return null;	
		try {
			final PaneSetting ps = new PaneSetting(TaskPane.PaneType.valueOf(s[0]));
			if (s.length >1 ) {
				ps.collapsed = s[1].indexOf(COLLAPSED)!=-1 ? true : false;
				ps.selected = s[1].indexOf(SELECTED)!=-1 ? true : false;
				ps.ownWindow = s[1].indexOf(WINDOW)!=-1 ? true : false;
			} else
				ps.selected = false;
			return ps;
		} catch (final Throwable t) {
			return null; // Ignore entry
		}
	}
	
	public String toString() {
		final StringBuffer sb = new StringBuffer();
		sb.append(type.name());
		sb.append("_");
		sb.append(collapsed ? COLLAPSED : "");
		sb.append(selected ? SELECTED : "");
		sb.append(ownWindow ? WINDOW : "");
		return sb.toString();
	}
}
