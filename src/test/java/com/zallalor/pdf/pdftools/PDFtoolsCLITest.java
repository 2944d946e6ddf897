/*
 * Tests PDFtoolsCLI from its command line: the usage text, --version, --createLogFile, the overlay
 * and OCR commands, and exit status 9 on bad OCR options. Commands that return normally run in
 * this JVM through main, with System.out captured; the overlay and OCR commands run in a child JVM
 * through run, which checks the exit status and returns everything printed. The log file test
 * works on files in the working directory rather than in the temporary folder.
 */
package com.zallalor.pdf.pdftools;

import static com.zallalor.pdf.ocr.ServiceOCRTest.pdf;
import static com.zallalor.pdf.ocr.ServiceOCRTest.scan;
import static com.zallalor.pdf.ocr.ServiceOCRTest.text;
import static com.zallalor.pdf.ocr.ServiceOCRTest.tiff;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The tests run in target/, the working directory where the program keeps ./log4j.properties.
 */
public class PDFtoolsCLITest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void noCommandPrintsTheUsage() throws Exception {
		String usage = main();
		for (String option : new String[] { "--help", "--version", "--createLogFile", "--overlay", "--ocr",
				"--originalfile", "--overlayfile", "--destfile", "--replace", "--verbose" }) {
			assertTrue(option, usage.contains(option));
		}
	}

	@Test
	public void versionPrintsTheVersionOfTheProperties() throws Exception {
		Properties properties = new Properties();
		properties.load(PDFtoolsCLI.class.getResourceAsStream("/pdf-toolbox.properties"));
		// The version must start with digits and a dot, and --version must print exactly that
		// value after "Version: ".
		assertTrue(properties.getProperty("version").matches("\\d+\\..*"));
		assertEquals("Version: " + properties.getProperty("version"), main("--version").trim());
	}

	@Test
	public void createLogFileWritesTheTemplateOnceAndLogsThroughIt() throws Exception {
		File file = new File("log4j.properties");
		File log = new File("pdf-toolbox.log");
		// Both files are deleted first so the run has to create them; deleting a missing file just
		// returns false.
		file.delete();
		log.delete();

		main("--createLogFile");
		String template = IOUtils.toString(PDFtoolsCLI.class.getResourceAsStream("/vtg/new-log4j.properties"), "UTF-8");
		// The written file must equal the bundled template character for character.
		assertEquals(template, FileUtils.readFileToString(file, "UTF-8"));
		assertTrue(FileUtils.readFileToString(log, "UTF-8").contains("Creating OCR service"));

		// A marker line is appended so the second run can be seen to leave the existing file
		// alone.
		FileUtils.write(file, "# kept\n", "UTF-8", true);
		// -c is accepted here as the short form of --createLogFile.
		assertTrue(main("-c").contains("already exists"));
		assertEquals(template + "# kept\n", FileUtils.readFileToString(file, "UTF-8"));
	}

	@Test
	public void overlayReplacesTheOriginalAndWantsItsFiles() throws Exception {
		File original = pdf(tmp.newFile("letter.pdf"), "Dear reader");
		File paper = pdf(tmp.newFile("paper.pdf"), "Letterhead");

		// -O names the original, -L the overlay, and --replace writes the result back into the
		// original, which then holds both texts.
		run(0, "--overlay", "-O", original.getPath(), "-L", paper.getPath(), "--replace");
		assertTrue(text(original, 1).contains("Letterhead"));
		assertTrue(text(original, 1).contains("reader"));

		// Without -L the command prints an error and the overlay usage, yet still exits with
		// status 0.
		String output = run(0, "--overlay", "-O", original.getPath(), "--replace");
		assertTrue(output.contains("ERROR: missing option"));
		assertTrue(output.contains("usage: PDF-toolbox --overlay"));
	}

	@Test
	public void ocrWithDestinationAndReplaceOverwritesTheDestinationOnly() throws Exception {
		File scan = tiff(tmp.newFile("scan.tif"), scan("Hello searchable world"));
		long checksum = FileUtils.checksumCRC32(scan);
		File out = tmp.newFile("out.pdf");

		// With both -D and --replace, only the destination is written; the source's CRC32 must
		// stay the same.
		run(0, "--ocr", "-O", scan.getPath(), "-D", out.getPath(), "--replace");
		assertTrue(text(out, 1).contains("searchable world"));
		assertEquals(checksum, FileUtils.checksumCRC32(scan));
	}

	@Test
	public void ocrEndsWithItsUsageAndStatus9OnBadParameters() throws Exception {
		String scan = tmp.newFile("scan.tif").getPath();
		String existing = tmp.newFile("out.pdf").getPath();
		// Among the calls, the first gives no -O, the second a source that doesn't exist, and the
		// last an existing destination without --replace.
		String[][] calls = {
				{ "-D", existing },
				{ "-O", new File(tmp.getRoot(), "none.tif").getPath(), "-D", "new.pdf" },
				{ "-O", scan },
				{ "-O", scan, "--replace" },
				{ "-O", scan, "-D", existing } };
		for (String[] call : calls) {
			// Arrays.asList is fixed-size, so it is copied into an ArrayList before --ocr is
			// inserted in front as the command.
			List<String> args = new ArrayList<String>(Arrays.asList(call));
			args.add(0, "--ocr");
			String output = run(9, args.toArray(new String[0]));
			assertTrue(output, output.contains("ERROR: ") && output.contains("usage: PDF-toolbox --ocr"));
		}
	}

	/** Runs main in this JVM and returns what it printed; its usage printers close System.out. */
	private static String main(String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// An auto-flushing UTF-8 stream; the buffer is decoded below with the same charset.
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			PDFtoolsCLI.main(args);
		} finally {
			// Restored in finally, so a failing main doesn't leave later tests printing into the
			// buffer.
			System.setOut(out);
		}
		return buffer.toString("UTF-8");
	}

	/** Runs the program in a JVM of its own, since the overlay and OCR paths end with System.exit. */
	private static String run(int status, String... args) throws Exception {
		// The same java executable and class path as this JVM, so the child finds the program's
		// classes and resources.
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), PDFtoolsCLI.class.getName()));
		command.addAll(Arrays.asList(args));
		// Standard error is merged in, so error messages land in the returned output.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// The output is read to the end before waitFor, so the child never blocks on a full pipe;
		// it also serves as the assertion message.
		String output = IOUtils.toString(process.getInputStream(), "UTF-8");
		assertEquals(output, status, process.waitFor());
		return output;
	}
}
