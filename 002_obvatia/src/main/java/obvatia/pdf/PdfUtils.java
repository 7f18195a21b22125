package obvatia.pdf;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.multipdf.Overlay;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * PDF file helpers of the invoice mailing: merging several PDF files into one and laying a
 * template (letterhead) under every page of a document.
 */
public final class PdfUtils {

	private static final Logger logger = Logger.getLogger(PdfUtils.class);

	private PdfUtils() {
	}

	/**
	 * Merges the given PDF files, in list order, into one file. The destination is written
	 * through a temporary file, so it may also be one of the source files.
	 *
	 * @param destinationFileName the merged file to write (replaced when it exists)
	 * @param sourceFileNames the PDF files to merge, in order
	 * @throws IOException when a source can not be read or the destination can not be written
	 */
	public static void mergePdfFiles(String destinationFileName, List<String> sourceFileNames) throws IOException {
		if (destinationFileName == null || destinationFileName.isEmpty()) {
			throw new IOException("No destination file given for the PDF merge");
		}
		if (sourceFileNames == null || sourceFileNames.isEmpty()) {
			throw new IOException("No PDF files to merge into " + destinationFileName);
		}
		File destination = new File(destinationFileName);
		// The absolute path gives a bare file name a parent directory; the temp file then sits
		// beside the destination, so the final move stays on one file system.
		File parent = destination.getAbsoluteFile().getParentFile();
		// Created before the try: if this fails there is nothing to delete.
		File temp = File.createTempFile("merge", ".pdf", parent);
		try {
			PDFMergerUtility merger = new PDFMergerUtility();
			for (String source : sourceFileNames) {
				File sourceFile = new File(source);
				// Checked up front so a missing source is reported by its name before anything is
				// merged.
				if (!sourceFile.isFile()) {
					throw new FileNotFoundException("PDF file to merge not found: " + source);
				}
				merger.addSource(sourceFile);
			}
			merger.setDestinationFileName(temp.getPath());
			// The merge is buffered in memory only, so large sources cost heap rather than scratch
			// files.
			merger.mergeDocuments(IOUtils.createMemoryOnlyStreamCache());
			// The move happens only after the merge has read every source, so the destination may
			// be one of them; REPLACE_EXISTING overwrites it.
			Files.move(temp.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
			logger.debug("Merged " + sourceFileNames.size() + " PDF files into " + destinationFileName);
		} finally {
			// After a successful move the temp file is gone, so this only removes what a failed
			// merge left behind.
			Files.deleteIfExists(temp.toPath());
		}
	}

	/**
	 * Lays the first page of the template under every page of the input document and writes the
	 * result. The output may be the input file itself: it is written through a temporary file.
	 *
	 * @param inputFileName the document to decorate
	 * @param templateFileName the PDF template (its first page is used for every page)
	 * @param outputFileName the file to write (replaced when it exists)
	 * @throws IOException when a file can not be read or written
	 */
	public static void overlayPdfWholeDocument(String inputFileName, String templateFileName, String outputFileName)
			throws IOException {
		File templateFile = new File(templateFileName);
		if (!templateFile.isFile()) {
			throw new FileNotFoundException("PDF template not found: " + templateFileName);
		}
		File output = new File(outputFileName);
		File temp = File.createTempFile("overlay", ".pdf", output.getAbsoluteFile().getParentFile());
		try {
			// The documents are closed at the end of this block, before the move, so the input
			// file is no longer held open when it is also the output.
			try (PDDocument input = Loader.loadPDF(new File(inputFileName));
					PDDocument template = Loader.loadPDF(templateFile);
					Overlay overlay = new Overlay()) {
				overlay.setInputPDF(input);
				overlay.setAllPagesOverlayPDF(template);
				// BACKGROUND draws the template under the page content, so the letterhead never
				// covers text.
				overlay.setOverlayPosition(Overlay.Position.BACKGROUND);
				// the overlay is applied to the input document itself, which is then saved
				overlay.overlay(new HashMap<Integer, String>()).save(temp);
			}
			Files.move(temp.toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING);
			logger.debug("Template " + templateFileName + " laid under " + outputFileName);
		} finally {
			Files.deleteIfExists(temp.toPath());
		}
	}
}
