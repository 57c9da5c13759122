/*
 * Builds license requests for installed packages. searchPackage picks a package by a
 * case-insensitive name match and remembers it. LoadPackageData reads the first signature of a
 * named package and puts its name, signature and MD5 digest in JSON. It encrypts that JSON with a
 * fresh AES key and wraps the key with the embedded RSA public key. requestAppLicense places the
 * result next to the caller's request string. The selected-package fields are shared by these
 * methods, and LicenseConnection keeps the singleton's source in step with the bound service.
 */
package com.mediatek.magtlicense;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import com.mediatek.magt.MAGTInitProvider;

import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONObject;

public class MAGTAppLicense {
  /**
   * Set by searchPackage and LoadPackageData; LoadPackageData compares against it to skip a second
   * lookup.
   */
  public String selectedPackageName;
  /**
   * Static cache of installed packages, filled on the first search and not refreshed afterwards.
   */
  public static List installedPackages;
  public PackageInfo selectedPackageInfo;
  public JSONArray matchedPackageNames;
  /**
   * Packages matched by the last search, in the installed list's order; the first becomes the
   * selection.
   */
  public ArrayList matchedPackages;
  /**
   * Stays null if the RSA key cannot be built.
   */
  public static final PublicKey publicKey;
  /**
   * LicenseConnection updates this instance and no other.
   */
  public static final MAGTAppLicense instance = new MAGTAppLicense();
  public static final LicenseConnection connection = new LicenseConnection();
  /** The developer toolkit's license reader while it is connected, else null. */
  public LicenseSource source;

  /** Connection to the license reader service that MAGTInitProvider binds. */
  public static final class LicenseConnection implements ServiceConnection {
    public IBinder service;

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      service = binder;
      // Connecting replaces any earlier source with a new wrapper around the binder.
      instance.source = binder == null ? null : new LicenseSource(binder);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      service = null;
      instance.source = null;
    }
  }

  public MAGTAppLicense() {
  }

  static {
    X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(
      Base64.decode("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA4e2SOyQ16uDFh5Gxsufd\n73uzS0Y9Ji42Bb8AjKD0YfOngCsru8P/XnwQmxlarUVGEVtQz0rL8BWKdVOGoMUZ\nkNXOok0mLQvLU1UuOQdJbj8nVpod58H0aNf9ueJHF+Quu+JC1t6mYglSrY2FXU0i\nn6NMjXEh3DXh8n0IjjXYPkWLIhMXg08r9h3DDhknpSFRoQH4Nz4/l5BE14o/bOCZ\nDQ7p88PeIBlvoUnSp8skazfxocKHxJSN4Fp32UmSpgMqRpC+hpJdl9XyhCvSw+/6\ntjkSQyzn2MCaU71hAXP91CUKZ4zA194jNIU4wUhLcElNP82qnO4IXDsdJFp1n9hp\n0QIDAQAB",
        0));
    PublicKey key = null;
    try {
      KeyFactory keyFactory = KeyFactory.getInstance("RSA");
      key = keyFactory.generatePublic(x509EncodedKeySpec);
    }
    catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
      e.printStackTrace();
    }
    publicKey = key;
  }

  // Returns the RSA-encrypted AES key and IV followed by the AES-encrypted package description, Base64 encoded.
  public String LoadPackageData(String data) throws PackageManager.NameNotFoundException {
    PackageManager packageManager = MAGTInitProvider.packageManager;
    byte[] signatureBytes = null;
    if (packageManager == null) {
      return null;
    }
    HashMap<String, String> hashMap = new HashMap<String, String>();
    Signature signature;
    // A name equal to the last selected package reuses its cached info. Any other name is fetched
    // with flag 64, which is GET_SIGNATURES. An unknown name throws NameNotFoundException to the
    // caller, and the selection is replaced even before the signature is read.
    if (data.equals(this.selectedPackageName)) {
      signature = this.selectedPackageInfo.signatures[0];
      signatureBytes = signature.toByteArray();
    } else {
      PackageInfo packageInfo = MAGTInitProvider.packageManager.getPackageInfo(data, 64);
      this.selectedPackageInfo = packageInfo;
      if (packageInfo != null) {
        this.selectedPackageName = packageInfo.packageName;
        signature = packageInfo.signatures[0];
        signatureBytes = signature.toByteArray();
      }
    }
    try {
      String digestName;
      String digestValue;
      // Without signature bytes, the JSON carries only 128 random bytes under the key dummy, and
      // no name.
      if (signatureBytes != null) {
        MessageDigest mD5 = MessageDigest.getInstance("MD5");
        hashMap.put("name", data);
        // Flag 2 is Base64.NO_WRAP, so the values have no line breaks inside the JSON.
        hashMap.put("signature", Base64.encodeToString(signatureBytes, 2));
        digestName = "md5";
        digestValue = Base64.encodeToString(mD5.digest(signatureBytes), 2);
      } else {
        byte[] dummyBytes = new byte[128];
        new Random().nextBytes(dummyBytes);
        digestValue = Base64.encodeToString(dummyBytes, 2);
        digestName = "dummy";
      }
      hashMap.put(digestName, digestValue);
      String json = new JSONObject(hashMap).toString();
      byte[] iv = new byte[16];
      KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
      keyGenerator.init(256, new SecureRandom());
      SecretKey secretKey = keyGenerator.generateKey();
      new SecureRandom().nextBytes(iv);
      byte[] encryptedData = AesCbcHelper.encryptAesCbc(secretKey, iv, json.getBytes());
      byte[] encodedKey = secretKey.getEncoded();
      // The key block is a big-endian length, then the key bytes, then the IV. For the 256-bit key
      // that is 4 + 32 + 16 = 52 bytes, encrypted as one RSA block.
      ByteBuffer keyBuffer = ByteBuffer.allocate(encodedKey.length + 16 + 4);
      keyBuffer.putInt(encodedKey.length);
      keyBuffer.put(encodedKey);
      keyBuffer.put(iv);
      byte[] keyBlock = keyBuffer.array();
      Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      cipher.init(1, publicKey);
      byte[] encryptedKey = cipher.doFinal(keyBlock);
      // Output layout is the encrypted key length and the encrypted data length, both 4-byte
      // big-endian, then the two byte blocks. For 100 bytes of JSON the data block is 112 bytes,
      // so the buffer is 8 plus the RSA block size plus 112.
      ByteBuffer resultBuffer = ByteBuffer.allocate(encryptedData.length + encryptedKey.length + 8);
      resultBuffer.putInt(encryptedKey.length);
      resultBuffer.putInt(encryptedData.length);
      resultBuffer.put(encryptedKey);
      resultBuffer.put(encryptedData);
      // Flag 0 is Base64.DEFAULT, which does insert line breaks.
      return Base64.encodeToString(resultBuffer.array(), 0);
    }
    catch (Exception exception) {
      exception.printStackTrace();
      // Any failure while building or encrypting the payload yields an empty string; a missing
      // package manager instead gives null.
      return "";
    }
  }

  public String searchPackage(String query) {
    if (MAGTAppLicense.installedPackages == null) {
      PackageManager packageManager = MAGTInitProvider.packageManager;
      if (packageManager != null) {
        // Flag 64 asks for signatures, which LoadPackageData later reads from the selected entry.
        MAGTAppLicense.installedPackages = packageManager.getInstalledPackages(64);
      }
    }
    int packageCount = MAGTAppLicense.installedPackages == null ? 0 : MAGTAppLicense.installedPackages.size();
    Log.d("MAGTAppLicense", String.format("collect %d packages...finding %s", Integer.valueOf(packageCount), query));
    if (MAGTAppLicense.installedPackages == null) {
      return "";
    }
    if (this.matchedPackages == null) {
      this.matchedPackages = new ArrayList<PackageInfo>();
    }
    this.matchedPackages.clear();
    JSONArray jSONArray = new JSONArray();
    String lowerQuery = query.toLowerCase();
    // Matching is a lowercase substring test, so an empty query matches every package.
    for (PackageInfo packageInfo : (List<PackageInfo>)MAGTAppLicense.installedPackages) {
      if (packageInfo.packageName.toLowerCase().contains(lowerQuery)) {
        this.matchedPackages.add(packageInfo);
        jSONArray.put(packageInfo.packageName);
      }
    }
    this.matchedPackageNames = jSONArray;
    // With no match, the previous selection stays and is returned; that may be null before any
    // selection.
    if (this.matchedPackages.size() >= 1) {
      this.selectedPackageInfo = (PackageInfo)this.matchedPackages.get(0);
      this.selectedPackageName = this.selectedPackageInfo.packageName;
    }
    Log.d("MAGTAppLicense", String.format("pick %s, matched lists: %s", this.selectedPackageName, this.matchedPackageNames));
    return this.selectedPackageName;
  }

  public String getJsonPackageNameList() {
    String result;
    try {
      // Indented by two spaces. Before any search the field is null, the call throws, and the
      // catch returns an empty string.
      result = this.matchedPackageNames.toString(2);
    }
    catch (Exception exception) {
      exception.printStackTrace();
      return "";
    }
    return result;
  }

  public String requestAppLicense(String packageName, String request) {
    try {
      // Any exception here, including an unknown package name, ends in the catch with an empty
      // string.
      String packageData = this.LoadPackageData(packageName);
      HashMap<String, String> hashMap = new HashMap<String, String>();
      hashMap.put("request", request);
      hashMap.put("data", packageData);
      // Produces JSON with two keys, request and data.
      String result = JSONObject.wrap(hashMap).toString();
      return result;
    }
    catch (Exception exception) {
      exception.printStackTrace();
      return "";
    }
  }
}
