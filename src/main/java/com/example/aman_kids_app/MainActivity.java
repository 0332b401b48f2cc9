/*
 * Registers a VpnMethodHandler on the Flutter method channel at creation and completes VPN consent
 * in onActivityResult. The handler parks the pending result and, for a start, the DNS host, domain
 * and port in the fields here; onActivityResult reads and clears them. Only one consent request
 * can be pending at a time, since a second would overwrite the fields.
 */
package com.example.aman_kids_app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.channel.VpnMethodHandler;
import app.support.TypefaceCompatBase;

import engine.EngineBinding;

import io.flutter.plugin.common.MethodChannel;

/**
 * The program's start: answers the Flutter UI's method calls through VpnMethodHandler and finishes
 * the VPN consent requests that the handler parks here.
 */
public class MainActivity extends Activity {

    /**
     * Channel name the Dart side must use exactly for its calls to arrive here.
     */
    public static final String CHANNEL = "com.zora.vpn/methods";

    public final EngineBinding engine = new EngineBinding();

    public MethodChannel.Result pendingCallback;
    public String pendingDnsHost;
    public String pendingDnsDomain;
    public int pendingDnsPort;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kind 2 selects the handler's method-call dispatch; it receives this activity so it can
        // park requests in its fields.
        new MethodChannel(engine, CHANNEL).setMethodCallHandler(new VpnMethodHandler(this, 2)::invoke);
    }

    /**
     * Request 2001 is the VPN consent screen. On consent a parked start goes ahead with the parked
     * DNS settings; the parked result is answered either way, and everything parked is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 2001) {
            return;
        }
        boolean granted = resultCode == RESULT_OK;
        // A consent answer with no parked host only reports the result and starts nothing.
        if (granted && pendingDnsHost != null) {
            TypefaceCompatBase.startVpnService(this, pendingDnsHost, pendingDnsDomain, pendingDnsPort);
        }
        // The fields are cleared before replying, so each parked result is answered at most once
        // and nothing carries into the next request.
        MethodChannel.Result callback = pendingCallback;
        pendingCallback = null;
        pendingDnsHost = null;
        pendingDnsDomain = null;
        pendingDnsPort = 0;
        if (callback != null) {
            callback.success(granted);
        }
    }
}
