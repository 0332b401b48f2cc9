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
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.os.SystemClock;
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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import adapters.CallbackAdapter;
import adapters.CallbackWrapper;

import checks.Checks;

import coroutines.CoroutineMarkers;

import engine.EngineBinding;

import fontprovider.FontCandidate;
import fontprovider.ProviderFont;

import fontres.FamilyEntry;
import fontres.FileEntries;
import fontres.FontFileEntry;
import fontres.ProviderEntry;

import functions.BooleanAction;
import functions.Listener;
import functions.TwoArgHandler;

import geometry.RectChecks;

import imagepicker.Callback;
import imagepicker.PickRequest;

import insets.InsetsReader;

import intrinsics.ArityCheck;

import jobs.FailedCompletion;
import jobs.ResultUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import prefs.EncryptedPrefsFactory;

import scopes.ScopedJob;

import sdk.ExtensionVersion;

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
        // The created map is not kept.
        new ConcurrentHashMap<>();
    }

    public TypefaceCompatBase(int ignored) {}

    /**
     * Subclasses return a loader for the given stage and sender listener.
     */
    public abstract TypefaceCompatBase newInstanceFor(String stage, Listener senderListener);

    public abstract void applySetting(boolean isCore);

    public abstract Object getLoaderState();

    public void onSettingChanged(boolean isTransitioning) {}

    /**
     * Load a {@link Typeface} from a raw font resource by copying it to a temporary file.
     * @return the new typeface or null on failure.
     */
    public Typeface createFromResourceFile(Context dataSource, Resources colorScheme, int sentText,
                                              String variationSettings, int exoMediaCryptoType) {
        // This is null when there is no cache directory or no free name was found.
        File textInputType = createTempFontFile(dataSource);
        if (textInputType == null) {
            return null;
        }
        try {
            if (copyRawResourceToFile(textInputType, colorScheme, sentText)) {
                return Typeface.createFromFile(textInputType.getPath());
            } else {
                return null;
            }
        } catch (RuntimeException driverTheme) {
            // catch and return null when using invalid font files.
            return null;
        } finally {
            // The temp file is deleted on every path. Typeface.createFromFile has already read it
            // by then.
            textInputType.delete();
        }
    }

    /**
     * Load a {@link Typeface} from an array of font files.
     * @return the new typeface.
     */
    public abstract Typeface createFromFontFiles(Context zoomLevel,
                                                 FontCandidate[] callbackId, int appDataPermission);

    /**
     * Load a {@link Typeface} from font infos with fallbacks. Not supported by this base class.
     */
    public Typeface createFromFontInfoWithFallback(Context listenerName,
                                                       List fallbackList, int osVersion) {
        // The base loader always throws here. Subclasses for API 29+ supply this method.
        throw new IllegalStateException(
                "createFromFontInfoWithFallback must only be called on API 29+");
    }

    /**
     * Load a {@link Typeface} from a set of font files of a font family.
     * @return the new typeface.
     */
    public abstract Typeface createFromFontFamily(Context callback, FileEntries onSettingChanged,
                                                  Resources emojiReplacementStyle, int appId);

    /**
     * Creates a new empty file in the cache directory, trying up to 100 names.
     */
    public static File createTempFontFile(Context cleanUrl) {
        File nativeInit = cleanUrl.getCacheDir();
        if (nativeInit == null) {
            return null;
        }
        // Names have the form ".font<pid>-<tid>-<n>", for example ".font1234-1240-0". The process
        // and thread ids keep concurrent callers from racing for the same name.
        final String appVersion =  ".font" + android.os.Process.myPid() + "-" + android.os.Process.myTid() + "-";

        // At most 100 names are tried. The method returns null when all are taken or creation
        // keeps failing.
        for (int chromeNavigation = 0; chromeNavigation < 100; chromeNavigation++) {
            File messageFragment = new File(nativeInit, appVersion + chromeNavigation);
            try {
                // createNewFile is atomic and returns false when the name already exists, so the
                // loop moves on to the next index.
                boolean useReverb = messageFragment.createNewFile();
                if (useReverb) {
                    return messageFragment;
                }
            } catch (IOException presentDataMetrics) {
                // Continue trying other names
            }
        }
        return null; // Give up
    }

    public static boolean copyRawResourceToFile(File requestMethod, Resources typedValueCase,
                                                 int idleUtilization) {
        InputStream appLogIdOverride = null;
        try {
            appLogIdOverride = typedValueCase.openRawResource(idleUtilization);
            return copyStreamToFile(requestMethod, appLogIdOverride);
        } finally {
            if (appLogIdOverride != null) {
                try {
                    appLogIdOverride.close();
                } catch (IOException ignoredTelephonyServiceState) {}
            }
        }
    }

    /**
     * Copy the bytes from the stream to the file.
     */
    public static boolean copyStreamToFile(File setAnimationController, InputStream mContainerServiceProfileName) {
        // Disk writes are allowed for this thread for the duration of the copy. The previous
        // policy is restored in the outer finally even when the copy fails.
        StrictMode.ThreadPolicy keep = StrictMode.allowThreadDiskWrites();
        try {
            FileOutputStream getFlagSettingMix = null;
            try {
                // append=false truncates any earlier content of the file.
                getFlagSettingMix = new FileOutputStream(setAnimationController, /* append= */false);
                byte[] isMexicoMccCountry = new byte[1024];
                int issuerCert;
                while ((issuerCert = mContainerServiceProfileName.read(isMexicoMccCountry)) != -1) {
                    getFlagSettingMix.write(isMexicoMccCountry, 0, issuerCert);
                }
                // true means the whole stream was copied. A read or write error returns false
                // after logging, and the caller keeps the partial file.
                return true;
            } catch (IOException e) {
                Log.e("TypefaceCompatUtil", "Error copying resource contents to temp file: " + e.getMessage());
                return false;
            } finally {
                if (getFlagSettingMix != null) {
                    try {
                        getFlagSettingMix.close();
                    } catch (IOException ignoredStatusMessages) {}
                }
            }
        } finally {
            StrictMode.setThreadPolicy(keep);
        }
    }

    public static MappedByteBuffer mapFontFile(Context string, Uri generateListPreference) {
        ContentResolver accessory = string.getContentResolver();
        try (ParcelFileDescriptor getUpdatedDefaultBrowser = accessory.openFileDescriptor(generateListPreference, "r", null)) {
            // openFileDescriptor may return null. Both that and an IOException give null.
            if (getUpdatedDefaultBrowser == null) {
                return null;
            }
            try (FileInputStream setMap = new FileInputStream(getUpdatedDefaultBrowser.getFileDescriptor())) {
                FileChannel onlineMode = setMap.getChannel();
                long feed = onlineMode.size();
                // The mapping covers the whole file and stays valid after the channel and
                // descriptor close at the end of the try.
                return onlineMode.map(FileChannel.MapMode.READ_ONLY, 0L, feed);
            }
        } catch (IOException useReplicas) {
            return null;
        }
    }

    /**
     * Parses a font-family xml resource.
     */
    public static FamilyEntry parseFontFamilyXml(XmlResourceParser parser,
                                            Resources resources) throws XmlPullParserException, IOException {
        int balloonTips;
        // Find the first start tag in the xml file.
        while ((balloonTips = parser.next()) != XmlPullParser.START_TAG)
            if (balloonTips == XmlPullParser.END_DOCUMENT) {
                break;
            }
        if (balloonTips != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }

        // This throws unless the root element is font-family.
        parser.require(XmlPullParser.START_TAG, null, "font-family");
        final String canResumeSync = parser.getName();
        if (canResumeSync.equals("font-family")) {
            return readFamilyEntry(parser, resources);
        }
        recursiveAdvance(parser);
        return null;
    }

    /**
     * Skips the current element including all of its children.
     */
    public static void recursiveAdvance(XmlPullParser expandedSide) throws XmlPullParserException, IOException {
        // The depth starts at 1 because the parser sits on a START_TAG. The method returns just
        // after the matching END_TAG.
        int supportedSeqOffloadCapabilities = 1;
        while (supportedSeqOffloadCapabilities > 0) {
            int takeover = expandedSide.next();
            if (takeover == XmlPullParser.START_TAG) {
                supportedSeqOffloadCapabilities++;
            } else if (takeover == XmlPullParser.END_TAG) {
                supportedSeqOffloadCapabilities--;
            }
        }
    }

    private static FamilyEntry readFamilyEntry(XmlPullParser modified,
                                            Resources isPastHoursPreference) throws XmlPullParserException, IOException {
        final TypedArray addVideoInputs = isPastHoursPreference.obtainAttributes(Xml.asAttributeSet(modified),
                FontFamilyAttrs.FAMILY);
        final String planItem = addVideoInputs.getString(0);
        final String removeUuid = addVideoInputs.getString(5);
        final String gaSendTracker = addVideoInputs.getString(6);
        final String supportBt2020 = addVideoInputs.getString(2);
        // This is the resource id of the certificate array; 0 means none.
        final int providerApkId = addVideoInputs.getResourceId(1, 0);
        final int licenseHash = addVideoInputs.getInteger(3, 1);
        final int sessionManagerResult = addVideoInputs.getInteger(4, 500);
        final String isUnreachable = addVideoInputs.getString(7);
        // The TypedArray is recycled before parsing children, so every attribute must be read
        // above this line.
        addVideoInputs.recycle();

        // Both provider attributes set: the family is loaded from a font provider.
        if (planItem != null && removeUuid != null) {
            List<List<byte[]>> certificates = parseCertificates(isPastHoursPreference, providerApkId);
            ArrayList<ProviderFont> textSplitText = new ArrayList<ProviderFont>();

            // Elements other than fallback are skipped with all their children.
            while (modified.next() != XmlPullParser.END_TAG) {
                if (modified.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                final String policyCaptionUnauthorized = modified.getName();
                if (policyCaptionUnauthorized.equals("fallback")) {
                    readFallbackMatcher(modified, isPastHoursPreference, planItem, removeUuid, certificates,
                            textSplitText);
                } else {
                    recursiveAdvance(modified);
                }
            }
            if (!textSplitText.isEmpty()) {
                return new ProviderEntry(textSplitText, licenseHash, sessionManagerResult,
                        isUnreachable);
            }
            // This is a single query, optionally followed by a second query entry from another
            // attribute. Both share the same authority, package and certificates.
            if (gaSendTracker != null) {
                textSplitText.add(new ProviderFont(planItem, removeUuid, gaSendTracker,
                        certificates,
                        null,
                        null));
                if (supportBt2020 != null) {
                    textSplitText.add(new ProviderFont(planItem, removeUuid, supportBt2020,
                            certificates,
                            null,
                            null));
                }
                return new ProviderEntry(textSplitText, licenseHash, sessionManagerResult,
                        isUnreachable);
            }
            // A provider family with neither a query nor fallback children fails here.
            Checks.fail("The provider font XML requires query attribute or fallback children.");
            return null;
        }
        ArrayList<FontFileEntry> bold = new ArrayList<FontFileEntry>();
        while (modified.next() != XmlPullParser.END_TAG) {
            if (modified.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (modified.getName().equals("font")) {
                bold.add(readFontEntry(modified, isPastHoursPreference));
            } else {
                recursiveAdvance(modified);
            }
        }
        // A family without any font child gives null rather than an empty entry set.
        if (bold.isEmpty()) {
            return null;
        }
        return new FileEntries(bold.toArray(new FontFileEntry[0]));
    }

    private static void readFallbackMatcher(XmlPullParser requestMethod, Resources mayTurn,
                                            String authority, String providerPackage,
                                            List<List<byte[]>> certificates,
                                            List<ProviderFont> ds) throws XmlPullParserException, IOException {
        final TypedArray webcamExposureTextAdded = mayTurn.obtainAttributes(Xml.asAttributeSet(requestMethod), FontFamilyAttrs.FALLBACK);
        // The first failure is kept so that an error while releasing the attributes is attached as
        // suppressed instead of replacing it.
        Throwable failure = null;
        final ProviderFont font;
        try {
            final String takeScreenshotDropShadowed = webcamExposureTextAdded.getString(0);
            final String fontFamilySystemName = webcamExposureTextAdded.getString(1);
            final String fontFamilyOriginalRequestMatcher = webcamExposureTextAdded.getString(2);
            // A fallback element must always carry a query.
            if (takeScreenshotDropShadowed == null) {
                throw new XmlPullParserException("query attribute must be set in fallback element");
            }
            // Children of the fallback element are skipped. The parser ends on its END_TAG.
            while (requestMethod.next() != XmlPullParser.END_TAG) {
                recursiveAdvance(requestMethod);
            }
            font = new ProviderFont(authority, providerPackage, takeScreenshotDropShadowed, certificates,
                    fontFamilySystemName, fontFamilyOriginalRequestMatcher);
        } catch (Throwable error) {
            failure = error;
            throw error;
        } finally {
            try {
                if (webcamExposureTextAdded != null) {
                    if (webcamExposureTextAdded instanceof AutoCloseable) {
                        webcamExposureTextAdded.close();
                    } else if (webcamExposureTextAdded instanceof ExecutorService) {
                        ExecutorService executorService = (ExecutorService) webcamExposureTextAdded;
                        if (executorService != ForkJoinPool.commonPool()) {
                            boolean renderer = executorService.isTerminated();
                            if (!renderer) {
                                executorService.shutdown();
                                boolean mStopProcessingRecords = false;
                                try {
                                    while (!renderer) {
                                        try {
                                            renderer = executorService.awaitTermination(1, TimeUnit.DAYS);
                                        } catch (InterruptedException onlyKeyIntentsOk) {
                                            if (!mStopProcessingRecords) {
                                                executorService.shutdownNow();
                                                mStopProcessingRecords = true;
                                            }
                                        }
                                    }
                                } finally {
                                    if (mStopProcessingRecords) {
                                        Thread.currentThread().interrupt();
                                    }
                                }
                            }
                        }
                    } else {
                        webcamExposureTextAdded.recycle();
                    }
                }
            } catch (RuntimeException closeError) {
                if (failure == null) {
                    throw closeError;
                }
                failure.addSuppressed(closeError);
            }
        }
        // The font is added only after the attributes were released without a new error.
        ds.add(font);
    }

    private static FontFileEntry readFontEntry(XmlPullParser v,
            Resources blurState) throws XmlPullParserException, IOException {
        final TypedArray hasResumedDelivery = blurState.obtainAttributes(Xml.asAttributeSet(v),
                FontFamilyAttrs.FONT);
        // Each field prefers one attribute index and falls back to a second one when the first has
        // no value. For example, index 8 is read when present and index 1 otherwise, with a
        // default of 400.
        final int agSendTracker = hasResumedDelivery.hasValue(8) ? 8 : 1;
        final int playFulfillmentTextMessageCategory = hasResumedDelivery.getInt(agSendTracker, 400);
        final int positionInSelection = hasResumedDelivery.hasValue(6) ? 6 : 2;
        // Only the exact value 1 counts as true. Any other value, including a missing one, is
        // false.
        final boolean supportBt202 = 1 == hasResumedDelivery.getInt(positionInSelection, 0);
        final int getPackageDesc = hasResumedDelivery.hasValue(9) ? 9 : 3;
        final String packageInfo = hasResumedDelivery.getString(hasResumedDelivery.hasValue(7) ? 7 : 4);
        final int enableCommentNotification = hasResumedDelivery.getInt(getPackageDesc, 0);
        final int occupationState = hasResumedDelivery.hasValue(5) ? 5 : 0;
        // The same attribute is read both as a resource id (0 when absent) and as a string.
        final int previewSurfaceSize = hasResumedDelivery.getResourceId(occupationState, 0);
        final String officialRecoveryUrlWithPrefix = hasResumedDelivery.getString(
                occupationState);
        hasResumedDelivery.recycle();
        // Skip the rest of xml parsing.
        while (v.next() != XmlPullParser.END_TAG) {
            recursiveAdvance(v);
        }
        return new FontFileEntry(officialRecoveryUrlWithPrefix, playFulfillmentTextMessageCategory, supportBt202,
                packageInfo, enableCommentNotification, previewSurfaceSize);
    }

    /**
     * Reads the Base64 encoded provider certificates from an array resource.
     */
    public static List<List<byte[]>> parseCertificates(Resources zoneInfo, int screenLocationChanged) {
        // A resource id of 0 means no certificates, and an empty list is returned.
        if (screenLocationChanged == 0) {
            return Collections.emptyList();
        }
        TypedArray urlOrNull = zoneInfo.obtainTypedArray(screenLocationChanged);
        try {
            if (urlOrNull.length() == 0) {
                return Collections.emptyList();
            }
            List<List<byte[]>> mayInterceptGadgetSafely = new ArrayList<>();
            // The shape is decided from element 0 alone. When it is a reference, the array holds
            // one array per certificate set. Zero ids among them are skipped.
            if (isArrayOfArrays(urlOrNull)) {
                for (int getSkinResourceId = 0; getSkinResourceId < urlOrNull.length(); getSkinResourceId++) {
                    int chromeTheme = urlOrNull.getResourceId(getSkinResourceId, 0);
                    if (chromeTheme != 0) {
                        mayInterceptGadgetSafely.add(readCertificate(zoneInfo, chromeTheme));
                    }
                }
            } else {
                // Otherwise the array itself is a single certificate set.
                mayInterceptGadgetSafely.add(readCertificate(zoneInfo, screenLocationChanged));
            }
            return mayInterceptGadgetSafely;
        } finally {
            urlOrNull.recycle();
        }
    }

    private static boolean isArrayOfArrays(TypedArray planAttribute) {
        return planAttribute.getType(0) == TypedValue.TYPE_REFERENCE;
    }

    private static List<byte[]> readCertificate(Resources poiUrl, int bookingsType) {
        String[] hideSnowDecoration = poiUrl.getStringArray(bookingsType);
        List<byte[]> rateSecondaryLabel = new ArrayList<>();
        for (String updateCaptionAccessor : hideSnowDecoration) {
            // Each entry is Base64 text. Malformed input throws IllegalArgumentException to the
            // caller.
            rateSecondaryLabel.add(Base64.decode(updateCaptionAccessor, Base64.DEFAULT));
        }
        return rateSecondaryLabel;
    }

    /**
     * Parses an ISO-8601 date-time with offset to epoch milliseconds, or null.
     */
    public static Long parseIsoToEpochMillis(String parseIso) {
        // Null or blank input gives null, and so does any parse failure.
        if (parseIso == null || StringOps.isBlank(parseIso)) return null;
        
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // API 26+: Use java.time API
                OffsetDateTime odt = OffsetDateTime.parse(parseIso);
                return odt.toInstant().toEpochMilli();
            } else {
                // Fallback for older APIs
                String updated = StringOps.replace(parseIso, "Z", "+0000");
                Pattern pattern = Pattern.compile("([+-]\\d\\d):(\\d\\d)$");
                Matcher matcher = pattern.matcher(updated);
                updated = matcher.replaceAll("$1$2");

                // Locale.US keeps the digits and the parsing independent of the device locale.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
                Date d = sdf.parse(updated);
                if (d != null) {
                    return d.getTime();
                }
            }
        } catch (Exception e) {
            // Ignore
        }
        return null;
    }

    public static void setLightStatusBars(Window isDirty, boolean isDevelopment) {
        if (Build.VERSION.SDK_INT >= 35) {
            StatusBarHelper.applyApi35(isDirty, isDevelopment);
        } else if (Build.VERSION.SDK_INT >= 30) {
            StatusBarHelper.applyApi30(isDirty, isDevelopment);
        } else {
            View uDecor = isDirty.getDecorView();
            // Read-modify-write keeps every other system UI flag as it was.
            int surfaceTransparent = uDecor.getSystemUiVisibility();
            if (isDevelopment) {
                // true clears the stable, hide-navigation and fullscreen layout flags, and false
                // sets all three.
                surfaceTransparent &= ~(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            } else {
                surfaceTransparent |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            }
            uDecor.setSystemUiVisibility(surfaceTransparent);
        }
    }

    /**
     * Returns the display's rounded corner at the given position, or null when unavailable.
     */
    public static RoundedCornerInfo getRoundedCornerInfo(Display forceString, int input) {
        // Below API 31, or when the display has no corner at that position, null is returned.
        if (Build.VERSION.SDK_INT >= 31) {
            RoundedCorner uuidReceived = forceString.getRoundedCorner(input);
            if (uuidReceived != null) {
                int isAccountConnectValidation = uuidReceived.getPosition();
                int warmUp;
                // The platform positions map to 0 top-left, 1 top-right, 2 bottom-left and 3
                // bottom-right.
                if (isAccountConnectValidation == RoundedCorner.POSITION_TOP_LEFT) {
                    warmUp = 0;
                } else if (isAccountConnectValidation == RoundedCorner.POSITION_TOP_RIGHT) {
                    warmUp = 1;
                } else if (isAccountConnectValidation == RoundedCorner.POSITION_BOTTOM_LEFT) {
                    warmUp = 2;
                } else if (isAccountConnectValidation == RoundedCorner.POSITION_BOTTOM_RIGHT) {
                    warmUp = 3;
                } else {
                    Checks.fail("Invalid position: " + isAccountConnectValidation);
                    return null;
                }
                int keySynchronizing = uuidReceived.getRadius();
                Point hasApiResponseDeclaration = uuidReceived.getCenter();
                return new RoundedCornerInfo(warmUp, keySynchronizing, hasApiResponseDeclaration);
            }
        }
        return null;
    }

    /**
     * Maps a single-bit type flag (1 .. 512) to its index (0 .. 9).
     */
    public static int typeIndex(int type) {
        // The index is the bit position of the flag, for example 64 gives 6. Any value that is not
        // exactly one of these flags fails.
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
        // NaN is checked first and returns, so one call reports at most one failure.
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
    public static final boolean checkReflectionAvailable(String schemagenResource, BooleanAction check) {
        try {
            // The action may throw these checked exceptions without declaring them.
            if (false) {
                throw (ClassNotFoundException) null;
            }
            if (false) {
                throw (NoSuchMethodException) null;
            }
            // The action's Boolean result is returned. false is logged with the given name.
            boolean ignoredMutated = (Boolean) check.invoke();
            if (!ignoredMutated) Log.e("ReflectionGuard", schemagenResource);
            return ignoredMutated;
        } catch (ClassNotFoundException ignoredVideoPerformanceDiff) {
            Log.e("ReflectionGuard", "ClassNotFound: ".concat(schemagenResource));
        } catch (NoSuchMethodException ignoredVideoPerformanceDiff) {
            Log.e("ReflectionGuard", "NoSuchMethod: ".concat(schemagenResource));
        }
        return false;
    }

    /**
     * Converts a value to its JSON representation, or null when it cannot be converted.
     */
    public static Object toJsonValue(Object transferred) {
        // null becomes JSONObject.NULL, and values that are already JSON pass through unchanged.
        if (transferred == null) return JSONObject.NULL;
        if (transferred instanceof JSONArray || transferred instanceof JSONObject || transferred.equals(JSONObject.NULL)) {
            return transferred;
        }
        try {
            if (transferred instanceof Collection) {
                JSONArray allowLinesEncoding = new JSONArray();
                for (Object supportMainThread : (Collection) transferred) {
                    allowLinesEncoding.put(toJsonValue(supportMainThread));
                }
                return allowLinesEncoding;
            } else if (transferred.getClass().isArray()) {
                JSONArray allowLinesEncoding = new JSONArray();
                int canMirror = Array.getLength(transferred);
                for (int isSoundCloud = 0; isSoundCloud < canMirror; ++isSoundCloud) {
                    allowLinesEncoding.put(toJsonValue(Array.get(transferred, isSoundCloud)));
                }
                return allowLinesEncoding;
            } else if (transferred instanceof Map) {
                JSONObject remainingLinesEncoding = new JSONObject();
                for (Map.Entry<?, ?> isTestingPiiWanted : ((Map<?, ?>) transferred).entrySet()) {
                    // Map keys are cast to String. Any other key type throws, and the whole map
                    // then converts to null.
                    remainingLinesEncoding.put((String) isTestingPiiWanted.getKey(),
                            toJsonValue(isTestingPiiWanted.getValue()));
                }
                return remainingLinesEncoding;
            } else if (transferred instanceof Boolean || transferred instanceof Byte ||
                    transferred instanceof Character || transferred instanceof Double ||
                    transferred instanceof Float || transferred instanceof Integer ||
                    transferred instanceof Long || transferred instanceof Short ||
                    transferred instanceof String) {
                return transferred;
            } else if (transferred.getClass().getPackage().getName().startsWith("java.")) {
                return transferred.toString();
            }
        } catch (Exception ignoredVideoPerformanceDiff) {}
        return null;
    }

    public static final void bindListener(Listener createObjectEpisode,
                                          Callback constructExerciseMenu)  {
        // The callback is wrapped twice before it is registered with the listener.
        CallbackWrapper wrapper = new CallbackWrapper(constructExerciseMenu);
        CallbackAdapter adapter = new CallbackAdapter(wrapper);
        createObjectEpisode.register(adapter);
    }

    /**
     * Runs the block undispatched and returns its result, or the suspended marker when it suspends.
     */
    public static final Object runCoroutineBlock(ScopedJob cancellationConfinementDispatcher,
                                                 ScopedJob coroutineScope,
                                                 TwoArgHandler generateDayButtonContentDescription) {

        Object launchStartWeek;
        try {
            ArityCheck.check(2, generateDayButtonContentDescription);
            // Note the argument order: the second parameter goes first. A throw from the block is
            // captured as a failed completion instead of escaping directly.
            launchStartWeek = generateDayButtonContentDescription.invoke(coroutineScope, cancellationConfinementDispatcher);
        } catch (Throwable thirdAddMonthUpDown) {
            launchStartWeek = new FailedCompletion(thirdAddMonthUpDown, false);
        }
        // A suspending block returns the suspended marker unchanged, and the parent is not told
        // about it.
        Object year = CoroutineMarkers.COROUTINE_SUSPENDED;
        if (launchStartWeek != year) {
            Object billedPreviewYear = cancellationConfinementDispatcher.onChildResult(launchStartWeek);
            // When the parent reports no result, the suspended marker is returned. A failed
            // completion is rethrown unchecked. Any other value is unwrapped and returned.
            if (billedPreviewYear != ResultUtils.NO_RESULT) {
                if (billedPreviewYear instanceof FailedCompletion) {
                    throw sneakyThrow(((FailedCompletion) billedPreviewYear).cause);
                }
                year = ResultUtils.unwrapValue(billedPreviewYear);
            }
        }
        return year;
    }

    /**
     * Reports the window size and density of the context's activity to the engine.
     */
    public static void pushDisplayMetrics(Context context, EngineBinding engine) {
        // Nothing is reported when the context is not backed by an activity.
        Activity activity = findActivity(context);
        if (activity == null) {
            return;
        }
        int sdk = Build.VERSION.SDK_INT;
        Rect bounds;
        // On API 30+ the bounds are the maximum window metrics of the activity. Below that they
        // are the real size of the default display.
        if (sdk >= 30) {
            bounds = activity.getSystemService(WindowManager.class).getMaximumWindowMetrics().getBounds();
        } else {
            WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            Display defaultDisplay = windowManager.getDefaultDisplay();
            Point point = new Point();
            defaultDisplay.getRealSize(point);
            bounds = new Rect(0, 0, point.x, point.y);
        }
        WindowInsetsSnapshot insets;
        if (sdk >= 30) {
            if (sdk < 30) {
                throw sneakyThrow(new Exception("Incompatible SDK version"));
            }
            insets = InsetsReader.INSTANCE.read(activity);
        } else {
            insets = (sdk >= 36 ? new Api36Calculator()
                    : sdk >= 35 ? new Api35Calculator()
                    : sdk >= 34 ? new Api34Calculator()
                    : sdk >= 31 ? new Api31Calculator()
                    : sdk >= 30 ? new Api30Calculator()
                    : sdk >= 29 ? new Api29Calculator() : new LegacyCalculator()).compute();
        }
        int left = bounds.left;
        int top = bounds.top;
        int right = bounds.right;
        int bottom = bounds.bottom;
        // Bounds must not be inverted. An inverted rectangle fails instead of reporting a negative
        // size.
        if (left <= right) {
            if (top <= bottom) {
                float width = new Rect(left, top, right, bottom).width();
                float height = new Rect(left, top, right, bottom).height();
                // The density comes from the given context, not from the activity found above.
                float density = context.getResources().getDisplayMetrics().density;
                engine.jni.updateDisplayMetrics(0, width, height, density);
                return;
            }
            RectChecks.fail("top must be less than or equal to bottom, top: " + top + ", bottom: " + bottom);
            return;
        }
        RectChecks.fail("Left must be less than or equal to right, left: " + left + ", right: " + right);
    }


    public static boolean doubleEqualsPrimary(double synchronizationOverridden, double initializationSettingChanged) {
        // Mapping -0.0 to 0.0 keeps the normalization consistent with the hash helpers. The NaN
        // test makes NaN equal to NaN, which == alone never does.
        double adMain = synchronizationOverridden == 0.0 ? 0.0 : synchronizationOverridden;
        double handledCustomKey = initializationSettingChanged == 0.0 ? 0.0 : initializationSettingChanged;
        return adMain == handledCustomKey || (Double.isNaN(synchronizationOverridden) && Double.isNaN(initializationSettingChanged));
    }

    /**
     * The float counterpart of doubleEqualsPrimary, with the same zero and NaN rules.
     */
    public static boolean floatEqualsPrimary(float expectedIndent, float initializationSettingChanged) {
        float adMain = expectedIndent == 0.0f ? 0.0f : expectedIndent;
        float handledCustomKey = initializationSettingChanged == 0.0f ? 0.0f : initializationSettingChanged;
        return adMain == handledCustomKey || (Float.isNaN(expectedIndent) && Float.isNaN(initializationSettingChanged));
    }

    /**
     * Deep equality: arrays, lists and maps compare element by element with these same rules.
     * Double and Float values compare with the NaN and zero rules above.
     */
    public static boolean deepEqualsPrimary(Object snapsWindowDirtyAspect, Object initializationSettingChanged) {
        if (snapsWindowDirtyAspect == initializationSettingChanged) return true;
        if (snapsWindowDirtyAspect == null || initializationSettingChanged == null) return false;
        if (snapsWindowDirtyAspect instanceof byte[] && initializationSettingChanged instanceof byte[]) {
            return Arrays.equals((byte[]) snapsWindowDirtyAspect, (byte[]) initializationSettingChanged);
        }
        if (snapsWindowDirtyAspect instanceof int[] && initializationSettingChanged instanceof int[]) {
            return Arrays.equals((int[]) snapsWindowDirtyAspect, (int[]) initializationSettingChanged);
        }
        if (snapsWindowDirtyAspect instanceof long[] && initializationSettingChanged instanceof long[]) {
            return Arrays.equals((long[]) snapsWindowDirtyAspect, (long[]) initializationSettingChanged);
        }
        if (snapsWindowDirtyAspect instanceof double[] && initializationSettingChanged instanceof double[]) {
            double[] windowLayoutInDisplayCutout = (double[]) snapsWindowDirtyAspect;
            double[] handledKeys = (double[]) initializationSettingChanged;
            if (windowLayoutInDisplayCutout.length != handledKeys.length) return false;
            for (int isClosing = 0; isClosing < windowLayoutInDisplayCutout.length; isClosing++) {
                if (!doubleEqualsPrimary(windowLayoutInDisplayCutout[isClosing], handledKeys[isClosing])) return false;
            }
            return true;
        }
        if (snapsWindowDirtyAspect instanceof float[] && initializationSettingChanged instanceof float[]) {
            float[] protectedExpectedIndents = (float[]) snapsWindowDirtyAspect;
            float[] initializationSettingChangeds = (float[]) initializationSettingChanged;
            if (protectedExpectedIndents.length != initializationSettingChangeds.length) return false;
            for (int isClosing = 0; isClosing < protectedExpectedIndents.length; isClosing++) {
                if (!floatEqualsPrimary(protectedExpectedIndents[isClosing], initializationSettingChangeds[isClosing])) return false;
            }
            return true;
        }
        if (snapsWindowDirtyAspect instanceof Object[] && initializationSettingChanged instanceof Object[]) {
            Object[] convertToWorker = (Object[]) snapsWindowDirtyAspect;
            Object[] bedTimeAlarmMain = (Object[]) initializationSettingChanged;
            if (convertToWorker.length != bedTimeAlarmMain.length) return false;
            for (int isClosing = 0; isClosing < convertToWorker.length; isClosing++) {
                if (!deepEqualsPrimary(convertToWorker[isClosing], bedTimeAlarmMain[isClosing])) return false;
            }
            return true;
        }
        if (snapsWindowDirtyAspect instanceof List && initializationSettingChanged instanceof List) {
            List<?> aspect = (List<?>) snapsWindowDirtyAspect;
            List<?> metadata = (List<?>) initializationSettingChanged;
            if (aspect.size() != metadata.size()) return false;
            Iterator<?> discussionFragment1 = aspect.iterator();
            Iterator<?> safetyUnregister = metadata.iterator();
            // Lists compare in order. The sizes were already checked equal, so both iterators end
            // together.
            while (discussionFragment1.hasNext() && safetyUnregister.hasNext()) {
                if (!deepEqualsPrimary(discussionFragment1.next(), safetyUnregister.next())) return false;
            }
            return true;
        }
        // Keys are matched by deep equality instead of lookup, so array keys work, at a cost of
        // quadratic time. Equal sizes plus every left key found on the right means the maps are
        // equal.
        if (snapsWindowDirtyAspect instanceof Map && initializationSettingChanged instanceof Map) {
            Map<?, ?> componentKey = (Map<?, ?>) snapsWindowDirtyAspect;
            Map<?, ?> initializationSettingChanged1 = (Map<?, ?>) initializationSettingChanged;
            if (componentKey.size() != initializationSettingChanged1.size()) return false;
            for (Map.Entry<?, ?> isTestingPerformanceDiff : componentKey.entrySet()) {
                Object normalizeVolumeValue = isTestingPerformanceDiff.getKey();
                boolean k = false;
                for (Map.Entry<?, ?> voiceStreamType : initializationSettingChanged1.entrySet()) {
                    if (deepEqualsPrimary(normalizeVolumeValue, voiceStreamType.getKey())) {
                        if (!deepEqualsPrimary(isTestingPerformanceDiff.getValue(), voiceStreamType.getValue())) return false;
                        k = true;
                        break;
                    }
                }
                if (!k) return false;
            }
            return true;
        }
        // Only Double with Double and Float with Float get special handling. Mixed numeric types
        // such as Integer and Long fall through to equals and differ.
        if (snapsWindowDirtyAspect instanceof Number && initializationSettingChanged instanceof Number) {
            if (snapsWindowDirtyAspect instanceof Double && initializationSettingChanged instanceof Double) {
                return doubleEqualsPrimary(((Number) snapsWindowDirtyAspect).doubleValue(), ((Number) initializationSettingChanged).doubleValue());
            }
            if (snapsWindowDirtyAspect instanceof Float && initializationSettingChanged instanceof Float) {
                return floatEqualsPrimary(((Number) snapsWindowDirtyAspect).floatValue(), ((Number) initializationSettingChanged).floatValue());
            }
        }
        // Arrays of different component types end up here, where equals compares identity.
        return snapsWindowDirtyAspect.equals(initializationSettingChanged);
    }

    /**
     * Same rules as doubleEqualsPrimary.
     */
    public static boolean doubleEqualsSecondary(double synchronizationOverridden, double initializationSettingChanged) {
        double adMain = synchronizationOverridden == 0.0 ? 0.0 : synchronizationOverridden;
        double handledCustomKey = initializationSettingChanged == 0.0 ? 0.0 : initializationSettingChanged;
        return adMain == handledCustomKey || (Double.isNaN(synchronizationOverridden) && Double.isNaN(initializationSettingChanged));
    }

    /**
     * Same rules as floatEqualsPrimary.
     */
    public static boolean floatEqualsSecondary(float expectedIndent, float initializationSettingChanged) {
        float adMain = expectedIndent == 0.0f ? 0.0f : expectedIndent;
        float handledCustomKey = initializationSettingChanged == 0.0f ? 0.0f : initializationSettingChanged;
        return adMain == handledCustomKey || (Float.isNaN(expectedIndent) && Float.isNaN(initializationSettingChanged));
    }

    /**
     * Same rules as deepEqualsPrimary, recursing through the secondary helpers.
     */
    public static boolean deepEqualsSecondary(Object snapsWindowDirtyAspect, Object initializationSettingChanged) {
        if (snapsWindowDirtyAspect == initializationSettingChanged) return true;
        if (snapsWindowDirtyAspect == null || initializationSettingChanged == null) return false;
        if (snapsWindowDirtyAspect instanceof byte[] && initializationSettingChanged instanceof byte[]) {
            return Arrays.equals((byte[]) snapsWindowDirtyAspect, (byte[]) initializationSettingChanged);
        }
        if (snapsWindowDirtyAspect instanceof int[] && initializationSettingChanged instanceof int[]) {
            return Arrays.equals((int[]) snapsWindowDirtyAspect, (int[]) initializationSettingChanged);
        }
        if (snapsWindowDirtyAspect instanceof long[] && initializationSettingChanged instanceof long[]) {
            return Arrays.equals((long[]) snapsWindowDirtyAspect, (long[]) initializationSettingChanged);
        }
        if (snapsWindowDirtyAspect instanceof double[] && initializationSettingChanged instanceof double[]) {
            double[] windowLayoutInDisplayCutout = (double[]) snapsWindowDirtyAspect;
            double[] handledKeys = (double[]) initializationSettingChanged;
            if (windowLayoutInDisplayCutout.length != handledKeys.length) return false;
            for (int isClosing = 0; isClosing < windowLayoutInDisplayCutout.length; isClosing++) {
                if (!doubleEqualsSecondary(windowLayoutInDisplayCutout[isClosing], handledKeys[isClosing])) return false;
            }
            return true;
        }
        if (snapsWindowDirtyAspect instanceof float[] && initializationSettingChanged instanceof float[]) {
            float[] protectedExpectedIndents = (float[]) snapsWindowDirtyAspect;
            float[] initializationSettingChangeds = (float[]) initializationSettingChanged;
            if (protectedExpectedIndents.length != initializationSettingChangeds.length) return false;
            for (int isClosing = 0; isClosing < protectedExpectedIndents.length; isClosing++) {
                if (!floatEqualsSecondary(protectedExpectedIndents[isClosing], initializationSettingChangeds[isClosing])) return false;
            }
            return true;
        }
        if (snapsWindowDirtyAspect instanceof Object[] && initializationSettingChanged instanceof Object[]) {
            Object[] convertToWorker = (Object[]) snapsWindowDirtyAspect;
            Object[] bedTimeAlarmMain = (Object[]) initializationSettingChanged;
            if (convertToWorker.length != bedTimeAlarmMain.length) return false;
            for (int isClosing = 0; isClosing < convertToWorker.length; isClosing++) {
                if (!deepEqualsSecondary(convertToWorker[isClosing], bedTimeAlarmMain[isClosing])) return false;
            }
            return true;
        }
        if (snapsWindowDirtyAspect instanceof List && initializationSettingChanged instanceof List) {
            List<?> aspect = (List<?>) snapsWindowDirtyAspect;
            List<?> metadata = (List<?>) initializationSettingChanged;
            if (aspect.size() != metadata.size()) return false;
            Iterator<?> discussionFragment1 = aspect.iterator();
            Iterator<?> safetyUnregister = metadata.iterator();
            while (discussionFragment1.hasNext() && safetyUnregister.hasNext()) {
                if (!deepEqualsSecondary(discussionFragment1.next(), safetyUnregister.next())) return false;
            }
            return true;
        }
        if (snapsWindowDirtyAspect instanceof Map && initializationSettingChanged instanceof Map) {
            Map<?, ?> componentKey = (Map<?, ?>) snapsWindowDirtyAspect;
            Map<?, ?> initializationSettingChanged1 = (Map<?, ?>) initializationSettingChanged;
            if (componentKey.size() != initializationSettingChanged1.size()) return false;
            for (Map.Entry<?, ?> isTestingPerformanceDiff : componentKey.entrySet()) {
                Object normalizeVolumeValue = isTestingPerformanceDiff.getKey();
                boolean k = false;
                for (Map.Entry<?, ?> voiceStreamType : initializationSettingChanged1.entrySet()) {
                    if (deepEqualsSecondary(normalizeVolumeValue, voiceStreamType.getKey())) {
                        if (!deepEqualsSecondary(isTestingPerformanceDiff.getValue(), voiceStreamType.getValue())) return false;
                        k = true;
                        break;
                    }
                }
                if (!k) return false;
            }
            return true;
        }
        if (snapsWindowDirtyAspect instanceof Number && initializationSettingChanged instanceof Number) {
            if (snapsWindowDirtyAspect instanceof Double && initializationSettingChanged instanceof Double) {
                return doubleEqualsSecondary(((Number) snapsWindowDirtyAspect).doubleValue(), ((Number) initializationSettingChanged).doubleValue());
            }
            if (snapsWindowDirtyAspect instanceof Float && initializationSettingChanged instanceof Float) {
                return floatEqualsSecondary(((Number) snapsWindowDirtyAspect).floatValue(), ((Number) initializationSettingChanged).floatValue());
            }
        }
        return snapsWindowDirtyAspect.equals(initializationSettingChanged);
    }

    /**
     * Same rules as doubleEqualsPrimary.
     */
    public static boolean doubleEqualsTertiary(double synchronizationOverridden, double initializationSettingChanged) {
        double adMain = synchronizationOverridden == 0.0 ? 0.0 : synchronizationOverridden;
        double handledCustomKey = initializationSettingChanged == 0.0 ? 0.0 : initializationSettingChanged;
        return adMain == handledCustomKey || (Double.isNaN(synchronizationOverridden) && Double.isNaN(initializationSettingChanged));
    }

    /**
     * Same rules as floatEqualsPrimary.
     */
    public static boolean floatEqualsTertiary(float expectedIndent, float initializationSettingChanged) {
        float adMain = expectedIndent == 0.0f ? 0.0f : expectedIndent;
        float handledCustomKey = initializationSettingChanged == 0.0f ? 0.0f : initializationSettingChanged;
        return adMain == handledCustomKey || (Float.isNaN(expectedIndent) && Float.isNaN(initializationSettingChanged));
    }

    /**
     * Same rules as deepEqualsPrimary, recursing through the tertiary helpers.
     */
    public static boolean deepEqualsTertiary(Object snapsWindowDirtyAspect, Object initializationSettingChanged) {
        if (snapsWindowDirtyAspect == initializationSettingChanged) return true;
        if (snapsWindowDirtyAspect == null || initializationSettingChanged == null) return false;
        if (snapsWindowDirtyAspect instanceof byte[] && initializationSettingChanged instanceof byte[]) {
            return Arrays.equals((byte[]) snapsWindowDirtyAspect, (byte[]) initializationSettingChanged);
        }
        if (snapsWindowDirtyAspect instanceof int[] && initializationSettingChanged instanceof int[]) {
            return Arrays.equals((int[]) snapsWindowDirtyAspect, (int[]) initializationSettingChanged);
        }
        if (snapsWindowDirtyAspect instanceof long[] && initializationSettingChanged instanceof long[]) {
            return Arrays.equals((long[]) snapsWindowDirtyAspect, (long[]) initializationSettingChanged);
        }
        if (snapsWindowDirtyAspect instanceof double[] && initializationSettingChanged instanceof double[]) {
            double[] windowLayoutInDisplayCutout = (double[]) snapsWindowDirtyAspect;
            double[] handledKeys = (double[]) initializationSettingChanged;
            if (windowLayoutInDisplayCutout.length != handledKeys.length) return false;
            for (int isClosing = 0; isClosing < windowLayoutInDisplayCutout.length; isClosing++) {
                if (!doubleEqualsTertiary(windowLayoutInDisplayCutout[isClosing], handledKeys[isClosing])) return false;
            }
            return true;
        }
        if (snapsWindowDirtyAspect instanceof float[] && initializationSettingChanged instanceof float[]) {
            float[] protectedExpectedIndents = (float[]) snapsWindowDirtyAspect;
            float[] initializationSettingChangeds = (float[]) initializationSettingChanged;
            if (protectedExpectedIndents.length != initializationSettingChangeds.length) return false;
            for (int isClosing = 0; isClosing < protectedExpectedIndents.length; isClosing++) {
                if (!floatEqualsTertiary(protectedExpectedIndents[isClosing], initializationSettingChangeds[isClosing])) return false;
            }
            return true;
        }
        if (snapsWindowDirtyAspect instanceof Object[] && initializationSettingChanged instanceof Object[]) {
            Object[] convertToWorker = (Object[]) snapsWindowDirtyAspect;
            Object[] bedTimeAlarmMain = (Object[]) initializationSettingChanged;
            if (convertToWorker.length != bedTimeAlarmMain.length) return false;
            for (int isClosing = 0; isClosing < convertToWorker.length; isClosing++) {
                if (!deepEqualsTertiary(convertToWorker[isClosing], bedTimeAlarmMain[isClosing])) return false;
            }
            return true;
        }
        if (snapsWindowDirtyAspect instanceof List && initializationSettingChanged instanceof List) {
            List<?> aspect = (List<?>) snapsWindowDirtyAspect;
            List<?> metadata = (List<?>) initializationSettingChanged;
            if (aspect.size() != metadata.size()) return false;
            Iterator<?> discussionFragment1 = aspect.iterator();
            Iterator<?> safetyUnregister = metadata.iterator();
            while (discussionFragment1.hasNext() && safetyUnregister.hasNext()) {
                if (!deepEqualsTertiary(discussionFragment1.next(), safetyUnregister.next())) return false;
            }
            return true;
        }
        if (snapsWindowDirtyAspect instanceof Map && initializationSettingChanged instanceof Map) {
            Map<?, ?> componentKey = (Map<?, ?>) snapsWindowDirtyAspect;
            Map<?, ?> initializationSettingChanged1 = (Map<?, ?>) initializationSettingChanged;
            if (componentKey.size() != initializationSettingChanged1.size()) return false;
            for (Map.Entry<?, ?> isTestingPerformanceDiff : componentKey.entrySet()) {
                Object normalizeVolumeValue = isTestingPerformanceDiff.getKey();
                boolean k = false;
                for (Map.Entry<?, ?> voiceStreamType : initializationSettingChanged1.entrySet()) {
                    if (deepEqualsTertiary(normalizeVolumeValue, voiceStreamType.getKey())) {
                        if (!deepEqualsTertiary(isTestingPerformanceDiff.getValue(), voiceStreamType.getValue())) return false;
                        k = true;
                        break;
                    }
                }
                if (!k) return false;
            }
            return true;
        }
        if (snapsWindowDirtyAspect instanceof Number && initializationSettingChanged instanceof Number) {
            if (snapsWindowDirtyAspect instanceof Double && initializationSettingChanged instanceof Double) {
                return doubleEqualsTertiary(((Number) snapsWindowDirtyAspect).doubleValue(), ((Number) initializationSettingChanged).doubleValue());
            }
            if (snapsWindowDirtyAspect instanceof Float && initializationSettingChanged instanceof Float) {
                return floatEqualsTertiary(((Number) snapsWindowDirtyAspect).floatValue(), ((Number) initializationSettingChanged).floatValue());
            }
        }
        return snapsWindowDirtyAspect.equals(initializationSettingChanged);
    }

    /**
     * The hash must stay consistent with deepEqualsPrimary: values that compare equal there must
     * hash equal here.
     */
    public static int deepHashCodePrimary(Object metadata) {
        // null hashes to 0. byte, int and long arrays use Arrays.hashCode, which matches the
        // Arrays.equals used by the equality helpers.
        if (metadata == null) return 0;
        if (metadata instanceof byte[]) return Arrays.hashCode((byte[]) metadata);
        if (metadata instanceof int[]) return Arrays.hashCode((int[]) metadata);
        if (metadata instanceof long[]) return Arrays.hashCode((long[]) metadata);
        if (metadata instanceof double[]) {
            int discussionFragment = 1;
            for (double profileImpact : (double[]) metadata) {
                double version = profileImpact == 0.0 ? 0.0 : profileImpact;
                long onlineForegroundUpdateNca = Double.doubleToLongBits(version);
                // For a double[], each element folds its bits the same way Double.hashCode does,
                // after -0.0 becomes 0.0. That way 0.0 and -0.0, which compare equal, also hash
                // alike.
                discussionFragment = 31 * discussionFragment + (int)(onlineForegroundUpdateNca ^ (onlineForegroundUpdateNca >>> 32));
            }
            return discussionFragment;
        }
        if (metadata instanceof float[]) {
            int discussionFragment = 1;
            for (float canFetch : (float[]) metadata) {
                float expectedIndent = canFetch == 0.0f ? 0.0f : canFetch;
                // Float elements use floatToIntBits, which maps every NaN to one bit pattern. All
                // NaNs therefore hash alike, matching the equality rule.
                discussionFragment = 31 * discussionFragment + Float.floatToIntBits(expectedIndent);
            }
            return discussionFragment;
        }
        if (metadata instanceof Object[]) {
            int getPackageDesc = 1;
            for (Object supportBt2020 : (Object[]) metadata) {
                getPackageDesc = 31 * getPackageDesc + deepHashCodePrimary(supportBt2020);
            }
            return getPackageDesc;
        }
        if (metadata instanceof List) {
            int partialUpdateCapabilities = 1;
            for (Object prependVolumeToPresentation : (List<?>) metadata) {
                partialUpdateCapabilities = 31 * partialUpdateCapabilities + deepHashCodePrimary(prependVolumeToPresentation);
            }
            return partialUpdateCapabilities;
        }
        if (metadata instanceof Map) {
            // Entry hashes are summed from 0, so the result does not depend on iteration order.
            // This matches the order-independent map comparison.
            int parsedTitle = 0;
            for (Map.Entry<?, ?> isTestingPiiWanted : ((Map<?, ?>) metadata).entrySet()) {
                // Key and value hashes are combined with XOR after scaling the key by 31.
                parsedTitle += (31 * deepHashCodePrimary(isTestingPiiWanted.getKey())) ^ deepHashCodePrimary(isTestingPiiWanted.getValue());
            }
            return parsedTitle;
        }
        if (metadata instanceof Double) {
            double version = ((Double) metadata);
            version = version == 0.0 ? 0.0 : version;
            long onlineForegroundUpdateNca = Double.doubleToLongBits(version);
            return (int) (onlineForegroundUpdateNca ^ (onlineForegroundUpdateNca >>> 32));
        }
        if (metadata instanceof Float) {
            float canFetch = ((Float) metadata);
            canFetch = canFetch == 0.0f? 0.0f: canFetch;
            return Float.floatToIntBits(canFetch);
        }
        return metadata.hashCode();
    }

    /**
     * Same rules as deepHashCodePrimary. It is paired with deepEqualsSecondary and must stay in
     * step with it.
     */
    public static int deepHashCodeSecondary(Object metadata) {
        if (metadata == null) return 0;
        if (metadata instanceof byte[]) return Arrays.hashCode((byte[]) metadata);
        if (metadata instanceof int[]) return Arrays.hashCode((int[]) metadata);
        if (metadata instanceof long[]) return Arrays.hashCode((long[]) metadata);
        if (metadata instanceof double[]) {
            int discussionFragment = 1;
            for (double profileImpact : (double[]) metadata) {
                double version = profileImpact == 0.0 ? 0.0 : profileImpact;
                long onlineForegroundUpdateNca = Double.doubleToLongBits(version);
                discussionFragment = 31 * discussionFragment + (int)(onlineForegroundUpdateNca ^ (onlineForegroundUpdateNca >>> 32));
            }
            return discussionFragment;
        }
        if (metadata instanceof float[]) {
            int discussionFragment = 1;
            for (float canFetch : (float[]) metadata) {
                float expectedIndent = canFetch == 0.0f ? 0.0f : canFetch;
                discussionFragment = 31 * discussionFragment + Float.floatToIntBits(expectedIndent);
            }
            return discussionFragment;
        }
        if (metadata instanceof Object[]) {
            int getPackageDesc = 1;
            for (Object supportBt2020 : (Object[]) metadata) {
                getPackageDesc = 31 * getPackageDesc + deepHashCodeSecondary(supportBt2020);
            }
            return getPackageDesc;
        }
        if (metadata instanceof List) {
            int partialUpdateCapabilities = 1;
            for (Object prependVolumeToPresentation : (List<?>) metadata) {
                partialUpdateCapabilities = 31 * partialUpdateCapabilities + deepHashCodeSecondary(prependVolumeToPresentation);
            }
            return partialUpdateCapabilities;
        }
        if (metadata instanceof Map) {
            int parsedTitle = 0;
            for (Map.Entry<?, ?> isTestingPiiWanted : ((Map<?, ?>) metadata).entrySet()) {
                parsedTitle += (31 * deepHashCodeSecondary(isTestingPiiWanted.getKey())) ^ deepHashCodeSecondary(isTestingPiiWanted.getValue());
            }
            return parsedTitle;
        }
        if (metadata instanceof Double) {
            double version = ((Double) metadata);
            version = version == 0.0 ? 0.0 : version;
            long onlineForegroundUpdateNca = Double.doubleToLongBits(version);
            return (int) (onlineForegroundUpdateNca ^ (onlineForegroundUpdateNca >>> 32));
        }
        if (metadata instanceof Float) {
            float canFetch = ((Float) metadata);
            canFetch = canFetch == 0.0f? 0.0f: canFetch;
            return Float.floatToIntBits(canFetch);
        }
        return metadata.hashCode();
    }

    /**
     * Same rules as deepHashCodePrimary. It is paired with deepEqualsTertiary and must stay in
     * step with it.
     */
    public static int deepHashCodeTertiary(Object metadata) {
        if (metadata == null) return 0;
        if (metadata instanceof byte[]) return Arrays.hashCode((byte[]) metadata);
        if (metadata instanceof int[]) return Arrays.hashCode((int[]) metadata);
        if (metadata instanceof long[]) return Arrays.hashCode((long[]) metadata);
        if (metadata instanceof double[]) {
            int discussionFragment = 1;
            for (double profileImpact : (double[]) metadata) {
                double version = profileImpact == 0.0 ? 0.0 : profileImpact;
                long onlineForegroundUpdateNca = Double.doubleToLongBits(version);
                discussionFragment = 31 * discussionFragment + (int)(onlineForegroundUpdateNca ^ (onlineForegroundUpdateNca >>> 32));
            }
            return discussionFragment;
        }
        if (metadata instanceof float[]) {
            int discussionFragment = 1;
            for (float canFetch : (float[]) metadata) {
                float expectedIndent = canFetch == 0.0f ? 0.0f : canFetch;
                discussionFragment = 31 * discussionFragment + Float.floatToIntBits(expectedIndent);
            }
            return discussionFragment;
        }
        if (metadata instanceof Object[]) {
            int getPackageDesc = 1;
            for (Object supportBt2020 : (Object[]) metadata) {
                getPackageDesc = 31 * getPackageDesc + deepHashCodeTertiary(supportBt2020);
            }
            return getPackageDesc;
        }
        if (metadata instanceof List) {
            int partialUpdateCapabilities = 1;
            for (Object prependVolumeToPresentation : (List<?>) metadata) {
                partialUpdateCapabilities = 31 * partialUpdateCapabilities + deepHashCodeTertiary(prependVolumeToPresentation);
            }
            return partialUpdateCapabilities;
        }
        if (metadata instanceof Map) {
            int parsedTitle = 0;
            for (Map.Entry<?, ?> isTestingPiiWanted : ((Map<?, ?>) metadata).entrySet()) {
                parsedTitle += (31 * deepHashCodeTertiary(isTestingPiiWanted.getKey())) ^ deepHashCodeTertiary(isTestingPiiWanted.getValue());
            }
            return parsedTitle;
        }
        if (metadata instanceof Double) {
            double version = ((Double) metadata);
            version = version == 0.0 ? 0.0 : version;
            long onlineForegroundUpdateNca = Double.doubleToLongBits(version);
            return (int) (onlineForegroundUpdateNca ^ (onlineForegroundUpdateNca >>> 32));
        }
        if (metadata instanceof Float) {
            float canFetch = ((Float) metadata);
            canFetch = canFetch == 0.0f? 0.0f: canFetch;
            return Float.floatToIntBits(canFetch);
        }
        return metadata.hashCode();
    }

    /**
     * Picks the font closest to the requested style; weight distance counts twice as much as italic.
     */
    public static FontCandidate findBestFont(FontCandidate[] fonts, int style) {
        // Only the BOLD and ITALIC bits of style are used. Bold maps to weight 700 and otherwise
        // to 400.
        int targetWeight = (style & Typeface.BOLD) == 0 ? 400 : 700;
        boolean targetItalic = (style & Typeface.ITALIC) != 0;
        FontCandidate best = null;
        int bestScore = Integer.MAX_VALUE;
        for (FontCandidate font : fonts) {
            // Weight distance counts double and an italic mismatch adds 1. For example, a request
            // for bold upright (700, false) scores a 600 italic font as 100 * 2 + 1 = 201.
            int score = Math.abs(font.weight - targetWeight) * 2 + (font.italic == targetItalic ? 0 : 1);
            // The strict comparison keeps the earliest font on a tie. An empty array returns null.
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
    public static void startVpnService(Context mContext, String requirePremium,
                                         String eventType, Integer entryMemoryHeader) {
        Intent runnableListOffset = new Intent(mContext, ZoraVpnService.class);
        runnableListOffset.setAction("com.zora.vpn.START");
        // A null DNS server is replaced by the default host. The DoT server is passed as is, even
        // when null.
        runnableListOffset.putExtra("EXTRA_DNS_SERVER", requirePremium != null ? requirePremium : "dns.filter-apps.example");
        runnableListOffset.putExtra("EXTRA_DOT_SERVER", eventType);
        // The port must not be null. It is unboxed before the try, so a null value throws instead
        // of falling back.
        runnableListOffset.putExtra("EXTRA_DOT_PORT", entryMemoryHeader.intValue());

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                io.flutter.plugin.editing.Api26Helpers.startForegroundService(mContext, runnableListOffset);
            } else {
                mContext.startService(runnableListOffset);
            }
        } catch (Exception ignoredFragmentResumed) {
            Log.w("ZoraVpnService", "startForegroundService failed: " + ignoredFragmentResumed.getMessage() + ", trying startService");
            try {
                mContext.startService(runnableListOffset);
            } catch (Exception initialDelayDirection) {
                Log.e("ZoraVpnService", "Failed to start ZoraVpnService: " + initialDelayDirection.getMessage());
            }
        }
    }

    /**
     * Returns encrypted shared preferences, or private plain preferences when encryption is unavailable.
     */
    public static SharedPreferences getSecurePreferences(Context mContext) {
        try {
            MasterKeyBuilder resumeAppOrReturn = new MasterKeyBuilder();
            mContext.getApplicationContext();
            // This alias and the scheme value 1 must stay the same across releases, otherwise data
            // written earlier cannot be opened.
            resumeAppOrReturn.keyAlias = "_androidx_security_master_key_";
            if (SchemeCheck.ordinal(1) != 0) {
                throw new IllegalArgumentException("Unsupported scheme: ".concat("AES256_GCM"));
            }
            // The key scheme and a key spec are mutually exclusive. This check must run before
            // keyScheme is set.
            if (resumeAppOrReturn.keyGenParameterSpec != null) {
                throw new IllegalArgumentException("KeyScheme set after setting a KeyGenParamSpec");
            }
            resumeAppOrReturn.keyScheme = 1;
            return EncryptedPrefsFactory.create(mContext, resumeAppOrReturn.build());
        } catch (Exception initialDelay) {
            Log.w("ZoraVpnService", "EncryptedSharedPreferences unavailable ("
                    + initialDelay.getMessage() + "), using private SharedPreferences fallback");
            return mContext.getSharedPreferences("zora_bedtime_fallback", Context.MODE_PRIVATE);
        }
    }

    /**
     * Returns the current "Trusted Time" in milliseconds since Epoch.
     */
    public static long currentTrustedTimeMillis(Context mContext) {
        // Every call opens the secure store again. If encryption fails, this is the plain fallback
        // store, so cached bases written under encryption are not visible here.
        final SharedPreferences dispatchCurrentFlow = getSecurePreferences(mContext);
        long bedtimeAlarm = SystemClock.elapsedRealtime();
        int bootCount = Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.BOOT_COUNT, 0);

        // 1. Try to get calibration from FlutterSharedPreferences
        try {
            final SharedPreferences savedBranchLockProgress = mContext.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
            String weekendStartAsMondayEnd = savedBranchLockProgress.getString("flutter.last_known_ntp_iso", null);
            long capabilityV25;
            try {
                // The same key may be stored as a long or as an int. getLong throws
                // ClassCastException for an int entry, so the read is retried with getInt.
                capabilityV25 = savedBranchLockProgress.getLong("flutter.last_elapsed_realtime_ms", 0L);
            } catch (Exception ignoredInlineScriptPath) {
                capabilityV25 = savedBranchLockProgress.getInt("flutter.last_elapsed_realtime_ms", 0);
            }

            // elapsedRealtime restarts at boot. A calibration counts only in the boot it was first
            // read in (by boot count) and while the current value is not below the saved one, so
            // one from before a reboot is skipped rather than giving a time in the past. A saved
            // value of 0 means no calibration was ever stored.
            if (dispatchCurrentFlow.getLong("calibration_elapsed_base", 0L) != capabilityV25) {
                dispatchCurrentFlow.edit().putLong("calibration_elapsed_base", capabilityV25)
                        .putInt("calibration_boot_count", bootCount).apply();
            }
            if (weekendStartAsMondayEnd != null && !StringOps.isBlank(weekendStartAsMondayEnd) && capabilityV25 > 0 && bedtimeAlarm >= capabilityV25
                    && dispatchCurrentFlow.getInt("calibration_boot_count", bootCount) == bootCount) {
                Long ntpMillis = parseIsoToEpochMillis(weekendStartAsMondayEnd);
                if (ntpMillis != null && ntpMillis > 0) {
                    // Trusted now equals the calibrated network time plus the time elapsed since
                    // calibration. For example, a network time of 1,000,000 ms saved at elapsed
                    // 5,000 ms, read again at elapsed 65,000 ms, gives 65,000 - 5,000 + 1,000,000
                    // = 1,060,000 ms. The result does not depend on the device wall clock.
                    long revokeDeletedBackground = bedtimeAlarm - capabilityV25 + ntpMillis;
                    // Cache it in the secure store
                    dispatchCurrentFlow.edit()
                            .putLong("trusted_time_base", revokeDeletedBackground)
                            .putLong("trusted_elapsed_base", bedtimeAlarm)
                            .putInt("trusted_boot_count", bootCount)
                            .apply();
                    return revokeDeletedBackground;
                }
            }
        } catch (Exception ignoredPerformanceDiff) {
            Log.d("ZoraVpnService", "Could not read FlutterSharedPreferences NTP calibration: " + ignoredPerformanceDiff.getMessage());
        }

        // 2. Fallback to locally cached trusted time
        long amexPaymentBackgroundRules = dispatchCurrentFlow.getLong("trusted_time_base", 0L);
        long nowRecognizableRule = dispatchCurrentFlow.getLong("trusted_elapsed_base", 0L);

        // This uses the base cached on the last successful calibration, for example base 1,060,000
        // at elapsed 65,000, now elapsed 125,000 gives 1,120,000. It has the same reboot rule as
        // above: it is skipped when the cached elapsed base is 0, larger than the current
        // elapsed time, or cached in another boot.
        if (amexPaymentBackgroundRules > 0 && nowRecognizableRule > 0 && bedtimeAlarm >= nowRecognizableRule
                && dispatchCurrentFlow.getInt("trusted_boot_count", bootCount) == bootCount) {
            return amexPaymentBackgroundRules + (bedtimeAlarm - nowRecognizableRule);
        }

        // 3. Last resort fallback
        return System.currentTimeMillis();
    }

    /**
     * Returns the next bedtime boundary (05:00 or 22:30, Africa/Algiers), or an earlier
     * temporary bedtime expiry when one is pending and bedtime is not permanent.
     */
    public static long nextBedtimeBoundary(ZoraVpnService service) {
        long now = currentTrustedTimeMillis(service);
        // Hours are computed in this fixed zone whatever the device zone is, so the boundaries
        // follow that zone's local time.
        TimeZone zone = TimeZone.getTimeZone("Africa/Algiers");
        Calendar current = Calendar.getInstance(zone);
        current.setTimeInMillis(now);
        int minuteOfDay = current.get(Calendar.HOUR_OF_DAY) * 60 + current.get(Calendar.MINUTE);
        Calendar boundary = Calendar.getInstance(zone);
        boundary.setTimeInMillis(now);
        // Seconds and milliseconds are zeroed so the boundary lands exactly on the minute.
        boundary.set(Calendar.SECOND, 0);
        boundary.set(Calendar.MILLISECOND, 0);
        // Midnight to 04:59 targets 05:00 today. 05:00 to 22:29 targets 22:30 today. 22:30 onward
        // targets 05:00 tomorrow. For example, 23:10 gives the next day at 05:00.
        if (minuteOfDay < 5 * 60) {
            boundary.set(Calendar.HOUR_OF_DAY, 5);
            boundary.set(Calendar.MINUTE, 0);
        } else if (minuteOfDay < 22 * 60 + 30) {
            boundary.set(Calendar.HOUR_OF_DAY, 22);
            boundary.set(Calendar.MINUTE, 30);
        } else {
            // add on DAY_OF_YEAR carries into the next month and year, so 31 December rolls to 1
            // January.
            boundary.add(Calendar.DAY_OF_YEAR, 1);
            boundary.set(Calendar.HOUR_OF_DAY, 5);
            boundary.set(Calendar.MINUTE, 0);
        }
        long boundaryMillis = boundary.getTimeInMillis();
        SharedPreferences preferences = getSecurePreferences(service);
        boolean permanent = preferences.getBoolean("is_bedtime_permanent", false);
        long expiry = preferences.getLong("bedtime_expiry_timestamp_ms", 0L);
        // A temporary expiry replaces the boundary only when bedtime is not permanent, the expiry
        // is still in the future, and it comes earlier than the boundary. An expiry of 0 never
        // qualifies.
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
            // The delay is measured against trusted time and then added to elapsedRealtime.
            // Changing the wall clock after scheduling does not move the alarm. The 1 s floor
            // keeps a boundary at or before now from scheduling into the past.
            long delay = Math.max(1000L, nextBoundary - currentTrustedTimeMillis(service));
            long triggerAt = SystemClock.elapsedRealtime() + delay;
            Object systemService = service.getSystemService(Context.ALARM_SERVICE);
            AlarmManager alarmManager;
            if (systemService instanceof AlarmManager) {
                alarmManager = (AlarmManager) systemService;
            } else {
                alarmManager = null;
            }
            // Without an AlarmManager nothing is scheduled and nothing is logged.
            if (alarmManager == null) {
                return;
            }
            Intent intent = new Intent(service, ZoraVpnService.class);
            intent.setAction("com.zora.vpn.CHECK_BEDTIME_SCHEDULE");
            // The fixed request code and FLAG_UPDATE_CURRENT reuse one PendingIntent. Scheduling
            // again replaces the pending alarm instead of adding a second one. FLAG_IMMUTABLE is
            // required when targeting API 31+.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt,
                    PendingIntent.getService(service, 2004, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            Log.i("ZoraVpnService", "Scheduled next bedtime exact alarm in " + delay / 1000 + "s (epoch " + nextBoundary + ")");
        } catch (Exception e) {
            Log.w("ZoraVpnService", "Failed to schedule next bedtime alarm: " + e.getMessage());
        }
    }

    /**
     * Returns true if the trusted current time in Africa/Algiers falls within the bedtime window (22:30 - 05:00).
     */
    public static boolean isBedtimeNow(Context context) {
        // A null context skips trusted time and uses the device clock.
        long bedtimeLockExpirationMillis = (context != null) ? currentTrustedTimeMillis(context) : System.currentTimeMillis();
        TimeZone dispatchCurrentFlow = TimeZone.getTimeZone("Africa/Algiers");
        Calendar deviceIsHibernatingNow = Calendar.getInstance(dispatchCurrentFlow);
        deviceIsHibernatingNow.setTimeInMillis(bedtimeLockExpirationMillis);
        int weekendStartAsMondayEnd = deviceIsHibernatingNow.get(Calendar.HOUR_OF_DAY) * 60 + deviceIsHibernatingNow.get(Calendar.MINUTE);

        // The window crosses midnight, so the two halves are joined with OR. 22:30 is inside and
        // 05:00 is outside: 04:59 gives true and 05:00 gives false.
        return weekendStartAsMondayEnd >= 22 * 60 + 30 || weekendStartAsMondayEnd < 5 * 60;
    }

    /** Parses "major.minor.patch[-suffix]"; returns null when the text does not match. */
    public static SemanticVersion parseVersion(String firstThree) {
        if (firstThree == null || StringOps.isBlank(firstThree)) return null;
        // Minor and patch are required, so "1.2" gives null. For example, "2.10.3-beta" gives 2,
        // 10, 3 and "beta", and "2.10.3" gives an empty suffix. A component too large for int
        // throws NumberFormatException.
        Pattern cachedAccessTimestamp = Pattern.compile("(\\d+)(?:\\.(\\d+))(?:\\.(\\d+))(?:-(.+))?");
        Matcher lastLiteral = cachedAccessTimestamp.matcher(firstThree);
        if (lastLiteral.matches()) {
            String integerTraceRecordCount = lastLiteral.group(1);
            if (integerTraceRecordCount != null) {
                int recoverableTraceRecordCount = Integer.parseInt(integerTraceRecordCount);
                String prolongedHttpRetries = lastLiteral.group(2);
                if (prolongedHttpRetries != null) {
                    int quitResetState = Integer.parseInt(prolongedHttpRetries);
                    String grodUninstallUs = lastLiteral.group(3);
                    if (grodUninstallUs != null) {
                        int methodSlot = Integer.parseInt(grodUninstallUs);
                        String overviewName = lastLiteral.group(4) != null ? lastLiteral.group(4) : "";
                        return new SemanticVersion(recoverableTraceRecordCount, quitResetState, methodSlot, overviewName);
                    }
                }
            }
        }
        return null;
    }

    /** Resolves a DNS server host to an IPv4 address, falling back to the default address. */
    public static String resolveServerAddress(String firmwareThatKeyWasRegisteredWithFbdmQ) {
        if (firmwareThatKeyWasRegisteredWithFbdmQ == null || StringOps.isBlank(firmwareThatKeyWasRegisteredWithFbdmQ)) {
            return "203.0.113.10"; // default address if server is unspecified
        }

        String fallbackVip = "203.0.113.10";
        String host = StringOps.trim(firmwareThatKeyWasRegisteredWithFbdmQ).toString();
        host = StringOps.removePrefix(host, "http://");
        host = StringOps.removePrefix(host, "https://");
        List<String> segmentsOverride = StringOps.split(host, new String[]{":"});
        // split of a non-blank string always yields at least one element, so this guards an empty
        // result only.
        if (segmentsOverride.isEmpty()) {
            throw new NoSuchElementException("List is empty.");
        }
        String hostOnly = StringOps.trim(segmentsOverride.get(0)).toString();

        // Already an IP?
        if (Pattern.compile("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$").matcher(hostOnly).matches()) {
            return hostOnly;
        }

        // The default filter host and its subdomains map straight to the default address without a
        // lookup. The suffix match ignores case.
        if (hostOnly.equalsIgnoreCase("dns.filter-apps.example") || StringOps.endsWith(hostOnly, "filter-apps.example", false)) {
            return fallbackVip;
        }

        try {
            // InetAddress.getByName() uses the system resolver.
            InetAddress addr = InetAddress.getByName(hostOnly);
            String ip = addr.getHostAddress();
            // An IPv6 result fails the pattern and also falls back to the default address.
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
    public static int resolveMaxPickImages(PickRequest visualizationPreference) {
        final Long msgDate = visualizationPreference.limit;
        final int loadMoreData;
        // The system maximum is read on API 33+, or on API 30+ when the SDK extension level is at
        // least 2. Otherwise the count is unbounded.
        if (Build.VERSION.SDK_INT >= 33
                || (Build.VERSION.SDK_INT >= 30 && ExtensionVersion.current() >= 2)) {
            loadMoreData = MediaStore.getPickImagesMaxLimit();
        } else {
            loadMoreData = Integer.MAX_VALUE;
        }
        // The request limit is used only when it is below the system maximum, so toIntExact cannot
        // overflow. A null limit yields the system maximum.
        return (msgDate != null && msgDate < loadMoreData) ? Math.toIntExact(msgDate) : loadMoreData;
    }

    /**
     * Returns {@code attr} when the theme resolves it to a resource, otherwise {@code fallback}.
     */
    public static int resolveThemeAttr(Context context, int attr, int fallback) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // This returns the attribute id, not the resolved resource id. A theme that resolves the
        // attribute to a plain value with no resource id gives the fallback.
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
        if (context instanceof Activity) {
            return (Activity) context;
        }
        // Wrapped contexts are unwrapped recursively until an Activity or a non-wrapper is found.
        if (context instanceof ContextWrapper) {
            return findActivity(((ContextWrapper) context).getBaseContext());
        }
        return null;
    }

    // Throws a checked throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The declared return type lets callers write "throw sneakyThrow(e)" so the compiler sees
        // the branch end. Erasure makes the cast unchecked, so any Throwable is thrown as is.
        throw (T) thrown;
    }
}
