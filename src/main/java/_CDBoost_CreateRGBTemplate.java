import ij.IJ;
import ij.ImagePlus;
import ij.plugin.PlugIn;
import ij.process.ImageProcessor;

public class _CDBoost_CreateRGBTemplate implements PlugIn {
	
	public void run(String arg) {
		int wLUT = 4096;
		ImagePlus imp = IJ.createImage("RGB24bit", wLUT, wLUT, 1, 24);
		
		ImageProcessor ip = imp.getProcessor();
		
		int[] p = (int[]) ip.getPixels();
		
		// every pixel holds its own index, so all 24-bit colours appear once
		for (int i=0; i<p.length; i++) {
			// Pixel (x, y) gets colour y*4096+x, e.g. (1110, 291) holds 0x123456.
			p[i] = i;
		}
		imp.show();
	}
}
