/*
 * Sanity-checks PDF bytes and streams a staged file into a caller-supplied output, reporting every
 * problem as an IOException.
 */
package tr.com.melsanor.genoa;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

final class ContractPdfFile {
    private ContractPdfFile() {}

    static void validate(byte[] pdf) throws IOException {
        // The array needs at least 8 bytes, and the first five must be the PDF header marker.
        if (pdf.length < 8 || !new String(pdf, 0, 5, StandardCharsets.US_ASCII).equals("%PDF-")) {
            throw new IOException("Geçerli bir PDF hazırlanamadı.");
        }

        // Only the last 1024 bytes are searched for the end marker. A 3000-byte array is checked
        // from offset 1976, and a 500-byte one from 0.
        final int tailOffset = Math.max(0, pdf.length - 1024);
        final String tail = new String(pdf, tailOffset, pdf.length - tailOffset, StandardCharsets.US_ASCII);
        if (!tail.contains("%%EOF")) {
            throw new IOException("PDF verisi tamamlanamadı.");
        }
    }

    static void copyTo(File source, OutputStream destination) throws IOException {
        if (destination == null) {
            throw new IOException("Dosya açılamadı.");
        }

        // The destination is owned here and is closed along with the input, even when a write
        // fails.
        try (FileInputStream input = new FileInputStream(source); OutputStream output = destination) {
            final byte[] buffer = new byte[16384];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            output.flush();
        }
    }
}
