/*
 * Declares one method that returns a string form of the implementing object.
 */
package de.lanlenix.firecapture.common;

public interface IStringConvertable {

    String asString();
}
