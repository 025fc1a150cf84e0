package tw.com.renberio.scmagazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.ralvotra.utility.ReadingSydWrapper;

/**
 * A one-chapter book file made here (200-byte header, a root node holding one BAUNI leaf of
 * UTF-16LE text, encode mode 0) is read by both readers.
 */
@RunWith(RobolectricTestRunner.class)
public class SydBookFileTest {

    private static final String TEXT = "Hello 你好\r\nSecond line.";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Fills the field with spaces, then copies the ASCII bytes over its start; a string longer
     * than length makes arraycopy throw, and a non-ASCII character becomes '?'.
     */
    private static byte[] ascii(String s, int length) {
        byte[] field = new byte[length];
        Arrays.fill(field, (byte) ' ');
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, field, 0, b.length);
        return field;
    }

    /**
     * Writes a 24-byte item header (7-byte tag, 1 size byte, four big-endian ints), then the
     * payload; a tag over 7 ASCII bytes makes arraycopy throw.
     */
    private static void writeItem(DataOutputStream out, String tag, int flag, int item, byte[] payload) throws IOException {
        byte[] id = new byte[7];    // NUL-padded tag
        byte[] t = tag.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(t, 0, id, 0, t.length);
        out.write(id);
        out.write(24);              // header size
        out.writeInt(flag);         // u32 fields, big-endian
        out.writeInt(item);
        out.writeInt(0);
        out.writeInt(payload.length);
        out.write(payload);
    }

    private static byte[] bookBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // SY, ContentID, major, minor, UI mode, encode mode, trial days, 4 skipped, chapter count
        out.write(ascii("SYTEST000001" + "0100000000" + "    " + "0001", 30));
        out.write(ascii("TEST BOOK", 48));                  // title
        // The header so far is 12 + 10 + 4 + 4 = 30 bytes plus a 48-byte title; 122 more spaces
        // make it 200.
        out.write(ascii("", 200 - 78));                     // book ID, sub ID, unused, chapter info
        writeItem(out, "ROOT", 0, 1, new byte[0]);          // node with one child
        writeItem(out, "BAUNI", 4, 0, TEXT.getBytes(StandardCharsets.UTF_16LE));
        out.flush();
        return bytes.toByteArray();
    }

    private String writeFile(String name, byte[] data) throws IOException {
        File file = mFolder.newFile(name);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(data);
        }
        return file.getAbsolutePath();
    }

    @Test
    public void bothReadersGiveTheTextOfTheBook() throws IOException {
        byte[] book = bookBytes();
        // UTF-16LE takes 2 bytes for each of the 22 chars, so 200 + 24 + 24 + 44 = 292.
        assertEquals(200 + 24 + 24 + TEXT.length() * 2, book.length);
        String path = writeFile("TEST000001-01-01.syd", book);

        ReadingSydWrapper wrapper = new ReadingSydWrapper();
        try {
            assertTrue(wrapper.openSydFile(path));
            assertEquals(TEXT, wrapper.getBasicUnicodeText());
        } finally {
            // In finally, so the file is closed even when an assertion fails.
            wrapper.closeSydFile();
        }
        assertEquals(TEXT, SydBasicUnicodeReader.getBasicUnicodeText(path));
    }

    @Test
    public void truncatedBookGivesNoText() throws IOException {
        byte[] book = bookBytes();
        // The last character of the BAUNI payload is cut off.
        String path = writeFile("TEST000001-01-03.syd", Arrays.copyOf(book, book.length - 2));

        assertNull(SydBasicUnicodeReader.getBasicUnicodeText(path));

        // The wrapper builds the tree from the item headers alone; a leaf that runs past the end
        // of the file is read as empty.
        ReadingSydWrapper wrapper = new ReadingSydWrapper();
        try {
            assertTrue(wrapper.openSydFile(path));
            assertEquals("", wrapper.getBasicUnicodeText());
        } finally {
            wrapper.closeSydFile();
        }
    }
}
