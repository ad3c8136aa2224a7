/*
 * Checks from the command line whether a PDF's extracted text contains a given exam number and
 * patient name, and prints a status message. main requires three arguments, decodes the
 * URL-encoded name with a detected charset, and passes them to compararDadoPDFComExame. That
 * method loads the PDF, extracts text only when permitted, and reports success, encryption, or
 * which value did not match.
 */
package br.com.welrelin;

import com.ibm.icu.text.CharsetDetector;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.text.PDFTextStripper;

public class ValidarPDF {

	public static void main(String[] args) {
		if (args.length < 3) {
			System.out.println(
					"Deve ser repassado 3 parâmetros: Caminho do PDF, número do exame e o nome do paciente");
			return;
		}
		try {
			String nomePaciente;
			CharsetDetector detector = new CharsetDetector();
			detector.setText(URLDecoder.decode(args[2], "ISO-8859-1").getBytes("ISO-8859-1"));
			// The name arrives URL-encoded; its charset is guessed by ICU from the bytes that the
			// escapes stand for and used to decode it.
			nomePaciente = URLDecoder.decode(args[2], detector.detect().getName());
			compararDadoPDFComExame(new File(args[0]), args[1], nomePaciente);
		} catch (IOException e) {
			System.out.println("Erro 500: Erro ao ler o arquivo.\n" + e.getMessage());
		}

	}

	private static void compararDadoPDFComExame(File pdf, String numeroExame, String nomePaciente) throws IOException {
		boolean valido = false;
		PDDocument document = PDDocument.load(pdf);
		AccessPermission access = document.getCurrentAccessPermission();
		String pdfFileInText = null;

		// When content extraction is not permitted, text matching is skipped and pdfFileInText
		// stays null.
		if (access.canExtractContent()) {
			PDFTextStripper tStripper = new PDFTextStripper();
			try {
				pdfFileInText = tStripper.getText(document);
			} finally {
				document.close();
			}

			// Both are plain substring checks, so case, accents and spacing must match the
			// extracted text exactly.
			if (pdfFileInText.contains(nomePaciente) && pdfFileInText.contains(numeroExame)) {
				System.out.println("Sucesso 200: Ok");
				return;
			}

		} else {
			document.close();
			System.out.println("O arquivo PDF do exame " + numeroExame + " está encriptado.");
		}
		if (!valido) {

			String msg = "Erro 500:O número do exame " + numeroExame + " está inconsistente com o PDF do exame.";
			// If the exam number was found, the name is the value that failed; when no text was
			// extracted, the exam-number message is kept.
			if (pdfFileInText != null && pdfFileInText.contains(numeroExame)) {
				msg = "Erro 500:O nome do paciente informado (" + nomePaciente
						+ ") está inconsistente com o PDF do exame.";

			}

			System.out.println(msg);
		}
	}

}
