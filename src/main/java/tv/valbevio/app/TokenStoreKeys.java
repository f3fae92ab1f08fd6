package tv.valbevio.app;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

/** Holder for the Android Keystore builder calls, which need API 23. */
public abstract class TokenStoreKeys {

    /** Fresh Builder for the AES key entry. */
    public static KeyGenParameterSpec.Builder newAesKeyBuilder() {
        // The alias names the Keystore entry. Renaming it points at a different key, so data
        // sealed under the old key can no longer be opened with it.
        return new KeyGenParameterSpec.Builder(
            "mbsportlive_auth_aes",
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);
    }

    /** Sets the key size to 256 bits (AES-256). */
    public static KeyGenParameterSpec.Builder setAes256KeySize(KeyGenParameterSpec.Builder builder) {
        // 256 bits. The key's purposes stay limited to encrypt and decrypt.
        return builder.setKeySize(256);
    }
}
