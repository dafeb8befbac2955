// multipart/form-data reader for the stand-in backend (the app posts /user/register and
// /user/update with httpmime's MultipartEntity, BROWSER_COMPATIBLE mode): text parts and file parts.
package backend;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a multipart/form-data body on the boundary taken from the Content-Type header and keeps
 * each named part's raw bytes, plus its filename if one is given, in arrival order. The format
 * allows several parts with one name, but here a repeated name keeps only its last part; nameless
 * parts are dropped and per-part Content-Type headers are ignored.
 */
final class Multipart {
    private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=(?:\"([^\"]+)\"|([^;\\s]+))");
    private static final Pattern NAME = Pattern.compile("(?i)\\bname=(?:\"([^\"]*)\"|([^;\\s]*))");
    private static final Pattern FILENAME = Pattern.compile("(?i)\\bfilename=(?:\"([^\"]*)\"|([^;\\s]*))");

    /** One part: a file part has a file name (possibly ""), a text part has none. */
    static final class Part {
        final String fileName;
        final byte[] data;

        Part(String fileName, byte[] data) {
            this.fileName = fileName;
            this.data = data;
        }

        boolean isFile() {
            return fileName != null;
        }

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private final Map<String, Part> parts = new LinkedHashMap<>();

    Part part(String name) {
        return parts.get(name);
    }

    /** A text part's value, trimmed; "" when the part is absent. */
    String text(String name) {
        Part p = parts.get(name);
        return p == null ? "" : p.text().trim();
    }

    static Multipart parse(String contentType, byte[] body) {
        Matcher m = BOUNDARY.matcher(contentType);
        if (!contentType.toLowerCase().startsWith("multipart/form-data") || !m.find()) {
            throw new Backend.BadRequest("Expected multipart/form-data with a boundary");
        }
        String boundary = m.group(1) != null ? m.group(1) : m.group(2);
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

        Multipart form = new Multipart();
        int pos = indexOf(body, delimiter, 0);
        if (pos < 0) throw new Backend.BadRequest("Multipart body without boundary");
        while (true) {
            pos += delimiter.length;
            if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') break; // closing delimiter
            int headersStart = pos;
            int headersEnd = indexOf(body, headerEnd, headersStart);
            if (headersEnd < 0) throw new Backend.BadRequest("Malformed multipart part");
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            int start = headersEnd + headerEnd.length;
            int end = indexOf(body, nextDelimiter, start);
            if (end < 0) throw new Backend.BadRequest("Unterminated multipart part");
            Matcher name = NAME.matcher(headers);
            if (name.find()) {
                Matcher file = FILENAME.matcher(headers);
                String fileName = file.find() ? (file.group(1) != null ? file.group(1) : file.group(2)) : null;
                form.parts.put(name.group(1) != null ? name.group(1) : name.group(2),
                        new Part(fileName, Arrays.copyOfRange(body, start, end)));
            }
            pos = end + 2; // at the next "--boundary"
        }
        return form;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
