/**
 * Signs a token for the subject given as the first argument, or "alice" if none is given. It does
 * this twice: once with only a signing key, and once with an added encryption key. Each token is
 * verified by a decoder built with the same keys, and the token and its payload are printed.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        String subject = args.length > 0 ? args[0] : "alice";

        SecJWT jwt = new SecJWT("my-secret-key");
        jwt.setSubject(subject);
        String jwt_token = jwt.Sign();

        DecodedSecJWT jwt_decoded = new DecodedSecJWT("my-secret-key");
        jwt_decoded.Verify(jwt_token);
        System.out.println("JWT:     " + jwt_token);
        System.out.println("payload: " + jwt_decoded.getPayload());

        SecJWT sec_jwt = new SecJWT("my-secret-key", "my-encrypt-key");
        sec_jwt.setSubject(subject);
        String sec_jwt_token = sec_jwt.Sign();

        DecodedSecJWT sec_jwt_decoded = new DecodedSecJWT("my-secret-key", "my-encrypt-key");
        sec_jwt_decoded.Verify(sec_jwt_token);
        System.out.println("SecJWT:  " + sec_jwt_token);
        System.out.println("payload: " + sec_jwt_decoded.getPayload());
    }
}
