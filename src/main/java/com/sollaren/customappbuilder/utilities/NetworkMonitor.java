/*
 * Reads the device's SIM, active connection and cell radio state through the telephony,
 * connectivity and Wi‑Fi system services. It exposes that state as a carrier record, a
 * slash-separated Wi‑Fi or cell description, a connection type name, a signal strength in dBm and
 * an availability flag. One shared instance holds the three service handles, which init fills from
 * a Context. init must run before any other public method, since each of them dereferences those
 * handles. getNetworkInfo, getNetworkTypeName and getRssi choose between Wi‑Fi and cellular in the
 * same way, by the type of the active network the connectivity service reports.
 */
package com.sollaren.customappbuilder.utilities;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.sollaren.customappbuilder.models.CarrierInfo;

import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class NetworkMonitor {

    /**
     * Lazily created by getInstance, and holds no service handles until init supplies a Context.
     */
    private static NetworkMonitor instance = null;

    /**
     * Last Context given to init; each init call compares against it so the service handles are
     * fetched again only when a different Context arrives.
     */
    private Context context;
    private TelephonyManager telephonyManager;
    private ConnectivityManager connectivityManager;
    private WifiManager wifiManager;

    private NetworkMonitor() {

    }

    /**
     * Synchronized so two threads calling at the same moment cannot create two instances; the
     * returned object still needs init before use.
     */
    public static synchronized NetworkMonitor getInstance() {
        if (instance == null) {
            instance = new NetworkMonitor();
        }

        return instance;
    }

    /**
     * Returns 0 when the Wi‑Fi service has no connection info, which is the same value getRssi
     * uses when it finds no reading.
     */
    private int getWifiRssi() {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo != null ? wifiInfo.getRssi() : 0;
    }

    /**
     * Builds a fresh record stamped with the current UTC time, and stores empty SIM strings as
     * null so callers test for absence with one check.
     */
    public CarrierInfo getCarrierInfo() {
        CarrierInfo carrierInfo = new CarrierInfo();
        carrierInfo.setUtcTimeTag(DateTime.now(DateTimeZone.UTC));

        // Service provider name
        carrierInfo.setName(telephonyManager.getSimOperatorName());
        if (TextUtils.isEmpty(carrierInfo.getName())) {
            carrierInfo.setName(null);
        }

        // ISO country code
        carrierInfo.setISOCountryCode(telephonyManager.getSimCountryIso());
        if (TextUtils.isEmpty(carrierInfo.getISOCountryCode())) {
            carrierInfo.setISOCountryCode(null);
        }

        String mcc = null;
        String mnc = null;

        // The SIM operator code is split after its third character, so "310260" gives MCC "310"
        // and MNC "260". An empty code is recorded as a Wi‑Fi-only device with both codes left
        // null.
        String operator = telephonyManager.getSimOperator();
        if (!TextUtils.isEmpty(operator)) {
            mcc = operator.substring(0, 3);
            mnc = operator.substring(3);
            carrierInfo.setWifiOnlyDevice(false);
        } else {
            carrierInfo.setWifiOnlyDevice(true);
        }
        carrierInfo.setMCC(mcc);
        carrierInfo.setMNC(mnc);

        return carrierInfo;
    }

    /**
     * Describes the current link as entries that each end in '/', then drops the final '/' so the
     * slashes only separate entries. A Wi‑Fi active network gives the SSID without its quotes plus
     * the BSSID. Every other case, including no active network at all, lists the registered cells
     * from the telephony service.
     */
    public String getNetworkInfo() {
        StringBuffer s = new StringBuffer();

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            WifiInfo wi = wifiManager.getConnectionInfo();
            if (wi != null) {
                s.append(String.format(Locale.US, "WIFI SSID:%s;BSSID:%s/", wi.getSSID().replace("\"", ""),
                    wi.getBSSID()));
            }
        } else {
            // Cell details need fine location permission; without it the text holds a single
            // notice instead of cell entries.
            if (PermissionManager.checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                List<CellInfo> cellInfoList = telephonyManager.getAllCellInfo();
                if (cellInfoList != null) {
                    for (CellInfo cellInfo : cellInfoList) {
                        // Only cells the device is registered on are listed, and neighbour cells
                        // are skipped. Registered cells that are not GSM, CDMA or LTE appear as
                        // "Unknown".
                        if (cellInfo.isRegistered()) {
                            if (cellInfo instanceof CellInfoGsm) {
                                CellIdentityGsm gsm = ((CellInfoGsm) cellInfo).getCellIdentity();
                                s.append(String.format(Locale.US, "GSM CID:%d;LAC:%d;MCC:%d;MNC:%d/", gsm.getCid(),
                                    gsm.getLac(), gsm.getMcc(), gsm.getMnc()));
                            } else if (cellInfo instanceof CellInfoCdma) {
                                CellIdentityCdma cdma = ((CellInfoCdma) cellInfo).getCellIdentity();
                                s.append(String.format(Locale.US, "CDMA BSID:%d;LAT%d;LON:%d;NID:%d;SID:%d/", cdma.getBasestationId(),
                                        cdma.getLatitude(), cdma.getLongitude(), cdma.getNetworkId(), cdma.getSystemId()));
                            } else if (cellInfo instanceof CellInfoLte) {
                                CellIdentityLte lte = ((CellInfoLte) cellInfo).getCellIdentity();
                                s.append(String.format(Locale.US, "LTE CI:%d;MCC:%d;MNC:%d;PCI:%d;TAC:%d/", lte.getCi(),
                                        lte.getMcc(), lte.getMnc(), lte.getPci(), lte.getTac()));
                            } else {
                                s.append("Unknown/");
                            }
                        }
                    }
                }
            } else {
                // Trailing separator is stripped below like the other entries
                s.append("Fine location permission denied/");
            }
        }

        // If nothing was appended, for example no Wi‑Fi info or no registered cell, the result is
        // the empty string. For one LTE cell, "LTE CI:…/" loses its last '/' here.
        int len = s.length();
        if (len > 0) {
            s.setLength(len - 1);
        }

        return s.toString();
    }

    /**
     * Reports "WIFI" only when the active network is Wi‑Fi; both no active network and every other
     * type report "CARRIER".
     */
    public String getNetworkTypeName() {
        String connectionType = "CARRIER";

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                connectionType = "WIFI";
            }
        }

        return connectionType;
    }

    /**
     * Gives signal strength in dBm, or 0 when there is no active network, no fine location
     * permission, no cell list or no registered cell. The loop does not stop at the first match,
     * so with several registered cells the last one's value is returned.
     */
    public int getRssi() {
        int rssi = 0;

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                rssi = getWifiRssi();
            } else {
                if (PermissionManager.checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    List<CellInfo> cellInfoList = telephonyManager.getAllCellInfo();
                    if (cellInfoList != null) {
                        for (CellInfo cellInfo : cellInfoList) {
                            if (cellInfo.isRegistered()) {
                                // From API 30 the base CellInfo exposes its signal strength
                                // directly. Below that each cell type must be cast, and TD-SCDMA
                                // can only be read from API 29, so on older levels such a cell
                                // leaves the value unchanged.
                                if (Build.VERSION.SDK_INT >= 30) {
                                    rssi = cellInfo.getCellSignalStrength().getDbm();
                                } else {
                                    if (cellInfo instanceof CellInfoLte) {
                                        rssi = ((CellInfoLte) cellInfo).getCellSignalStrength().getDbm();
                                    } else if (cellInfo instanceof CellInfoGsm) {
                                        rssi = ((CellInfoGsm) cellInfo).getCellSignalStrength().getDbm();
                                    } else if (cellInfo instanceof CellInfoCdma) {
                                        rssi = ((CellInfoCdma) cellInfo).getCellSignalStrength().getDbm();
                                    } else if (cellInfo instanceof CellInfoWcdma) {
                                        rssi = ((CellInfoWcdma) cellInfo).getCellSignalStrength().getDbm();
                                    } else if (Build.VERSION.SDK_INT >= 29 && cellInfo instanceof CellInfoTdscdma) {
                                        rssi = ((CellInfoTdscdma) cellInfo).getCellSignalStrength().getDbm();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return rssi;
    }

    /**
     * Stores the Context and fetches the three system services. Calling it again with an equal
     * Context does nothing, so it can be called from every entry point.
     */
    public void init(Context context) {
        if ((this.context == null) || (!this.context.equals(context))) {
            this.context = context;

            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        }
    }

    /**
     * A network that is still connecting counts as available, and with no active network the
     * answer is false.
     */
    public boolean isNetworkDataAvailable() {
        boolean isAvailable = false;

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            isAvailable = networkInfo.isConnectedOrConnecting();
        }

        return isAvailable;
    }
}
