package com.zallalor.pdf.ocr.doc;

import com.zallalor.pdf.ocr.OCRException;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;
import net.htmlparser.jericho.StartTag;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDJpeg;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class enables the developer to add hocr information (text and image) to a document.
 * <br><br>
 * The metadata of the hocr text should be in the same format as tesseract yields.<br>
 * The page is defined by the ocr_page class in a span tag.<br>
 * <br><br> 
 * <span class='ocr_page' id='page_1' title='image "./input.png"; bbox 0 0 2551 3508; ppageno 0'><br>
 * <br><br>
 * The align is defined as a span with the ocr_par class<br>
 * <span class='ocr_par' dir='ltr' id='par_1_5' title='order 74; bbox 1211 428 1267 465;
 * baseline 3.434 -25; x_size 8; x_descenders 1; x_ascenders 2'>
 * <br><br>
 * In the align the words doesn't appear in any real order. That's why we now loop for the lines in the
 * align with the class attribute "ocr_line"<br>
 * <span class='ocr_line' id='line_1_26' title='bbox 617 403 701 431; baseline 0.014 -22; x_size 10; x_descenders
 * 2; x_ascenders 4'>
 * <br><br> 
 * The bbox with it four coordinates holds the offset from the top left cornor of image.
 *
 */
public class OCRPage {
	static Logger log = LoggerFactory.getLogger(OCRPage.class);
	private PDPage page;
	private PDFont font;
	private OCRedDocument document;
	
	/**
	 * Constructor
	 * @param doc Pass the OCRedDocument to define where the page will be stored
	 * @throws OCRException
	 */
	public OCRPage(OCRedDocument doc) throws OCRException {
		document = doc;
		// Every output page is A4, about 595 x 842 points, whatever the aspect ratio of the source
		// image.
		page = new PDPage(PDPage.PAGE_SIZE_A4);
		log.debug("Page: width({}) height({})",page.getMediaBox().getWidth(),page.getMediaBox().getHeight());		
		font = PDType1Font.HELVETICA_BOLD;
        // The page is added to the document on construction, so pages appear in the order OCRPage
        // objects are created.
        doc.getDocument().addPage(page);
	}
	
	/**
	 * Adds the orginal image (i.e. jpg) to the OCR page.<br>
	 * This makes the final document look like the original.
	 * @param bufImg Original image (i.e. jpg)
	 * @throws OCRException
	 */
	public void addImage(BufferedImage bufImg) throws OCRException {
		try {
			PDJpeg ximage = new PDJpeg(document.getDocument(), bufImg);
			// Append mode with compression, so each call adds a new stream after the existing
			// content instead of replacing it.
			PDPageContentStream contentStream = new PDPageContentStream(document.getDocument(), page, true, true);
			// The image is stretched from the origin to fill the whole media box, without keeping
			// its aspect ratio.
			contentStream.drawXObject(ximage, 0f, 0f, page.getMediaBox().getWidth(),page.getMediaBox().getHeight());
			contentStream.close();
		} catch (IOException e) {
			throw new OCRException("ERROR: adding a image to OCRPage...",e);
		}
	}
	
	/**
	 * Adds the text (hocr format) to the OCR page.<br>
	 * This is the invisible text layer. <br>
	 * All text should be ordered top left b top right.
	 * @param hocr String with hocr text in html
	 * @throws OCRException
	 */
	public void addHocr(String hocr) throws OCRException {
		try {
			// patterns read the title information of the text
			Pattern bboxPattern = Pattern.compile("bbox((\\s+\\d+){4})");
			Pattern bboxCoordinatePattern	= Pattern.compile("(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)");
			// Allows exactly one whitespace character between "bbox" and the first number.
			Pattern bboxImageCoordinatePattern	= Pattern.compile("bbox\\s(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)");

			Source source = new Source(hocr);
			// page
			StartTag pageTag = source.getNextStartTag(0, "class", "ocr_page", false);
			log.trace(pageTag.toString());
			log.trace(pageTag.getAttributeValue("title"));
			
			// Use the size of the page to scale the image coordinates
			float pageWidth = page.getMediaBox().getWidth();
			float pageHeight = page.getMediaBox().getHeight();
			log.debug("Page: width({}) height({})",pageWidth,pageHeight);
						
			// Get the original image's width and height. That's stored in the title of the page
			Matcher imageMatcher = bboxImageCoordinatePattern.matcher(pageTag.getAttributeValue("title"));
			imageMatcher.find();
			// Groups 3 and 4 are x2 and y2 of the page bbox. They equal the image width and height
			// because the page bbox starts at 0 0.
			int imageWidth = Integer.parseInt(imageMatcher.group(3));
			int imageHeight = Integer.parseInt(imageMatcher.group(4));

			// Example: an image of 2551 x 3508 gives scales of about 595/2551 = 0.233 and 842/3508
			// = 0.240.
			float scaleWidth = pageWidth/imageWidth;
			float scaleHeight = pageHeight/imageHeight;
			log.debug("Scale: width({}) height({})",scaleWidth,scaleHeight);
			
			PDPageContentStream contentStream = new PDPageContentStream(document.getDocument(), page, true, true);
			// text
			List<Element> allText = pageTag.getElement().getAllElementsByClass("ocr_line");
			log.debug("This page has {} text elements...",allText.size());
			Iterator<Element> textIterator = allText.iterator();
			
			while (textIterator.hasNext()) {
				Element textElement = textIterator.next();
				String title = textElement.getAttributeValue("title");
				log.trace("title: {} => {}", title, textElement.toString());
				Matcher bboxMatcher = bboxPattern.matcher(textElement.getAttributeValue("title"));
				// Lines whose title has no bbox are skipped.
				if (bboxMatcher.find()) {
					int coordinates[] = {0,0,0,0}; // x1 y1 x2 y2
					Matcher bboxCoordinateMatcher = bboxCoordinatePattern.matcher(bboxMatcher.group());
					bboxCoordinateMatcher.find();
					
					coordinates[0] = Integer.parseInt(bboxCoordinateMatcher.group(1)); // x1
					coordinates[1] = Integer.parseInt(bboxCoordinateMatcher.group(2)); // y1
					coordinates[2] = Integer.parseInt(bboxCoordinateMatcher.group(3)); // x2
					coordinates[3] = Integer.parseInt(bboxCoordinateMatcher.group(4)); // y2
					
					String line = textElement.getContent().getTextExtractor().toString();
					log.trace("Inserted text: ({},{}) => {}",coordinates[0],coordinates[3],line);
					
			        contentStream.beginText();
			        // A fixed 10-point size is used; the text is not stretched to its bbox width.
			        contentStream.setFont(font, 10);
			        // hocr measures y from the top, PDF from the bottom. Starting at x1 and y2
			        // puts the text on the line's lower edge. Example: bbox 617 403 701 431 gives
			        // x = 617*0.233 = 144 and y = 842 - 431*0.240 = 739.
			        contentStream.moveTextPositionByAmount(coordinates[0]*scaleWidth,pageHeight-(coordinates[3]*scaleHeight));
			        
			        contentStream.drawString(line);
			        contentStream.endText();
				}
			}
			contentStream.close();

		} catch (IOException e) {
			throw new OCRException("ERROR: adding hocr text to OCRPage...",e);
		}
	}
		
}
