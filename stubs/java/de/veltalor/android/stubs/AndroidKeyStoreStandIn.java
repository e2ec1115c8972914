/*
 * STAND-IN for the device's Android keystore, which Robolectric lacks: a JCA provider named
 * "AndroidKeyStore" with a KeyStore that holds secret keys in memory for this process and a
 * KeyGenerator "AES" that makes them under the alias of a KeyGenParameterSpec. The start and the
 * tests register it with install().
 */
package de.veltalor.android.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStoreStandIn extends Provider {
  static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

  public AndroidKeyStoreStandIn() {
    super("AndroidKeyStore", "1.0", "Stand-in for the Android keystore");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", Generator.class.getName());
  }

  public static void install() {
    if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreStandIn());
  }

  public static final class Generator extends KeyGeneratorSpi {
    private String alias;
    private int size = 256;

    @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
      KeyGenParameterSpec android = (KeyGenParameterSpec) spec;
      alias = android.getKeystoreAlias();
      if (android.getKeySize() > 0) size = android.getKeySize();
    }

    @Override protected void engineInit(SecureRandom random) { throw new IllegalStateException("alias needed"); }

    @Override protected void engineInit(int keySize, SecureRandom random) { throw new IllegalStateException("alias needed"); }

    @Override protected SecretKey engineGenerateKey() {
      try {
        // Keys come from SunJCE, and only the alias and key size of the spec are used. Unlike
        // Android keystore keys, getEncoded gives their raw bytes, and no purpose, block mode or
        // authentication rule from the spec is enforced.
        KeyGenerator generator = KeyGenerator.getInstance("AES", "SunJCE");
        generator.init(size);
        SecretKey key = generator.generateKey();
        KEYS.put(alias, key);
        return key;
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
  }

  public static final class Store extends KeyStoreSpi {
    @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }

    @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
      SecretKey key = KEYS.get(alias);
      return key == null ? null : new KeyStore.SecretKeyEntry(key);
    }

    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }

    @Override public Certificate engineGetCertificate(String alias) { return null; }

    @Override public Date engineGetCreationDate(String alias) { return null; }

    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      KEYS.put(alias, (SecretKey) key);
    }

    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }

    @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw new UnsupportedOperationException();
    }

    @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }

    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }

    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }

    @Override public int engineSize() { return KEYS.size(); }

    @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }

    @Override public boolean engineIsCertificateEntry(String cert) { return false; }

    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }

    @Override public void engineStore(OutputStream stream, char[] password) { }

    @Override public void engineLoad(InputStream stream, char[] password) { }
  }
}
