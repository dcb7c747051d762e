/*
 * Decides once per process which manufacturer-specific workarounds apply, by matching
 * Build.MANUFACTURER, ignoring case, against three fixed lists. The results are kept in static
 * flags read by the three getters. initialize must run first; before that each getter returns
 * false. A guard flag makes later initialize calls return at once.
 */
package at.lanrotia.mobsig.library.util;

import android.content.Context;
import android.os.Build;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DeviceRestrictions {

    private final static Logger LOGGER = LoggerFactory.getLogger(DeviceRestrictions.class);

    /**
     * Set only after a full pass; a null context leaves it false, so a later call can still
     * initialize.
     */
    private static boolean is_initialized = false;

    /**
     * Matching compares whole names ignoring case, so "samsung" matches Samsung but a longer name
     * such as "Samsung Electronics" does not.
     */
    private static final String DeviceManufacturerThatNeedTimeBasedKeyAuthWithDevicePin[] =
        {"Xiaomi", "Samsung", "Realme", "Huawei", "Vivo", "Nothing", "TCL"};
    private static final String DeviceManufacturerDevicesThatDoNotSupportCallToDeviceSettings[] =
        {"Xiaomi"};
    private static final String DeviceManufacturerThatDoNotSupportDisablingOfBiometrics[] =
        {""};

    private static boolean m_NeedTimeBasedKeyAuthWithDevicePin = false;

    private static boolean m_DoesNotSupportCallToDeviceSettings = false;

    private static boolean m_DoesNotSupportDisablingOfBiometrics = false;

    public static void initialize(Context context) {

        if (is_initialized == true) {
            return;
        }

        // The context is not read further; it only decides whether initialization goes ahead.
        if (context == null) {
            return;
        }

        // Initialize all state vars
        m_NeedTimeBasedKeyAuthWithDevicePin = false;
        m_DoesNotSupportDisablingOfBiometrics = false;
        m_DoesNotSupportCallToDeviceSettings = false;

        // Each loop scans its whole list and only ever sets its flag to true.
        for (String lManufacturer : DeviceManufacturerThatNeedTimeBasedKeyAuthWithDevicePin) {
            if (android.os.Build.MANUFACTURER.equalsIgnoreCase(lManufacturer)) {
                m_NeedTimeBasedKeyAuthWithDevicePin = true;
            }
        }

        for (String lManufacturer : DeviceManufacturerDevicesThatDoNotSupportCallToDeviceSettings) {
            if (android.os.Build.MANUFACTURER.equalsIgnoreCase(lManufacturer)) {
                m_DoesNotSupportCallToDeviceSettings = true;
            }
        }

        for (String lManufacturer : DeviceManufacturerThatDoNotSupportDisablingOfBiometrics) {
            if (android.os.Build.MANUFACTURER.equalsIgnoreCase(lManufacturer)) {
                m_DoesNotSupportDisablingOfBiometrics = true;
            }
        }
        is_initialized = true;
    }

    public static boolean doesNotSupportCallToDeviceSettings() {
        return m_DoesNotSupportCallToDeviceSettings;
    }

    public static boolean doesNotSupportDisablingOfBiometrics() {
        return m_DoesNotSupportDisablingOfBiometrics;
    }

    public static boolean needsTimeBasedKeyAuthWithDevicePin() {
        return m_NeedTimeBasedKeyAuthWithDevicePin;
    }
}
