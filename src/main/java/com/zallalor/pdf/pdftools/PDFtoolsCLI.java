/*
 * Command-line entry point: loads the program name and version from a bundled properties file,
 * declares options with Apache Commons CLI, configures log4j, then hands overlay or OCR work to
 * ServiceOCR. All state sits in static fields filled by main, so the helper methods only work
 * after main has parsed the arguments into line and created service. Overlay is checked before OCR
 * and both branches end the JVM with System.exit; exceptions during processing exit with 1, a
 * failed parse with 9. With no command and neither --createLogFile nor --version, the full help is
 * printed.
 */
package com.zallalor.pdf.pdftools;

import com.zallalor.pdf.ocr.OCRException;
import com.zallalor.pdf.ocr.ServiceOCR;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.PropertyConfigurator;
import org.apache.pdfbox.exceptions.COSVisitorException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PDFtoolsCLI  {

	private static final String LOG4J_PROPERTIES = "./log4j.properties";

	static Logger log = LoggerFactory.getLogger(PDFtoolsCLI.class);
	private final static String APP_NAME = "PDF-toolbox";
	/**
	 * Options are registered one by one, not through addOptionGroup, so the parser accepts options
	 * of one group together; commandsGroup and parameterGroup feed printUsage.
	 */
	private static Options cliOptions;
	private static OptionGroup subCommandsGroup;
	private static OptionGroup optionsGroup;
	private static OptionGroup commandsGroup;
	private static OptionGroup parameterGroup;
	/**
	 * Taken from the program property, falling back to APP_NAME when absent.
	 */
	public static String app_name = "";

	private static String originalFile;
	private static String overlayFile;
	private static String destFile;
	
	private static CommandLineParser parser = new DefaultParser();
	/**
	 * Null until main parses the arguments.
	 */
	private static CommandLine line = null;
	private static HelpFormatter formatter = new HelpFormatter();

	/**
	 * Created in main after logging is configured.
	 */
	private static ServiceOCR service = null;
	
	public static void main(String[] args) throws Exception {
		// Read from the classpath root; without it the program cannot start.
		InputStream is = PDFtoolsCLI.class.getResourceAsStream("/pdf-toolbox.properties");
		
		if (is == null) {
			throw new Exception("Error: opening pdf-tools.properties...");
		}

		Properties p = new Properties();
		// load app properties...
		p.load(is);
		is.close();

		// gather the needed properties...
		app_name = p.getProperty("program") == null ? APP_NAME : p.getProperty("program");
		String version = p.getProperty("version");

		// setup the command-line options...
		cliOptions = new Options();

		Option cHelp = Option.builder("h").longOpt("help").desc("print this message").build();
		Option cVersion = Option.builder("v").longOpt("version").desc("print program version").build();
		Option cCreateLogFile = Option.builder("c").longOpt("createLogFile").desc("create a new log4j.properties").build();
		subCommandsGroup = new OptionGroup().addOption(cHelp).addOption(cVersion).addOption(cCreateLogFile);
		cliOptions.addOption(cHelp).addOption(cVersion).addOption(cCreateLogFile);

		Option cOverlay = Option.builder("o").longOpt("overlay").desc("Overlay the original PDF with a writingpaper").build();
		Option cOCR = Option.builder("s").longOpt("ocr").desc("OCR the origanal picture or PDF to searchable PDF").build();
		commandsGroup = new OptionGroup().addOption(cOverlay).addOption(cOCR);
		cliOptions.addOption(cOverlay).addOption(cOCR);

		Option pOriginalFile = Option.builder("O").longOpt("originalfile").desc("The original PDF")
				.argName("file").hasArg().build();
		Option pOverlayFile = Option.builder("L").longOpt("overlayfile").desc("The overlay PDF")
				.argName("file").hasArg().build();
		Option pDestFile = Option.builder("D").longOpt("destfile").desc("The destination PDF")
				.argName("file").hasArg().build();
		// Short names O and D used later by getOptionValue and hasOption refer to these same
		// options as originalfile and destfile.
		parameterGroup = new OptionGroup().addOption(pOriginalFile).addOption(pOverlayFile).addOption(pDestFile);
		cliOptions.addOption(pOriginalFile).addOption(pOverlayFile).addOption(pDestFile);

		Option oVerbose = Option.builder("V").longOpt("verbose").desc("be extra verbose").build();
		Option oReplace = Option.builder("r").longOpt("replace").desc("replace the original file with the resultfile").build();
		optionsGroup = new OptionGroup().addOption(oVerbose).addOption(oReplace);
		cliOptions.addOption(oVerbose).addOption(oReplace);

		// get the commandline options...
		try {
			line = parser.parse(cliOptions, args);	
		}
		catch(ParseException exp) {
			// oops, something went wrong
			System.err.println( "ERROR: Parsing commandline-options failed.\nReason: " + exp.getMessage() );
			// Exiting here guarantees line is not null below.
			System.exit(9);
		}

		// Runs before checkLogging, so a freshly copied log4j.properties is applied in this same
		// run.
		if (line.hasOption("createLogFile")) {
			createLogFile();
		}

		checkLogging();

		// increase the buffer for pdfbox
		System.setProperty("org.apache.pdfbox.baseParser.pushBackSize", "1024000");

		service = new ServiceOCR();

		// Printing the version does not end the run; with --ocr as well, the version prints and
		// then OCR proceeds.
		if (line.hasOption("version")) {
			System.out.println("Version: " + version);
		}
		
		// With both --overlay and --ocr given, only the overlay runs because of the exit below.
		if (line.hasOption("overlay")) {
			if (checkOverlayCLI()) {
				processOverlay();
			}
			System.exit(0);
		}

		// On bad parameters checkOCRCLI() exits with 9 itself. Errors inside processOCR() exit with 1.
		if (line.hasOption("ocr")) {
			if (checkOCRCLI()) {
				processOCR();
			}
			System.exit(0);
		}

		if (!line.hasOption("createLogFile") && !line.hasOption("version")) {
			log.warn("We have have nothing to do...");
			printUsage();
		}
	}


	private static boolean checkOverlayCLI() {

		// check the parameters
		if (log.isDebugEnabled()) {
			if (line.hasOption("originalfile")) {
				log.debug("originalfile: " + line.getOptionValue("originalfile"));
			}
			if (line.hasOption("overlayfile")) {
				log.debug("overlayfile: " + line.getOptionValue("overlayfile"));
			}
			if (line.hasOption("destfile")) {
				log.debug("destfile: " + line.getOptionValue("destfile"));
			}
		}
		// Needs both input files plus either --destfile or --replace: -O a.pdf -L b.pdf -r passes,
		// -O a.pdf -L b.pdf fails. Here a failure returns false and main still exits with 0.
		if (   (!line.hasOption("originalfile")) || (!line.hasOption("overlayfile")) 
				|| (!(line.hasOption("destfile") || line.hasOption("replace")))
			) {
			System.err.println("ERROR: missing option --originalfile or --overlayfile or (--destfile | --replace)");

			usageOverlay();
			return false;
		}
		
		return true;
	}

	private static void processOverlay() throws IOException, COSVisitorException {

		// get the file paths...
		try {
			originalFile = line.getOptionValue("originalfile");
			overlayFile = line.getOptionValue("overlayfile");		

			// When --replace is present, any --destfile value is ignored and the original is
			// overwritten.
			if (!line.hasOption("replace")) {
				// to destfile
				destFile = line.getOptionValue("destfile");
				
				// we are normal running this as a command-line program
				if (line.hasOption("verbose")) {
					System.out.println("Overlay " + originalFile + " with " + overlayFile + " to " + destFile);					
				}
				service.overlayPDF(new File(originalFile), new File(destFile), new File(overlayFile));
			}
			else {
				// replace the original file.
				// we are normal running this as a command-line program
				if (line.hasOption("verbose")) {
					System.out.println("Overlay" + originalFile + " with " + overlayFile + " (replace)");					
				}	

				File sourceFile = new File(originalFile);
				// The result goes to a temporary file first and is then copied over the original
				// and deleted.
				File destinationFile = File.createTempFile("pdf-toolbox", ".pdf");
				log.debug(sourceFile.getCanonicalFile().toString());
				log.debug(destinationFile.getCanonicalFile().toString());
				
				service.overlayPDF(sourceFile, destinationFile, new File(overlayFile));
				//  Move PDF file to orignal file...
				if (destinationFile.exists()) {
					FileUtils.copyFile(destinationFile, sourceFile);
					destinationFile.delete();
				}
				else {
					System.err.println("ERROR: overlayed file is not created...");
					System.exit(9);
				}
				
			}

		} catch (COSVisitorException e) {
			System.err.println("ERROR: processing the PDF file with reason: " + e.getMessage());
			log.error("processing the PDF file with reason: " + e.getMessage(), e);
			System.exit(1);
		} catch (IOException e) {
			System.err.println("ERROR: reading and writing the PDF file with reason: " + e.getMessage());
			log.error("reading and writing the PDF file with reason: " + e.getMessage(), e);
			System.exit(1);
		}
	}


	private static boolean checkOCRCLI() {

		// Becomes true through one of three accepted combinations; any IllegalArgumentException
		// sets it back to false.
		boolean oke = false;
		 
		try {
			// check the parameters

			if (!line.hasOption("originalfile")) {	// "missing option --originalfile"
				throw new IllegalArgumentException("ERROR: missing option --originalfile");
			}
			if (!new File(line.getOptionValue("O")).exists()) {
				throw new IllegalArgumentException("ERROR: missing original file " + line.getOptionValue("O"));
			}

			
			// Without --destfile, --replace overwrites the original, so its lowercased extension
			// must be exactly pdf: report.PDF passes, scan.tif is rejected. With --destfile this
			// check is skipped.
			if ((!oke) && (!line.hasOption("destfile"))) {
				// test for replace parameter...
				if (line.hasOption("replace")) {

					// to replace the original PDF needs to be of type PDF
					log.debug("trace: checking the extension...");
					String extension = FilenameUtils.getExtension(line.getOptionValue("O").toLowerCase());

					log.debug("extension: " + extension);
					if (extension.matches("pdf")) {
						// option is formally correct
						oke = true;
					}
					else {
						throw new IllegalArgumentException("ERROR: to replace the original file is has to be of the type PDF");
					}
				}
			}

			// check the destination file option

			if ((!line.hasOption("destfile")) && (!line.hasOption("replace"))) {
				// no destination file...
				throw new IllegalArgumentException("ERROR: missing option --destfile and option --replace not active to replace the original PDF file.");
			}

			// A destination that does not exist yet is accepted, whatever the --replace flag.
			if ((!oke) && line.hasOption("destfile") && (! new File(line.getOptionValue("D")).exists())) {
				// all oke to process to another file
				log.debug("trace: found working combi of original and destination...");
				oke = true;
			}

			// An existing destination is only accepted with --replace: -O a.tif -D out.pdf, where
			// out.pdf exists and no -r is given, is rejected.
			if ((!oke) && line.hasOption("destfile")
					&& (new File(line.getOptionValue("D")).exists())
					) {
				log.debug("debug: 2- use destination and exist with replace parameter...");
				if (line.hasOption("replace")) {
					// destination file exists and we may replace...
					oke = true;
				}
				else {
					throw new IllegalArgumentException("ERROR: destination file (" + line.getOptionValue("D") + ") exists and option --replace not active to replace destination PDF.");
				}
			}
		}
		catch (IllegalArgumentException e) {
			log.debug("trace: in the IllegalArgumentException...");
			oke = false;
			System.err.println(e.getMessage());
			log.error(e.getMessage());
		}
		
		// Every failure exits with 9 here, so a caller only ever sees true.
		if (!oke) {
			usageOCR();
			System.exit(9);
		}

		return oke;
	}


	private static void processOCR() {
		// do the OCR...

		File origin = new File(line.getOptionValue("O"));
		File destination = null;

		try {
			if (line.hasOption("D")) {
				destination = new File(line.getOptionValue("D"));

				if (destination.exists()) {
					// Any existing destination is removed before the service writes the new
					// result.
					destination.delete();
				}				
			}
			else {
				// Without -D the result goes to a temporary file whose name starts with APP_NAME,
				// then replaces the original below.
				destination = File.createTempFile(APP_NAME, ".pdf");
			}
						
			service.createOCRDocument(origin, destination);
			
			// With -D the result stays there; --replace only lets an existing destination be replaced.
			if (!line.hasOption("D")) {
				log.debug("debug: move destination over original...");
				// Copies the OCR result over the original file and deletes the temporary one.
				FileUtils.copyFile(destination, origin);
				destination.delete();
			}
			
		} catch (IOException e) {
			System.err.println("ERROR: reading or writing a file\nReason: " + e.getMessage());
			log.error("ERROR: reading or writing a file\nReason: " + e.getMessage(), e);
			System.exit(1);
		} catch (OCRException e) {
			System.err.println("ERROR: processing OCR\nReason: " + e.getMessage());
			log.error("ERROR: processing OCR\nReason: " + e.getMessage(), e);
			System.exit(1);
		}
	}
	
	
	private static void usageOverlay() {
		PrintWriter writer = new PrintWriter(System.out);
		// The 120 is the line width for the formatter's wrapping.
		formatter.printUsage(writer, 120, app_name + " --overlay -O < file> -L < file> -D < file>");
		writer.format("Use \"%1$s\" for more help", app_name);
		writer.flush();
		writer.close();
	}
	
	private static void usageOCR() {
		PrintWriter writer = new PrintWriter(System.out);
		formatter.printUsage(writer, 120, app_name + " --ocr -O < file> -D < file>");
		writer.format("Use \"%1$s --help\" for more help\n", app_name);
		writer.flush();
		writer.close();
	}
	
	public static void printUsage() {
		PrintWriter writer = new PrintWriter(System.out);
		// Lists every option in cliOptions, then the usage lines, then separate sections for the
		// commands and parameters groups.
		formatter.printHelp(writer, 120, PDFtoolsCLI.app_name, "list of all options and commands", cliOptions, 1, 3, "Have a lot of fun with this ZallaLor program.\n");

		writer.format("\n");
		formatter.printUsage(writer, 120, app_name + " [[options]] command [[parameters]]");
		formatter.printUsage(writer, 120, app_name + " --overlay --originalfile < file> --overlayfile < file> --destfile < file>");
		formatter.printUsage(writer, 120, app_name + " --overlay -O < file> -L < file> -D < file>");

		formatter.printHelp(writer, 120, "commands", "list of all commands", new Options().addOptionGroup(commandsGroup), 1, 3, "");
		formatter.printHelp(writer, 120, "parameters", "list of all parameters", new Options().addOptionGroup(parameterGroup), 1, 3, "");

		writer.flush();
		writer.close();
	}
	

	/**
	 * Load the log4j properties to determine if the LOG4J_PROPERTIES file exist, 
	 * if not use the the /vtg/log4j.properties from within the jar-file.
	 * 
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private static void checkLogging() throws FileNotFoundException, IOException {
		// log4j file will be LOG4J_PROPERTIES
		File file = new File(LOG4J_PROPERTIES);

		// Setting the vtg.log.create system property creates the local file like --createLogFile
		// does.
		if (System.getProperty("vtg.log.create") != null) {
			// create a new log4j properties file if is absent
			createLogFile();	
		}
		

		Properties props = new Properties();
		// A local log4j.properties wins; otherwise the copy bundled in the jar is used, unless the
		// log4j.configuration system property is set.
		if (file.exists()) {
			InputStream input = new FileInputStream(file);
			props.load(input);
			input.close();
			PropertyConfigurator.configure(props);
		}
		else if(System.getProperty("log4j.configuration") == null) {
			InputStream input;		
			
			input = PDFtoolsCLI.class.getResourceAsStream("/vtg/log4j.properties");
			if (input != null) {
				props.load(input);
				input.close();
				PropertyConfigurator.configure(props);
			}			
		}
		// Replaces the static logger that the rest of the class uses once configuration is done.
		log = LoggerFactory.getLogger(PDFtoolsCLI.class);
	}	
	
	
	private static void createLogFile() throws IOException {
		File file = new File(LOG4J_PROPERTIES);

		// copy properties from the jar-file
		if (!file.exists()) {
			// Copies the template bundled in the jar; an existing local file is left untouched.
			InputStream pis = PDFtoolsCLI.class.getResourceAsStream("/vtg/new-log4j.properties");
			org.apache.commons.io.FileUtils.copyInputStreamToFile(pis, file);
		}
		else {
			System.out.println("WARN: " + LOG4J_PROPERTIES + " already exists, file not created...");
		}
	}	
}
