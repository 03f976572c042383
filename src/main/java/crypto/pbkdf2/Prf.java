package crypto.pbkdf2;

/**
 * The pseudo-random function PBKDF2 iterates: a keyed MAC. setKey must run before doFinal.
 */
public interface Prf
{
  /**
   * Keys the function with the password bytes; it may be called again to rekey.
   */
  void setKey(byte[] password);

  /**
   * Returns the MAC of data under the current key.
   */
  byte[] doFinal(byte[] data);

  /**
   * The length in bytes of each doFinal result.
   */
  int getMacLength();
}
