/*
 * Tests three CDBoost plugins by running each with macro options in place of dialog answers. The
 * plugins fill a 4096x4096 RGB template, combine three 8-bit channel images into an RGB LUT image,
 * and apply a LUT to an RGB image to make a three-slice 8-bit stack. Setup and teardown bracket
 * each test so it starts with no open images. run captures printed messages, and assertRefused
 * checks both the message and that no image was added.
 */
import static org.junit.Assert.assertEquals;

import ij.IJ;
import ij.ImagePlus;
import ij.Macro;
import ij.WindowManager;
import ij.macro.Interpreter;
import ij.plugin.PlugIn;
import ij.process.ImageProcessor;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Drives each plugin as ImageJ does: a new instance, run(""), its dialog answered by macro options.
public class CDBoostTest {
	/**
	 * 4096*4096 = 2^24 pixels, one LUT entry per 24-bit colour, with entry index y*W + x.
	 */
	static final int W = 4096;

	@Before
	public void setUp() {
		// Macro.getOptions() answers only on a thread named so
		Thread.currentThread().setName("Run$_CDBoostTest");
		// In batch mode, show() registers images that WindowManager can find without opening
		// windows.
		Interpreter.batchMode = true;
	}

	@After
	public void tearDown() {
		Macro.setOptions(null);
		int[] ids = WindowManager.getIDList();
		if (ids != null) {
			// Closing every image keeps image counts and titles from leaking into the next test.
			for (int id : ids) { WindowManager.getImage(id).close(); }
		}
	}

	static ImagePlus open(String title, int w, int h, int bitDepth) {
		ImagePlus imp = IJ.createImage(title, w, h, 1, bitDepth);
		imp.show();
		return imp;
	}

	// Runs the plugin and returns what it printed with IJ.showMessage (no ImageJ window here).
	static String run(PlugIn plugin, String options) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush makes each printed line reach the buffer before it is read back.
		System.setOut(new PrintStream(printed, true));
		try {
			Macro.setOptions(options);
			plugin.run("");
		} finally {
			// Restoring in finally keeps later output visible even when the plugin throws.
			System.setOut(out);
		}
		// Trim drops the trailing newline, so no message at all yields "".
		return printed.toString().trim();
	}

	static void assertRefused(PlugIn plugin, String options, String message) {
		int before = WindowManager.getImageCount();
		assertEquals(options, message, run(plugin, options));
		// A refusal must not open any image.
		assertEquals(options, before, WindowManager.getImageCount());
	}

	@Test
	public void templateHoldsEachColourAtItsIndex() {
		run(new _CDBoost_CreateRGBTemplate(), null);
		ImagePlus imp = WindowManager.getImage("RGB24bit");
		assertEquals(W, imp.getWidth());
		assertEquals(W, imp.getHeight());
		assertEquals(ImagePlus.COLOR_RGB, imp.getType());
		// 0x123456 = 1193046 = 291*4096 + 1110, so pixel (1110, 291) holds the colour equal to its
		// own index.
		assertEquals(0x123456, imp.getProcessor().get(1110, 291));
	}

	@Test
	public void lutCombinesChannelsIntoRedGreenBlue() {
		open("c1", W, W, 8).getProcessor().set(200);
		open("c2", W, W, 8).getProcessor().set(7, 3, 17);
		open("c3", W, W, 8).getProcessor().set(5);
		run(new _CDBoost_CreateLUTfromCD(), "channel1=c1 channel2=c2 channel3=c3");
		ImagePlus lut = WindowManager.getImage("RGB24bit_LUT");
		assertEquals(ImagePlus.COLOR_RGB, lut.getType());
		// At (7,3) the channels give red 0xC8, green 0x11 and blue 0x05.
		assertEquals(0xC81105, lut.getProcessor().get(7, 3));
		assertEquals(0xC80005, lut.getProcessor().get(0, 0));
		lut.close();

		// An empty third channel leaves blue at 0.
		run(new _CDBoost_CreateLUTfromCD(), "channel1=c1 channel2=c2 channel3=[]");
		assertEquals(0xC81100, WindowManager.getImage("RGB24bit_LUT").getProcessor().get(7, 3));
	}

	@Test
	public void applyWritesTheLUTEntryOfEachPixelToThreeSlices() {
		int[] lut = (int[])open("lut", W, W, 24).getProcessor().getPixels();
		// entry i holds colour i with red and blue swapped
		for (int i = 0; i < lut.length; i++) {
			// i is below 2^24, so i >> 16 is just its red byte; 0x123456 becomes 0x563412.
			lut[i] = ((i & 0xFF) << 16) | (i & 0xFF00) | (i >> 16);
		}
		ImageProcessor photo = open("photo", 3, 1, 24).getProcessor();
		photo.set(0, 0, 0x123456);
		// The top byte is ignored: the expected values treat this pixel as 0xFFEE01.
		photo.set(1, 0, 0xFFFFEE01);
		photo.set(2, 0, 0x000080);
		run(new _CDBoost_ApplyCDLUT(), "image=photo lut=lut");
		ImagePlus cd = WindowManager.getImage("CD");
		assertEquals(3, cd.getStackSize());
		assertEquals(8, cd.getBitDepth());
		// Row s holds slice s+1: the red, green and blue bytes of the looked-up entry, in that
		// order.
		int[][] expected = {{0x56, 0x01, 0x80}, {0x34, 0xEE, 0x00}, {0x12, 0xFF, 0x00}};
		for (int s = 0; s < 3; s++) {
			for (int x = 0; x < 3; x++) {
				assertEquals("slice " + (s + 1) + " x " + x, expected[s][x], cd.getStack().getProcessor(s + 1).get(x, 0));
			}
		}
	}

	@Test
	public void lutRefusesWrongChannels() {
		open("c1", W, W, 8);
		open("small", 100, 100, 8);
		open("deep", W, W, 16);
		String size = "LUT channel images must be of size 4096x4096";
		String depth = "LUT channel images must be 8bit";
		assertRefused(new _CDBoost_CreateLUTfromCD(), "channel1=c1 channel2=small channel3=[]", size);
		assertRefused(new _CDBoost_CreateLUTfromCD(), "channel1=c1 channel2=c1 channel3=small", size);
		assertRefused(new _CDBoost_CreateLUTfromCD(), "channel1=deep channel2=c1 channel3=[]", depth);
		assertRefused(new _CDBoost_CreateLUTfromCD(), "channel1=c1 channel2=c1 channel3=deep", depth);
		assertRefused(new _CDBoost_CreateLUTfromCD(), "channel1=[] channel2=c1 channel3=c1", "");
	}

	@Test
	public void applyRefusesWrongLUTOrImage() {
		open("small", 100, 100, 24);
		open("lut", W, W, 24);
		open("grey", 3, 1, 8);
		assertRefused(new _CDBoost_ApplyCDLUT(), "image=grey lut=small", "LUT image must be of size 4096x4096");
		// With a 4096x4096 LUT, the 8-bit image is refused for its type.
		assertRefused(new _CDBoost_ApplyCDLUT(), "image=grey lut=lut", "Images must be 24bit RGB");
	}
}
