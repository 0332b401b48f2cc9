/*
 * Loads typefaces from raw resources and parses font-family XML, and also bundles unrelated static
 * helpers. Subclasses build typefaces from font files and families. The shared code copies a raw
 * resource into a uniquely named cache file, memory-maps provider font files, and turns
 * font-family XML into either provider entries or bundled-file entries. Other helpers cover window
 * and display queries across SDK levels, JSON conversion, deep equality and hashing that treat
 * -0.0 and NaN specially, and running a coroutine block. The last group keeps a bedtime schedule:
 * a clock built from a stored network-time calibration plus elapsedRealtime, the Africa/Algiers
 * bedtime window, the exact alarm that re-checks it, and the VPN service start.
 */
package app.support;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.fonts.FontStyle;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.os.SystemClock;
import android.os.ext.SdkExtensions;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;
import android.view.Display;
import android.view.RoundedCorner;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.example.aman_kids_app.ZoraVpnService;

import crypto.SchemeCheck;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.net.InetAddress;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import adapters.CallbackAdapter;
import adapters.CallbackWrapper;

import checks.Checks;

import engine.EngineBinding;

import fontprovider.FontCandidate;
import fontprovider.ProviderFont;

import fontres.FamilyEntry;
import fontres.FileEntries;
import fontres.FontFileEntry;
import fontres.ProviderEntry;

import functions.Listener;

import geometry.RectChecks;

import imagepicker.Callback;
import imagepicker.PickRequest;

import insets.InsetsReader;

import io.flutter.plugin.editing.Api26Helpers;

import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.TypeIntrinsics;

import kotlinx.coroutines.CompletedExceptionally;
import kotlinx.coroutines.JobSupportKt;
import kotlinx.coroutines.internal.ScopeCoroutine;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import prefs.EncryptedPrefsFactory;

import security.MasterKeyBuilder;

import styleable.FontFamilyAttrs;

import text.StringOps;

import version.SemanticVersion;

import view.Api29Calculator;
import view.Api30Calculator;
import view.Api31Calculator;
import view.Api34Calculator;
import view.Api35Calculator;
import view.Api36Calculator;
import view.LegacyCalculator;
import view.RoundedCornerInfo;
import view.StatusBarHelper;
import view.WindowInsetsSnapshot;

/**
 * Base typeface loader, together with shared static helpers.
 */
public abstract class TypefaceCompatBase {

    public TypefaceCompatBase() {
    }

    public TypefaceCompatBase(int ignored) {}

    public abstract TypefaceCompatBase newInstanceFor(String stage, Listener senderListener);

    public abstract void applySetting(boolean isCore);

    public abstract Object getLoaderState();

    /**
     * Does nothing by default; subclasses can override it to react when a setting changes.
     */
    public void onSettingChanged(boolean isTransitioning) {}

    /**
     * Load a {@link Typeface} from a raw font resource by copying it to a temporary file.
     * @return the new typeface or null on failure.
     */
    public Typeface createFromResourceFile(Context context, Resources resources, int id,
                                              String path, int style) {
        // Each call gets its own cache file. Null here means the cache directory is missing or all
        // 100 candidate names failed, and no typeface is attempted.
        File tempFile = createTempFontFile(context);
        if (tempFile == null) {
            return null;
        }
        try {
            // Typeface.createFromFile reads from a path, so the raw resource must first be written
            // out in full. A failed copy gives null rather than a typeface built from partial
            // bytes.
            if (copyRawResourceToFile(tempFile, resources, id)) {
                return Typeface.createFromFile(tempFile.getPath());
            } else {
                return null;
            }
        } catch (RuntimeException ignored) {
            // catch and return null when using invalid font files.
            return null;
        } finally {
            // The temporary file is deleted on every exit path, success included, so font copies
            // do not pile up in the cache directory.
            tempFile.delete();
        }
    }

    /**
     * Load a {@link Typeface} from an array of font files.
     * @return the new typeface.
     */
    public abstract Typeface createFromFontFiles(Context context,
                                                 FontCandidate[] fonts, int style);

    /**
     * Load a {@link Typeface} from font infos with fallbacks. Not supported by this base class.
     */
    public Typeface createFromFontInfoWithFallback(Context context,
                                                       List fallbackList, int style) {
        // Always throws in this class; the message says this call is meant only for API 29 and
        // above.
        throw new IllegalStateException(
                "createFromFontInfoWithFallback must only be called on API 29+");
    }

    /**
     * Load a {@link Typeface} from a set of font files of a font family.
     * @return the new typeface.
     */
    public abstract Typeface createFromFontFamily(Context context, FileEntries entry,
                                                  Resources resources, int style);

    /**
     * Creates a new empty file in the cache directory, trying up to 100 names.
     */
    public static File createTempFontFile(Context context) {
        // A null cache directory ends the search before any file name is tried.
        File cacheDir = context.getCacheDir();
        if (cacheDir == null) {
            return null;
        }
        // Process and thread ids keep concurrent callers on separate names. For example, pid 1234
        // and tid 56 give .font1234-56-0, then .font1234-56-1, and so on.
        final String prefix =  ".font" + android.os.Process.myPid() + "-" + android.os.Process.myTid() + "-";

        for (int i = 0; i < 100; i++) {
            File file = new File(cacheDir, prefix + i);
            try {
                // createNewFile returns false when the name already exists, so a file left over
                // from an earlier run just moves the loop on to the next index.
                if (file.createNewFile()) {
                    return file;
                }
            } catch (IOException ignored) {
                // Continue trying other names
            }
        }
        // After 100 names that are taken or fail with IOException, the caller gets null.
        return null; // Give up
    }

    public static boolean copyRawResourceToFile(File file, Resources resources,
                                                 int id) {
        // The stream opened here is closed in the finally even when the copy fails. A close error
        // is ignored because the copy result is already decided.
        InputStream is = null;
        // A bad id makes openRawResource throw Resources.NotFoundException, a RuntimeException.
        // createFromResourceFile catches it and returns null.
        try {
            is = resources.openRawResource(id);
            return copyStreamToFile(file, is);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {}
            }
        }
    }

    /**
     * Copy the bytes from the stream to the file.
     */
    public static boolean copyStreamToFile(File file, InputStream is) {
        // Disk writes are allowed for this thread only during the copy, so StrictMode does not
        // flag the write on the main thread. The outer finally restores the earlier policy on
        // every path.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            FileOutputStream os = null;
            try {
                // append=false truncates the file, so a reused name never keeps stale bytes after
                // the new data.
                os = new FileOutputStream(file, /* append= */false);
                byte[] buffer = new byte[1024];
                int bytesRead;
                // The copy runs in 1 KiB chunks until read returns -1. The input stream is not
                // closed here; closing it stays with the caller.
                while ((bytesRead = is.read(buffer)) != -1) {
                    os.write(buffer, 0, bytesRead);
                }
                return true;
            } catch (IOException e) {
                // Any read or write error is logged and reported as false. The partly written file
                // is left for the caller to delete.
                Log.e("TypefaceCompatUtil", "Error copying resource contents to temp file: " + e.getMessage());
                return false;
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException ignored) {}
                }
            }
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    /**
     * Maps the whole file behind a content URI read-only. try-with-resources closes the descriptor
     * and the stream after map returns; a FileChannel mapping stays valid once its channel is
     * closed.
     */
    public static MappedByteBuffer mapFontFile(Context context, Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "r", null)) {
            // A null descriptor gives null, the same result as an IOException.
            if (pfd == null) {
                return null;
            }
            try (FileInputStream fis = new FileInputStream(pfd.getFileDescriptor())) {
                FileChannel channel = fis.getChannel();
                // The mapping runs from offset 0 for channel.size() bytes, so an empty file gives
                // an empty buffer.
                return channel.map(FileChannel.MapMode.READ_ONLY, 0L, channel.size());
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Parses a font-family xml resource.
     */
    public static FamilyEntry parseFontFamilyXml(XmlResourceParser parser,
                                            Resources resources) throws XmlPullParserException, IOException {
        // Comments, text and processing instructions before the root are skipped. Reaching
        // END_DOCUMENT first means the XML has no element at all, and it is rejected.
        int type;
        // Find the first start tag in the xml file.
        while ((type = parser.next()) != XmlPullParser.START_TAG)
            if (type == XmlPullParser.END_DOCUMENT) {
                break;
            }
        if (type != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }

        // require throws XmlPullParserException unless the current event is a start tag named
        // font-family, with any namespace.
        parser.require(XmlPullParser.START_TAG, null, "font-family");
        if (parser.getName().equals("font-family")) {
            return readFamilyEntry(parser, resources);
        }
        recursiveAdvance(parser);
        return null;
    }

    /**
     * Skips the current element including all of its children.
     */
    public static void recursiveAdvance(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Must be called with the parser on a start tag. depth starts at 1 for that tag, so the
        // loop stops on its matching end tag. For <a><b/></a> starting at a: b's start makes 2,
        // b's end makes 1, a's end makes 0.
        int depth = 1;
        while (depth > 0) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                depth++;
            } else if (eventType == XmlPullParser.END_TAG) {
                depth--;
            }
        }
    }

    /**
     * Reads the family attributes once, then picks one of two layouts. If both authority and
     * package are set, the family is served by a font provider and only fallback children are
     * read. Otherwise it is a list of font children that point at bundled files.
     */
    private static FamilyEntry readFamilyEntry(XmlPullParser parser,
                                            Resources resources) throws XmlPullParserException, IOException {
        final TypedArray attributes = resources.obtainAttributes(Xml.asAttributeSet(parser),
                FontFamilyAttrs.FAMILY);
        final String authority = attributes.getString(0);
        final String providerPackage = attributes.getString(5);
        final String query = attributes.getString(6);
        final String fallbackQuery = attributes.getString(2);
        final int certificatesId = attributes.getResourceId(1, 0);
        // An unset fetch strategy defaults to 1 and an unset timeout to 500. Both values go into
        // the ProviderEntry unchanged.
        final int fetchStrategy = attributes.getInteger(3, 1);
        final int fetchTimeout = attributes.getInteger(4, 500);
        final String systemFontFamily = attributes.getString(7);
        // Every value is copied out before recycle, because a recycled TypedArray must not be read
        // again.
        attributes.recycle();

        // Both provider attributes set: the family is loaded from a font provider.
        if (authority != null && providerPackage != null) {
            // Certificates are parsed once, and every ProviderFont built for this family shares
            // the same list.
            List<List<byte[]>> certificates = parseCertificates(resources, certificatesId);
            ArrayList<ProviderFont> providerFonts = new ArrayList<ProviderFont>();

            // Nested elements are fully consumed by readFallback or recursiveAdvance. So the
            // END_TAG that stops this loop is the family's own end tag.
            while (parser.next() != XmlPullParser.END_TAG) {
                // Text and whitespace events between children are skipped.
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                if (parser.getName().equals("fallback")) {
                    readFallback(parser, resources, authority, providerPackage, certificates,
                            providerFonts);
                } else {
                    recursiveAdvance(parser);
                }
            }
            // Fallback children take precedence: once any were read, the query and fallbackQuery
            // attributes are ignored.
            if (!providerFonts.isEmpty()) {
                return new ProviderEntry(providerFonts, fetchStrategy, fetchTimeout,
                        systemFontFamily);
            }
            // Without fallback children, the query attribute gives one entry and fallbackQuery,
            // when present, a second one. System font and variation settings stay null in this
            // form.
            if (query != null) {
                providerFonts.add(new ProviderFont(authority, providerPackage, query,
                        certificates,
                        null,
                        null));
                if (fallbackQuery != null) {
                    providerFonts.add(new ProviderFont(authority, providerPackage, fallbackQuery,
                            certificates,
                            null,
                            null));
                }
                return new ProviderEntry(providerFonts, fetchStrategy, fetchTimeout,
                        systemFontFamily);
            }
            // Having neither a query nor fallback children is reported through Checks.fail; null
            // follows if that call returns.
            Checks.fail("The provider font XML requires query attribute or fallback children.");
            return null;
        }
        // In a file-based family, each font child becomes a FontFileEntry in document order, and
        // any other child element is skipped whole.
        ArrayList<FontFileEntry> fonts = new ArrayList<FontFileEntry>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals("font")) {
                fonts.add(readFontEntry(parser, resources));
            } else {
                recursiveAdvance(parser);
            }
        }
        // A family with no font children gives null, not an empty FileEntries.
        if (fonts.isEmpty()) {
            return null;
        }
        return new FileEntries(fonts.toArray(new FontFileEntry[0]));
    }

    /**
     * Reads one fallback element into a ProviderFont. The font is appended to providerFonts only
     * after parsing succeeds, so a failure leaves the list unchanged.
     */
    private static void readFallback(XmlPullParser parser, Resources resources,
                                            String authority, String providerPackage,
                                            List<List<byte[]>> certificates,
                                            List<ProviderFont> providerFonts) throws XmlPullParserException, IOException {
        final TypedArray attributes = resources.obtainAttributes(Xml.asAttributeSet(parser), FontFamilyAttrs.FALLBACK);
        Throwable failure = null;
        final ProviderFont font;
        try {
            final String query = attributes.getString(0);
            final String systemFont = attributes.getString(1);
            final String variationSettings = attributes.getString(2);
            // A fallback element must always carry a query.
            if (query == null) {
                throw new XmlPullParserException("query attribute must be set in fallback element");
            }
            // The element's children carry no data. They are skipped up to the fallback's end tag,
            // so the caller's loop resumes at the next sibling.
            while (parser.next() != XmlPullParser.END_TAG) {
                recursiveAdvance(parser);
            }
            font = new ProviderFont(authority, providerPackage, query, certificates,
                    systemFont, variationSettings);
        } catch (Throwable error) {
            // The error is kept so that a failure while releasing the attributes can be attached
            // to it as suppressed, instead of replacing it.
            failure = error;
            throw error;
        } finally {
            try {
                if (attributes != null) {
                    // TypedArray implements AutoCloseable from API 31, so close is used there;
                    // older levels reach recycle below.
                    if (attributes instanceof AutoCloseable) {
                        attributes.close();
                    } else if (attributes instanceof ExecutorService) {
                        ExecutorService executorService = (ExecutorService) attributes;
                        if (executorService != ForkJoinPool.commonPool()) {
                            boolean terminated = executorService.isTerminated();
                            if (!terminated) {
                                executorService.shutdown();
                                boolean interrupted = false;
                                try {
                                    while (!terminated) {
                                        try {
                                            terminated = executorService.awaitTermination(1, TimeUnit.DAYS);
                                        } catch (InterruptedException ignored) {
                                            if (!interrupted) {
                                                executorService.shutdownNow();
                                                interrupted = true;
                                            }
                                        }
                                    }
                                } finally {
                                    if (interrupted) {
                                        Thread.currentThread().interrupt();
                                    }
                                }
                            }
                        }
                    } else {
                        attributes.recycle();
                    }
                }
            } catch (RuntimeException closeError) {
                // A release error is thrown only when parsing succeeded. Otherwise it is added as
                // suppressed to the parse error that is already propagating.
                if (failure == null) {
                    throw closeError;
                }
                failure.addSuppressed(closeError);
            }
        }
        // This line is reached only when the try block finished without throwing, so font is
        // assigned here.
        providerFonts.add(font);
    }

    /**
     * Each value is read from a first index when the XML set it, otherwise from a second index in
     * the same FontFamilyAttrs.FONT array. When both are set, the first one wins.
     */
    private static FontFileEntry readFontEntry(XmlPullParser parser,
            Resources resources) throws XmlPullParserException, IOException {
        final TypedArray attributes = resources.obtainAttributes(Xml.asAttributeSet(parser),
                FontFamilyAttrs.FONT);
        final int weightAttr = attributes.hasValue(8) ? 8 : 1;
        // Weight defaults to FontStyle.FONT_WEIGHT_NORMAL (400) when neither slot is set.
        final int weight = attributes.getInt(weightAttr, FontStyle.FONT_WEIGHT_NORMAL);
        final int italicAttr = attributes.hasValue(6) ? 6 : 2;
        // Italic is true only for the integer 1. Any other value, including the default 0, means
        // upright.
        final boolean italic = 1 == attributes.getInt(italicAttr, 0);
        final int ttcIndexAttr = attributes.hasValue(9) ? 9 : 3;
        final String variationSettings = attributes.getString(attributes.hasValue(7) ? 7 : 4);
        final int ttcIndex = attributes.getInt(ttcIndexAttr, 0);
        final int fontAttr = attributes.hasValue(5) ? 5 : 0;
        // The same slot is read both as a resource id and as a string. When it holds a plain
        // string rather than a reference, the id stays 0.
        final int resourceId = attributes.getResourceId(fontAttr, 0);
        final String file = attributes.getString(
                fontAttr);
        // The attributes are released before the child loop, which does not need them.
        attributes.recycle();
        // Skip the rest of xml parsing.
        while (parser.next() != XmlPullParser.END_TAG) {
            recursiveAdvance(parser);
        }
        return new FontFileEntry(file, weight, italic,
                variationSettings, ttcIndex, resourceId);
    }

    /**
     * Reads the Base64 encoded provider certificates from an array resource.
     */
    public static List<List<byte[]>> parseCertificates(Resources resources, int certificatesId) {
        // 0 is the default readFamilyEntry uses when the family names no certificates, so no
        // resource lookup is made.
        if (certificatesId == 0) {
            return Collections.emptyList();
        }
        TypedArray array = resources.obtainTypedArray(certificatesId);
        try {
            // An empty array also gives an empty list. This check also keeps isArrayOfArrays from
            // reading index 0 of an empty array.
            if (array.length() == 0) {
                return Collections.emptyList();
            }
            List<List<byte[]>> certificates = new ArrayList<>();
            // Two shapes are accepted. An array whose items reference string arrays gives one
            // certificate set per item; a single string array gives one set.
            if (isArrayOfArrays(array)) {
                for (int i = 0; i < array.length(); i++) {
                    int setId = array.getResourceId(i, 0);
                    // Items whose resource id resolves to 0 are skipped rather than added as empty
                    // sets.
                    if (setId != 0) {
                        certificates.add(readCertificate(resources, setId));
                    }
                }
            } else {
                certificates.add(readCertificate(resources, certificatesId));
            }
            return certificates;
        } finally {
            // The array is recycled on every path, including when decoding a certificate throws.
            array.recycle();
        }
    }

    private static boolean isArrayOfArrays(TypedArray array) {
        // Only the first item is inspected, so a mixed array is handled by that item's type.
        return array.getType(0) == TypedValue.TYPE_REFERENCE;
    }

    private static List<byte[]> readCertificate(Resources resources, int id) {
        // Each string is Base64-decoded. A string that is not valid Base64 makes Base64.decode
        // throw IllegalArgumentException, which reaches the caller.
        String[] encodedCertificates = resources.getStringArray(id);
        List<byte[]> certificates = new ArrayList<>();
        for (String encoded : encodedCertificates) {
            certificates.add(Base64.decode(encoded, Base64.DEFAULT));
        }
        return certificates;
    }

    /**
     * Parses an ISO-8601 date-time with offset to epoch milliseconds, or null.
     */
    public static Long parseIsoToEpochMillis(String iso) {
        // Null input, or input StringOps.isBlank accepts, gives null without any parsing.
        if (iso == null || StringOps.isBlank(iso)) return null;
        
        try {
            // From API 26, OffsetDateTime parses the ISO text directly, with a trailing Z or a
            // numeric offset and optional fractional seconds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // API 26+: Use java.time API
                return OffsetDateTime.parse(iso).toInstant().toEpochMilli();
            } else {
                // Fallback for older APIs
                String updated = StringOps.replace(iso, "Z", "+0000");
                // Removes the colon from a final offset, so +01:00 becomes +0100 and -05:30
                // becomes -0530.
                updated = Pattern.compile("([+-]\\d\\d):(\\d\\d)$").matcher(updated).replaceAll("$1$2");

                Date d = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(updated);
                if (d != null) {
                    return d.getTime();
                }
            }
        } catch (Exception e) {
            // Ignore
        }
        // Any parse error on either path, for example a ParseException or a
        // DateTimeParseException, ends here as null.
        return null;
    }

    /**
     * Sets whether the decor lays out behind the system bars. Before API 30, false sets the three
     * layout flags so content extends under the status and navigation bars, and true clears them.
     * From API 30 the work goes to StatusBarHelper.
     */
    public static void setLightStatusBars(Window window, boolean decorFitsSystemWindows) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            StatusBarHelper.applyApi35(window, decorFitsSystemWindows);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            StatusBarHelper.applyApi30(window, decorFitsSystemWindows);
        } else {
            View decorView = window.getDecorView();
            // The current flags are read first so that only these three bits change and other
            // system UI flags are kept.
            int flags = decorView.getSystemUiVisibility();
            if (decorFitsSystemWindows) {
                flags &= ~(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            } else {
                flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            }
            decorView.setSystemUiVisibility(flags);
        }
    }

    /**
     * Returns the display's rounded corner at the given position, or null when unavailable.
     */
    public static RoundedCornerInfo getRoundedCornerInfo(Display display, int cornerPosition) {
        // Rounded corners are queried only from API 31. On older levels, or when the display
        // reports no corner at that position, the result is null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            RoundedCorner corner = display.getRoundedCorner(cornerPosition);
            if (corner != null) {
                // Translates the platform position into the order 0 top-left, 1 top-right, 2
                // bottom-left, 3 bottom-right that RoundedCornerInfo receives, whatever the
                // platform constants' values are.
                int platformPosition = corner.getPosition();
                int position;
                if (platformPosition == RoundedCorner.POSITION_TOP_LEFT) {
                    position = 0;
                } else if (platformPosition == RoundedCorner.POSITION_TOP_RIGHT) {
                    position = 1;
                } else if (platformPosition == RoundedCorner.POSITION_BOTTOM_LEFT) {
                    position = 2;
                } else if (platformPosition == RoundedCorner.POSITION_BOTTOM_RIGHT) {
                    position = 3;
                } else {
                    // An unknown position is reported through Checks.fail, and null follows if
                    // that call returns.
                    Checks.fail("Invalid position: " + platformPosition);
                    return null;
                }
                return new RoundedCornerInfo(position, corner.getRadius(), corner.getCenter());
            }
        }
        return null;
    }

    /**
     * Maps a single-bit type flag (1 .. 512) to its index (0 .. 9).
     */
    public static int typeIndex(int type) {
        // Each flag maps to its bit position, so 32, which is 1<<5, gives 5. Combined or missing
        // flags such as 3 or 0 go to Checks.fail, with 0 returned if it returns.
        switch (type) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 4:
                return 2;
            case 8:
                return 3;
            case 16:
                return 4;
            case 32:
                return 5;
            case 64:
                return 6;
            case 128:
                return 7;
            case 256:
                return 8;
            case 512:
                return 9;
            default:
                Checks.fail("type needs to be >= FIRST and <= LAST, type=" + type);
                return 0;
        }
    }

    /**
     * Fails when the value is NaN or infinite.
     */
    public static void checkFinite(String name, float value) {
        // NaN is checked first and returns after reporting, so one call reports at most one
        // failure. For example, checkFinite("radius", 1f/0f) reports radius must not be infinite.
        if (Float.isNaN(value)) {
            Checks.fail(name.concat(" must not be NaN"));
            return;
        }
        if (Float.isInfinite(value)) {
            Checks.fail(name.concat(" must not be infinite"));
        }
    }

    /**
     * Runs the action, logging under "ReflectionGuard" when it fails or a class or method is missing.
     */
    public static final boolean checkReflectionAvailable(String name, Function0 check) {
        // Returns the Boolean from check and logs the name when it is false.
        // ClassNotFoundException or NoSuchMethodException from check is logged with its kind and
        // gives false; any other exception propagates.
        try {
            // The action may throw these checked exceptions without declaring them.
            if (false) {
                throw (ClassNotFoundException) null;
            }
            if (false) {
                throw (NoSuchMethodException) null;
            }
            // check must return a non-null Boolean. Another type throws ClassCastException, and
            // null throws NullPointerException on unboxing.
            boolean available = (Boolean) check.invoke();
            if (!available) Log.e("ReflectionGuard", name);
            return available;
        } catch (ClassNotFoundException ignored) {
            Log.e("ReflectionGuard", "ClassNotFound: ".concat(name));
        } catch (NoSuchMethodException ignored) {
            Log.e("ReflectionGuard", "NoSuchMethod: ".concat(name));
        }
        return false;
    }

    /**
     * Converts a value to its JSON representation, or null when it cannot be converted.
     */
    public static Object toJsonValue(Object value) {
        // Java null becomes JSONObject.NULL, while a null return below means the value has no JSON
        // form, so callers must tell the two apart.
        if (value == null) return JSONObject.NULL;
        // JSON containers and JSONObject.NULL are returned as the same instance, not rebuilt.
        if (value instanceof JSONArray || value instanceof JSONObject || value.equals(JSONObject.NULL)) {
            return value;
        }
        try {
            // Collections and arrays, primitive arrays included via reflection, become a JSONArray
            // with each element converted recursively. An element with no JSON form is put into
            // the array as null.
            if (value instanceof Collection) {
                JSONArray array = new JSONArray();
                for (Object element : (Collection) value) {
                    array.put(toJsonValue(element));
                }
                return array;
            } else if (value.getClass().isArray()) {
                JSONArray array = new JSONArray();
                int length = Array.getLength(value);
                for (int i = 0; i < length; ++i) {
                    array.put(toJsonValue(Array.get(value, i)));
                }
                return array;
            } else if (value instanceof Map) {
                JSONObject object = new JSONObject();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    // Keys are cast to String. A non-String key throws ClassCastException, which
                    // the catch below turns into a null result for the whole map.
                    object.put((String) entry.getKey(),
                            toJsonValue(entry.getValue()));
                }
                return object;
            } else if (value instanceof Boolean || value instanceof Byte ||
                    value instanceof Character || value instanceof Double ||
                    value instanceof Float || value instanceof Integer ||
                    value instanceof Long || value instanceof Short ||
                    value instanceof String) {
                // Boxed primitives and strings are returned as they are, for the JSON library to
                // write directly.
                return value;
            } else if (value.getClass().getPackage().getName().startsWith("java.")) {
                // Other types from java.* packages, such as BigDecimal, become their toString
                // text. Anything else, such as an app class, gives null.
                return value.toString();
            }
        } catch (Exception ignored) {}
        return null;
    }

    public static final void bindListener(Listener listener,
                                          Callback callback)  {
        // The callback is wrapped first in CallbackWrapper and then in CallbackAdapter, and only
        // the outer adapter is registered, so the listener never holds the raw callback.
        listener.register(new CallbackAdapter(new CallbackWrapper(callback)));
    }

    /**
     * Runs the block undispatched and returns its result, or the suspended marker when it suspends.
     */
    public static final Object runCoroutineBlock(ScopeCoroutine job,
                                                 ScopeCoroutine coroutineScope,
                                                 Function2 block) {

        // The block runs on the calling thread with the scope as its receiver and the job as its
        // continuation. An error it throws is captured as a CompletedExceptionally state instead
        // of escaping at once.
        Object blockResult;
        try {
            // Checks that block is a two-argument function before calling it.
            TypeIntrinsics.beforeCheckcastToFunctionOfArity(block, 2);
            blockResult = block.invoke(coroutineScope, job);
        } catch (Throwable error) {
            blockResult = new CompletedExceptionally(error, false);
        }
        Object result = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // When the block suspends, the suspended marker goes back to the caller and the job
        // finishes later through its continuation.
        if (blockResult != result) {
            // makeCompletingOnce moves the job toward completion with the block's result.
            // COMPLETING_WAITING_CHILDREN means children are still running, so the call reports
            // suspension and the result is delivered later.
            Object state = job.makeCompletingOnce$kotlinx_coroutines_core(blockResult);
            if (state != JobSupportKt.COMPLETING_WAITING_CHILDREN) {
                // A failed completion is rethrown unchanged, checked exceptions included, through
                // sneakyThrow. A successful state is unboxed to the plain result.
                if (state instanceof CompletedExceptionally) {
                    throw sneakyThrow(((CompletedExceptionally) state).cause);
                }
                result = JobSupportKt.unboxState(state);
            }
        }
        return result;
    }

    /**
     * Reports the window size and density of the context's activity to the engine.
     */
    public static void pushDisplayMetrics(Context context, EngineBinding engine) {
        // Only an activity has window metrics to report. An application or service context that
        // wraps no activity returns without touching the engine.
        Activity activity = findActivity(context);
        if (activity == null) {
            return;
        }
        int sdk = Build.VERSION.SDK_INT;
        Rect bounds;
        // From API 30 the maximum window bounds are used. Earlier levels take the display's real
        // size as a rectangle at the origin, so 1080 by 2400 pixels gives Rect(0, 0, 1080, 2400).
        if (sdk >= Build.VERSION_CODES.R) {
            bounds = activity.getSystemService(WindowManager.class).getMaximumWindowMetrics().getBounds();
        } else {
            WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            Display defaultDisplay = windowManager.getDefaultDisplay();
            Point point = new Point();
            defaultDisplay.getRealSize(point);
            bounds = new Rect(0, 0, point.x, point.y);
        }
        WindowInsetsSnapshot insets;
        if (sdk >= Build.VERSION_CODES.R) {
            if (sdk < Build.VERSION_CODES.R) {
                throw sneakyThrow(new Exception("Incompatible SDK version"));
            }
            // From API 30, insets come from InsetsReader for this activity.
            insets = InsetsReader.INSTANCE.read(activity);
        } else {
            insets = (sdk >= 36 ? new Api36Calculator()
                    : sdk >= Build.VERSION_CODES.VANILLA_ICE_CREAM ? new Api35Calculator()
                    : sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? new Api34Calculator()
                    : sdk >= Build.VERSION_CODES.S ? new Api31Calculator()
                    : sdk >= Build.VERSION_CODES.R ? new Api30Calculator()
                    : sdk >= Build.VERSION_CODES.Q ? new Api29Calculator() : new LegacyCalculator()).compute();
        }
        int left = bounds.left;
        int top = bounds.top;
        int right = bounds.right;
        int bottom = bounds.bottom;
        // The bounds must be ordered. A rectangle with left after right or top below bottom goes
        // to RectChecks.fail, and the engine is not updated.
        if (left <= right) {
            if (top <= bottom) {
                // Width and height go in pixels together with the density scale, for example 1080
                // by 2400 at density 2.75. The first argument is always 0 here.
                float width = new Rect(left, top, right, bottom).width();
                float height = new Rect(left, top, right, bottom).height();
                float density = context.getResources().getDisplayMetrics().density;
                engine.jni.updateDisplayMetrics(0, width, height, density);
                return;
            }
            RectChecks.fail("top must be less than or equal to bottom, top: " + top + ", bottom: " + bottom);
            return;
        }
        RectChecks.fail("Left must be less than or equal to right, left: " + left + ", right: " + right);
    }


    /**
     * The ternary turns -0.0 into 0.0, so the two zeros compare equal. NaN also equals NaN, unlike
     * with ==. The deep hash functions normalize zero the same way, so equal values hash alike.
     */
    public static boolean doubleEqualsPrimary(double a, double b) {
        double normalizedA = a == 0.0 ? 0.0 : a;
        double normalizedB = b == 0.0 ? 0.0 : b;
        return normalizedA == normalizedB || (Double.isNaN(a) && Double.isNaN(b));
    }

    /**
     * Float form of the same rule: 0.0f equals -0.0f, and NaN equals NaN.
     */
    public static boolean floatEqualsPrimary(float a, float b) {
        float normalizedA = a == 0.0f ? 0.0f : a;
        float normalizedB = b == 0.0f ? 0.0f : b;
        return normalizedA == normalizedB || (Float.isNaN(a) && Float.isNaN(b));
    }

    /**
     * Structural equality over nested arrays, lists and maps. Arrays of the same primitive type
     * compare element by element; Object arrays, lists and maps recurse; boxed Double and Float
     * follow the zero and NaN rule above. Different container kinds, such as an int[] and a List,
     * fall through to equals and usually differ.
     */
    public static boolean deepEqualsPrimary(Object a, Object b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        if (a instanceof byte[] && b instanceof byte[]) {
            return Arrays.equals((byte[]) a, (byte[]) b);
        }
        if (a instanceof int[] && b instanceof int[]) {
            return Arrays.equals((int[]) a, (int[]) b);
        }
        if (a instanceof long[] && b instanceof long[]) {
            return Arrays.equals((long[]) a, (long[]) b);
        }
        if (a instanceof double[] && b instanceof double[]) {
            double[] arrayA = (double[]) a;
            double[] arrayB = (double[]) b;
            // A length mismatch returns false before any element is compared.
            if (arrayA.length != arrayB.length) return false;
            for (int i = 0; i < arrayA.length; i++) {
                if (!doubleEqualsPrimary(arrayA[i], arrayB[i])) return false;
            }
            return true;
        }
        if (a instanceof float[] && b instanceof float[]) {
            float[] arrayA = (float[]) a;
            float[] arrayB = (float[]) b;
            if (arrayA.length != arrayB.length) return false;
            for (int i = 0; i < arrayA.length; i++) {
                if (!floatEqualsPrimary(arrayA[i], arrayB[i])) return false;
            }
            return true;
        }
        if (a instanceof Object[] && b instanceof Object[]) {
            Object[] arrayA = (Object[]) a;
            Object[] arrayB = (Object[]) b;
            if (arrayA.length != arrayB.length) return false;
            for (int i = 0; i < arrayA.length; i++) {
                if (!deepEqualsPrimary(arrayA[i], arrayB[i])) return false;
            }
            return true;
        }
        // After the size check, lists compare in iteration order. Two lists of different List
        // classes can still be equal.
        if (a instanceof List && b instanceof List) {
            List<?> listA = (List<?>) a;
            List<?> listB = (List<?>) b;
            if (listA.size() != listB.size()) return false;
            Iterator<?> iteratorA = listA.iterator();
            Iterator<?> iteratorB = listB.iterator();
            while (iteratorA.hasNext() && iteratorB.hasNext()) {
                if (!deepEqualsPrimary(iteratorA.next(), iteratorB.next())) return false;
            }
            return true;
        }
        // Maps are matched by deep key equality, not by hashing, so byte[] keys with the same
        // content match. Each entry of a is paired with the first key of b that deep-equals it.
        // The nested loops make n entries cost up to n² key comparisons.
        if (a instanceof Map && b instanceof Map) {
            Map<?, ?> mapA = (Map<?, ?>) a;
            Map<?, ?> mapB = (Map<?, ?>) b;
            if (mapA.size() != mapB.size()) return false;
            for (Map.Entry<?, ?> entryA : mapA.entrySet()) {
                Object keyA = entryA.getKey();
                boolean found = false;
                for (Map.Entry<?, ?> entryB : mapB.entrySet()) {
                    if (deepEqualsPrimary(keyA, entryB.getKey())) {
                        if (!deepEqualsPrimary(entryA.getValue(), entryB.getValue())) return false;
                        found = true;
                        break;
                    }
                }
                if (!found) return false;
            }
            return true;
        }
        // Only Double with Double and Float with Float get special handling. A Double and a Float,
        // or an Integer and a Long, go to equals and compare unequal.
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double && b instanceof Double) {
                return doubleEqualsPrimary(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
            if (a instanceof Float && b instanceof Float) {
                return floatEqualsPrimary(((Number) a).floatValue(), ((Number) b).floatValue());
            }
        }
        // All other cases use a's own equals, for example for strings or custom types.
        return a.equals(b);
    }

    /**
     * Same zero and NaN rule as doubleEqualsPrimary, used by deepEqualsSecondary.
     */
    public static boolean doubleEqualsSecondary(double a, double b) {
        double normalizedA = a == 0.0 ? 0.0 : a;
        double normalizedB = b == 0.0 ? 0.0 : b;
        return normalizedA == normalizedB || (Double.isNaN(a) && Double.isNaN(b));
    }

    /**
     * Same zero and NaN rule as floatEqualsPrimary, used by deepEqualsSecondary.
     */
    public static boolean floatEqualsSecondary(float a, float b) {
        float normalizedA = a == 0.0f ? 0.0f : a;
        float normalizedB = b == 0.0f ? 0.0f : b;
        return normalizedA == normalizedB || (Float.isNaN(a) && Float.isNaN(b));
    }

    /**
     * Same branches as deepEqualsPrimary, but recursion and number comparisons stay within the
     * Secondary helpers.
     */
    public static boolean deepEqualsSecondary(Object a, Object b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        if (a instanceof byte[] && b instanceof byte[]) {
            return Arrays.equals((byte[]) a, (byte[]) b);
        }
        if (a instanceof int[] && b instanceof int[]) {
            return Arrays.equals((int[]) a, (int[]) b);
        }
        if (a instanceof long[] && b instanceof long[]) {
            return Arrays.equals((long[]) a, (long[]) b);
        }
        if (a instanceof double[] && b instanceof double[]) {
            double[] arrayA = (double[]) a;
            double[] arrayB = (double[]) b;
            if (arrayA.length != arrayB.length) return false;
            for (int i = 0; i < arrayA.length; i++) {
                if (!doubleEqualsSecondary(arrayA[i], arrayB[i])) return false;
            }
            return true;
        }
        if (a instanceof float[] && b instanceof float[]) {
            float[] arrayA = (float[]) a;
            float[] arrayB = (float[]) b;
            if (arrayA.length != arrayB.length) return false;
            for (int i = 0; i < arrayA.length; i++) {
                if (!floatEqualsSecondary(arrayA[i], arrayB[i])) return false;
            }
            return true;
        }
        if (a instanceof Object[] && b instanceof Object[]) {
            Object[] arrayA = (Object[]) a;
            Object[] arrayB = (Object[]) b;
            if (arrayA.length != arrayB.length) return false;
            for (int i = 0; i < arrayA.length; i++) {
                if (!deepEqualsSecondary(arrayA[i], arrayB[i])) return false;
            }
            return true;
        }
        if (a instanceof List && b instanceof List) {
            List<?> listA = (List<?>) a;
            List<?> listB = (List<?>) b;
            if (listA.size() != listB.size()) return false;
            Iterator<?> iteratorA = listA.iterator();
            Iterator<?> iteratorB = listB.iterator();
            while (iteratorA.hasNext() && iteratorB.hasNext()) {
                if (!deepEqualsSecondary(iteratorA.next(), iteratorB.next())) return false;
            }
            return true;
        }
        if (a instanceof Map && b instanceof Map) {
            Map<?, ?> mapA = (Map<?, ?>) a;
            Map<?, ?> mapB = (Map<?, ?>) b;
            if (mapA.size() != mapB.size()) return false;
            for (Map.Entry<?, ?> entryA : mapA.entrySet()) {
                Object keyA = entryA.getKey();
                boolean found = false;
                for (Map.Entry<?, ?> entryB : mapB.entrySet()) {
                    if (deepEqualsSecondary(keyA, entryB.getKey())) {
                        if (!deepEqualsSecondary(entryA.getValue(), entryB.getValue())) return false;
                        found = true;
                        break;
                    }
                }
                if (!found) return false;
            }
            return true;
        }
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double && b instanceof Double) {
                return doubleEqualsSecondary(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
            if (a instanceof Float && b instanceof Float) {
                return floatEqualsSecondary(((Number) a).floatValue(), ((Number) b).floatValue());
            }
        }
        return a.equals(b);
    }

    /**
     * Same zero and NaN rule as doubleEqualsPrimary, used by deepEqualsTertiary.
     */
    public static boolean doubleEqualsTertiary(double a, double b) {
        double normalizedA = a == 0.0 ? 0.0 : a;
        double normalizedB = b == 0.0 ? 0.0 : b;
        return normalizedA == normalizedB || (Double.isNaN(a) && Double.isNaN(b));
    }

    /**
     * Same zero and NaN rule as floatEqualsPrimary, used by deepEqualsTertiary.
     */
    public static boolean floatEqualsTertiary(float a, float b) {
        float normalizedA = a == 0.0f ? 0.0f : a;
        float normalizedB = b == 0.0f ? 0.0f : b;
        return normalizedA == normalizedB || (Float.isNaN(a) && Float.isNaN(b));
    }

    /**
     * Same branches as deepEqualsPrimary, but recursion and number comparisons stay within the
     * Tertiary helpers.
     */
    public static boolean deepEqualsTertiary(Object a, Object b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        if (a instanceof byte[] && b instanceof byte[]) {
            return Arrays.equals((byte[]) a, (byte[]) b);
        }
        if (a instanceof int[] && b instanceof int[]) {
            return Arrays.equals((int[]) a, (int[]) b);
        }
        if (a instanceof long[] && b instanceof long[]) {
            return Arrays.equals((long[]) a, (long[]) b);
        }
        if (a instanceof double[] && b instanceof double[]) {
            double[] arrayA = (double[]) a;
            double[] arrayB = (double[]) b;
            if (arrayA.length != arrayB.length) return false;
            for (int i = 0; i < arrayA.length; i++) {
                if (!doubleEqualsTertiary(arrayA[i], arrayB[i])) return false;
            }
            return true;
        }
        if (a instanceof float[] && b instanceof float[]) {
            float[] arrayA = (float[]) a;
            float[] arrayB = (float[]) b;
            if (arrayA.length != arrayB.length) return false;
            for (int i = 0; i < arrayA.length; i++) {
                if (!floatEqualsTertiary(arrayA[i], arrayB[i])) return false;
            }
            return true;
        }
        if (a instanceof Object[] && b instanceof Object[]) {
            Object[] arrayA = (Object[]) a;
            Object[] arrayB = (Object[]) b;
            if (arrayA.length != arrayB.length) return false;
            for (int i = 0; i < arrayA.length; i++) {
                if (!deepEqualsTertiary(arrayA[i], arrayB[i])) return false;
            }
            return true;
        }
        if (a instanceof List && b instanceof List) {
            List<?> listA = (List<?>) a;
            List<?> listB = (List<?>) b;
            if (listA.size() != listB.size()) return false;
            Iterator<?> iteratorA = listA.iterator();
            Iterator<?> iteratorB = listB.iterator();
            while (iteratorA.hasNext() && iteratorB.hasNext()) {
                if (!deepEqualsTertiary(iteratorA.next(), iteratorB.next())) return false;
            }
            return true;
        }
        if (a instanceof Map && b instanceof Map) {
            Map<?, ?> mapA = (Map<?, ?>) a;
            Map<?, ?> mapB = (Map<?, ?>) b;
            if (mapA.size() != mapB.size()) return false;
            for (Map.Entry<?, ?> entryA : mapA.entrySet()) {
                Object keyA = entryA.getKey();
                boolean found = false;
                for (Map.Entry<?, ?> entryB : mapB.entrySet()) {
                    if (deepEqualsTertiary(keyA, entryB.getKey())) {
                        if (!deepEqualsTertiary(entryA.getValue(), entryB.getValue())) return false;
                        found = true;
                        break;
                    }
                }
                if (!found) return false;
            }
            return true;
        }
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double && b instanceof Double) {
                return doubleEqualsTertiary(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
            if (a instanceof Float && b instanceof Float) {
                return floatEqualsTertiary(((Number) a).floatValue(), ((Number) b).floatValue());
            }
        }
        return a.equals(b);
    }

    /**
     * Follows the branches of deepEqualsPrimary. Zero is normalized so 0.0 and -0.0 hash alike,
     * and doubleToLongBits and floatToIntBits give every NaN a single bit pattern, so NaNs that
     * compare equal also hash alike.
     */
    public static int deepHashCodePrimary(Object value) {
        if (value == null) return 0;
        if (value instanceof byte[]) return Arrays.hashCode((byte[]) value);
        if (value instanceof int[]) return Arrays.hashCode((int[]) value);
        if (value instanceof long[]) return Arrays.hashCode((long[]) value);
        if (value instanceof double[]) {
            int hash = 1;
            for (double element : (double[]) value) {
                double normalized = element == 0.0 ? 0.0 : element;
                long bits = Double.doubleToLongBits(normalized);
                // Folds the 64 bits into 32 the way Double.hashCode does, but on the
                // zero-normalized value.
                hash = 31 * hash + (int)(bits ^ (bits >>> 32));
            }
            return hash;
        }
        if (value instanceof float[]) {
            int hash = 1;
            for (float element : (float[]) value) {
                float normalized = element == 0.0f ? 0.0f : element;
                // Because floatToIntBits collapses every NaN to one value, all NaN elements add
                // the same term.
                hash = 31 * hash + Float.floatToIntBits(normalized);
            }
            return hash;
        }
        if (value instanceof Object[]) {
            int hash = 1;
            for (Object element : (Object[]) value) {
                hash = 31 * hash + deepHashCodePrimary(element);
            }
            return hash;
        }
        if (value instanceof List) {
            // Uses the same 31-multiplier scheme as List.hashCode, but recurses with the deep hash
            // for each element.
            int hash = 1;
            for (Object element : (List<?>) value) {
                hash = 31 * hash + deepHashCodePrimary(element);
            }
            return hash;
        }
        if (value instanceof Map) {
            // Starts at 0 and adds one term per entry, so the sum does not depend on iteration
            // order, just as map equality ignores order.
            int hash = 0;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                hash += (31 * deepHashCodePrimary(entry.getKey())) ^ deepHashCodePrimary(entry.getValue());
            }
            return hash;
        }
        if (value instanceof Double) {
            double normalized = ((Double) value);
            normalized = normalized == 0.0 ? 0.0 : normalized;
            long bits = Double.doubleToLongBits(normalized);
            return (int) (bits ^ (bits >>> 32));
        }
        if (value instanceof Float) {
            float normalized = ((Float) value);
            normalized = normalized == 0.0f? 0.0f: normalized;
            return Float.floatToIntBits(normalized);
        }
        return value.hashCode();
    }

    /**
     * Same hashing as deepHashCodePrimary, recursing through the Secondary version.
     */
    public static int deepHashCodeSecondary(Object value) {
        if (value == null) return 0;
        if (value instanceof byte[]) return Arrays.hashCode((byte[]) value);
        if (value instanceof int[]) return Arrays.hashCode((int[]) value);
        if (value instanceof long[]) return Arrays.hashCode((long[]) value);
        if (value instanceof double[]) {
            int hash = 1;
            for (double element : (double[]) value) {
                double normalized = element == 0.0 ? 0.0 : element;
                long bits = Double.doubleToLongBits(normalized);
                hash = 31 * hash + (int)(bits ^ (bits >>> 32));
            }
            return hash;
        }
        if (value instanceof float[]) {
            int hash = 1;
            for (float element : (float[]) value) {
                float normalized = element == 0.0f ? 0.0f : element;
                hash = 31 * hash + Float.floatToIntBits(normalized);
            }
            return hash;
        }
        if (value instanceof Object[]) {
            int hash = 1;
            for (Object element : (Object[]) value) {
                hash = 31 * hash + deepHashCodeSecondary(element);
            }
            return hash;
        }
        if (value instanceof List) {
            int hash = 1;
            for (Object element : (List<?>) value) {
                hash = 31 * hash + deepHashCodeSecondary(element);
            }
            return hash;
        }
        if (value instanceof Map) {
            int hash = 0;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                hash += (31 * deepHashCodeSecondary(entry.getKey())) ^ deepHashCodeSecondary(entry.getValue());
            }
            return hash;
        }
        if (value instanceof Double) {
            double normalized = ((Double) value);
            normalized = normalized == 0.0 ? 0.0 : normalized;
            long bits = Double.doubleToLongBits(normalized);
            return (int) (bits ^ (bits >>> 32));
        }
        if (value instanceof Float) {
            float normalized = ((Float) value);
            normalized = normalized == 0.0f? 0.0f: normalized;
            return Float.floatToIntBits(normalized);
        }
        return value.hashCode();
    }

    /**
     * Same hashing as deepHashCodePrimary, recursing through the Tertiary version.
     */
    public static int deepHashCodeTertiary(Object value) {
        if (value == null) return 0;
        if (value instanceof byte[]) return Arrays.hashCode((byte[]) value);
        if (value instanceof int[]) return Arrays.hashCode((int[]) value);
        if (value instanceof long[]) return Arrays.hashCode((long[]) value);
        if (value instanceof double[]) {
            int hash = 1;
            for (double element : (double[]) value) {
                double normalized = element == 0.0 ? 0.0 : element;
                long bits = Double.doubleToLongBits(normalized);
                hash = 31 * hash + (int)(bits ^ (bits >>> 32));
            }
            return hash;
        }
        if (value instanceof float[]) {
            int hash = 1;
            for (float element : (float[]) value) {
                float normalized = element == 0.0f ? 0.0f : element;
                hash = 31 * hash + Float.floatToIntBits(normalized);
            }
            return hash;
        }
        if (value instanceof Object[]) {
            int hash = 1;
            for (Object element : (Object[]) value) {
                hash = 31 * hash + deepHashCodeTertiary(element);
            }
            return hash;
        }
        if (value instanceof List) {
            int hash = 1;
            for (Object element : (List<?>) value) {
                hash = 31 * hash + deepHashCodeTertiary(element);
            }
            return hash;
        }
        if (value instanceof Map) {
            int hash = 0;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                hash += (31 * deepHashCodeTertiary(entry.getKey())) ^ deepHashCodeTertiary(entry.getValue());
            }
            return hash;
        }
        if (value instanceof Double) {
            double normalized = ((Double) value);
            normalized = normalized == 0.0 ? 0.0 : normalized;
            long bits = Double.doubleToLongBits(normalized);
            return (int) (bits ^ (bits >>> 32));
        }
        if (value instanceof Float) {
            float normalized = ((Float) value);
            normalized = normalized == 0.0f? 0.0f: normalized;
            return Float.floatToIntBits(normalized);
        }
        return value.hashCode();
    }

    /**
     * Picks the font closest to the requested style; weight distance counts twice as much as italic.
     */
    public static FontCandidate findBestFont(FontCandidate[] fonts, int style) {
        // A BOLD style targets weight 700 and any other style targets 400; the ITALIC bit sets the
        // wanted slant.
        int targetWeight = (style & Typeface.BOLD) == 0 ? FontStyle.FONT_WEIGHT_NORMAL : FontStyle.FONT_WEIGHT_BOLD;
        boolean targetItalic = (style & Typeface.ITALIC) != 0;
        FontCandidate best = null;
        int bestScore = Integer.MAX_VALUE;
        for (FontCandidate font : fonts) {
            // Weight counts double and a slant mismatch adds 1. For BOLD_ITALIC, a 400 italic font
            // scores 300*2+0=600 and a 700 upright font scores 0+1=1, so the bold upright font
            // wins.
            int score = Math.abs(font.weight - targetWeight) * 2 + (font.italic == targetItalic ? 0 : 1);
            // The strict comparison keeps the first candidate on a tie. An empty array gives null.
            if (best == null || bestScore > score) {
                best = font;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * Starts ZoraVpnService, preferring a foreground start on API 26+ and falling back to startService.
     */
    public static void startVpnService(Context context, String dnsServer,
                                         String dotServer, Integer dotPort) {
        // The intent names the service class directly and carries the START action. A null DNS
        // server is replaced by a built-in host name.
        Intent intent = new Intent(context, ZoraVpnService.class);
        intent.setAction("com.zora.vpn.START");
        intent.putExtra("EXTRA_DNS_SERVER", dnsServer != null ? dnsServer : "dns.filter-apps.example");
        intent.putExtra("EXTRA_DOT_SERVER", dotServer);
        // dotPort is unboxed here, so a null port throws NullPointerException before any start is
        // attempted.
        intent.putExtra("EXTRA_DOT_PORT", dotPort.intValue());

        // If the first start throws, a plain startService is tried once. A second failure is only
        // logged, and the service stays stopped.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Api26Helpers.startForegroundService(context, intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            Log.w("ZoraVpnService", "startForegroundService failed: " + e.getMessage() + ", trying startService");
            try {
                context.startService(intent);
            } catch (Exception fallbackError) {
                Log.e("ZoraVpnService", "Failed to start ZoraVpnService: " + fallbackError.getMessage());
            }
        }
    }

    /**
     * Returns encrypted shared preferences, or private plain preferences when encryption is unavailable.
     */
    public static SharedPreferences getSecurePreferences(Context context) {
        // Builds a master key under the fixed alias with scheme 1 and opens encrypted preferences
        // with it. Any failure while building the key or opening the store returns the private
        // plain file instead. Callers get a SharedPreferences either way and cannot tell which
        // store they got, and values written to one are not seen in the other.
        try {
            MasterKeyBuilder masterKeyBuilder = new MasterKeyBuilder();
            masterKeyBuilder.keyAlias = "_androidx_security_master_key_";
            if (SchemeCheck.ordinal(1) != 0) {
                throw new IllegalArgumentException("Unsupported scheme: ".concat("AES256_GCM"));
            }
            if (masterKeyBuilder.keyGenParameterSpec != null) {
                throw new IllegalArgumentException("KeyScheme set after setting a KeyGenParamSpec");
            }
            masterKeyBuilder.keyScheme = 1;
            return EncryptedPrefsFactory.create(context, masterKeyBuilder.build());
        } catch (Exception e) {
            Log.w("ZoraVpnService", "EncryptedSharedPreferences unavailable ("
                    + e.getMessage() + "), using private SharedPreferences fallback");
            return context.getSharedPreferences("zora_bedtime_fallback", Context.MODE_PRIVATE);
        }
    }

    /**
     * Returns the current "Trusted Time" in milliseconds since Epoch.
     */
    public static long currentTrustedTimeMillis(Context context) {
        // elapsedRealtime counts from boot and does not follow changes to the device clock. So a
        // time built from a calibration plus the elapsed delta does not move when the clock is
        // changed.
        final SharedPreferences securePreferences = getSecurePreferences(context);
        long elapsedNow = SystemClock.elapsedRealtime();
        // BOOT_COUNT tells one boot from another. When the setting is absent it reads as 0, and
        // every boot then looks the same.
        int bootCount = Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, 0);

        // 1. Try to get calibration from FlutterSharedPreferences
        try {
            // The calibration pair is read from the plugin's preferences file under
            // flutter.-prefixed keys: the last network time as ISO text, and the elapsedRealtime
            // taken with it.
            final SharedPreferences flutterPreferences = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
            String ntpIso = flutterPreferences.getString("flutter.last_known_ntp_iso", null);
            long calibrationElapsed;
            try {
                // The elapsed value may have been stored as an int. getLong then throws
                // ClassCastException, and the int form is read instead.
                calibrationElapsed = flutterPreferences.getLong("flutter.last_elapsed_realtime_ms", 0L);
            } catch (Exception ignored) {
                calibrationElapsed = flutterPreferences.getInt("flutter.last_elapsed_realtime_ms", 0);
            }

            // elapsedRealtime restarts at boot. A calibration counts only in the boot it was first
            // read in (by boot count) and while the current value is not below the saved one, so
            // one from before a reboot is skipped rather than giving a time in the past. A saved
            // value of 0 means no calibration was ever stored.
            if (securePreferences.getLong("calibration_elapsed_base", 0L) != calibrationElapsed) {
                // apply writes to disk later but updates the in-memory values at once, so the
                // boot-count check just below already sees the new stamp.
                securePreferences.edit().putLong("calibration_elapsed_base", calibrationElapsed)
                        .putInt("calibration_boot_count", bootCount).apply();
            }
            if (ntpIso != null && !StringOps.isBlank(ntpIso) && calibrationElapsed > 0 && elapsedNow >= calibrationElapsed
                    && securePreferences.getInt("calibration_boot_count", bootCount) == bootCount) {
                Long ntpMillis = parseIsoToEpochMillis(ntpIso);
                // A time that does not parse, or that is not positive, falls through to the cached
                // base.
                if (ntpMillis != null && ntpMillis > 0) {
                    // With the calibration taken at elapsed 65,000 and ISO time T, elapsed 125,000
                    // gives T plus 60,000 ms. The result and its elapsed time are cached for step
                    // 2.
                    long trustedNow = elapsedNow - calibrationElapsed + ntpMillis;
                    // Cache it in the secure store
                    securePreferences.edit()
                            .putLong("trusted_time_base", trustedNow)
                            .putLong("trusted_elapsed_base", elapsedNow)
                            .putInt("trusted_boot_count", bootCount)
                            .apply();
                    return trustedNow;
                }
            }
        } catch (Exception e) {
            // Errors while reading or parsing the calibration are logged at debug level, and the
            // code falls through to the cache.
            Log.d("ZoraVpnService", "Could not read FlutterSharedPreferences NTP calibration: " + e.getMessage());
        }

        // 2. Fallback to locally cached trusted time
        long cachedTimeBase = securePreferences.getLong("trusted_time_base", 0L);
        // A missing cached base reads as 0, which fails the check below and leads to the device
        // wall clock.
        long cachedElapsedBase = securePreferences.getLong("trusted_elapsed_base", 0L);

        // This uses the base cached on the last successful calibration, for example base 1,060,000
        // at elapsed 65,000, now elapsed 125,000 gives 1,120,000. It has the same reboot rule as
        // above: it is skipped when the cached elapsed base is 0, larger than the current
        // elapsed time, or cached in another boot.
        if (cachedTimeBase > 0 && cachedElapsedBase > 0 && elapsedNow >= cachedElapsedBase
                && securePreferences.getInt("trusted_boot_count", bootCount) == bootCount) {
            return cachedTimeBase + (elapsedNow - cachedElapsedBase);
        }

        // 3. Last resort fallback
        return System.currentTimeMillis();
    }

    /**
     * Returns the next bedtime boundary (05:00 or 22:30, Africa/Algiers), or an earlier
     * temporary bedtime expiry when one is pending and bedtime is not permanent.
     */
    public static long nextBedtimeBoundary(ZoraVpnService service) {
        // The time from currentTrustedTimeMillis and the fixed Africa/Algiers zone keep the
        // boundaries independent of the device clock setting and its time zone.
        long now = currentTrustedTimeMillis(service);
        TimeZone zone = TimeZone.getTimeZone("Africa/Algiers");
        Calendar current = Calendar.getInstance(zone);
        current.setTimeInMillis(now);
        // Minutes since midnight, so 23:10 is 1390 and 22:30 is 1350.
        int minuteOfDay = current.get(Calendar.HOUR_OF_DAY) * 60 + current.get(Calendar.MINUTE);
        Calendar boundary = Calendar.getInstance(zone);
        boundary.setTimeInMillis(now);
        // Seconds and milliseconds are zeroed so the boundary falls exactly on the minute.
        boundary.set(Calendar.SECOND, 0);
        boundary.set(Calendar.MILLISECOND, 0);
        // Before 05:00 the boundary is 05:00 today. From 05:00 up to 22:29 it is 22:30 today. From
        // 22:30 on it is 05:00 tomorrow; for example, 23:10 is minute 1390, past 1350, so the
        // boundary is tomorrow 05:00.
        if (minuteOfDay < 5 * 60) {
            boundary.set(Calendar.HOUR_OF_DAY, 5);
            boundary.set(Calendar.MINUTE, 0);
        } else if (minuteOfDay < 22 * 60 + 30) {
            boundary.set(Calendar.HOUR_OF_DAY, 22);
            boundary.set(Calendar.MINUTE, 30);
        } else {
            // The day is added before the hour is set, leaving month and year rollover to
            // Calendar.
            boundary.add(Calendar.DAY_OF_YEAR, 1);
            boundary.set(Calendar.HOUR_OF_DAY, 5);
            boundary.set(Calendar.MINUTE, 0);
        }
        long boundaryMillis = boundary.getTimeInMillis();
        SharedPreferences preferences = getSecurePreferences(service);
        boolean permanent = preferences.getBoolean("is_bedtime_permanent", false);
        long expiry = preferences.getLong("bedtime_expiry_timestamp_ms", 0L);
        // A temporary expiry wins only while it is still in the future and comes before the
        // boundary. A permanent bedtime, or an expiry of 0, ignores it.
        if (!permanent && expiry > now && expiry < boundaryMillis) {
            return expiry;
        }
        return boundaryMillis;
    }

    /**
     * Schedules an exact alarm that asks ZoraVpnService to re-check the bedtime schedule.
     */
    public static void scheduleNextBedtimeAlarm(ZoraVpnService service) {
        try {
            long nextBoundary = nextBedtimeBoundary(service);
            // The delay is measured on the currentTrustedTimeMillis clock, but the alarm is set on
            // elapsedRealtime, so clock changes do not move it. It is at least 1 s; for example, a
            // boundary 90,000 ms ahead sets the alarm at elapsedRealtime + 90,000.
            long delay = Math.max(1000L, nextBoundary - currentTrustedTimeMillis(service));
            long triggerAt = SystemClock.elapsedRealtime() + delay;
            // If no AlarmManager is returned, the method ends without scheduling.
            Object systemService = service.getSystemService(Context.ALARM_SERVICE);
            AlarmManager alarmManager;
            if (systemService instanceof AlarmManager) {
                alarmManager = (AlarmManager) systemService;
            } else {
                alarmManager = null;
            }
            if (alarmManager == null) {
                return;
            }
            Intent intent = new Intent(service, ZoraVpnService.class);
            intent.setAction("com.zora.vpn.CHECK_BEDTIME_SCHEDULE");
            // Request code 2004 with FLAG_UPDATE_CURRENT keeps a single PendingIntent, so each
            // call replaces the earlier scheduled check instead of adding another. FLAG_IMMUTABLE
            // is required from API 31.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt,
                    PendingIntent.getService(service, 2004, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            Log.i("ZoraVpnService", "Scheduled next bedtime exact alarm in " + delay / 1000 + "s (epoch " + nextBoundary + ")");
        } catch (Exception e) {
            // Any failure, such as a SecurityException when exact alarms are not permitted, is
            // logged and the alarm is not scheduled.
            Log.w("ZoraVpnService", "Failed to schedule next bedtime alarm: " + e.getMessage());
        }
    }

    /**
     * Returns true if the trusted current time in Africa/Algiers falls within the bedtime window (22:30 - 05:00).
     */
    public static boolean isBedtimeNow(Context context) {
        // A null context cannot reach the stored calibration, so the device wall clock is used.
        long now = (context != null) ? currentTrustedTimeMillis(context) : System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Africa/Algiers"));
        calendar.setTimeInMillis(now);
        int minuteOfDay = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);

        // The window wraps past midnight, so it joins two ranges: minute 1350 (22:30) to midnight,
        // and midnight to 04:59. 05:00, minute 300, is outside, and 22:30 is inside.
        return minuteOfDay >= 22 * 60 + 30 || minuteOfDay < 5 * 60;
    }

    /** Parses "major.minor.patch[-suffix]"; returns null when the text does not match. */
    public static SemanticVersion parseVersion(String text) {
        if (text == null || StringOps.isBlank(text)) return null;
        // The minor and patch groups are required, so 1.2 fails, and the part after the first
        // hyphen is optional. 1.10.3-beta.2 gives 1, 10, 3 and suffix beta.2. A number too large
        // for int makes parseInt throw NumberFormatException, which is not caught.
        Matcher matcher = Pattern.compile("(\\d+)(?:\\.(\\d+))(?:\\.(\\d+))(?:-(.+))?").matcher(text);
        if (matcher.matches()) {
            String majorText = matcher.group(1);
            if (majorText != null) {
                int major = Integer.parseInt(majorText);
                String minorText = matcher.group(2);
                if (minorText != null) {
                    int minor = Integer.parseInt(minorText);
                    String patchText = matcher.group(3);
                    if (patchText != null) {
                        int patch = Integer.parseInt(patchText);
                        // A missing suffix becomes the empty string, not null.
                        String suffix = matcher.group(4) != null ? matcher.group(4) : "";
                        return new SemanticVersion(major, minor, patch, suffix);
                    }
                }
            }
        }
        return null;
    }

    /** Resolves a DNS server host to an IPv4 address, falling back to the default address. */
    public static String resolveServerAddress(String server) {
        // Blank input returns the built-in default address without any lookup.
        if (server == null || StringOps.isBlank(server)) {
            return "203.0.113.10"; // default address if server is unspecified
        }

        String fallbackVip = "203.0.113.10";
        String host = StringOps.trim(server).toString();
        host = StringOps.removePrefix(host, "http://");
        host = StringOps.removePrefix(host, "https://");
        List<String> segments = StringOps.split(host, new String[]{":"});
        if (segments.isEmpty()) {
            throw new NoSuchElementException("List is empty.");
        }
        String hostOnly = StringOps.trim(segments.get(0)).toString();

        // Already an IP?
        if (Pattern.compile("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$").matcher(hostOnly).matches()) {
            // Four dot-separated groups of 1 to 3 digits are returned as they are, with no lookup.
            return hostOnly;
        }

        // The built-in filtering host and any name ending in its domain map straight to the
        // default address, with no resolution.
        if (hostOnly.equalsIgnoreCase("dns.filter-apps.example") || StringOps.endsWith(hostOnly, "filter-apps.example", false)) {
            return fallbackVip;
        }

        try {
            // InetAddress.getByName() uses the system resolver.
            String ip = InetAddress.getByName(hostOnly).getHostAddress();
            // Only an IPv4 result is accepted. An IPv6 answer or a lookup exception falls through
            // to the default address.
            if (ip != null && !ip.isEmpty() && Pattern.compile("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$").matcher(ip).matches()) {
                return ip;
            }
        } catch (Exception ignored) {}

        // Resolution failed: use the default address.
        return fallbackVip;
    }

    /**
     * Returns the maximum number of images the system allows for PickVisualMedia, capped by the request's limit.
     */
    public static int resolveMaxPickImages(PickRequest request) {
        final Long limit = request.limit;
        final int systemMax;
        // The system cap comes from MediaStore on API 33, or on API 30 and above with SDK
        // extension level 2 or more. Otherwise there is no system cap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R) >= 2)) {
            systemMax = MediaStore.getPickImagesMaxLimit();
        } else {
            systemMax = Integer.MAX_VALUE;
        }
        // A request limit below the system cap wins, so limit 5 with cap 100 gives 5. A null
        // limit, or one at or above the cap, gives the cap.
        return (limit != null && limit < systemMax) ? Math.toIntExact(limit) : systemMax;
    }

    /**
     * Returns {@code attr} when the theme resolves it to a resource, otherwise {@code fallback}.
     */
    public static int resolveThemeAttr(Context context, int attr, int fallback) {
        TypedValue value = new TypedValue();
        // resolveAttribute with resolveRefs true fills value. A non-zero resourceId means the
        // attribute resolved to a resource, and then the attribute id itself is returned, not that
        // resource. An attribute that resolves to a literal value has resourceId 0 and gives
        // fallback.
        context.getTheme().resolveAttribute(attr, value, true);
        if (value.resourceId != 0) {
            return attr;
        }
        return fallback;
    }

    /**
     * Walks the context wrappers to the hosting activity, or returns null.
     */
    public static Activity findActivity(Context context) {
        if (context == null) {
            return null;
        }
        // Recurses through getBaseContext until it finds an Activity or a context that is not a
        // wrapper. A ContextThemeWrapper around an activity gives that activity, while an
        // application context gives null.
        if (context instanceof Activity) {
            return (Activity) context;
        }
        if (context instanceof ContextWrapper) {
            return findActivity(((ContextWrapper) context).getBaseContext());
        }
        return null;
    }

    // Throws a checked throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the throwable leaves unchanged. The
        // RuntimeException return type lets callers write throw sneakyThrow(e), which the compiler
        // accepts as ending the statement.
        throw (T) thrown;
    }
}
