/*
 * Builds a 4096x4096 RGB lookup image from two or three 8-bit channel images of that same size.
 * run reads the channel titles through showDialog, validates channels 1 and 2, then validates the
 * optional channel 3. It then packs pixel i of the channels into the red, green and blue
 * components of lookup pixel i. The fields carry the images, processors and pixel arrays between
 * these steps. The result has the size and type that the lookup image in _CDBoost_ApplyCDLUT
 * requires.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.plugin.PlugIn;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

public class _CDBoost_CreateLUTfromCD implements PlugIn {
	String titleChannel1;
	String titleChannel2;
	String titleChannel3;
	ImagePlus imp1 = null;
	ImagePlus imp2 = null;
	ImagePlus imp3 = null;
	ImageProcessor ip1 = null;
	ImageProcessor ip2 = null;
	ImageProcessor ip3 = null;
	byte [] p1;
	byte [] p2;
	byte [] p3;
	
	public void run(String arg) {
		int wLUT = 4096;
		
		if (!showDialog()) return;
		// An empty title leaves the image field null, so the next check ends run without creating
		// any output.
		if (!titleChannel1.equals("")) { imp1 = WindowManager.getImage(titleChannel1); }
		if (!titleChannel2.equals("")) { imp2 = WindowManager.getImage(titleChannel2); }
		if (imp1 == null || imp2 == null) return;
		int w1 = imp1.getWidth();
		int h1 = imp1.getHeight();
		int w2 = imp2.getWidth();
		int h2 = imp2.getHeight();
		// Each channel must hold 4096*4096 bytes so that index i covers every pixel of the lookup
		// image.
		if ((w1 != wLUT) || (h1 != wLUT) || (w2 != wLUT) || (h2 != wLUT)) {
			IJ.showMessage("LUT channel images must be of size "+wLUT+"x"+wLUT);
			return;
		}
		ip1 = imp1.getProcessor();
		ip2 = imp2.getProcessor();
		if (!((ip1 instanceof ByteProcessor) && (ip2 instanceof ByteProcessor))) {
			IJ.showMessage("LUT channel images must be 8bit");
			return;
		}
		p1 = (byte[])ip1.getPixels();
		p2 = (byte[])ip2.getPixels();
		
		// the third channel is optional; without it the blue component stays 0
		if (!titleChannel3.equals("")) {
			imp3 = WindowManager.getImage(titleChannel3);
			// A non-empty third title that matches no open window ends run without creating any
			// output.
			if (imp3 == null) return;
			int w3 = imp3.getWidth();
			int h3 = imp3.getHeight();
			if ((w3 != wLUT) || (h3 != wLUT)) {
				IJ.showMessage("LUT channel images must be of size "+wLUT+"x"+wLUT);
				return;
			}
			ip3 = imp3.getProcessor();
			if (!(ip3 instanceof ByteProcessor)) {
				IJ.showMessage("LUT channel images must be 8bit");
				return;
			}
			p3 = (byte[])ip3.getPixels();
		}
		ImagePlus impLUT = IJ.createImage("RGB24bit_LUT", wLUT, wLUT, 1, 24);
		ImageProcessor ipLUT = impLUT.getProcessor();
		int[] pLUT = (int[])ipLUT.getPixels();
		
		// iC3 is never set when there is no third channel, so blue stays 0 for every lookup entry.
		int iC1=0, iC2=0, iC3=0;
		for (int i=0; i<pLUT.length; i++) {
			// Java bytes are signed; the 0xFF masks in the packing step turn a stored -1 back into
			// 255.
			iC1 = p1[i];
			iC2 = p2[i];
			if (ip3 != null) {
				iC3 = p3[i];
			}
			// Example: channel values 200, 10 and 0 pack to 0xC80A00.
			pLUT[i] = ((iC1 & 0x000000FF) << 16) | ((iC2 & 0x000000FF) << 8) | (iC3 & 0x000000FF);
		}

		impLUT.show();
	}

	private boolean showDialog() {
		String title="";
		ImagePlus imp = IJ.getImage();
		if (imp != null) { title = imp.getTitle(); }

		GenericDialog gd = new GenericDialog("RGB_CreateLUT");
		gd.addStringField("Channel1", title);
		gd.addStringField("Channel2", title);
		// All three fields start with the current image's title; clearing Channel3 makes run skip
		// the third channel.
		gd.addStringField("Channel3", title);
		gd.showDialog();

		if (gd.wasCanceled()) {
			return false;
		} else {
			titleChannel1 = gd.getNextString();
			titleChannel2 = gd.getNextString();
			titleChannel3 = gd.getNextString();
			return true;
    		}
	}

}
