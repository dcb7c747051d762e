package at.lanrotia.mobsig.library.jws;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.crypto.digests.SHA256Digest;

public class ECDHKeyDerivationData {

    public byte[] apu = null;
    public byte[] apv = null;
    public int keyLenBits = 256;
    public String EncAlgoId = "A256GCM";
    private byte[] agreement_data = null;

    private static final BigInteger TWO_COMPL_REF = ((BigInteger.ONE).shiftLeft(64)); // 2^64
    private static final int FIELD_BYTES = 32;

    /**
     * A negative S becomes S + 2^64 before encoding; the value is written unsigned big-endian,
     * left-padded with zero bytes to the fixed field width.
     */
    public void setAgrrementData(BigInteger S) {
        if (S.compareTo(BigInteger.ZERO) < 0)
            S = S.add(TWO_COMPL_REF); // ensure we have always a unsigned 64 bit counterpart
        byte[] raw = S.toByteArray();
        int start = (raw.length > 1 && raw[0] == 0) ? 1 : 0;
        int len = raw.length - start;
        this.agreement_data = new byte[Math.max(FIELD_BYTES, len)];
        System.arraycopy(raw, start, this.agreement_data, this.agreement_data.length - len, len);
    }

    public void setApu(String apu) {
        if (null == apu) {
            this.apu = null;
            return;
        }
        // A string that does not decode falls back to its UTF-8 bytes, so any non-null input
        // yields some apu.
        this.apu = JwHelper.base64UrlDecode(apu); // if we can decode it, we got our apu directly
        if (null == this.apu) // otherwise use the utf-8 encoded byte data
            this.apu = apu.getBytes(StandardCharsets.UTF_8);
    }

    public void setApv(String apv) {
        if (null == apv) {
            this.apv = null;
            return;
        }
        this.apv = JwHelper.base64UrlDecode(apv); // if we can decode it, we got our apv directly
        if (null == this.apv) // otherwise use the utf-8 encoded byte data
            this.apv = apv.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Writes exactly four bytes, most significant first; the KDF counter and all length prefixes
     * rely on this width.
     */
    private void WriteInt(ByteArrayOutputStream out, int v) {
        ByteBuffer b = ByteBuffer.allocate(4);
        b.order(ByteOrder.BIG_ENDIAN);
        b.putInt(v);
        byte[] arr = b.array();
        out.write(arr, 0, arr.length);
    }

    /**
     * Concat KDF over SHA-256: each round hashes a 4-byte big-endian counter (starting at 1)
     * followed by GetByteData(), until keyLenBits/8 bytes are collected.
     */
    public byte[] GetCek() {
        try {
            byte[] otherInfo = this.GetByteData();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            // we use only sha-256
            int derivedKeyLengthBytes = this.keyLenBits / 8;
            int counter = 1;
            // Output is whole 32-byte digests and is not truncated: keyLenBits 256 gives 32 bytes
            // in one round, while 128 still returns 32 bytes.
            while (result.size() < derivedKeyLengthBytes) {
                ByteArrayOutputStream toHashStream = new ByteArrayOutputStream();
                this.WriteInt(toHashStream, counter);
                toHashStream.write(otherInfo, 0, otherInfo.length);
                byte[] toHash = toHashStream.toByteArray();

                SHA256Digest hasher = new SHA256Digest();
                hasher.update(toHash, 0, toHash.length);
                byte[] hashedData = new byte[hasher.getDigestSize()];
                hasher.doFinal(hashedData, 0);
                result.write(hashedData, 0, hashedData.length);
                counter++;
            }
            result.flush();
            return result.toByteArray();
        } catch (Exception ex) {
            // Also reached when agreement data was never set, since GetByteData then returns null
            // and otherInfo.length throws.
            return null;
        }
    }

    /**
     * Returns null until setAgrrementData has been called; the layout order is fixed and must
     * match the peer's derivation byte for byte.
     */
    public byte[] GetByteData() {
        /*
             agreement data || Datalen || EncAlgoId || Datalen || apu || Datalen || apv || keyLenBits
         */
        if (null == this.agreement_data)
            return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(this.agreement_data, 0, this.agreement_data.length);

            byte[] enc_algo_bytes = this.EncAlgoId.getBytes(StandardCharsets.US_ASCII);
            this.WriteInt(out, enc_algo_bytes.length);
            out.write(enc_algo_bytes, 0, enc_algo_bytes.length);

            // A missing apu or apv is written as a zero length with no data, so null and an empty
            // array encode the same.
            if (null == this.apu) {
                this.WriteInt(out, 0);
            } else {
                this.WriteInt(out, this.apu.length);
                out.write(this.apu, 0, this.apu.length);
            }

            if (null == this.apv) {
                this.WriteInt(out, 0);
            } else {
                this.WriteInt(out, this.apv.length);
                out.write(this.apv, 0, this.apv.length);
            }
            // we have only one tag defining the key length

            this.WriteInt(out, this.keyLenBits);

            out.flush();

            return out.toByteArray();

        } catch (Exception ex) {
            return null;
        }
    }
}
