package com.zallalor.pdf.ocr.doc;

import com.zallalor.pdf.ocr.OCRException;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.exceptions.COSVisitorException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A new document can be set up with this class.<br>
 * New pages can be added to the document. 
 *
 */
public class OCRedDocument {
	static Logger log = LoggerFactory.getLogger(OCRedDocument.class);
	private PDDocument doc;

	/**
	 * The constructor creates the document.
	 */
	public OCRedDocument() {
		// Starts empty. The caller closes it through getDocument().close().
		doc = new PDDocument();
	}

	/**
	 * Gets the pdf document.
	 * @return The pdf document.
	 */
	public PDDocument getDocument() {
		return doc;
	}

	/**
	 * Saves the document.
	 * @param pdfFile The file where the pdf will be stored.
	 * @throws OCRException
	 * @throws IOException
	 */
	public void save(File pdfFile) throws OCRException, IOException {
		try {
	    	log.debug("Saving document from OCRedDocument...");		
			doc.save(pdfFile);
		} catch (IOException | COSVisitorException e) {
				// Both write errors are wrapped in OCRException. The declared IOException can
				// still come from getCanonicalPath.
				throw new OCRException("Error writing PDF file " + pdfFile.getCanonicalPath(),e);
			}
	}

}
