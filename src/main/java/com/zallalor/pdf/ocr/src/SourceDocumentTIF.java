/*
 * Reads a possibly multi-frame image file through the first ImageIO reader that accepts it,
 * decoding one frame per nextPage call into a BufferedImage that the inherited Tesseract helper
 * turns into text or hOCR. open must come first; close releases the input stream and the reader
 * together. getAllText skips the frame loop and hands the whole file to the helper.
 */
package com.zallalor.pdf.ocr.src;

import com.zallalor.pdf.ocr.OCRException;
import com.zallalor.pdf.ocr.ServiceOCR;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SourceDocumentTIF extends SourceDocument {

	static Logger log = LoggerFactory.getLogger(SourceDocumentTIF.class);

	/**
	 * Set by open; nextPage refuses to run while it is null, and getAllText passes it to the
	 * helper.
	 */
	private File tiffFile = null;
	private ImageReader reader;
	/**
	 * Index of the frame now held in bufferedImage.
	 */
	private int page;
	private BufferedImage bufferedImage;

	/**
	 * Construct a new 'SourceDocumentTIF'.
	 */
	public SourceDocumentTIF() {
		super(null);
	}
	
	/**
	 * Construct a new 'SourceDocumentTIF' with a Service reference.
	 */
	public SourceDocumentTIF(ServiceOCR service) {
		super(service);
	}

	
	/**
	 * Open the Document for processing.
	 */
	@Override
	public void open(File sourceFile) throws IOException, OCRException {
		close();
		tiffFile = sourceFile;

		ImageInputStream is = ImageIO.createImageInputStream(sourceFile);
	    Iterator<ImageReader> iterator = ImageIO.getImageReaders(is);
	    // The stream is closed before throwing, and reader stays null because close ran first.
	    if (iterator == null || !iterator.hasNext()) {
	        is.close();
	        throw new OCRException("Image file format not supported by ImageIO: " + sourceFile.getCanonicalPath());
	    }
	    
	    reader = iterator.next();
	    // nextPage() increments before reading, so the first page read is 0
	    page = -1;
	    reader.setInput(is);
	}

	@Override
	public void close() throws IOException {
		// reader is null when nothing is open or close already ran, so repeated close calls do
		// nothing.
		if (reader != null) {
			((ImageInputStream) reader.getInput()).close();
			reader.dispose();
			reader = null;
		}
	}


	@Override
	public boolean nextPage() throws IOException {

		if (tiffFile == null) {
			log.warn("WARN: open file first...");
			return false;			
		}
		
		// An index past the last page ends the iteration. A page that can't be read throws.
		try {
			page++;
			log.debug("Page : {}", page + 1);
			bufferedImage = reader.read(page);
			log.trace("Page: type-{}, height-{}, width-{}", bufferedImage.getType(), 
				bufferedImage.getHeight(), bufferedImage.getWidth());			
    		
			return true;
		} catch (IndexOutOfBoundsException e) {
			// Restores page to the last frame read, so later calls try the same past-the-end index
			// and keep returning false. With two frames: reads 0 and 1 succeed, index 2 throws,
			// page returns to 1.
			page--;
			log.warn("No more pages left...");
		}
		
		return false;
	}

	@Override
	public BufferedImage getPage() {
		return bufferedImage;
	}
	
	@Override
	public String getPageText() throws IOException, OCRException {
		return th.getText(bufferedImage);		
	}
	
	@Override
	public String getAllText() throws IOException, OCRException {		
		// Reads from the file, so no nextPage is needed, but open must have set tiffFile.
		return th.getText(tiffFile);
	}
	
	@Override
	public String getHocr() throws IOException, OCRException {
		log.trace("Inside SourceDocumentTIF.getHocr...");
		return th.getHocr(bufferedImage);
	}
}
