/*
 * Builds a searchable PDF from a TIFF or PDF, and stamps overlay pages onto an existing PDF.
 * createOCRDocument chooses a SourceDocument reader by file extension and opens it. For each
 * source page it adds a new OCRPage to an OCRedDocument with the hOCR text and then the page
 * image, and finally saves. ocrPDF runs this into a temporary file and copies the result back over
 * its input. overlayPDF splits an overlay PDF into single pages and hands them to Overlay
 * according to the page count.
 */
package com.zallalor.pdf.ocr;

import com.zallalor.pdf.ocr.doc.OCRPage;
import com.zallalor.pdf.ocr.doc.OCRedDocument;
import com.zallalor.pdf.ocr.src.SourceDocument;
import com.zallalor.pdf.ocr.src.SourceDocumentPDF;
import com.zallalor.pdf.ocr.src.SourceDocumentTIF;
import com.zallalor.pdf.proxy.Overlay;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.pdfbox.exceptions.COSVisitorException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.Splitter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceOCR {
	static Logger log = LoggerFactory.getLogger(ServiceOCR.class);
	/**
	 * Replaced on every createOCRDocument call; it holds the reader for the conversion in
	 * progress.
	 */
	private SourceDocument sourceDocument;
	
	public ServiceOCR() {
		log.debug("Creating OCR service...");
	}
	
	public void ocrPDF(File pdfFile)  throws IOException, OCRException {
		if (!pdfFile.exists()) {
			throw new IOException("File " + pdfFile.getCanonicalPath() + " doesn't exist.");
		}
		// The comparison ignores case, so "scan.PDF" passes, while "scan.pdf.bak" yields "bak" and
		// is rejected.
		String extension = FilenameUtils.getExtension(pdfFile.getCanonicalPath());
		if (!extension.equalsIgnoreCase("pdf"))	throw new OCRException("The file is not of the type PDF.");
		// The output goes to a separate file because the input is still being read while pages are
		// written; it replaces the input only after createOCRDocument returns normally.
		File destinationFile = File.createTempFile("pdf-toolbox", ".pdf");
		createOCRDocument(pdfFile, destinationFile);
		FileUtils.copyFile(destinationFile, pdfFile);
		destinationFile.delete();
	}
	
	public void createOCRDocument(File sourceFile, File destinationFile) throws IOException, OCRException {
		log.debug("Start createOCRDocument...");
		if (!sourceFile.exists()) {
			throw new IOException("File " + sourceFile.getCanonicalPath() + " doesn't exist.");
		}
		
		String extension = FilenameUtils.getExtension(sourceFile.getCanonicalPath());
		log.debug("Processing file ({}) with extension ({})...",sourceFile.getCanonicalPath(),extension);

		// Lowercasing lets "TIF" and "Tiff" select the TIFF reader; any other extension throws
		// before a file is opened.
		switch (extension.toLowerCase()) {
			case "tif" :
			case "tiff" :
				sourceDocument = new SourceDocumentTIF(this);
				break;
			case "pdf" :
				sourceDocument = new SourceDocumentPDF(this);
				break;
			default :
				throw new OCRException("The sourceType (" + extension + ") is not yet implemented!");			
		}
		sourceDocument.open(sourceFile);
		
		// Create the destination pdf
		OCRedDocument ocrDocument = new OCRedDocument();
		
		try {
			while (sourceDocument.nextPage()) {
				log.debug("Next page...");
				// Each OCRPage constructor appends a fresh A4 page, so output pages follow the
				// order in which nextPage yields them.
				OCRPage ocrPage = new OCRPage(ocrDocument);
				// Both calls append to the page content, so the image drawn second is painted over
				// the text.
				ocrPage.addHocr(sourceDocument.getHocr());
				ocrPage.addImage(sourceDocument.getPage());
			}
			ocrDocument.save(destinationFile);
		} finally {
			// Closing releases the PDFBox document, also when a page fails. Callers of OCRedDocument
			// own this close.
			ocrDocument.getDocument().close();
			sourceDocument.close();
		}
	}
	
	public void overlayPDF(File sourceFile, File destinationFile, File overlayFile) throws IOException, COSVisitorException {
		if (!sourceFile.exists()) {
			throw new IOException("File " + sourceFile.getCanonicalPath() + " doesn't exist.");
		}
		if (!overlayFile.exists()) {
			throw new IOException("File " + overlayFile.getCanonicalPath() + " doesn't exist.");
		}
		
		log.debug("Creating a overlayfile...");
		Overlay overlay = new Overlay();
		// Left empty, so no page-specific overlays are configured.
		Map<Integer,String> specificPageOverlayFile = new HashMap<Integer,String>();
		PDDocument overlayDoc = PDDocument.load(overlayFile);
	    Splitter splitter = new Splitter();	    
	    List<PDDocument> listOfSplitPages = splitter.split(overlayDoc);
	    
	    // Splitter yields one document per page here, so indexes match page numbers: with 5 pages,
	    // index 0 is first, index 1 is default, index 4 is last, and indexes 2–3 go unused.
	    int count = overlayDoc.getNumberOfPages();
	    log.debug("Pages: " + count);
	    switch (count) {
	    	case 0 : 
	    		// Do nothing	    	
	    		break;
	    	case 1 :
	    		overlay.setDefaultOverlayPDF(listOfSplitPages.get(0));
	    		break;
	    	case 2 :
	    		overlay.setFirstPageOverlayPDF(listOfSplitPages.get(0));
	    		overlay.setDefaultOverlayPDF(listOfSplitPages.get(1));
	    		break;
	    	default :
	    		overlay.setFirstPageOverlayPDF(listOfSplitPages.get(0));
	    		overlay.setDefaultOverlayPDF(listOfSplitPages.get(1));
	    		overlay.setLastPageOverlayPDF(listOfSplitPages.get(listOfSplitPages.size() - 1));
	    		break;
	    }
	    
        overlay.setInputFile(sourceFile.getCanonicalPath());
        overlay.setOutputFile(destinationFile.getCanonicalPath());
        overlay.overlay(specificPageOverlayFile, false);
		// The split pages are closed only after overlay(), which reads them.
		overlayDoc.close();
		for (PDDocument page : listOfSplitPages) {
			page.close();
		}

	    
	}
}
