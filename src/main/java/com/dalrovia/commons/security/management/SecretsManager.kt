/*
 * Turns the Secrets map into a sealed string and back, and supplies that map as a stored,
 * single-instance manager. seal writes the map as JSON with Gson, encrypts it with AES-GCM under a
 * fresh 12-byte IV, and returns Base64 of the IV followed by the ciphertext and tag; open reverses
 * these steps. The AES key is derived on first use from the application's secrets key and salt, so
 * the application context must exist before the first seal or open. The manager stores Secrets
 * under a key built from the same two values and resets its copy after Storage is wiped.
 */
package com.dalrovia.commons.security.management

import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.context.ContextualManager
import com.dalrovia.commons.creation.instantiation.SingleInstance
import com.dalrovia.commons.creation.instantiation.SingleInstantiated
import com.dalrovia.commons.data.Storage
import com.dalrovia.commons.logging.Console
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Keeps the Secrets under a key made of the application's salt and secrets key, sealed with
 * AES-GCM under a key derived (PBKDF2) from the same two values. Writes are stored at once.
 */
class SecretsManager private constructor() : ContextualManager<Secrets>(), SingleInstantiated {

    companion object : SingleInstance<SecretsManager>() {

        /**
         * seal writes exactly this many IV bytes at the front of its output, and open reads the
         * same count back, so the two must agree.
         */
        private const val IV_BYTES = 12

        /**
         * Lazy and kept: a salt or secrets key that changes later in the process is not picked up.
         */
        private val key by lazy {

            val application = BaseApplication.takeContext()
            // 10,000 PBKDF2 iterations with a 256-bit output, which gives an AES-256 key.
            val spec = PBEKeySpec(

                application.secretsKey.toCharArray(), application.takeSalt().toByteArray(), 10_000, 256
            )

            val derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded

            SecretKeySpec(derived, "AES")
        }

        override fun instantiate(vararg params: Any) = SecretsManager()

        fun seal(secrets: Map<String, String>): String {

            // A new random IV on each call, so sealing the same map twice gives different strings.
            val iv = ByteArray(IV_BYTES).also { SecureRandom().nextBytes(it) }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")

            cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))

            // Example: the output is Base64 of 12 IV bytes, then the encrypted JSON bytes, then
            // the 16-byte tag that a 128-bit GCM tag adds.
            return Base64.getEncoder().encodeToString(iv + cipher.doFinal(Gson().toJson(secrets).toByteArray()))
        }

        /**
         * Sealed data that cannot be opened (other key, damaged) gives an empty map.
         */
        fun open(sealed: String): MutableMap<String, String> {

            return try {

                val bytes = Base64.getDecoder().decode(sealed)
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")

                cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, bytes, 0, IV_BYTES))

                // doFinal checks the tag, so a wrong key or altered bytes throw and end in the
                // catch below, as does input too short to hold an IV.
                val json = String(cipher.doFinal(bytes, IV_BYTES, bytes.size - IV_BYTES))

                Gson().fromJson(json, object : TypeToken<MutableMap<String, String>>() {}.type)

            } catch (e: Exception) {

                Console.error("Secrets :: Opening failed", e)

                // The Secrets getter caches this empty map, so a later assignment seals over the
                // data that could not be read.
                mutableMapOf()
            }
        }
    }

    /**
     * Example: salt "s" and secrets key "k" give "s.k.Secrets".
     */
    private val secretsStorageKey by lazy {

        val application = BaseApplication.takeContext()

        "${application.takeSalt()}.${application.secretsKey}.${Secrets::class.java.simpleName}"
    }

    /**
     * The Storage wipe count seen last; obtain compares it against the current count.
     */
    private var wipes = Storage.wipes

    /**
     * Secrets wiped from Storage (sign-out) are not handed out from memory.
     */
    override fun obtain(): Secrets? {

        if (wipes != Storage.wipes) {

            wipes = Storage.wipes
            reset("Storage.deleteAll")
        }

        return super.obtain()
    }

    override fun getLazySaving() = false

    override fun getInstantiateDataObject() = true

    override fun getStorageKey() = secretsStorageKey

    override fun createDataObject() = Secrets()

    override fun getEnvironment(): String = BaseApplication.takeContext().packageName
}
