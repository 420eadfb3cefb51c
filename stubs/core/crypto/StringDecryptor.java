// Stand-in for the app's string decryptor (core.crypto.StringDecryptor).
// The hidden value is not decoded: the fetch address comes from the setting (Java system property)
// instasave.backend, which the README names; it defaults to the backend stand-in on this machine.
package core.crypto;

/** Hands back the fetch-service address from the instasave.backend setting. */
public class StringDecryptor {

    public static String decrypt(String hidden) {
        // The argument is ignored; only the setting decides.
        return System.getProperty("instasave.backend", "http://127.0.0.1:8765") + "/fetch";
    }
}
