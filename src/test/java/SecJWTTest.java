/*
 * Tests the token library end to end. Tokens are built with SecJWT and signed. Their base64url
 * parts are decoded by hand to check the exact header and payload JSON. The tokens are then passed
 * to SecJWTVerifier or DecodedSecJWT with matching or wrong keys and with claim checks. Tests pin
 * which exception type each failure raises, and use assertThrowsExactly where the base
 * verification exception is expected rather than a subtype. Verifier objects keep their claim
 * checks across calls, so later expectations in a test depend on earlier setters.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SecJWTTest {
    static final String KEY = "jwt-key";
    static final String ENCRYPT_KEY = "encrypt-key";

    /**
     * Uses the URL-safe alphabet without padding, so hand-built parts take the same form as signed
     * token parts.
     */
    static String b64(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Turns a token part back into UTF-8 text so the exact JSON, including key order, can be
     * compared.
     */
    static String unb64(String part) {
        return new String(Base64.getUrlDecoder().decode(part), StandardCharsets.UTF_8);
    }

    /**
     * Sets every string claim plus a custom "role" item; Map.of is immutable, so it is copied into
     * a mutable HashMap.
     */
    static String signedWithClaims() throws Exception {
        SecJWT jwt = new SecJWT(KEY);
        jwt.setIssuer("issuer");
        jwt.setSubject("alice");
        jwt.setAudience("api");
        jwt.setJWTId("id-1");
        jwt.setPayload(new HashMap<>(Map.of("role", "admin")));
        return jwt.Sign();
    }

    /**
     * Offsets are seconds from now and may be negative: signedAt(-60, -120) expired a minute ago
     * and became valid two minutes ago.
     */
    static String signedAt(int exp_seconds, int nbf_seconds) throws Exception {
        SecJWT jwt = new SecJWT(KEY);
        Calendar exp = Calendar.getInstance();
        exp.add(Calendar.SECOND, exp_seconds);
        jwt.setExpiresAt(exp);
        Calendar nbf = Calendar.getInstance();
        nbf.add(Calendar.SECOND, nbf_seconds);
        jwt.setNotBefore(nbf);
        return jwt.Sign();
    }

    @Test
    void signsHmacJwtWithEachAlgorithmAndVerifiesInAutoMode() throws Exception {
        // Map.of iterates in no fixed order, so each algorithm is checked on its own.
        Map<SecJWT.ALGORITHM, String> algorithms = Map.of(
            SecJWT.ALGORITHM.HMAC256, "HS256", SecJWT.ALGORITHM.HMAC384, "HS384", SecJWT.ALGORITHM.HMAC512, "HS512");
        for (Map.Entry<SecJWT.ALGORITHM, String> entry : algorithms.entrySet()) {
            SecJWT jwt = new SecJWT(KEY);
            jwt.setSubject("alice");
            jwt.setAlgorithm(entry.getKey());
            String token = jwt.Sign();

            assertEquals("{\"typ\":\"JWT\",\"alg\":\"" + entry.getValue() + "\"}", unb64(token.split("\\.")[0]));
            // The verifier gets only the key, so the algorithm has to come from the token header.
            assertTrue(new SecJWTVerifier(KEY).Verify(token), entry.getValue());
        }
    }

    @Test
    void signsUnsignedJwt() throws Exception {
        SecJWT jwt = new SecJWT();
        jwt.setSubject("alice");
        String token = jwt.Sign();

        // An unsigned token ends in an empty signature part; split drops that trailing empty
        // string, leaving two parts.
        assertTrue(token.endsWith("."));
        String[] parts = token.split("\\.");
        assertEquals("{\"typ\":\"JWT\",\"alg\":\"none\"}", unb64(parts[0]));
        assertEquals("{\"sub\":\"alice\"}", unb64(parts[1]));
    }

    @Test
    void signsSecJwtWithEncryptedPayloadAndRefusesMissingKeys() throws Exception {
        SecJWT jwt = new SecJWT(KEY, ENCRYPT_KEY);
        jwt.setSubject("alice");
        String token = jwt.Sign();
        assertEquals("{\"typ\":\"SecJWT\",\"alg\":\"HS256\"}", unb64(token.split("\\.")[0]));
        // ISO-8859-1 maps every byte to a character, so ciphertext decodes without error and the
        // plain subject must not appear in it.
        assertFalse(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.ISO_8859_1).contains("alice"));

        SecJWT no_encrypt_key = new SecJWT(KEY);
        no_encrypt_key.setType(SecJWT.TYPE.SecJWT);
        // Asking for the SecJWT type without an encryption key is expected to return null, not
        // throw.
        assertNull(no_encrypt_key.Sign());

        SecJWT no_jwt_key = new SecJWT(KEY);
        no_jwt_key.setJwtKey("");
        assertNull(no_jwt_key.Sign());
    }

    @Test
    void verifiesSignedJwtOnlyWithItsKey() throws Exception {
        String token = signedWithClaims();
        assertTrue(new SecJWTVerifier(KEY).Verify(token));
        // A wrong signing key must raise the base exception exactly, not the decode subtype.
        assertThrowsExactly(JWTVerificationException.class, () -> new SecJWTVerifier("other-key").Verify(token));
    }

    @Test
    void verifiesSecJwtWithBothKeys() throws Exception {
        SecJWT jwt = new SecJWT(KEY, ENCRYPT_KEY);
        jwt.setSubject("alice");
        String token = jwt.Sign();

        DecodedSecJWT decoded = new DecodedSecJWT(KEY, ENCRYPT_KEY);
        assertTrue(decoded.Verify(token));
        assertEquals("{\"sub\":\"alice\"}", decoded.getPayload());

        // Only some RuntimeException is required here, because the error type for a wrong
        // encryption key is not pinned.
        assertThrows(RuntimeException.class, () -> new SecJWTVerifier(KEY, "other-encrypt-key").Verify(token));
    }

    @Test
    void decodesUnsignedJwtOnlyWithoutKey() throws Exception {
        SecJWT jwt = new SecJWT();
        jwt.setSubject("alice");
        String token = jwt.Sign();

        DecodedSecJWT decoded = new DecodedSecJWT();
        assertTrue(decoded.Verify(token));
        assertEquals("alice", decoded.getPayloadMap().get("sub"));

        // A verifier given a key refuses an "alg":"none" token as a decode failure.
        assertThrows(JWTDecodeException.class, () -> new SecJWTVerifier(KEY).Verify(token));
    }

    @Test
    void checksClaims() throws Exception {
        String token = signedWithClaims();
        SecJWTVerifier verifier = new SecJWTVerifier(KEY);
        verifier.checkIssuer("issuer");
        verifier.checkSubject("alice");
        verifier.checkAudience("api");
        verifier.checkJWTId("id-1");
        verifier.checkPayloadItem("role", "admin");
        assertTrue(verifier.Verify(token));

        // Checks persist on the verifier: a mismatched audience fails, and an empty string turns
        // that check off again.
        verifier.checkAudience("web");
        assertThrowsExactly(JWTVerificationException.class, () -> verifier.Verify(token));
        verifier.checkAudience("");
        assertTrue(verifier.Verify(token));

        verifier.checkPayload(new HashMap<>(Map.of("team", "red")));
        // A required payload item that the token lacks is reported as a decode failure.
        assertThrows(JWTDecodeException.class, () -> verifier.Verify(token));
    }

    @Test
    void checksTimes() throws Exception {
        SecJWTVerifier exp_check = new SecJWTVerifier(KEY);
        exp_check.checkExpiresAt(true);
        assertTrue(exp_check.Verify(signedAt(60, 0)));
        // An exp one minute in the past raises TokenExpiredException, while an exp one minute
        // ahead passes.
        assertThrows(TokenExpiredException.class, () -> exp_check.Verify(signedAt(-60, -120)));

        SecJWTVerifier nbf_check = new SecJWTVerifier(KEY);
        nbf_check.checkNotBefore(true);
        // A not-before time 60 seconds ahead raises the same expiry exception.
        assertThrows(TokenExpiredException.class, () -> nbf_check.Verify(signedAt(120, 60)));

        SecJWT no_exp = new SecJWT(KEY);
        no_exp.setIssuedAt(Calendar.getInstance());
        SecJWTVerifier iat_check = new SecJWTVerifier(KEY);
        iat_check.checkIssuedAt(true);
        // The token carries only an issued-at claim, and the issued-at check rejects it with the
        // base exception.
        assertThrowsExactly(JWTVerificationException.class, () -> iat_check.Verify(no_exp.Sign()));
    }

    @Test
    void handsOutPayloadOnlyAfterVerifyPasses() throws Exception {
        // A hand-built unsigned token whose values cover an int, a number too large for int, a
        // fraction, a boolean and a string.
        String token = b64("{\"typ\":\"JWT\",\"alg\":\"none\"}") + "."
            + b64("{\"n\":5,\"big\":12345678901,\"f\":1.5,\"b\":true,\"s\":\"x\"}") + ".";
        DecodedSecJWT decoded = new DecodedSecJWT();
        // Both getters return null until a Verify call has passed.
        assertNull(decoded.getPayload());
        assertNull(decoded.getPayloadMap());

        assertTrue(decoded.Verify(token));
        // Every value comes back as its text form: 12345678901 becomes "12345678901" and true
        // becomes "true".
        assertEquals(Map.of("n", "5", "big", "12345678901", "f", "1.5", "b", "true", "s", "x"), decoded.getPayloadMap());

        decoded.checkSubject("alice");
        assertThrows(JWTDecodeException.class, () -> decoded.Verify(token));
        // A failed Verify clears the payload even though an earlier call on the same object
        // passed.
        assertNull(decoded.getPayload());
    }

    @Test
    void encryptsAndDecryptsWithRandomIv() throws Exception {
        // Both encodings are covered. Two encryptions of the same text must differ, so each call
        // needs fresh randomness such as a new IV.
        for (boolean use_base64url : new boolean[] {false, true}) {
            String first = AESCipher.Encrypt("secret text", ENCRYPT_KEY, use_base64url);
            String second = AESCipher.Encrypt("secret text", ENCRYPT_KEY, use_base64url);
            assertNotEquals(first, second);
            assertEquals("secret text", AESCipher.Decrypt(first, ENCRYPT_KEY, use_base64url));
        }
        // Non-ASCII text checks that characters survive the round trip as UTF-8.
        String text = "Jos\u00e9 \u65e5\u672c";
        assertEquals(text, AESCipher.Decrypt(AESCipher.Encrypt(text, ENCRYPT_KEY, true), ENCRYPT_KEY, true));
    }

    @Test
    void refusesMalformedTokensAndHeaders() throws Exception {
        SecJWTVerifier verifier = new SecJWTVerifier(KEY);
        String payload = b64("{\"sub\":\"alice\"}");
        // A token with no dots, or with four parts, yields false rather than an exception.
        assertFalse(verifier.Verify(b64("{\"typ\":\"JWT\",\"alg\":\"HS256\"}")));
        assertFalse(verifier.Verify("a.b.c.d"));

        for (String header : new String[] {"{\"typ\":\"JWS\",\"alg\":\"HS256\"}", "{\"typ\":\"JWT\",\"alg\":\"RS256\"}",
                "{\"alg\":\"HS256\"}", "{\"typ\":\"JWT\"}"}) {
            // Each header has a wrong typ, an unsupported alg, or a missing field. The expected
            // decode subtype shows the header is refused, not the bogus "sig" signature.
            assertThrows(JWTDecodeException.class, () -> verifier.Verify(b64(header) + "." + payload + ".sig"), header);
        }
    }

    @Test
    void readsSignedPayloadWithoutKeyInPayloadOnlyMode() throws Exception {
        DecodedSecJWT decoded = new DecodedSecJWT();
        // PAYLOAD_ONLY mode lets a decoder without a key read the payload of a signed token.
        decoded.setCheckMode(SecJWTVerifier.MODE.PAYLOAD_ONLY);
        assertTrue(decoded.Verify(signedWithClaims()));
        assertEquals("alice", decoded.getPayloadMap().get("sub"));
    }
}
