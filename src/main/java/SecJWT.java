/*
 * Builds tokens of the form header.payload.signature from a map of string claims. Setters fill the
 * shared Payload map and the key, type and algorithm fields. Sign then renders the header and the
 * claims as JSON and Base64url-encodes them; for the SecJWT type it AES-encrypts the payload
 * through AESCipher instead. It appends an HMAC over the first two parts, computed by
 * generate_signature. Sign reads the current state on each call, so keys and claims must be set
 * first. SecJWTVerifier extends this class and reuses generate_signature to check tokens.
 */
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class SecJWT {
    public enum ALGORITHM {
        HMAC256,
        HMAC384,
        HMAC512,
        None
    }

    public enum TYPE {
        JWT,
        SecJWT
    }

    protected TYPE Type      = TYPE.JWT ;
    protected ALGORITHM Algorithm  = ALGORITHM.None;
    protected String JwtKey        = null;
    protected String JwtEncryptKey = null;

    /**
     * Every claim is held as a string, so the JSON output writes numbers such as exp as JSON
     * strings, for example "exp":"12345".
     */
    HashMap<String, String> Payload  = new HashMap<String, String>();

    public SecJWT() {
        Type = TYPE.JWT ;
        Algorithm  = ALGORITHM.None;
        JwtKey        = null;
        JwtEncryptKey = null;
    }

    /**
     * With one key the token is a plain JWT signed with HMAC-SHA256.
     */
    public SecJWT(String jwt_key) {
        Type = TYPE.JWT ;
        Algorithm  = ALGORITHM.HMAC256;
        JwtKey        = jwt_key;
        JwtEncryptKey = null;
    }

    /**
     * With two keys the token is of the SecJWT type: HMAC-SHA256 signing with the first key plus
     * AES encryption of the payload with the second.
     */
    public SecJWT(String jwt_key, String jwt_encrypt_key) {
        Type = TYPE.SecJWT;
        Algorithm  = ALGORITHM.HMAC256;
        JwtKey        = jwt_key;
        JwtEncryptKey = jwt_encrypt_key;
    }

    public void setType(TYPE type) {
        Type = type;
    }

    public void setAlgorithm(ALGORITHM algorithm) {
        Algorithm = algorithm;
    }

    public void setJwtKey(String key) {
        // An empty string clears the key, which makes Sign return null while an HMAC algorithm is
        // selected. A null argument throws NullPointerException from equals.
        if (key.equals("")) {
            JwtKey = null;
        } else {
            JwtKey = key;
        }
    }

    public void setJwtEncryptKey(String key) {
        // Clearing this key makes Sign return null for the SecJWT type.
        if (key.equals("")) {
            JwtEncryptKey = null;
        } else {
            JwtEncryptKey = key;
        }
    }

    public void setJWTId(String jwtId) {
        // A null or empty value removes the claim, so each claim setter also serves to clear it.
        if ((jwtId == null) || jwtId.equals("")) {
            Payload.remove("jti");
        } else {
            Payload.put("jti", jwtId);
        }
    }

    public void setExpiresAt(Calendar expiresAt) {
        if (expiresAt == null) {
            Payload.remove("exp");
        } else {
            // Converts to whole seconds since the epoch, truncating; for example 12,345,999 ms
            // becomes "12345". The verifier multiplies back by 1000.
            String timestamp = Long.toString(expiresAt.getTimeInMillis()/1000);
            Payload.put("exp", timestamp);
        }
    }

    public void setNotBefore(Calendar notBefore) {
        if (notBefore == null) {
            Payload.remove("nbf");
        } else {
            String timestamp = Long.toString(notBefore.getTimeInMillis()/1000);
            Payload.put("nbf", timestamp);
        }
    }

    public void setIssuedAt(Calendar issuedAt) {
        if (issuedAt == null) {
            Payload.remove("iat");
        } else {
            String timestamp = Long.toString(issuedAt.getTimeInMillis()/1000);
            Payload.put("iat", timestamp);
        }
    }

    public void setAudience(String audience) {
        if ((audience == null) || audience.equals("")) {
            Payload.remove("aud");
        } else {
            Payload.put("aud", audience);
        }
    }

    public void setSubject(String subject) {
        if ((subject == null) || subject.equals("")) {
            Payload.remove("sub");
        } else {
            Payload.put("sub", subject);
        }
    }

    public void setIssuer(String issuer) {
        if ((issuer == null) || issuer.equals("")) {
            Payload.remove("iss");
        } else {
            Payload.put("iss", issuer);
        }
    }

    public void setPayload(HashMap<String, String> payloads) {
        // Entries are merged and overwrite same-named claims, including ones set by the dedicated
        // setters. A null or empty map leaves Payload unchanged.
        if ((payloads != null) && (payloads.size() > 0)) {
            Payload.putAll(payloads);
        }
    }

    /**
     * Returns null instead of throwing when a required key is missing: the encryption key for the
     * SecJWT type, or the signing key for any HMAC algorithm.
     */
    public String Sign() throws Exception {
        if ((Type == TYPE.SecJWT) && (JwtEncryptKey == null)) {
            return null;
        }

        if ((Algorithm != ALGORITHM.None) && (JwtKey == null)) {
            return null;
        }

        String header = generate_header(Type, Algorithm);
        String payload = generate_payload(Payload);

        byte[] header_bytes = header.getBytes(StandardCharsets.UTF_8);
        String header_base64_string = Base64.getUrlEncoder().withoutPadding().encodeToString(header_bytes);

        String payload_base64_string;
        // For SecJWT the payload is AES output in URL-safe Base64 without padding. It contains no
        // '.', so the token still splits into three parts.
        if (Type == TYPE.SecJWT) {
            payload_base64_string = AESCipher.Encrypt(payload, JwtEncryptKey, true);
        } else {
            byte[] payload_bytes = payload.getBytes(StandardCharsets.UTF_8);
            payload_base64_string = Base64.getUrlEncoder().withoutPadding().encodeToString(payload_bytes);
        }

        // With ALGORITHM.None the signature is empty, giving a token like "aaa.bbb.". The
        // verifier's split drops the trailing dot, leaving two parts.
        String signature = generate_signature(header_base64_string, payload_base64_string, Algorithm);

        String jwt_str = header_base64_string + "." + payload_base64_string + "." + signature;
        return jwt_str;
    }

    /**
     * Signs the already-encoded parts joined by '.' using JwtKey, so JwtKey must be set for HMAC
     * algorithms. None returns early and the three HMAC constants are all mapped, so
     * algorithm_string is never empty when Mac is requested.
     */
    protected String generate_signature(String header, String payload, ALGORITHM algorithm) {
        if (algorithm == ALGORITHM.None) {
            return "";
        }

        String algorithm_string = "";
        if (algorithm == ALGORITHM.HMAC256) {
            algorithm_string = "HmacSHA256";
        } else if (algorithm == ALGORITHM.HMAC384) {
            algorithm_string = "HmacSHA384";
        } else if (algorithm == ALGORITHM.HMAC512) {
            algorithm_string = "HmacSHA512";
        }
        try {
            Mac HMAC =  Mac.getInstance(algorithm_string);
            SecretKeySpec secret_key = new SecretKeySpec(JwtKey.getBytes("UTF-8"), algorithm_string);
            HMAC.init(secret_key);
            String str = header + "." + payload;
            // HMAC-SHA256 yields 32 bytes, which unpadded URL-safe Base64 writes as 43 characters.
            // SHA-384 gives 64 characters and SHA-512 gives 86.
            String signature = Base64.getUrlEncoder().withoutPadding().encodeToString(HMAC.doFinal(str.getBytes("UTF-8")));
            return signature;
        } catch (UnsupportedEncodingException e) {
            // Checked exceptions are wrapped in RuntimeException, so the method declares none.
            throw new RuntimeException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        }
    }

    private static String generate_header(TYPE type, ALGORITHM algorithm) {
        // Placeholders are replaced with literal text. For example, TYPE.JWT with HMAC256 gives
        // {"typ":"JWT","alg":"HS256"}, and ALGORITHM.None gives "none".
        String header = "{\"typ\":\"{typ}\",\"alg\":\"{alg}\"}";

        if (type == TYPE.SecJWT) {
            header = header.replace("{typ}", "SecJWT");
        } else if (type == TYPE.JWT) {
            header = header.replace("{typ}", "JWT");
        }

        if (algorithm == ALGORITHM.HMAC256) {
            header = header.replace("{alg}", "HS256");
        } else if (algorithm == ALGORITHM.HMAC512) {
            header = header.replace("{alg}", "HS512");
        } else if (algorithm == ALGORITHM.HMAC384) {
            header = header.replace("{alg}", "HS384");
        } else {
            header = header.replace("{alg}", "none");
        }

        return header;
    }

    private static String generate_payload(HashMap<String, String> payload) {
        // The JSON key order comes from JSONObject and need not match insertion order. The
        // signature covers the text exactly as produced here.
        JSONObject json_obj = new JSONObject(payload);
        return json_obj.toString();
    }
}
