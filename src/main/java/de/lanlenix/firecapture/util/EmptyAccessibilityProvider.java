package de.lanlenix.firecapture.util;

import javax.accessibility.AccessibilityProvider;

/**
 * Accessibility provider that does nothing when activated
 */
public class EmptyAccessibilityProvider extends AccessibilityProvider
{
	@Override
	public String getName()
	{
		return "EmptyAccessibilityProvider";
	}

	/**
	 * Does nothing, so selecting this provider starts no assistive technology.
	 */
	@Override
	public void activate()
	{
		// don't do other init
	}
}
