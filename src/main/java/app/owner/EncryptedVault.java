/*
 * Holds a single store object whose type depends on the constructor, and each method casts store
 * to the type it needs. With an FManageActivity store, it keeps secrets in the vault shared
 * preferences, encrypted with an AES-GCM key held in the Android keystore. With an ArrayList
 * store, it keeps alternating name and value entries that can be removed by name or copied into an
 * array, and iterator needs a List store. Calling a method on an instance built for another store
 * type fails with ClassCastException.
 */
package app.owner;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.evverio.owner.FManageActivity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import checks.Checks;

import okhttp3.ConnectionPool;
import okhttp3.Headers;

public final class EncryptedVault implements Iterable {
    public final Object store;

    public EncryptedVault(ThreadFactory threadFactory) {
        this.store = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue(), threadFactory);
    }

    public EncryptedVault(int kind) {
        // Kind 3 gives the ArrayList that the name and value methods need, and kind 5 gives a
        // LinkedHashSet. Any other kind falls to the default branch.
        switch (kind) {
            case 3:
                this.store = new ArrayList(20);
                return;
            case 5:
                this.store = new LinkedHashSet();
                return;
            default:
                TimeUnit timeUnit = TimeUnit.MINUTES;
                Checks.checkNotNullParameter(timeUnit, "timeUnit");
                this.store = new ConnectionPool();
                return;
        }
    }

    public EncryptedVault(Object store) {
        this.store = store;
    }

    public static SecretKey loadOrCreateKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // The key is generated once under its alias and then fetched by alias on every call, so
        // secrets written earlier stay readable.
        if (!keyStore.containsAlias("evverio_session_v1")) {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            keyGenerator.init(new KeyGenParameterSpec.Builder("evverio_session_v1", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes("GCM").setEncryptionPaddings("NoPadding").build());
            keyGenerator.generateKey();
        }
        return (SecretKey) keyStore.getKey("evverio_session_v1", null);
    }

    public final void addParam(String name, String value) {
        Checks.checkNotNullParameter(name, "name");
        Checks.checkNotNullParameter(value, "value");
        ArrayList arrayList = (ArrayList) this.store;
        arrayList.add(name);
        // Each call appends a name and its value, keeping names at even indexes and values at odd
        // ones. Duplicate names are kept as separate pairs.
        arrayList.add(value.trim());
    }

    public final Headers toHeaders() {
        ArrayList arrayList = (ArrayList) this.store;
        String[] values = new String[arrayList.size()];
        arrayList.toArray(values);
        return Headers.of(values);
    }

    public final synchronized String getSecret(String key) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String stored = ((FManageActivity) this.store).getSharedPreferences("vault", Context.MODE_PRIVATE).getString(key, null);
        if (stored == null) {
            return "";
        }
        // Stored as "<base64 IV>:<base64 ciphertext>"
        String[] parts = stored.split(":");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The IV stored before the colon sets up decryption with a 128-bit tag. A stored value
        // altered after encryption fails the tag check in doFinal and throws.
        cipher.init(Cipher.DECRYPT_MODE, loadOrCreateKey(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
        return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    public final synchronized void putSecret(String key, String value) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied here, so the cipher picks a fresh one on each call; that is why
            // the IV is stored next to the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, loadOrCreateKey());
            String encoded = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" + Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
            // commit writes synchronously and reports failure, and a failed write is turned into
            // an exception instead of being ignored.
            if (!((FManageActivity) this.store).getSharedPreferences("vault", Context.MODE_PRIVATE).edit().putString(key, encoded).commit()) {
                throw new Exception("Could not save securely on this device");
            }
        } catch (Throwable error) {
            // Any failure, checked or not, leaves putSecret as the original throwable, even though
            // the method declares no checked exceptions.
            throw sneakyThrow(error);
        }
    }

    public final synchronized void removeSecret(String key) {
        ((FManageActivity) this.store).getSharedPreferences("vault", Context.MODE_PRIVATE).edit().remove(key).commit();
    }

    // Entries are stored as alternating name/value pairs; removes every pair with a matching name.
    public final void removeParams(String name) {
        ArrayList arrayList = (ArrayList) this.store;
        int i = 0;
        while (true) {
            int size = arrayList.size();
            if (i < size) {
                if (name.equalsIgnoreCase((String) arrayList.get(i))) {
                    arrayList.remove(i);
                    arrayList.remove(i);
                    // Name matching ignores case, and stepping back by two cancels the step that
                    // follows, so the pair that shifts into the same index is checked too. With
                    // a,1,b,2,a,3 and name a: index 0 matches, leaving b,2,a,3; index 0 then holds
                    // b, so the scan moves on; index 2 matches, leaving b,2.
                    i -= 2;
                }
                i += 2;
            } else {
                return;
            }
        }
    }

    @Override
    public final Iterator iterator() {
        return ((List) this.store).iterator();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
