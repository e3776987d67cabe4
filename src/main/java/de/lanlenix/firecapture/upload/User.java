/*
 * Turns the server's comma-separated KEY=VALUE reply into a plain User record whose public fields
 * Uploader reads directly.
 */
package de.lanlenix.firecapture.upload;

import de.lanlenix.firecapture.util.StringUtil;

public class User {

	private static final String ID = "ID";
	private static final String EMAIL = "EMAIL";
	private static final String PASS = "PASS";
	private static final String NAME = "NAME";
	private static final String LOCATION = "LOCATION";
	private static final String TOKEN = "TOKEN";
	private static final String REGISTERED = "REGISTERED";
	private static final String SHARE_SESSION = "SHARE_SESSION";
	private static final String SHARE_LOG = "SHARE_LOG";
	private static final String COUNT = "COUNT";
	private static final String MAX_COUNT = "MAX_COUNT";
	
	public String id;
	public String email;
	public String name;
	public String location;
	public String password;
	public String token;
	public int count;
	public int maxCount;
	public boolean registered;
	
	public boolean shareSession;
	public boolean shareLog;

	public User() {
		// No-arg constructor
	}
	
	/**
	 * Returns null for an empty reply, an "Error" reply or a single field. For
	 * "ID=7,REGISTERED=1,COUNT=3", id is "7", registered is true and count is 3, while absent keys
	 * give "", false or 0.
	 */
	public static User parse(String s) {
		if(StringUtil.isEmpty(s) || s.startsWith("Error")) {
			return null;
		}
		
		String[] array = s.split(",");
		
		if(array.length <= 1) {
			return null;
		}
		
		User user = new User();
		
		user.id = findValue(ID, array);
		user.email = findValue(EMAIL, array);
		user.name = findValue(NAME, array);
		user.location = findValue(LOCATION, array);
		user.password = findValue(PASS, array);
		user.token = findValue(TOKEN, array);
		user.registered = findValue(REGISTERED, array).equals("1");
		user.shareSession = findValue(SHARE_SESSION, array).equals("1");
		user.shareLog = findValue(SHARE_LOG, array).equals("1");
		
		// A non-numeric or absent count leaves the field at 0.
		try {
			user.count = Integer.valueOf(findValue(COUNT, array));
		}
		catch (NumberFormatException e) {
			// No-op
		}
		try {
			user.maxCount = Integer.valueOf(findValue(MAX_COUNT, array));
		}
		catch (NumberFormatException e) {
			// No-op
		}

		return user;
	}
	
	/**
	 * The first field starting with "KEY=" wins, and every occurrence of that text is removed from
	 * it to get the value. An absent key yields "", never null, so callers can call equals and
	 * isEmpty safely.
	 */
	private static String findValue(String key, String[] array) {
		key += "=";
		
		for (String s : array) {
			if(s.startsWith(key)) {
				return s.replaceAll(key, "");
			}
		}
		
		return "";
	}
	
}
