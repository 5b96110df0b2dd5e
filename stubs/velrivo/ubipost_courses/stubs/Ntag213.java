/*
 * Stand-in for the NTAG213 labels and badges (no NFC hardware here), for the tests: a Robolectric
 * shadow of MifareUltralight reading the memory image of a mock tag.
 */
package velrivo.ubipost_courses.stubs;

import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for an NTAG213 label or badge (no NFC hardware here): a Robolectric shadow of
 * MifareUltralight whose readPages answers from the tag's 45-page memory image, carried in the
 * tag's MIFARE_ULTRALIGHT extras, and tag(text) makes such a tag with the text from page 4.
 */
@Implements(MifareUltralight.class)
public class Ntag213 extends ShadowBasicTagTechnology {

    private static final int PAGES = 45;
    private static final String MEMORY = "memory";

    @RealObject
    private MifareUltralight realObject;

    /**
     * 4 pages (16 bytes) from pageOffset, rolling over past the last page.
     */
    @Implementation
    protected byte[] readPages(int pageOffset) {
        byte[] memory = realObject.getTag().getTechExtras(TagTechnology.MIFARE_ULTRALIGHT).getByteArray(MEMORY);
        byte[] data = new byte[16];
        for (int k = 0; k < 16; k++) {
            data[k] = memory[((pageOffset + k / 4) % PAGES) * 4 + k % 4];
        }
        return data;
    }

    /**
     * A tag holding text in its user memory (page 4 on), as written on the labels, e.g. "C001:2:3".
     */
    public static Tag tag(String text) {
        byte[] memory = new byte[PAGES * 4];
        byte[] uid = {0x04, 0x12, 0x34, 0x56, 0x78, (byte) 0x9A, (byte) 0xBC};
        System.arraycopy(uid, 0, memory, 0, uid.length);
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, memory, 16, bytes.length);
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) 0x00);
        nfcA.putByteArray("atqa", new byte[]{0x44, 0x00});
        Bundle ultralight = new Bundle();
        ultralight.putBoolean("isulc", false);
        ultralight.putByteArray(MEMORY, memory);
        return Tag.createMockTag(uid, new int[]{TagTechnology.NFC_A, TagTechnology.MIFARE_ULTRALIGHT},
                new Bundle[]{nfcA, ultralight}, 0L);
    }
}
