/*
 * Runs a network-environment check on Android and reports it as one result object. ﾒ() runs three
 * detectors: whether the active network lacks the NOT_VPN capability, whether any interface name
 * matches the ﾇ prefixes or ｋ exact names, and whether a system property holds a non-blank value.
 * It records reason code 30, 31 or 32 for each detector that fires, and the check passes only when
 * none did. It also gathers the operator name, a transport label and the interface names, which
 * buildMetaJson condenses into a JSON string. Each probe catches its own failures and falls back
 * to false, null, an empty list or a fixed string, so one failing call does not stop the others.
 */
package com.ironsource.adqualitysdk.sdk.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.telephony.TelephonyManager;

import com.ironsource.adqualitysdk.sdk.StringFog;
import com.safedk.android.internal.partials.IronSourceNetworkBridge;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.json.JSONObject;

public final class ufb82 implements u1d2e {

    // Interface name prefixes that count as a VPN-like interface
    public static final String[] ﾇ = {
            StringFog.decrypt("", ""),
            StringFog.decrypt("", ""),
            StringFog.decrypt("", "")
    };
    // Exact interface names that count as a VPN-like interface
    public static final String[] ｋ = {
            StringFog.decrypt("", ""),
            StringFog.decrypt("", "")
    };

    /**
     * Context used for every system-service lookup; it is final, so it stays the one passed to the
     * constructor.
     */
    public final Context ﾒ;

    public ufb82(final Context context) {
        this.ﾒ = context;
    }

    @Override
    public final String getName() {
        return StringFog.decrypt("", "");
    }

    @Override
    public final ufb55 ﾒ() {
        // Codes are added in the order the checks run, so with all three firing the list is [30,
        // 31, 32].
        final List<Integer> reasons = new ArrayList<Integer>();

        final boolean vpnActive = isActiveNetworkVpn();
        if (vpnActive) {
            reasons.add(Integer.valueOf(30));
        }

        final boolean vpnInterface = hasVpnLikeInterface();
        if (vpnInterface) {
            reasons.add(Integer.valueOf(31));
        }

        final boolean systemProxy = hasSystemProxy();
        if (systemProxy) {
            reasons.add(Integer.valueOf(32));
        }

        final String networkOperatorName = getNetworkOperatorName();
        final String transportType = getTransportType();
        getSimCountryIso();
        final List<String> interfaceNames = getNetworkInterfaceNames();

        // The first ufb55 argument is the negation of this, true only when the reason list is
        // empty.
        final boolean blocked = !reasons.isEmpty();
        // Only the VPN and proxy flags, the transport label, operator presence and the interface
        // count reach the JSON; the interface-name match result and the names themselves do not.
        final String reason = buildMetaJson(
                vpnActive,
                systemProxy,
                networkOperatorName,
                transportType,
                interfaceNames
        );

        // The fourth constructor argument is always null here.
        return new ufb55(!blocked, reasons, reason, null);
    }

    /**
     * getActiveNetwork needs API level 23; catching Throwable rather than Exception also turns a
     * NoSuchMethodError on older platforms into false.
     */
    private boolean isActiveNetworkVpn() {
        try {
            final ConnectivityManager connectivityManager =
                    (ConnectivityManager) ﾒ.getSystemService(StringFog.decrypt("", ""));
            if (connectivityManager == null) {
                return false;
            }

            final Network network = connectivityManager.getActiveNetwork();
            if (network == null) {
                return false;
            }

            final NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            // A missing capabilities object counts as not VPN; only present capabilities without
            // NET_CAPABILITY_NOT_VPN give true.
            return capabilities != null && !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        } catch (final Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns true at the first interface whose name equals an entry of ｋ or starts with an entry
     * of ﾇ; exact names are tried before prefixes for each interface.
     */
    private boolean hasVpnLikeInterface() {
        try {
            final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) {
                return false;
            }

            while (interfaces.hasMoreElements()) {
                final NetworkInterface networkInterface = interfaces.nextElement();
                // Names are lowercased before matching, so table entries only match lowercase
                // text.
                final String name = networkInterface.getName().toLowerCase();

                for (final String exactName : ｋ) {
                    if (name.equals(exactName)) {
                        return true;
                    }
                }

                for (final String prefix : ﾇ) {
                    if (name.startsWith(prefix)) {
                        return true;
                    }
                }
            }
            // No interfaces, or none matching, gives false; an exception from the enumeration is
            // caught below with the same result.
            return false;
        } catch (final Exception ignored) {
            return false;
        }
    }

    private boolean hasSystemProxy() {
        try {
            final String proxy = System.getProperty(
                    StringFog.decrypt("", "")
            );
            // A whitespace-only value counts as no proxy.
            return proxy != null && !proxy.trim().isEmpty();
        } catch (final Exception ignored) {
            return false;
        }
    }

    private String getNetworkOperatorName() {
        try {
            final TelephonyManager telephonyManager =
                    (TelephonyManager) ﾒ.getSystemService(StringFog.decrypt("", ""));
            if (telephonyManager == null) {
                return null;
            }

            final String operatorName = telephonyManager.getNetworkOperatorName();
            // Blank names are normalised to null so buildMetaJson can record presence with a plain
            // null test.
            return operatorName == null || operatorName.trim().isEmpty() ? null : operatorName;
        } catch (final Exception ignored) {
            return null;
        }
    }

    /**
     * Returns the label of the first transport found in the fixed order Wi-Fi, cellular, Ethernet,
     * Bluetooth, VPN, so a network carrying both Wi-Fi and VPN transports gets the Wi-Fi label; no
     * service, network or capabilities, or no listed transport, each give a fixed fallback label.
     */
    private String getTransportType() {
        try {
            final ConnectivityManager connectivityManager =
                    (ConnectivityManager) ﾒ.getSystemService(StringFog.decrypt("", ""));
            if (connectivityManager == null) {
                return StringFog.decrypt("", "");
            }

            final Network network = connectivityManager.getActiveNetwork();
            if (network == null) {
                return StringFog.decrypt("", "");
            }

            final NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            if (capabilities == null) {
                return StringFog.decrypt("", "");
            }
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return StringFog.decrypt("", "");
            }
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return StringFog.decrypt("", "");
            }
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                return StringFog.decrypt("", "");
            }
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                return StringFog.decrypt("", "");
            }
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return StringFog.decrypt("", "");
            }
            return StringFog.decrypt("", "");
        } catch (final Throwable ignored) {
            return StringFog.decrypt("", "");
        }
    }

    private String getSimCountryIso() {
        try {
            final TelephonyManager telephonyManager =
                    (TelephonyManager) ﾒ.getSystemService(StringFog.decrypt("", ""));
            if (telephonyManager == null) {
                return null;
            }

            final String countryIso = telephonyManager.getSimCountryIso();
            return countryIso == null || countryIso.trim().isEmpty() ? null : countryIso;
        } catch (final Exception ignored) {
            return null;
        }
    }

    /**
     * Collects every interface name as reported, not lowercased; a null enumeration or an
     * exception gives an immutable empty list.
     */
    private List<String> getNetworkInterfaceNames() {
        try {
            final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) {
                return Collections.emptyList();
            }

            final List<String> names = new ArrayList<String>();
            while (interfaces.hasMoreElements()) {
                names.add(interfaces.nextElement().getName());
            }
            return names;
        } catch (final Exception ignored) {
            return Collections.emptyList();
        }
    }

    private String buildMetaJson(final boolean vpnActive,
                                 final boolean systemProxy,
                                 final String networkOperatorName,
                                 final String transportType,
                                 final List<String> interfaceNames) {
        try {
            final JSONObject json = IronSourceNetworkBridge.jsonObjectInit();
            json.put(StringFog.decrypt("", ""), vpnActive);
            json.put(StringFog.decrypt("", ""), transportType);
            json.put(StringFog.decrypt("", ""), systemProxy);
            // Stores only whether an operator name was found, not the name itself.
            json.put(StringFog.decrypt("", ""), networkOperatorName != null);
            // Stores only the count, so three interfaces give 3.
            json.put(StringFog.decrypt("", ""), interfaceNames.size());
            return json.toString();
        } catch (final Exception ignored) {
            // A failure in any put or in toString returns a fixed fallback string instead of
            // propagating.
            return StringFog.decrypt("", "");
        }
    }
}
