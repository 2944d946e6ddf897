package com.zallalor.pdf.ocr;

/**
 * Thrown when a source document can't be read or OCR'd, or the result can't be written.
 */
public class OCRException extends Exception {

	private static final long serialVersionUID = 1L;

	public OCRException(String message) {
		super(message);
	}

	public OCRException(String message, Throwable cause) {
		super(message, cause);
	}
}
