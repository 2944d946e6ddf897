package com.zallalor.pdf.ocr.doc;

import com.sun.jna.Platform;
import com.zallalor.pdf.ocr.OCRException;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import net.sourceforge.tess4j.Tesseract;
import net.sourceforge.tess4j.TesseractException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class enables to handle ocr.<br>
 * The object tesseract will yield hocr (a format similar to html) with the possibility to yield just text.<br>
 *
 */
public class TesseractHelper {
	static Logger log = LoggerFactory.getLogger(TesseractHelper.class);
	/**
	 * Shared by all helpers. Only the first constructor configures it, so setLanguage and the hocr
	 * flag affect every TesseractHelper.
	 */
	private static Tesseract instance = null;

	public TesseractHelper() {
		if (instance == null) {
			checkEnvironment();
			instance = new Tesseract();  // JNA Interface Mapping
			instance.setDatapath("/opt/local/share/tessdata"); // path to tessdata directory
			// Plain text is the default; getHocr turns hocr on for a single call.
			instance.setHocr(false);
			instance.setLanguage("eng+nld");
		}
	}
	
	/**
	 * This method checks the platform it's running on and looks for the right library accordingly.
	 */
	private void checkEnvironment() {
		String classpath = System.getProperty("java.class.path");
		log.debug("Classpath: " + classpath);
		
		String lib = "";
		try {
			// Only checks for and logs the native library. Failures are logged and never stop
			// construction.
			switch (Platform.getOSType()) {
			case (Platform.MAC) :
				log.debug("This is a MAC OS system...(" + Platform.ARCH + ")");

				lib = Platform.RESOURCE_PREFIX + "/libtesseract.dylib";
				checkLib(lib);
				break;
			case (Platform.LINUX) :
				log.debug("This is a LINUX OS system...(" + Platform.ARCH + ")");

				lib = Platform.RESOURCE_PREFIX + "/libtesseract.so";
				checkLib(lib);
				break;
			default :
				log.warn("This OS is not supported by TesseractHelper...");
			}
		} catch (Exception e) {
			log.error("ERROR: checking if the tesseract library exists...");
			e.printStackTrace();
		}
	}
	
	private void checkLib(String lib) throws Exception {
		log.debug("Inside TesseractHelper.checkLib...");
		
		ClassLoader classLoader = this.getClass().getClassLoader();
		log.debug(classLoader.getClass().toString());
		URL url = null;
		try {
			 url = classLoader.getResource(lib);
		} catch (Exception e) {
			e.printStackTrace();	
		}
		// A URL path of five characters or fewer is treated as not found.
		if (url == null || url.getPath().length() <= 5)
			log.error("Resource " + lib + " NOT found!!!!");
		else  {
			log.info("Resource found!!!! (" + url.getPath() + ")");
			log.debug("URL: " + url.toExternalForm());
			log.debug("Inside TesseractHelper.checkLib...(END)");
			
		}
	}
	
	public String getText(File imageFile) throws IOException, OCRException {
		// Only the file variant checks that its input exists.
		if (!imageFile.exists()) {
			throw new IOException("File " + imageFile.getCanonicalPath() + " doesn't exist.");
		}
		
		try {
			String result = instance.doOCR(imageFile);
			// Resets the flag so the next getText returns plain text. If doOCR throws, getHocr
			// resets it.
			instance.setHocr(false);
			return result;
		} catch (TesseractException e) {
			throw new OCRException("Error: getting text from imagefile " + imageFile.getCanonicalPath(), e);
		}
	}

	public String getText(BufferedImage bufferedImage) throws IOException, OCRException {
		log.debug("Inside TesseractHelper.getText...");
		try {
			String result = instance.doOCR(bufferedImage);
			instance.setHocr(false);
			return result;
		} catch (TesseractException e) {
			e.printStackTrace();
			throw new OCRException("Error: getting text from BufferedImage...(TesseractHelper.getText)", e);
		}
	}
	
	/**
	 * This returns the image translated by tesseract as hocr (a html variant).
	 * @param imageFile The imagefile to be recognized
	 * @return The hocr as a String
	 * @throws IOException
	 * @throws OCRException
	 */
	public String getHocr(File imageFile) throws IOException, OCRException{
		// The flag must be set before delegating, because getText reads it inside doOCR and then
		// resets it.
		instance.setHocr(true);
		try {
			return getText(imageFile);		
		} finally {
			instance.setHocr(false);
		}
	}
	
	public String getHocr(BufferedImage bufferedImage) throws IOException, OCRException {
		instance.setHocr(true);
		try {
			return getText(bufferedImage);		
		} finally {
			instance.setHocr(false);
		}
	}
	
	public void setLanguage(String language) {
		instance.setLanguage(language);
	}
	
}
