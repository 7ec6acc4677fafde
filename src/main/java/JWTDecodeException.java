/**
 * Subtype of the verification exception, so handlers catching that type also catch decode
 * failures.
 */
public class JWTDecodeException extends JWTVerificationException {
    private static final long serialVersionUID = 1L;

    public JWTDecodeException(String message) {
        super(message);
    }
}
