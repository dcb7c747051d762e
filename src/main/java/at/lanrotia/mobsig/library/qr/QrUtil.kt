/*
 * Reads the "system" value from QR code JSON and stores the matching server in the preferences.
 * With no configured default, or the default "automatic", each of the three known system names
 * selects its own server. A configured default accepts only the code of its own system. The result
 * is true only when a server was stored, and false leaves the preferences untouched.
 */
package at.lanrotia.mobsig.library.qr

import android.content.Context
import at.lanrotia.mobsig.library.Server
import at.lanrotia.mobsig.library.preferences.PreferenceData
import at.lanrotia.mobsig.library.util.JsonUtil
import org.slf4j.LoggerFactory

class QrUtil {
    companion object {
        private val LOGGER = LoggerFactory.getLogger(QrUtil::class.java)

        fun setServerFromQrCode(c: Context, qrCodeData: String, defaultServer: String?): Boolean {
            // A null or empty result stops the call with false before any preference is written.
            val system = JsonUtil.parse("system",qrCodeData)
            if (system.isNullOrEmpty())
            {
                LOGGER.error("Parsing server from qr code failed")
                return false
            }

            // A null or empty default counts as "automatic", so defaultServer null with system
            // "abnahme" stores Server.ACCEPTANCE.
            val d = if(defaultServer.isNullOrEmpty()) "automatic" else defaultServer
            if (d == "automatic") {
                when(system) {
                    "test1" -> {
                        PreferenceData.setServer(c,Server.TEST)
                    }
                    "abnahme" -> {
                        PreferenceData.setServer(c,Server.ACCEPTANCE)
                    }
                    "atrustecht" -> {
                        PreferenceData.setServer(c,Server.PRODUCTION)
                    }
                    else -> {
                        // An unknown system name in automatic mode is rejected without changing
                        // the stored server.
                        return false
                    }

                }
            } else {
                // a configured server only accepts a QR code of its own system
                when {
                    // The default must match the code's system, so defaultServer Server.PRODUCTION
                    // with system "test1" reaches else and returns false.
                    system == "atrustecht" && d == Server.PRODUCTION -> {
                        PreferenceData.setServer(c,Server.PRODUCTION)
                    }
                    system == "abnahme" && d == Server.ACCEPTANCE -> {
                        PreferenceData.setServer(c,Server.ACCEPTANCE)
                    }
                    system == "test1" && d == Server.TEST -> {
                        PreferenceData.setServer(c,Server.TEST)
                    }
                    else -> {
                        return false
                    }
                }
            }
            // Reached only after exactly one setServer call in either branch.
            return true
        }

    }
}
