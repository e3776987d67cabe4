/*
 * Declares an empty class with no fields or methods.
 */
package de.lanlenix.firecapture.capture;

public class MP4DataConverter {

}
