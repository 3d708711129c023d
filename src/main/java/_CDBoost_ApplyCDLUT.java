/*
 * Maps each pixel of a 24-bit RGB image through a 4096x4096 RGB lookup image and puts the result
 * into a new three-slice 8-bit stack named "CD". run first calls showDialog, which stores both
 * window titles in fields, and then checks the lookup image's size and that both images are RGB.
 * For each pixel, the colour is split into a row and a column of the lookup image, and that
 * entry's three 8-bit components are written into slices 1, 2 and 3.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.plugin.PlugIn;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

public class _CDBoost_ApplyCDLUT implements PlugIn {
	String titleOrig;
	String titleLUT;
	
	public void run(String arg) {
		// 4096*4096 = 2^24 entries, one for every possible 24-bit colour value.
		int wLUT = 4096;
		
		if (!showDialog()) return;
		
		ImagePlus imp = WindowManager.getImage(titleOrig);
		ImagePlus impLUT= WindowManager.getImage(titleLUT);
		if (imp == null) return;
		if (impLUT == null) return;
		int wtmp = impLUT.getWidth();
		int htmp = impLUT.getHeight();
		// The lookup image must be exactly this size so that every index y*4096+x, up to 2^24-1,
		// falls inside pLUT.
		if (wtmp != htmp || wtmp != wLUT) {
			IJ.showMessage("LUT image must be of size "+wLUT+"x"+wLUT);
			return;
		}
		int w = imp.getWidth();
		int h = imp.getHeight();
		ImageProcessor ip = imp.getProcessor();
		ImageProcessor ipLUT = impLUT.getProcessor();
		
		if ((!(ip instanceof ColorProcessor)) || (!(ipLUT instanceof ColorProcessor))) {
			IJ.showMessage("Images must be 24bit RGB");
			return;
		}
		
		int[] p = (int[]) ip.getPixels();
		int[] pLUT = (int[]) ipLUT.getPixels();
		
		int nChn=3;
		ImagePlus impCD = IJ.createImage("CD", w, h, nChn, 8);
		ImageStack stackCD = impCD.getStack();
		byte[][] pCD = new byte[nChn][];
		for (int n = 0; n<nChn; n++) {
			pCD[n] = (byte[])stackCD.getProcessor(n+1).getPixels();
		}
		for (int i=0; i<p.length; i++) {
			int iT = p[i];
			
			// upper 12 bits of the 24-bit colour give the LUT row, lower 12 bits the column
			int y= (iT & (0xFFF<<12)) >> 12;
			int x= iT & 0xFFF;
			
			// Example: colour 0x123456 gives y=0x123=291 and x=0x456=1110, so the index is
			// 291*4096+1110 = 1193046 = 0x123456, which is the colour's low 24 bits.
			int idxLUT = y*wLUT+x;
			
			int iS = pLUT[idxLUT];
			// The entry's red, green and blue components go to slices 1, 2 and 3 respectively.
			pCD[0][i] = (byte)((iS & 0x00FF0000)>>16);
			pCD[1][i] = (byte)((iS & 0x0000FF00)>>8);
			pCD[2][i] = (byte)(iS & 0x000000FF);
		}
		
		impCD.show();
	}
	
	private boolean showDialog() {
		String title="";
		ImagePlus imp = IJ.getImage();
		if (imp != null) { title = imp.getTitle(); }

		GenericDialog gd = new GenericDialog("RGB_LUT_Transfer");
		gd.addStringField("Image", title);
		// Both fields start with the current image's title, so at least one of them usually has to
		// be changed.
		gd.addStringField("LUT image", title);
		gd.showDialog();

		if (gd.wasCanceled()) {
			return false;
		} else {
			titleOrig = gd.getNextString();
			titleLUT = gd.getNextString();
			return true;
    		}
	}

}
