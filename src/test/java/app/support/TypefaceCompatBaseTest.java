/*
 * Robolectric tests for the static helpers of TypefaceCompatBase, each calling a helper directly
 * and checking its return value or the state it leaves in an Android shadow. They cover value
 * helpers (time and version parsing, JSON conversion, deep equality and hashing), window and
 * display helpers, context helpers, coroutine plumbing and the service start path. The class-wide
 * qualifiers fix a 360x640 dp screen at xhdpi, which the display-metrics numbers depend on. Each
 * test builds its own activities, scopes or wrappers, so no test relies on state left by another.
 */
package app.support;

import static app.support.TypefaceCompatBase.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.display.DisplayManagerGlobal;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.DisplayAdjustments;
import android.view.DisplayInfo;
import android.view.RoundedCorner;
import android.view.RoundedCorners;
import android.view.Window;

import adapters.CallbackAdapter;

import app.channel.VpnMethodHandlerTest;

import com.example.aman_kids_app.ZoraVpnService;

import engine.EngineBinding;

import imagepicker.PickRequest;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.ToIntFunction;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.JobKt;
import kotlinx.coroutines.internal.ScopeCoroutine;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPhoneWindow;

import version.SemanticVersion;

import view.RoundedCornerInfo;

/**
 * The value, window and service helpers of TypefaceCompatBase.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TypefaceCompatBaseTest {
    /**
     * The Robolectric application for this test; the runner makes a fresh one for each test
     * method, so shared preferences and started-service queues start empty.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Rethrows any Throwable without declaring it: the unchecked cast to T is erased, so lambdas
     * whose functional type has no throws clause can throw checked exceptions. The Object return
     * type lets a call stand as a lambda's result expression.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> Object sneaky(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Each call returns a new, independent scope with an empty context, so completing or
     * cancelling one never affects another.
     */
    private static ScopeCoroutine<Object> scope() {
        return VpnMethodHandlerTest.scope(EmptyCoroutineContext.INSTANCE);
    }

    @Test
    public void parseIsoToEpochMillisNeedsAnOffset() {
        // The two strings name the same instant, one at +01:00 and one in UTC, so the helper must
        // apply the offset rather than read the wall time.
        assertEquals(Long.valueOf(1780351200000L), parseIsoToEpochMillis("2026-06-01T23:00:00+01:00"));
        assertEquals(Long.valueOf(1780351200000L), parseIsoToEpochMillis("2026-06-01T22:00:00Z"));
        // A local time with no offset gives null instead of a guessed zone.
        assertNull(parseIsoToEpochMillis("2026-06-01T23:00:00"));
        // Blank and null input give null rather than throwing.
        assertNull(parseIsoToEpochMillis(" "));
        assertNull(parseIsoToEpochMillis(null));
    }

    @Test
    public void parseVersionNeedsThreeComponents() {
        // Text after the hyphen becomes the suffix; the three numbers are parsed as ints.
        SemanticVersion v = parseVersion("2.10.3-beta");
        assertEquals(List.of(2, 10, 3, "beta"), List.of(v.major, v.minor, v.patch, v.suffix));
        // With no hyphen the suffix is the empty string, not null.
        assertEquals("", parseVersion("2.10.3").suffix);
        // Fewer than three components, or a leading letter, give null.
        assertNull(parseVersion("1.2"));
        assertNull(parseVersion("v1.2.3"));
        assertNull(parseVersion(" "));
        assertNull(parseVersion(null));
        // A component too large for an int is not turned into null: the NumberFormatException from
        // parsing reaches the caller.
        assertThrows(NumberFormatException.class, () -> parseVersion("99999999999.0.0"));
    }

    @Test
    public void resolveServerAddressKeepsIpsAndFallsBackForFilterHostAndFailures() {
        // Surrounding spaces, the scheme and the port are stripped, and an IP literal comes back
        // unchanged.
        assertEquals("10.1.2.3", resolveServerAddress(" https://10.1.2.3:853 "));
        // A resolvable name comes back as its resolved address; localhost gives the loopback
        // address.
        assertEquals("127.0.0.1", resolveServerAddress("http://localhost:8853"));
        // The filter host in any letter case, any of its subdomains, an unresolvable name, blank
        // and null all give the same fixed fallback address.
        for (String host : new String[] {"DNS.Filter-Apps.example", "kids.dns.filter-apps.example",
                "nothing.invalid", " ", null}) {
            assertEquals("203.0.113.10", resolveServerAddress(host));
        }
    }

    @Test
    public void toJsonValueConvertsNestedValues() throws Exception {
        // An existing JSONArray is passed through as the same instance, not copied.
        JSONArray array = new JSONArray();
        assertSame(array, toJsonValue(array));
        assertSame(JSONObject.NULL, toJsonValue(null));
        // A LinkedHashMap keeps insertion order, so the expected JSON text below has a fixed key
        // order.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("a", List.of(1, "x", true));
        // Primitive arrays become JSON arrays like lists do.
        map.put("b", new long[] {2});
        map.put("c", null);
        // A BigDecimal is written as its string, so the trailing zero in "1.50" survives.
        map.put("d", new BigDecimal("1.50"));
        assertEquals("{\"a\":[1,\"x\",true],\"b\":[2],\"c\":null,\"d\":\"1.50\"}", toJsonValue(map).toString());
        // A map with a non-string key converts to null as a whole, as does an unsupported object
        // such as a PickRequest.
        assertNull(toJsonValue(Map.of(1, "x")));
        assertNull(toJsonValue(new PickRequest(1L)));
    }

    @Test
    public void deepEqualsAndDeepHashCodeAgreeInEveryFamily() {
        // The three equality families are paired index by index with their hash families; each
        // pair must agree, since equal values need equal hashes.
        List<BiPredicate<Object, Object>> equal = List.of(TypefaceCompatBase::deepEqualsPrimary,
                TypefaceCompatBase::deepEqualsSecondary, TypefaceCompatBase::deepEqualsTertiary);
        List<ToIntFunction<Object>> hash = List.of(TypefaceCompatBase::deepHashCodePrimary,
                TypefaceCompatBase::deepHashCodeSecondary, TypefaceCompatBase::deepHashCodeTertiary);
        // The two maps hold the same entries in opposite order, and their int[] keys are different
        // array objects, so map equality must compare keys by content, not by identity or order.
        Map<Object, Object> m1 = new LinkedHashMap<>();
        m1.put(new int[] {1}, -0.0);
        m1.put("k", List.of(Float.NaN));
        Map<Object, Object> m2 = new LinkedHashMap<>();
        m2.put("k", List.of(Float.NaN));
        m2.put(new int[] {1}, 0.0);
        // a and b differ only in the sign of zeros and hold NaN in the same places: every family
        // treats NaN as equal to NaN and -0.0 as equal to 0.0, boxed or in float and double
        // arrays.
        Object a = new Object[] {Double.NaN, -0.0f, new double[] {-0.0, Double.NaN},
                new float[] {Float.NaN, -0.0f}, new byte[] {1}, new long[] {2}, m1};
        Object b = new Object[] {Double.NaN, 0.0f, new double[] {0.0, Double.NaN},
                new float[] {Float.NaN, 0.0f}, new byte[] {1}, new long[] {2}, m2};
        for (int i = 0; i < 3; i++) {
            BiPredicate<Object, Object> eq = equal.get(i);
            assertTrue(eq.test(a, b));
            assertEquals(hash.get(i).applyAsInt(a), hash.get(i).applyAsInt(b));
            // Null hashes to 0 in every family.
            assertEquals(0, hash.get(i).applyAsInt(null));
            // Values of different boxed types are unequal even with the same number, and null
            // never equals a non-null value.
            assertFalse(eq.test(1, 1L));
            assertFalse(eq.test(null, 0));
            // Arrays of different element types are unequal even with the same contents.
            assertFalse(eq.test(new int[] {1}, new long[] {1}));
            // List order matters, and arrays of different length are unequal.
            assertFalse(eq.test(List.of(1, 2), List.of(2, 1)));
            assertFalse(eq.test(new double[] {1}, new double[] {1, 2}));
            // Maps differ on an equal key with a different value as well as on a different key.
            assertFalse(eq.test(Map.of("k", 1.0), Map.of("k", 2.0)));
            assertFalse(eq.test(Map.of("k", 1.0), Map.of("j", 1.0)));
        }
    }

    @Test
    public void typeIndexAndCheckFiniteRejectBadValues() {
        // A single-bit value 1 << i maps to i, for bits 0 to 9.
        for (int i = 0; i < 10; i++) {
            assertEquals(i, typeIndex(1 << i));
        }
        // Zero, a value with two bits set, and bit 10 all throw IllegalArgumentException.
        for (int bad : new int[] {0, 3, 1024}) {
            assertThrows(IllegalArgumentException.class, () -> typeIndex(bad));
        }
        // A finite value, negative included, passes without effect.
        checkFinite("x", -1.5f);
        // The message is the given name followed by "must not be NaN", or "must not be infinite"
        // for either infinity.
        assertEquals("x must not be NaN",
                assertThrows(IllegalArgumentException.class, () -> checkFinite("x", Float.NaN)).getMessage());
        assertEquals("x must not be infinite", assertThrows(IllegalArgumentException.class,
                () -> checkFinite("x", Float.NEGATIVE_INFINITY)).getMessage());
    }

    @Test
    public void checkReflectionAvailableLogsFalseAndMissingClassesOrMethods() {
        // The supplier's boolean is returned as is.
        assertTrue(checkReflectionAvailable("ok", () -> true));
        assertFalse(checkReflectionAvailable("off", () -> false));
        // ClassNotFoundException and NoSuchMethodException become false; any other exception, such
        // as the IllegalStateException below, reaches the caller.
        assertFalse(checkReflectionAvailable("cls", () -> sneaky(new ClassNotFoundException())));
        assertFalse(checkReflectionAvailable("m", () -> sneaky(new NoSuchMethodException())));
        assertThrows(IllegalStateException.class,
                () -> checkReflectionAvailable("x", () -> {
                    throw new IllegalStateException();
                }));
        // Logs under the ReflectionGuard tag, in call order: a false result logs the bare label, a
        // caught exception logs its kind before the label, and true results log nothing.
        List<String> logged = new ArrayList<>();
        ShadowLog.getLogsForTag("ReflectionGuard").forEach(l -> logged.add(l.msg));
        assertEquals(List.of("off", "ClassNotFound: cls", "NoSuchMethod: m"), logged);
    }

    @Test
    public void setLightStatusBarsSetsDecorFitsSystemWindows() {
        // A real activity window is needed so that its ShadowPhoneWindow records the decor-fits
        // flag.
        Window window = Robolectric.buildActivity(Activity.class).setup().get().getWindow();
        ShadowPhoneWindow shadow = Shadow.extract(window);
        // The boolean given is what ends up as decorFitsSystemWindows, false then true.
        setLightStatusBars(window, false);
        assertFalse(shadow.getDecorFitsSystemWindows());
        setLightStatusBars(window, true);
        assertTrue(shadow.getDecorFitsSystemWindows());
    }

    @Test
    public void getRoundedCornerInfoMapsPlatformPositions() {
        // The default Robolectric display has no rounded corners, so the helper returns null.
        assertNull(getRoundedCornerInfo(ShadowDisplay.getDefaultDisplay(), RoundedCorner.POSITION_TOP_LEFT));
        DisplayInfo info = new DisplayInfo();
        // Four corners with distinct radii and centers, so each result can be traced back to the
        // corner it came from.
        info.roundedCorners = new RoundedCorners(new RoundedCorner[] {new RoundedCorner(0, 5, 1, 2),
                new RoundedCorner(7, 6, 3, 4), new RoundedCorner(2, 7, 5, 6), new RoundedCorner(3, 8, 7, 8)});
        Display display = new Display(DisplayManagerGlobal.getInstance(), 99, info, (DisplayAdjustments) null);
        // Query 0 returns the first corner as position 0; query 2 returns the third corner's
        // radius and center labelled 3, and query 3 the fourth's labelled 2, so the two bottom
        // positions swap, e.g. query 2 gives {3, 7, 5, 6}.
        int[][] expected = {{0, 5, 1, 2}, null, {3, 7, 5, 6}, {2, 8, 7, 8}};
        for (int p : new int[] {0, 2, 3}) {
            RoundedCornerInfo c = getRoundedCornerInfo(display, p);
            assertArrayEquals(expected[p], new int[] {c.position, c.radius, c.center.x, c.center.y});
        }
        // Position 1 throws IllegalArgumentException instead of returning null.
        assertThrows(IllegalArgumentException.class, () -> getRoundedCornerInfo(display, 1));
    }

    @Test
    public void pushDisplayMetricsSendsActivitySizeAndGivenContextDensity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EngineBinding engine = new EngineBinding();
        // With the bare application context the engine's display id stays at -1.
        pushDisplayMetrics(app, engine);
        assertEquals(-1, engine.jni.displayId);
        // A copy of the activity's configuration at 480 dpi, so density can differ from the
        // activity's own.
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.densityDpi = 480;
        Resources dense = activity.createConfigurationContext(config).getResources();
        // The wrapper overrides only getResources, so the size comes from the activity while
        // density comes from the given context's resources.
        pushDisplayMetrics(new ContextWrapper(activity) {
            public Resources getResources() { return dense; }
        }, engine);
        assertEquals(0, engine.jni.displayId);
        // 360 x 640 dp at xhdpi (2x) gives 720 x 1280 px; the density is 480 / 160 = 3.
        assertEquals(720f, engine.jni.width, 0f);
        assertEquals(1280f, engine.jni.height, 0f);
        assertEquals(3f, engine.jni.density, 0f);
    }

    @Test
    public void resolveThemeAttrNeedsAResourceAndFindActivityUnwraps() {
        Context themed = new ContextThemeWrapper(app, android.R.style.Theme_Material_Light);
        int attr = android.R.attr.textColorPrimary;
        // An attribute that resolves to a resource in the theme yields a non-fallback result, here
        // equal to the attribute id.
        assertEquals(attr, resolveThemeAttr(themed, attr, -1));
        // windowIsFloating holds a plain boolean rather than a resource, so the fallback -1 is
        // returned.
        assertEquals(-1, resolveThemeAttr(themed, android.R.attr.windowIsFloating, -1));
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // Unwraps nested ContextWrapper and ContextThemeWrapper layers down to the activity
        // itself.
        assertSame(activity, findActivity(new ContextWrapper(new ContextThemeWrapper(activity, 0))));
        // A chain ending at the application yields null, as does null.
        assertNull(findActivity(themed));
        assertNull(findActivity(null));
    }

    @Test
    public void resolveMaxPickImagesCapsTheLimitBySystemMaximum() {
        // A limit below the cap is returned as is; a larger or missing limit gives 100.
        assertEquals(5, resolveMaxPickImages(new PickRequest(5L)));
        assertEquals(100, resolveMaxPickImages(new PickRequest(1000L)));
        assertEquals(100, resolveMaxPickImages(new PickRequest(null)));
    }

    @Test
    public void bindListenerDeliversResultsToTheCallback() {
        List<Object> results = new ArrayList<>();
        CallbackAdapter[] registered = new CallbackAdapter[1];
        // The registrar receives the adapter; calling its onResult must forward the value to the
        // callback unchanged.
        bindListener(adapter -> registered[0] = adapter, results::add);
        registered[0].onResult("picked");
        assertEquals(List.of("picked"), results);
    }

    @Test
    public void runCoroutineBlockCompletesFailsOrStaysSuspended() {
        ScopeCoroutine<Object> parent = scope();
        ScopeCoroutine<Object> scope = scope();
        // The block receives the second scope first and the parent second; any other order yields
        // "swapped". The result is returned and the parent completes.
        assertEquals("v", runCoroutineBlock(parent, scope, (f, s) -> f == scope && s == parent ? "v" : "swapped"));
        assertTrue(parent.isCompleted());

        Exception boom = new Exception("boom");
        ScopeCoroutine<Object> failing = scope();
        // A checked exception from the block reaches the caller as the same instance, and the
        // first scope is cancelled with it as cause.
        assertSame(boom, assertThrows(Exception.class, () -> runCoroutineBlock(failing, scope, (f, s) -> sneaky(boom))));
        assertSame(boom, failing.getCancellationException().getCause());

        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        ScopeCoroutine<Object> untouched = scope();
        // A suspended marker from the block is returned unchanged and the scope stays active.
        assertSame(suspended, runCoroutineBlock(untouched, scope, (f, s) -> suspended));
        assertTrue(untouched.isActive());
        ScopeCoroutine<Object> pending = scope();
        // Creates a child job of pending, which cannot complete while the child is open; even a
        // plain result then comes back as the suspended marker.
        JobKt.Job(pending);
        assertSame(suspended, runCoroutineBlock(pending, scope, (f, s) -> "v"));
        assertFalse(pending.isCompleted());
    }

    @Test
    public void getSecurePreferencesFallsBackToPlainStoreWithoutKeystore() {
        // Robolectric has no Android keystore, so the helper returns the plain private preferences
        // file, the same instance as a direct lookup.
        assertSame(app.getSharedPreferences("zora_bedtime_fallback", Context.MODE_PRIVATE),
                getSecurePreferences(app));
    }

    @Test
    public void startVpnServiceSendsStartIntentAndFallsBackToStartService() {
        // A null DNS server is replaced by a default host; the DoT server and port are copied into
        // the start intent.
        startVpnService(app, null, "dot.example", 853);
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, ZoraVpnService.class), intent.getComponent());
        assertEquals("com.zora.vpn.START", intent.getAction());
        assertEquals("dns.filter-apps.example", intent.getStringExtra("EXTRA_DNS_SERVER"));
        assertEquals("dot.example", intent.getStringExtra("EXTRA_DOT_SERVER"));
        assertEquals(853, intent.getIntExtra("EXTRA_DOT_PORT", 0));

        // The wrapper's startForegroundService throws IllegalStateException; the helper then calls
        // startService, which still reaches the application's shadow.
        startVpnService(new ContextWrapper(app) {
            public ComponentName startForegroundService(Intent service) { throw new IllegalStateException(); }
        }, "10.1.2.3", null, 8853);
        intent = shadowOf(app).getNextStartedService();
        assertEquals("10.1.2.3", intent.getStringExtra("EXTRA_DNS_SERVER"));
        assertEquals(8853, intent.getIntExtra("EXTRA_DOT_PORT", 0));

        // A null port throws NullPointerException before any intent is started.
        assertThrows(NullPointerException.class, () -> startVpnService(app, "h", "d", null));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
