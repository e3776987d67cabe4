/*
 * Writes 100 copies of a zero-filled 24,000,000-byte array, 2.4 billion bytes in all, through a
 * Zstandard stream at level 3 into a fixed file, printing any IO error.
 */
package de.lanlenix.firecapture.data.ser.gzip;

import com.github.luben.zstd.ZstdOutputStream;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Test {
	public static void main(String[] args) {
		try {
			byte[] data = new byte[24000000];
			ZstdOutputStream zos = new ZstdOutputStream(
					new FileOutputStream("C:\\test.zst"), 3, false);

			for (int i = 0; i < 100; i++) {
				zos.write(data);
			}

			zos.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
