/*
 * Runs TypefaceCompatBase's font helpers under Robolectric against the test resources: loading a
 * raw font through a temporary cache file, naming and filling such files, memory-mapping them,
 * choosing the best style match, and parsing font-family XML into file or provider entries. Each
 * test checks both the normal result and the failure result, which is usually null or an
 * exception. The parse helper feeds a resource's XML parser and the Resources straight into
 * parseFontFamilyXml.
 */
package app.support;

import static app.support.TypefaceCompatBase.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Process;
import android.os.StrictMode;

import com.example.aman_kids_app.R;

import fontprovider.FontCandidate;
import fontprovider.ProviderFont;
import fontres.FamilyEntry;
import fontres.FileEntries;
import fontres.FontFileEntry;
import fontres.ProviderEntry;
import functions.Listener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.MappedByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Font loading and font-family XML parsing of TypefaceCompatBase.
 */
@RunWith(RobolectricTestRunner.class)
public class TypefaceCompatBaseFontsTest {
    /**
     * Robolectric's application context, whose resources hold the test font, font-family XML files
     * and certificate arrays.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final Resources res = ctx.getResources();

    private FamilyEntry parse(int id) throws Exception {
        return parseFontFamilyXml(res.getXml(id), res);
    }

    /**
     * Certificates are compared as strings because byte arrays compare by identity in List.equals.
     */
    private static List<List<String>> text(List<List<byte[]>> certs) {
        List<List<String>> out = new ArrayList<>();
        for (List<byte[]> set : certs) {
            List<String> s = new ArrayList<>();
            set.forEach(b -> s.add(new String(b)));
            out.add(s);
        }
        return out;
    }

    @Test
    public void createFromResourceFileLoadsRawFontAndAlwaysDeletesTempFile() {
        // The abstract methods are stubbed to return null, so only the resource-file path is
        // exercised.
        TypefaceCompatBase base = new TypefaceCompatBase() {
            public TypefaceCompatBase newInstanceFor(String s, Listener l) { return null; }
            public void applySetting(boolean b) {}
            public Object getLoaderState() { return null; }
            public Typeface createFromFontFiles(Context c, FontCandidate[] f, int s) { return null; }
            public Typeface createFromFontFamily(Context c, FileEntries e, Resources r, int s) { return null; }
        };
        assertNotNull(base.createFromResourceFile(ctx, res, R.raw.dejavu_sans, null, 0));
        // An id with no resource gives null rather than throwing.
        assertNull(base.createFromResourceFile(ctx, res, R.raw.dejavu_sans + 99, null, 0));
        // Neither the success nor the failure left a temporary ".font" file in the cache
        // directory.
        assertEquals(0, ctx.getCacheDir().list((d, n) -> n.startsWith(".font")).length);
    }

    @Test
    public void createTempFontFileTakesNextFreeNameAndGivesUp() throws Exception {
        File dir = ctx.getCacheDir();
        // Temp names are ".font", the process id, the thread id, then a counter from 0.
        String prefix = ".font" + Process.myPid() + "-" + Process.myTid() + "-";
        assertEquals(new File(dir, prefix + "0"), createTempFontFile(ctx));
        // The first call's file exists after it returns, so the next call moves on to 1.
        assertEquals(new File(dir, prefix + "1"), createTempFontFile(ctx));
        for (int i = 2; i < 100; i++) {
            new File(dir, prefix + i).createNewFile();
        }
        // With 0 to 99 all taken the method gives up and returns null.
        assertNull(createTempFontFile(ctx));
        assertNull(createTempFontFile(new ContextWrapper(ctx) {
            // A missing cache directory also gives null.
            public File getCacheDir() { return null; }
        }));
    }

    @Test
    public void copyStreamToFileReplacesContentReportsErrorsAndRestoresPolicy() throws Exception {
        // A policy that flags disk writes is installed so the test can check it is restored
        // afterwards.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectDiskWrites().build();
        StrictMode.setThreadPolicy(policy);
        File f = new File(ctx.getCacheDir(), "copy");
        // The file starts longer than the new data, so the copy must truncate it.
        Files.write(f.toPath(), new byte[5000]);
        byte[] data = new byte[2500];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        assertTrue(copyStreamToFile(f, new ByteArrayInputStream(data)));
        // Exactly 2500 bytes come back; none of the old 5000 remain.
        assertArrayEquals(data, Files.readAllBytes(f.toPath()));
        assertFalse(copyStreamToFile(f, new InputStream() {
            // A stream that fails while reading reports false instead of throwing.
            public int read() throws IOException { throw new IOException("broken"); }
        }));
        // Policies are compared by text, since the restored policy need not be the same object.
        assertEquals(policy.toString(), StrictMode.getThreadPolicy().toString());
    }

    @Test
    public void mapFontFileMapsWholeFileOrGivesNull() throws Exception {
        File f = new File(ctx.getCacheDir(), "font.bin");
        Files.write(f.toPath(), "abc".getBytes());
        MappedByteBuffer buffer = mapFontFile(ctx, Uri.fromFile(f));
        // The whole three-byte file is mapped, from its start.
        assertEquals(3, buffer.remaining());
        assertEquals('c', buffer.get(2));
        // A missing file gives null rather than an exception.
        assertNull(mapFontFile(ctx, Uri.fromFile(new File(f.getParent(), "missing"))));
    }

    @Test
    public void findBestFontWeighsWeightDoubleAndKeepsFirstOnTie() {
        FontCandidate light = new FontCandidate(401, false);
        FontCandidate italic = new FontCandidate(400, true);
        FontCandidate bold = new FontCandidate(700, false);
        FontCandidate bold2 = new FontCandidate(700, false);
        // Target 400 upright: light is 1 off in weight, counted twice for 2, while italic only
        // misses the slant for 1, so italic wins.
        assertSame(italic, findBestFont(new FontCandidate[] {light, italic}, Typeface.NORMAL));
        // bold and bold2 tie at 0, and the earlier one is kept.
        assertSame(bold, findBestFont(new FontCandidate[] {italic, bold, bold2}, Typeface.BOLD));
        assertSame(italic, findBestFont(new FontCandidate[] {bold, italic}, Typeface.ITALIC));
        // No candidates gives null.
        assertNull(findBestFont(new FontCandidate[0], Typeface.BOLD));
    }

    @Test
    public void parseFontFamilyXmlReadsFontFilesPreferringAppAttributes() throws Exception {
        FontFileEntry[] fonts = ((FileEntries) parse(R.font.family_files)).entries;
        assertEquals(2, fonts.length);
        // Weight and TTC index per font, in resource order, taken from the app attributes where
        // both forms are given.
        int[][] expected = {{700, 2}, {300, 1}};
        String[] settings = {"'wght' 700", "'wdth' 100"};
        for (int i = 0; i < 2; i++) {
            // Both fonts point at the same raw file, given as its resource path.
            assertEquals("res/raw/dejavu_sans.ttf", fonts[i].file);
            assertEquals(R.raw.dejavu_sans, fonts[i].resourceId);
            assertEquals(expected[i][0], fonts[i].weight);
            assertEquals(expected[i][1], fonts[i].ttcIndex);
            assertEquals(settings[i], fonts[i].variationSettings);
            assertTrue(fonts[i].italic);
        }
        // A family with no font elements parses to null.
        assertNull(parse(R.font.family_empty));
    }

    @Test
    public void parseFontFamilyXmlReadsProviderFamilies() throws Exception {
        ProviderEntry fallbacks = (ProviderEntry) parse(R.font.family_provider);
        // The family-level strategy, timeout and system font family as family_provider gives them.
        assertEquals(0, fallbacks.fetchStrategy);
        assertEquals(-1, fallbacks.fetchTimeout);
        assertEquals("sans-serif", fallbacks.systemFontFamily);
        // Its two fallback elements give two requests, kept in document order.
        assertEquals(2, fallbacks.requests.size());
        ProviderFont roboto = fallbacks.requests.get(0);
        ProviderFont lato = fallbacks.requests.get(1);
        assertEquals("com.example.fonts", roboto.authority);
        assertEquals("com.example.fonts.provider", roboto.providerPackage);
        assertEquals("Roboto", roboto.query);
        assertEquals("serif", roboto.systemFont);
        assertEquals("'wght' 500", roboto.variationSettings);
        assertEquals("Lato", lato.query);
        // A request without a system font gives null.
        assertNull(lato.systemFont);
        // Each certificate set stays a separate inner list of decoded bytes.
        assertEquals(List.of(List.of("cert-one", "cert-two"), List.of("cert-three")),
                text(lato.certificates));

        ProviderEntry query = (ProviderEntry) parse(R.font.family_query);
        // family_query gives strategy 1, timeout 500 and no system font family.
        assertEquals(1, query.fetchStrategy);
        assertEquals(500, query.fetchTimeout);
        assertNull(query.systemFontFamily);
        assertEquals(2, query.requests.size());
        assertEquals("Roboto", query.requests.get(0).query);
        assertEquals("Lato", query.requests.get(1).query);
        // Certificates belong to each request; here the second has one set of two.
        assertEquals(List.of(List.of("cert-one", "cert-two")), text(query.requests.get(1).certificates));
    }

    @Test
    public void parseFontFamilyXmlRejectsInvalidFamilies() throws Exception {
        // A provider family without a query is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> parse(R.font.family_no_query));
        // A malformed fallback element is an XML error instead.
        assertThrows(XmlPullParserException.class, () -> parse(R.font.family_bad_fallback));
        XmlResourceParser parser = res.getXml(R.font.family_provider);
        parser.next();
        parser.next();
        // Past the start of the font-family, the first start tag is a fallback element.
        assertThrows(XmlPullParserException.class, () -> parseFontFamilyXml(parser, res));
    }

    @Test
    public void parseCertificatesGivesEmptyListForNoneAndRejectsBadBase64() {
        // Resource id 0 means no certificates and gives an empty list.
        assertTrue(parseCertificates(res, 0).isEmpty());
        assertTrue(parseCertificates(res, R.array.font_certs_none).isEmpty());
        // Text that is not valid Base64 throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> parseCertificates(res, R.array.font_certs_bad));
    }
}
