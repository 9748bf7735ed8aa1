/*
 * Previews how a weighting factor eta combines two open images into a HiLo image computed as Hi
 * plus eta times Lo, with negative sums clamped to zero. setup finds both inputs by window title,
 * works on float copies, and shows and tiles the first HiLo result. The dialog slider then calls
 * dialogItemChanged on each change, which rebuilds the HiLo pixels and stores eta in Prefs. The
 * listener relies on the images built in setup, so nothing runs unless both inputs were found.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.DialogListener;
import ij.gui.GenericDialog;
import ij.plugin.ImageCalculator;
import ij.plugin.WindowOrganizer;
import ij.plugin.filter.ExtendedPlugInFilter;
import ij.plugin.filter.PlugInFilterRunner;
import ij.process.ImageProcessor;

import java.awt.AWTEvent;
import java.text.DecimalFormat;

public class Eta_Previewer implements ExtendedPlugInFilter, DialogListener {
	/**
	 * NO_IMAGE_REQUIRED lets the filter start without an active image, since its inputs are looked
	 * up by title.
	 */
	private int flags = DOES_ALL + NO_IMAGE_REQUIRED + FINAL_PROCESSING;
    /**
     * Holds the eta last saved by dialogItemChanged, so the slider reopens where it was left.
     */
    private double defaultEta = Prefs.get("eta.key",1.0);
    private double eta;
    private double etaSuggested = Prefs.get("etaSuggestedSpeckle.key",defaultEta);
    private boolean specklePlugin = Prefs.get("specklePlugin.key",false);
    private ImagePlus impLo;
    private ImagePlus impLoEta;
    private ImageProcessor ipLoOrig;
    private ImagePlus impHi;
    private ImagePlus impHilo;
    private ImagePlus impTemp;
    private ImageCalculator ic = new ImageCalculator();
    private boolean existsLo = false;
    private boolean existsHi = false;

    public int setup(String arg, ImagePlus imp) {
        int[] wList = WindowManager.getIDList();
        int len = wList!=null?wList.length:0;
        //Identify Lo image and Hi image and create local images from them
        for (int i=0; i<len; i++) {
            imp = WindowManager.getImage(wList[i]);
            if(imp!=null) {
                if (imp.getTitle().equals("blobs.gif") || imp.getTitle().equals("Lo image (before eta scaling)")) {
                    // Each match is duplicated, so the open source images are never altered; a
                    // later match with the same title replaces an earlier one.
                    impLo = new ImagePlus("Lo image (weighting factor preview)", imp.getProcessor().duplicate());
                    existsLo=true;
                }
                if (imp.getTitle().equals("blobs-1.gif") || imp.getTitle().equals("Hi image")) {
                    impHi = new ImagePlus("Hi image (weighting factor preview)", imp.getProcessor().duplicate());
                    existsHi=true;
                }
            }
        }

        if (existsLo && existsHi) {
            //Convert local images to float
            impLo.setProcessor(impLo.getProcessor().convertToFloat());
            impHi.setProcessor(impHi.getProcessor().convertToFloat());

            //Create initial Hi-Lo image
            ipLoOrig = impLo.getProcessor().duplicate();
            impLoEta = new ImagePlus("Lo image scaled by eta", ipLoOrig);
            // Scales ipLoOrig in place; impLo keeps the unscaled pixels because ipLoOrig is its
            // duplicate.
            impLoEta.getProcessor().multiply(defaultEta);
            impTemp = ic.run("add create 32-bit",impHi,impLoEta);
            // Raises negative sums to zero, e.g. Hi 3 plus Lo -10 at eta 1 gives -7, stored as 0.
            impTemp.getProcessor().min(0.0);
            impHilo = impTemp;
            impHilo.setTitle("HiLo");
            impHilo.resetDisplayRange();
            impHilo.show();
            new WindowOrganizer().run("tile");
            WindowManager.setWindow(WindowManager.getFrame("HiLo"));
        }

        if (!existsLo || !existsHi)
        	IJ.showMessage("Lo image exists: "+existsLo+"\nHi image exists: "+existsHi+"\nEta previewer is closing because at least one of the two images is not available.");

        return flags;
    }

    public int showDialog(ImagePlus imp, String command, PlugInFilterRunner pfr) {
        if (!existsLo || !existsHi)
        	return DONE;
        else {
        	// Speckle mode widens the slider range from 0.01 to 50 instead of 5.
        	double maxSlider;
        	if (specklePlugin)
        		maxSlider = 50.0;
        	else
        		maxSlider = 5.0;

        	DecimalFormat twoPlaces = new DecimalFormat("0.00");
        	GenericDialog gd = new GenericDialog("HiLo weighting factor previewer");
        	gd.hideCancelButton();
        	gd.addSlider("Eta value",0.01,maxSlider,defaultEta);
        	if (specklePlugin)
	        	gd.addMessage("Suggested eta: "+twoPlaces.format(etaSuggested));
        	gd.addDialogListener(this);
            gd.showDialog();
            impHilo.show();
    		if (gd.wasCanceled()) return DONE;
        	IJ.register(this.getClass());
        	return IJ.setupDialog(imp, flags);
        }
    }

    public boolean dialogItemChanged(GenericDialog gd, AWTEvent e) {
        eta = gd.getNextNumber();
        // On an unreadable number the previous HiLo image is left as it is.
        if (gd.invalidNumber()) return false;
        //Create updated Hi-Lo image
        impLoEta.setProcessor(impLo.getProcessor().duplicate()); //Fresh copy each time
        impLoEta.getProcessor().multiply(eta);
        impTemp = ic.run("add create 32-bit",impHi,impLoEta);
        impTemp.getProcessor().min(0.0);
        // Swapping only the processor keeps the existing HiLo window and its title.
        impHilo.setProcessor(null,impTemp.getProcessor().duplicate());
        impHilo.resetDisplayRange();
        Prefs.set("eta.key",eta);
        return true;
    }

    public void setNPasses (int nPasses) {}

    /**
     * Empty because all output is built in the dialog callbacks.
     */
    public void run(ImageProcessor ip) {}
}
