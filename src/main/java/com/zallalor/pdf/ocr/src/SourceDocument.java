package com.zallalor.pdf.ocr.src;

import com.zallalor.pdf.ocr.OCRException;
import com.zallalor.pdf.ocr.ServiceOCR;
import com.zallalor.pdf.ocr.doc.TesseractHelper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for (PDF or image) source documents.
 * 
 * We are using Tesseract to process OCR on pictures.
 * 
 */
public class SourceDocument {

	static Logger log = LoggerFactory.getLogger(SourceDocument.class);

	/**
	 * Stays null after the no-argument constructor, or when a subclass passes null, so callers of
	 * getService() must allow for null.
	 */
	private ServiceOCR service;

	/**
	 * Created in every constructor, so subclasses can use it without a null check. Each document
	 * gets its own helper.
	 */
	protected TesseractHelper th;

	/**
	 * Construct a new 'SourceDocument' without Service reference.
	 */
	protected SourceDocument() {
		// loading TesseractHelper...
		th = createTesseractHelper();			

	}

	/**
	 * Construct a new 'SourceDocument' with Service reference.
	 * 
	 * @param service
	 */
	protected SourceDocument(ServiceOCR service) {
		this.service = service;
		// loading TesseractHelper...
		th = createTesseractHelper();		
	}

	/**
	 * Shared by both constructors so helper creation stays in one place.
	 */
	private TesseractHelper createTesseractHelper() {

		log.trace("Inside SourceDocument constructor, loading tesseract helper...");		
		TesseractHelper th = new TesseractHelper();
		log.trace("Inside SourceDocument constructor, AFTER loading tesseract helper...");		
		return th;
	}

	protected ServiceOCR getService() {
		return service;
	}

	protected void setService(ServiceOCR service) {
		this.service = service;
	}


	/**
	 * Open the SourceFile, which should be the original Image or PDF file.
	 * @param sourceFile
	 * @throws IOException
	 * @throws OCRException
	 */
	public void open(File sourceFile) throws IOException, OCRException {
		// do nothing
	}	
	
	/**
	 * Close the SourceFile opened by open().
	 * @throws IOException
	 */
	public void close() throws IOException {
		// do nothing
	}
	
	
	/**
	 * Test if the current page is already OCR'd.
	 * 
	 * @return true if OCR already done.
	 */
	public boolean isOCR() {
		return false;
	}
	
	/**
	 * Next page from the source, extract the page as an Image and/or OCR page.
	 * 
	 * @return true if page is available.
	 */
	public boolean nextPage() throws IOException {
		// By default there are no pages, so a nextPage() loop on the base class ends at once and
		// getPage() stays null.
		return false;
	}


	/**
	 * Get the Image from the page as BufferedImage.
	 * 
	 * @return the page image.
	 */
	public BufferedImage getPage() {
		return null;
	}
	
	
	/**
	 * Get the page text from OCR process. Image is send to the TesseractHelper,
	 * which will call Tesseract.
	 * 
	 * @return OCR'd text.
	 */
	public String getPageText() throws IOException, OCRException {
		return null;
	}

	/**
	 * Get all text. Image or pdf file is send to the TesseractHelper,
	 * which will call Tesseract.
	 * 
	 * @return OCR'd text.
	 */
	public String getAllText() throws IOException, OCRException {
		// Only the TIF source overrides this. A PDF source also returns null here.
		return null;
	}


	
	/**
	 * Get page HOCR (HTML) from OCR process. Image is send to the TesseractHelper,
	 * which will call Tesseract.
	 * 
	 * @return OCR'd text.
	 */
	public String getHocr() throws IOException, OCRException {
		return null;
	}
}
