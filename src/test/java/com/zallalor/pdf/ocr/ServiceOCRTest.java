/*
 * Tests ServiceOCR end to end on files built in a temporary folder: overlays of text PDFs, OCR of
 * multi-page TIFFs into new PDFs, in-place OCR of image-only PDFs, and the errors for missing or
 * unsupported sources. The static helpers pdf, scannedPdf, scan, tiff and text build the inputs
 * and read the results back, and the other test classes import them. Results are checked by
 * extracting each page's text with PDFBox, so a check passes only when the output carries a text
 * layer holding the expected words.
 */
package com.zallalor.pdf.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zallalor.pdf.ocr.doc.OCRPage;
import com.zallalor.pdf.ocr.doc.OCRedDocument;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.util.PDFTextStripper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServiceOCRTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * JUnit makes a new instance of the class for each test method, so this service carries no
	 * state from one test to the next.
	 */
	private ServiceOCR service = new ServiceOCR();

	@Test
	public void overlayLaysThePaperByItsPageCount() throws Exception {
		// Four one-line pages, so the overlays below can show which paper page lands on which
		// original page.
		File original = pdf(tmp.newFile("original.pdf"), "Page one", "Page two", "Page three", "Page four");
		File out = new File(tmp.getRoot(), "out.pdf");

		// A one-page paper is laid over all four pages.
		service.overlayPDF(original, out, pdf(tmp.newFile("single.pdf"), "Paper A"));
		for (int page = 1; page <= 4; page++) {
			assertTrue(text(out, page).contains("Paper A"));
		}

		// With three paper pages over four original pages, page 1 gets A, pages 2 and 3 get B and
		// page 4 gets C; out is overwritten, and the original text, such as "four", stays beside
		// the paper.
		service.overlayPDF(original, out, pdf(tmp.newFile("three.pdf"), "Paper A", "Paper B", "Paper C"));
		assertTrue(text(out, 1).contains("Paper A"));
		assertTrue(text(out, 2).contains("Paper B"));
		assertTrue(text(out, 3).contains("Paper B"));
		assertTrue(text(out, 4).contains("Paper C"));
		assertTrue(text(out, 4).contains("four"));
	}

	@Test
	public void overlayWantsItsFiles() throws Exception {
		File original = pdf(tmp.newFile("original.pdf"), "Page one");
		// The output file exists but the overlay file does not, which must end in an IOException.
		assertThrows(IOException.class, () -> service.overlayPDF(original, tmp.newFile(), new File(tmp.getRoot(), "none.pdf")));
	}

	@Test
	public void ocrOfATiffGivesAnA4PageEachWithItsWords() throws Exception {
		// Two scanned pages, the second with accented words, so both the split into pages and
		// non-ASCII recognition are checked.
		File tiff = tiff(tmp.newFile("scan.tif"), scan("The quick brown fox"), scan("Één café, één ideeën"));
		File out = new File(tmp.getRoot(), "out.pdf");
		service.createOCRDocument(tiff, out);
		// The service must have released the TIFF by the time it returns.
		assertFalse(isOpen(tiff));

		PDDocument doc = PDDocument.load(out);
		List<?> pages = doc.getDocumentCatalog().getAllPages();
		assertEquals(2, pages.size());
		// Page heights are floats, hence the 0.01 tolerance against A4.
		assertEquals(PDPage.PAGE_SIZE_A4.getHeight(), ((PDPage) pages.get(1)).getMediaBox().getHeight(), 0.01);
		doc.close();
		assertTrue(text(out, 1).contains("quick brown fox"));
		// Page 1 must not carry page 2's words, so each page is recognised on its own.
		assertFalse(text(out, 1).contains("café"));
		assertTrue(text(out, 2).contains("café, één ideeën"));
	}

	@Test
	public void ocrPDFReplacesThePdfWithItsOCR() throws Exception {
		File pdf = scannedPdf(tmp.newFile("report.pdf"), scan("Hello searchable world"));
		// Before OCR the image-only page yields nothing but whitespace.
		assertEquals("", text(pdf, 1).trim());

		// ocrPDF takes no destination, so the same file is read back for the new text.
		service.ocrPDF(pdf);

		assertTrue(text(pdf, 1).contains("searchable world"));
	}

	@Test
	public void ocrRefusesMissingAndUnsupportedSources() throws Exception {
		File out = new File(tmp.getRoot(), "out.pdf");
		File empty = tmp.newFile("empty.tif");
		// An empty .tif is refused with OCRException, and the file must not be left open.
		assertThrows(OCRException.class, () -> service.createOCRDocument(empty, out));
		assertFalse(isOpen(empty));
		// A source that doesn't exist gives an IOException rather than an OCRException.
		assertThrows(IOException.class, () -> service.createOCRDocument(new File(tmp.getRoot(), "none.tif"), out));
		// An empty .bmp, and a .tif handed to ocrPDF, are both refused with OCRException.
		assertThrows(OCRException.class, () -> service.createOCRDocument(tmp.newFile("scan.bmp"), out));
		assertThrows(OCRException.class, () -> service.ocrPDF(tmp.newFile("scan.tif")));
		// None of these failures may leave a destination file behind.
		assertFalse(out.exists());
	}

	/** Whether this JVM holds the file open (Linux). */
	private static boolean isOpen(File file) throws IOException {
		// Each entry of /proc/self/fd is a symbolic link to what that descriptor has open, so this
		// works only where /proc exists.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				// The canonical path resolves links in the temporary folder's path, so both sides
				// compare equal when they name the same file.
				if (Files.readSymbolicLink(fd.toPath()).equals(file.getCanonicalFile().toPath())) {
					return true;
				}
			} catch (IOException e) {
				// closed while listing
			}
		}
		return false;
	}

	/** A PDF with one line of text a page. */
	public static File pdf(File file, String... pages) throws Exception {
		PDDocument doc = new PDDocument();
		for (String line : pages) {
			// Each string gets its own A4 page, drawn in Helvetica 24 at (100, 700) from the
			// bottom-left; a standard font keeps the text extractable.
			PDPage page = new PDPage(PDPage.PAGE_SIZE_A4);
			doc.addPage(page);
			PDPageContentStream content = new PDPageContentStream(doc, page);
			content.beginText();
			content.setFont(PDType1Font.HELVETICA, 24);
			content.moveTextPositionByAmount(100, 700);
			content.drawString(line);
			content.endText();
			// Each page's stream is closed before the next page is added, so its content is
			// written out.
			content.close();
		}
		doc.save(file);
		doc.close();
		return file;
	}

	/** A PDF of scanned pages without a text layer. */
	public static File scannedPdf(File file, BufferedImage... pages) throws Exception {
		// Pages are built with the program's own OCRPage.addImage, giving image-only pages that
		// the OCR tests then make searchable.
		OCRedDocument doc = new OCRedDocument();
		for (BufferedImage page : pages) {
			new OCRPage(doc).addImage(page);
		}
		doc.save(file);
		// The PDFBox document held by OCRedDocument is closed once it is saved.
		doc.getDocument().close();
		return file;
	}

	/** A scanned page: the lines in black on white. */
	public static BufferedImage scan(String... lines) {
		BufferedImage image = new BufferedImage(1240, 1754, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		// A new grey image starts all black, so it is painted white before the text.
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SERIF, Font.PLAIN, 48));
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], 100, 200 + 90 * i);
		}
		g.dispose();
		return image;
	}

	/** A multi-page TIFF. */
	public static File tiff(File file, BufferedImage... pages) throws IOException {
		// The first TIFF writer ImageIO finds; next() throws NoSuchElementException when none is
		// registered.
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		ImageOutputStream out = ImageIO.createImageOutputStream(file);
		writer.setOutput(out);
		// A write sequence lets one TIFF file hold several images, one per page.
		writer.prepareWriteSequence(null);
		for (BufferedImage page : pages) {
			writer.writeToSequence(new IIOImage(page, null, null), null);
		}
		// The sequence is ended before the stream is closed, so the file is complete.
		writer.endWriteSequence();
		out.close();
		return file;
	}

	public static String text(File pdf, int page) throws IOException {
		PDDocument doc = PDDocument.load(pdf);
		try {
			PDFTextStripper stripper = new PDFTextStripper();
			// Setting start and end to the same 1-based number limits the text to that one page.
			stripper.setStartPage(page);
			stripper.setEndPage(page);
			return stripper.getText(doc);
		} finally {
			doc.close();
		}
	}
}
