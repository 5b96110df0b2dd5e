package velrivo.ubipost_courses.helpers;

import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;

import java.io.ByteArrayOutputStream;

/**
 * Reads the text written on NTAG213 labels and badges.
 */
public class RfidUtils {

    /**
     * First page of an NTAG213's user memory.
     */
    private static final int FIRST_USER_PAGE = 4;

    /**
     * Reads that many pages (4 bytes each) from the first user page and returns their ASCII text
     * up to the first 0x00; "" when the tag can't be read.
     */
    public static String readNTAG213(Tag tag, int pages) {
        MifareUltralight ntag = MifareUltralight.get(tag);
        if (ntag == null) return "";
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try {
            ntag.connect();
            // readPages answers 4 pages (16 bytes) at a time.
            for (int page = FIRST_USER_PAGE; page < FIRST_USER_PAGE + pages; page += 4) {
                byte[] data = ntag.readPages(page);
                int count = Math.min(4, FIRST_USER_PAGE + pages - page) * 4;
                for (int k = 0; k < count; k++) {
                    if (data[k] == 0) return text.toString("US-ASCII");
                    text.write(data[k]);
                }
            }
            return text.toString("US-ASCII");
        } catch (Exception e) {
            return "";
        } finally {
            try {
                ntag.close();
            } catch (Exception e) {
            }
        }
    }
}
