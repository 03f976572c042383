/*
 * Adapts a JCA Mac to the Prf interface used by the PBKDF2 generator. The constructor resolves the
 * algorithm and caches its output length, and setKey keys it. Each doFinal returns one MAC and
 * leaves the Mac keyed with the same key for the next input.
 */
package crypto.pbkdf2;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacPrf implements Prf
{
  protected int macLength;
  protected Mac mac;
  protected String algorithm;

  public HmacPrf(String algorithm)
  {
    this.algorithm = algorithm;
    try
    {
      mac = Mac.getInstance(algorithm);
      macLength = mac.getMacLength();
    }
    catch (NoSuchAlgorithmException e)
    {
      // An unknown algorithm name fails at construction as an unchecked exception.
      throw new RuntimeException(e);
    }
  }

  @Override
  public void setKey(byte[] password)
  {
    try {
      // SecretKeySpec rejects a null or empty password with IllegalArgumentException, which is not
      // wrapped here.
      mac.init(new SecretKeySpec(password, algorithm));
    } catch (InvalidKeyException e) {
      throw new RuntimeException(e);
    }
  }

  public void update(byte[] data, int off, int len) {
    try {
      mac.update(data, off, len);
    } catch (IllegalStateException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public byte[] doFinal(byte[] data)
  {
    // Mac.doFinal resets the Mac but keeps its key, which lets the PBKDF2 loop call this
    // repeatedly after a single setKey.
    return mac.doFinal(data);
  }

  @Override
  public int getMacLength()
  {
    return macLength;
  }

  public byte[] finalizeMac()
  {
    return mac.doFinal();
  }
}
