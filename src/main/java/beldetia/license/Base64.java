package beldetia.license;

/**
 * Base64 decoding of licence signatures.
 */
class Base64 {

    private Base64() {
    }

    /**
     * Decodes a base64 string; line breaks and other whitespace are ignored.
     * @throws IllegalArgumentException if the string is not base64
     */
    static byte[] decode(String s) {
        return java.util.Base64.getMimeDecoder().decode(s.trim());
    }
}
