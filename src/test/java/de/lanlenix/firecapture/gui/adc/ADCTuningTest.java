package de.lanlenix.firecapture.gui.adc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.lanlenix.firecapture.WorkingDir;
import de.lanlenix.firecapture.common.Action;
import de.lanlenix.firecapture.data.ser.SERWriter;
import de.lanlenix.firecapture.image.Histogram;

import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Window;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ADC tuning (centre method) on the dummy camera playing a raw RGGB SER whose red, green and blue
 * discs sit at rows 74, 80 and 84.
 */
class ADCTuningTest {

	static final int W = 160, H = 120;

	@Test
	void windowShowsTheChannelRowsAndOffsets(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("FireCapture.ini"), "profile=Jup\nbayerPatternDummyCam=RG\nadcSeparateWindow=true\n");
		Files.createDirectories(dir.resolve("profiles"));
		Files.writeString(dir.resolve("profiles/Jup.cap"), "name=Jupiter\nshortname=Jup\nplanet=5\n");
		ByteBuffer b = ByteBuffer.allocate(SERWriter.HEADER_SIZE + W * H + 8).order(ByteOrder.LITTLE_ENDIAN);
		b.put("LUCAM-RECORDER".getBytes()).putInt(0).putInt(8).putInt(0).putInt(W).putInt(H).putInt(8).putInt(1);
		b.put(new byte[120]).putLong(0).putLong(0);
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++) {
				// R at even row and column, B at odd row and column, G elsewhere
				int row = x % 2 == 0 && y % 2 == 0 ? 74 : x % 2 == 1 && y % 2 == 1 ? 84 : 80;
				b.put((byte) ((x - 80) * (x - 80) + (y - row) * (y - row) <= 144 ? 200 : 0));
			}
		Files.createDirectories(dir.resolve("testImages/jup"));
		Files.write(dir.resolve("testImages/jup/jup.ser"), b.array());
		assertEquals("rows B 84 G 80 R 74, blue X 0 Y -4, red X 0 Y 6", WorkingDir.run(dir, ADCTuningTest.class, "dummy"));
	}

	/**
	 * Starts the program, turns ADC tuning on as its shortcut does, and prints what the ADC window
	 * is given once the rows settle.
	 */
	public static void main(String[] args) throws Exception {
		WorkingDir.startProgram(args);
		EventQueue.invokeAndWait(() -> Action.getAction(Action.Command.ADC).processCommand(null));
		String s = "no ADC window";
		for (int i = 0; i < 300 && !s.startsWith("rows B 84"); i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (w instanceof ADCTuningUI && w.isShowing() && ((ADCTuningUI) w).getPanel().imgData != null) {
					Histogram[] h = ((ADCTuningUI) w).getPanel().imgData.histograms;
					Point b = h[0].cob, g = h[1].cob, r = h[2].cob;
					s = b == null || g == null || r == null ? "no centres"
							: String.format("rows B %d G %d R %d, blue X %d Y %d, red X %d Y %d", b.y, g.y, r.y, g.x - b.x, g.y - b.y, g.x - r.x, g.y - r.y);
				}
			}
		}
		System.out.println(s);
		System.exit(0);
	}
}
