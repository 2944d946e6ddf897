package com.zallalor.pdf.proxy;

/**
 * Proxy for the PDFBox overlay, which lays the pages of an overlay PDF over the pages of an input PDF.
 */
public class Overlay extends org.apache.pdfbox.util.Overlay {
}
