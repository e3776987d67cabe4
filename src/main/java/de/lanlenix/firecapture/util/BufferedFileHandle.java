package de.lanlenix.firecapture.util;

import java.io.FileNotFoundException;

import loci.common.FileHandle;

/**
 * The file handle behind BufferedRandomAccessOutputStream: a RandomAccessFile that also hands
 * out the file itself (getRandomAccessFile), e.g. to cut it to length.
 */
public class BufferedFileHandle extends FileHandle {

	public BufferedFileHandle(String name, String mode) throws FileNotFoundException {
		super(name, mode);
	}
}
