/**
 * Unchecked exception carrying only a message; the decode exception extends it.
 */
public class JWTVerificationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public JWTVerificationException(String message) {
        super(message);
    }
}
