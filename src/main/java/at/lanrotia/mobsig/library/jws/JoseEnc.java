package at.lanrotia.mobsig.library.jws;

/**
 *  @brief   only jwe encodings
 */
public enum JoseEnc {
    unknown,
    A128CBC_HS256,
    A256CBC_HS512,
    A128GCM,
    A256GCM,
}
