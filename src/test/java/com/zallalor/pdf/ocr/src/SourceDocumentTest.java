/*
 * Checks that a TIFF source and a PDF source step through their pages with nextPage, and that
 * hOCR, page text and whole-file text each come from the right scope.
 */
package com.zallalor.pdf.ocr.src;

import static com.zallalor.pdf.ocr.ServiceOCRTest.scan;
import static com.zallalor.pdf.ocr.ServiceOCRTest.scannedPdf;
import static com.zallalor.pdf.ocr.ServiceOCRTest.tiff;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SourceDocumentTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void pageTextIsTheCurrentPageAndAllTextTheWholeFile() throws Exception {
		SourceDocumentTIF tif = new SourceDocumentTIF();
		tif.open(tiff(tmp.newFile("scan.tif"), scan("The quick brown fox"), scan("Hello searchable world")));
		// nextPage must be called before a page is read; it returns true when a page was reached
		// and false once both pages are used.
		assertTrue(tif.nextPage());
		assertTrue(tif.getHocr().contains("ocr_line"));
		String page = tif.getPageText();
		assertTrue(page.contains("quick brown fox"));
		// Page text is the plain text of the current page only, without hOCR markup or page two's
		// words.
		assertFalse(page.contains("searchable") || page.contains("ocr_line"));
		String all = tif.getAllText();
		assertTrue(all.contains("quick brown fox") && all.contains("searchable world"));
		assertTrue(tif.nextPage());
		assertFalse(tif.nextPage());

		SourceDocumentPDF pdf = new SourceDocumentPDF();
		pdf.open(scannedPdf(tmp.newFile("scan.pdf"), scan("Hello searchable world")));
		assertTrue(pdf.nextPage());
		assertTrue(pdf.getPageText().contains("searchable world"));
		assertFalse(pdf.nextPage());
	}
}
