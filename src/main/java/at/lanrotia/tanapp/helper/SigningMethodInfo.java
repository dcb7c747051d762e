package at.lanrotia.tanapp.helper;

/**
 * Data entity for the selection of a signing method.
 */
public class SigningMethodInfo {
    public String text;
    public boolean checked;
    public int authCodeType;

    /**
     *
     * @param text single line title
     * @param authCodeType the signing method type
     */
    public SigningMethodInfo(String text, int authCodeType) {
        this.text = text;
        // New entries start unchecked, so the adapter shows no check mark until one is set.
        checked = false;
        this.authCodeType = authCodeType;
    }
}
