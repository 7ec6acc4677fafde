/**
 * Thrown when a token's exp has passed or its nbf lies ahead.
 */
public class TokenExpiredException extends JWTVerificationException {
    private static final long serialVersionUID = -7076928975713577708L;

    public TokenExpiredException(String message) {
        super(message);
    }
}
