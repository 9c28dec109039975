/*
 * Turns a downloaded EPG file into an XML file and rejects any result that does not look like XML.
 * normalize clears the target, lets Utils.unzipXML write it, then checks its first non-whitespace
 * bytes through isXmlPayload. On any IOException the partial target is deleted before the error is
 * rethrown.
 */
package io.github.mivivia.iptvboss.epg;

import io.github.mivivia.iptvboss.utils.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.apache.commons.io.input.BOMInputStream;

final class EpgPayloadNormalizer {
    private EpgPayloadNormalizer() {
    }

    static void normalize(File downloadedFile, File xmlFile) throws IOException {
        // Removing any earlier file first means a previous run's XML cannot be taken for this
        // download's result.
        Files.deleteIfExists(xmlFile.toPath());

        try {
            Utils.unzipXML(downloadedFile, xmlFile.getPath());
            if (!isXmlPayload(xmlFile)) {
                throw new IOException("Downloaded EPG payload is not XML");
            }
        } catch (IOException e) {
            Files.deleteIfExists(xmlFile.toPath());
            throw e;
        }
    }

    private static boolean isXmlPayload(File file) throws IOException {
        // BOMInputStream drops a leading UTF-8 byte-order mark, so the mark is not read as the
        // first character.
        try (InputStream input = new BufferedInputStream(Files.newInputStream(file.toPath()));
             BOMInputStream bomInput = BOMInputStream.builder().setInputStream(input).get()) {
            ByteArrayOutputStream prefix = new ByteArrayOutputStream(64);
            int value;
            while ((value = bomInput.read()) != -1) {
                // Leading tab, newline, carriage return and space bytes are skipped; once one byte
                // is kept, later whitespace is stored like any other byte.
                if (prefix.size() == 0 && isXmlWhitespace(value)) {
                    continue;
                }
                prefix.write(value);
                // At most 64 bytes are read, which is enough for the prefixes compared below.
                if (prefix.size() >= 64) {
                    break;
                }
            }

            // An empty or whitespace-only file does not count as XML.
            if (prefix.size() == 0) {
                return false;
            }

            String start = prefix.toString(StandardCharsets.UTF_8).toLowerCase(Locale.ROOT);
            // Any markup start passes except an HTML page, compared after lowercasing: "  <?xml
            // version" passes, while "<!DOCTYPE html>" and "<HTML>" fail.
            return start.charAt(0) == '<' && !start.startsWith("<html") && !start.startsWith("<!doctype html");
        }
    }

    private static boolean isXmlWhitespace(int value) {
        return value == 0x09 || value == 0x0a || value == 0x0d || value == 0x20;
    }
}
