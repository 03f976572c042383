/*
 * Derives a key from a password by PBKDF2 over a Prf. derive encodes the password and keys an
 * HmacPrf, created once for the spec's algorithm. pbkdf2 then computes enough MAC-sized blocks to
 * cover keyLen and cuts the joined blocks to keyLen. Each block is the XOR of a chain of iterated
 * MAC outputs, seeded with the salt followed by the block index.
 */
package crypto.pbkdf2;

public class Pbkdf2Generator
{
  protected Pbkdf2Spec params;
  protected Prf prf;
  public Pbkdf2Generator(Pbkdf2Spec params)
  {
    this.params = params;
    prf = null;
  }

  // Writes the value as four big-endian bytes.
  protected void writeInt(byte[] out, int offset, int i) {
    // For example, 258 becomes 00 00 01 02.
    out[(offset + 0)] = (byte)(i / 16777216);
    out[(offset + 1)] = (byte)(i / 65536);
    out[(offset + 2)] = (byte)(i / 256);
    out[(offset + 3)] = (byte)i;
  }

  protected byte[] pbkdf2(Prf prf, byte[] salt, int iterations, int length) {
    byte[] saltbytes = salt == null ? new byte[0] : salt;

    int macLen = prf.getMacLength();

    // For example, keyLen 40 with a 32-byte MAC gives 2 blocks and r = 8. The 64 computed bytes
    // are cut to 40 below.
    int blocks = blockCount(length, macLen);
    int r = length - (blocks - 1) * macLen;

    byte[] output = new byte[blocks * macLen];

    // Block indices start at 1, and each block fills the next macLen bytes of output.
    int i = 1; for (int off = 0; i <= blocks; off += macLen) {
      computeBlock(output, off, prf, saltbytes, iterations, i);

      i++;
    }

    // r equals macLen only when length is an exact multiple of macLen. In that case the whole
    // buffer is returned without copying.
    if (r < macLen) {
      byte[] tmp = new byte[length];
      System.arraycopy(output, 0, tmp, 0, length);
      return tmp;
    }

    return output;
  }

  protected void computeBlock(byte[] out, int offset, Prf prf, byte[] salt, int iterations, int blockNum)
  {
    int macLen = prf.getMacLength();
    byte[] u = new byte[macLen];
    byte[] block = new byte[salt.length + 4];

    System.arraycopy(salt, 0, block, 0, salt.length);
    writeInt(block, salt.length, blockNum);

    // u starts as zeros, so after n rounds it holds U1 xor ... xor Un. With 0 iterations the block
    // is all zeros.
    for (int i = 0; i < iterations; i++) {
      block = prf.doFinal(block);

      xorInto(u, block);
    }

    System.arraycopy(u, 0, out, offset, macLen);
  }

  protected void setPassword(byte[] password)
  {
    // The Prf is built once from the spec's algorithm and reused; later calls only change its key.
    if (prf == null) {
      prf = new HmacPrf(params.getAlgorithm());
    }
    prf.setKey(password);
  }

  protected int blockCount(int length, int macLen) {
    int n = length / macLen;
    if (length % macLen > 0) {
      n++;
    }
    return n;
  }

  public byte[] derive(char[] password, int keyLen)
  {
    if (password == null) throw new NullPointerException();

    setPassword(encoding.CharEncoder.toBytes(password));

    // A keyLen of 0 means one full MAC output; 32 bytes for a 32-byte MAC, for example.
    if (keyLen == 0) {
      keyLen = prf.getMacLength();
    }
    return pbkdf2(prf, params.getSalt(), params.getIterations(), keyLen);
  }

  /**
   * XORs source into target over target's length, so source must be at least that long.
   */
  protected void xorInto(byte[] target, byte[] source) {
    for (int i = 0; i < target.length; i++)
      target[i] = ((byte)(target[i] ^ source[i]));
  }
}
