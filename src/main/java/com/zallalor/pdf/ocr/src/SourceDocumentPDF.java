/*
 * Renders a PDF, loaded with PDFBox, one page at a time into a BufferedImage and hands that image
 * to the inherited Tesseract helper for plain text or hOCR. Calls go open, then nextPage until it
 * returns false, reading getPage, getPageText or getHocr after each true; only the most recently
 * rendered page is held. getAllText keeps the base behaviour and returns null.
 */
package com.zallalor.pdf.ocr.src;

import com.zallalor.pdf.ocr.OCRException;
import com.zallalor.pdf.ocr.ServiceOCR;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SourceDocumentPDF extends SourceDocument {

	static Logger log = LoggerFactory.getLogger(SourceDocumentPDF.class);

	private File pdfFile;
	private PDDocument document;
	private int pageCount;
	/**
	 * Zero-based index of the next page to render; equals pageCount once every page is done.
	 */
	private int page;
	
	private PDDocumentCatalog catalog;
	/**
	 * Last page rendered by nextPage, null before the first call.
	 */
	private BufferedImage bufferedImage;
	
	/**
	 * Construct a new 'SourceDocumentPDF'.
	 */
	public SourceDocumentPDF() {
		super(null);
	}

	
	/**
	 * Construct a new 'SourceDocumentPDF' with a Service reference.
	 */
	public SourceDocumentPDF(ServiceOCR service) {
		super(service);
	}


	/**
	 * Open the Document for processing.
	 */
	@Override
	public void open(File sourceFile) throws IOException, OCRException {
		// Releases a document loaded by an earlier open before the field is overwritten.
		close();
		pdfFile = sourceFile;
		document = PDDocument.load(sourceFile);
	    pageCount =document.getNumberOfPages();
		log.debug("Document has {} pages...", pageCount);

	    page = 0;

	    catalog = document.getDocumentCatalog();		
	}

	@Override
	public void close() throws IOException {
		if (document != null) {
			document.close();
		}
	}

	
	
	@SuppressWarnings("unchecked")
	@Override
	public boolean nextPage() throws IOException {

		if (pdfFile == null) {
			log.warn("WARN: open file first...");
			return false;			
		}
		
		// For a 3-page file nextPage renders indexes 0, 1 and 2, then returns false; an empty PDF
		// returns false on the first call.
		if (page == pageCount) {
			return false;
		}
		log.debug("Page : {}", page + 1);
		
		// get page...
		PDPage myPage = (PDPage)catalog.getAllPages().get(page);

		// convert to BufferedImage...
		bufferedImage  = myPage.convertToImage();		

		// Advanced after rendering, so the index used above stays zero-based while the log shows
		// it one-based.
		page++;
		
		return true;
	}
	
	
	@Override
	public boolean isOCR() {
		return false;
	}
	
	
	@Override
	public BufferedImage getPage() {
		return bufferedImage;
	}
	
	@Override
	public String getPageText() throws IOException, OCRException {
		// Uses the image from the last nextPage; before any nextPage that image is null.
		return th.getText(bufferedImage);
	}
	
	@Override
	public String getHocr() throws IOException, OCRException {
		
		return th.getHocr(bufferedImage);

	}
}
