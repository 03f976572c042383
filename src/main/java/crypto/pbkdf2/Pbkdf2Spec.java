/*
 * Holds the algorithm name, salt and iteration count that Pbkdf2Generator reads through the
 * getters.
 */
package crypto.pbkdf2;

public class Pbkdf2Spec
{
  protected String algorithm;
  protected String description;
  protected byte[] salt;
  protected int iterations;
  protected byte[] cachedKey;

  public Pbkdf2Spec(String algorithm, String description, byte[] salt, int iterations)
  {
    this.algorithm = algorithm;
    this.description = description;
    // The array is kept and returned without copying, so later changes to the caller's array
    // change later derivations.
    this.salt = salt;
    this.iterations = iterations;
    cachedKey = null;
  }

  public String getAlgorithm()
  {
    return algorithm;
  }

  public int getIterations() {
    return iterations;
  }

  public byte[] getSalt()
  {
    return salt;
  }
}
