package at.lanrotia.mobsig.library.qr

import android.content.Context
import at.lanrotia.mobsig.library.preferences.PreferenceData
import at.lanrotia.mobsig.library.util.JsonUtil
import org.slf4j.LoggerFactory

class QrUtil {
    companion object {
        private val LOGGER = LoggerFactory.getLogger(QrUtil::class.java)

        fun setServerFromQrCode(c: Context, qrCodeData: String, defaultServer: String?): Boolean {
            val system = JsonUtil.parse("system",qrCodeData)
            // Without a system field no server is set.
            if (system.isNullOrEmpty())
            {
                LOGGER.error("Parsing server from qr code failed")
                return false
            }

            // A null or empty default server is treated the same as "automatic".
            val d = if(defaultServer.isNullOrEmpty()) "automatic" else defaultServer
            if (d == "automatic") {
                // In automatic mode the system name alone picks the server; an unknown name stores
                // nothing and returns false.
                when(system) {
                    "test1" -> {
                        PreferenceData.setServer(c,"test1.signing-service.example")
                    }
                    "abnahme" -> {
                        PreferenceData.setServer(c,"hs-abnahme.signing-service.example")
                    }
                    "atrustecht" -> {
                        PreferenceData.setServer(c,"signing-service.example")
                    }
                    else -> {
                        return false
                    }

                }
            } else {
                // a configured server only accepts a QR code of its own system
                when {
                    system == "atrustecht" && d == "signing-service.example" -> {
                        PreferenceData.setServer(c,"signing-service.example")
                    }
                    system == "abnahme" && d == "hs-abnahme.signing-service.example" -> {
                        PreferenceData.setServer(c,"hs-abnahme.signing-service.example")
                    }
                    system == "test1" && d == "test1.signing-service.example" -> {
                        PreferenceData.setServer(c,"test1.signing-service.example")
                    }
                    else -> {
                        return false
                    }
                }
            }
            return true
        }

    }
}
