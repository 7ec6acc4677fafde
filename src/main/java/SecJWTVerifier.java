/*
 * Checks tokens made by SecJWT and extracts their claims. The caller sets the key fields and a
 * CheckList of expected claims, then calls Verify. Verify validates the header and picks a mode,
 * either set explicitly or inferred from the header. It then compares the HMAC, decodes or
 * AES-decrypts the payload, and tests the time claims and expected values. Failures throw
 * JWTDecodeException, JWTVerificationException or TokenExpiredException; only a wrong part count
 * returns false. A full pass sets is_verify and stores the decoded payload for isVerify and
 * subclasses to read.
 */
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SecJWTVerifier extends SecJWT{
    /**
     * AUTO infers the mode from the header. SECURITY_JWT checks the HMAC and decrypts,
     * JWT_SIGNATURE checks the HMAC and Base64url-decodes, and PAYLOAD_ONLY skips the signature
     * and accepts a two-part token.
     */
    enum MODE {
        AUTO,
        SECURITY_JWT,
        JWT_SIGNATURE,
        PAYLOAD_ONLY
    }

    /**
     * Reset at the start of every Verify and set only after every check passes.
     */
    private boolean is_verify = false;
    MODE CheckMode  = MODE.AUTO;
    /**
     * Holds expected claim values. Verify requires each key to appear in the payload with an equal
     * string. The exceptions are exp, nbf and iat, whose presence here turns on time checks
     * instead.
     */
    HashMap<String, String> CheckList  = new HashMap<String, String>();

    /**
     * Kept from the last successful Verify. A later failed call leaves these in place but clears
     * is_verify.
     */
    protected HashMap<String, String> DecodedPayloadMap = null;
    protected String DecodedPayload = null;

    public SecJWTVerifier() {
        super();
        Type = TYPE.JWT ;
        Algorithm  = ALGORITHM.None;
        JwtKey        = null;
        JwtEncryptKey = null;
    }

    /**
     * Like the two-key constructor, this first runs SecJWT() implicitly and then overwrites its
     * fields.
     */
    public SecJWTVerifier(String jwt_key) {
        Type = TYPE.JWT ;
        Algorithm  = ALGORITHM.HMAC256;
        JwtKey        = jwt_key;
        JwtEncryptKey = null;
    }

    public SecJWTVerifier(String jwt_key, String jwt_encrypt_key) {
        Type = TYPE.SecJWT;
        Algorithm  = ALGORITHM.HMAC256;
        JwtKey        = jwt_key;
        JwtEncryptKey = jwt_encrypt_key;
    }

    public void checkJWTId(String jwtId) {
        if ((jwtId == null) || jwtId.equals("")) {
            CheckList.remove("jti");
        } else {
            CheckList.put("jti", jwtId);
        }
    }

    // The stored value for exp/nbf/iat is only a marker; these claims are checked against the current time
    public void checkExpiresAt(boolean check_now) {
        if (check_now == true) {
            CheckList.put("exp", "I'm not Robin");
        } else {
            CheckList.remove("exp");
        }    
    }

    /**
     * When enabled, tokens that lack nbf, or whose nbf is still ahead, are rejected.
     */
    public void checkNotBefore(boolean check_now) {
        if (check_now == true) {
            CheckList.put("nbf", "I'm not Robin");
        } else {
            CheckList.remove("nbf");
        }
    }

    /**
     * When enabled, the token must carry exp as well as iat.
     */
    public void checkIssuedAt(boolean check_now) {
        if (check_now == true) {
            CheckList.put("iat", "I'm not Robin");
        } else {
            CheckList.remove("iat");
        }
    }

    public void checkAudience(String audience) {
        if ((audience == null) || audience.equals("")) {
            CheckList.remove("aud");
        } else {
            CheckList.put("aud", audience);
        }
    }

    public void checkSubject(String subject) {
        if ((subject == null) || subject.equals("")) {
            CheckList.remove("sub");
        } else {
            CheckList.put("sub", subject);
        }
    }

    public void checkIssuer(String issuer) {
        if ((issuer == null) || issuer.equals("")) {
            CheckList.remove("iss");
        } else {
            CheckList.put("iss", issuer);
        }
    }

    /**
     * Unlike checkPayloadItem, entries are copied as given, so empty values are kept and must
     * match exactly. A key named exp, nbf or iat turns on that time check whatever its value.
     */
    public void checkPayload(HashMap<String, String> payload) {
        CheckList.putAll(payload);
    }

    public void checkPayloadItem(String name, String value) {
        if ((value == null) || value.equals("")) {
            CheckList.remove(name);
        } else {
            CheckList.put(name, value);
        }
    }

    /**
     * MODE has package access, so only code in the same package can name its constants.
     */
    public void setCheckMode(MODE mode) {
        CheckMode = mode;
    }

    public boolean isVerify() {
        return is_verify;
    }

    /**
     * Returns false only for a token that does not split into two or three parts; every other
     * failure throws.
     */
    public boolean Verify(String token) {
        is_verify = false;

        // split drops trailing empty strings, so the unsigned token "aaa.bbb." yields two parts.
        // "aaa.bbb.ccc.ddd" yields four and is rejected.
        String[] token_list = token.split("\\.");
        if ((token_list.length < 2) || (token_list.length > 3)) {
            return false;
        }

        String  encoded_header  = token_list[0];
        String  encoded_payload = token_list[1];
        // Header decoding is not wrapped: bad Base64 throws IllegalArgumentException, and bad JSON
        // throws JSONException.
        byte[]  header_bytes       = Base64.getUrlDecoder().decode(encoded_header);
        String  header             = new String(header_bytes, StandardCharsets.UTF_8);

        JSONObject json_obj = new JSONObject(header);
        // check_header runs before the getString calls below, so a missing typ or alg is reported
        // as JWTDecodeException rather than JSONException.
        check_header(header);
        
        String typ = json_obj.getString("typ").toLowerCase();
        MODE used_mode = CheckMode;
        // Outside AUTO mode the configured mode and Algorithm are used, and the header's alg is
        // ignored.
        ALGORITHM used_algorithm = Algorithm;

        if (CheckMode == MODE.AUTO) {
            if (typ.equals("secjwt")) {
                used_mode = MODE.SECURITY_JWT;
            } else {
                used_mode = MODE.JWT_SIGNATURE;
            }

            String alg = json_obj.getString("alg").toLowerCase();
            if (alg.equals("none")) {
                // alg none switches to PAYLOAD_ONLY only for a plain JWT with no JwtKey. With a
                // key set, used_algorithm stays the configured Algorithm, and a two-part token
                // then fails the three-part check below. A SecJWT typ keeps SECURITY_JWT.
                if ((used_mode == MODE.JWT_SIGNATURE) && (JwtKey == null)) {
                    used_mode = MODE.PAYLOAD_ONLY;
                    used_algorithm = ALGORITHM.None;
                }
            } else if (alg.equals("hs256")) {
                used_algorithm = ALGORITHM.HMAC256;
            } else if (alg.equals("hs384")) {
                used_algorithm = ALGORITHM.HMAC384;
            } else if (alg.equals("hs512")) {
                used_algorithm = ALGORITHM.HMAC512;
            }
        }

        if (used_mode != MODE.PAYLOAD_ONLY) {
            // Every mode except PAYLOAD_ONLY needs the signature part.
            if (token_list.length != 3) {
                throw new JWTDecodeException("JWT format error");
            }
        }

        if ((used_mode == MODE.JWT_SIGNATURE) || (used_mode == MODE.SECURITY_JWT)) {
            // The HMAC is recomputed over the encoded strings as received, not over re-encoded
            // JSON. It is checked before decryption, so AES only runs on payloads whose signature
            // matched.
            String signature = generate_signature(encoded_header, encoded_payload, used_algorithm);
            if (!MessageDigest.isEqual(token_list[2].getBytes(StandardCharsets.UTF_8), signature.getBytes(StandardCharsets.UTF_8))) {
                throw new JWTVerificationException("JWT verify failed");
            }
        }

        String payload;
        if (used_mode == MODE.SECURITY_JWT) {
            try {
                // Every decryption failure, including a wrong JwtEncryptKey, bad Base64 or
                // too-short input, is reported as JWTVerificationException.
                payload = AESCipher.Decrypt(encoded_payload, JwtEncryptKey, true);
            } catch (Exception e) {
                throw new JWTVerificationException("JWT verify failed");
            }
        } else {
            try {
                byte[] payload_bytes = Base64.getUrlDecoder().decode(encoded_payload);
                payload = new String(payload_bytes, StandardCharsets.UTF_8);
            } catch (Exception e) {
                throw new JWTDecodeException("JWT decode error");
            }
        }

        // The payload must be a JSON object; otherwise JSONException propagates.
        json_obj = new JSONObject(payload);

        HashMap<String, String> payload_map = tomap(json_obj);

        // Time checks run before value checks, so an expired token is reported as
        // TokenExpiredException even if a claim also mismatches.
        check_exp_nbf_iat(payload_map, CheckList);
        check_payload(payload_map, CheckList);

        DecodedPayload = payload;
        DecodedPayloadMap = payload_map;

        is_verify = true;
        return true;
    }

    /**
     * Flattens top-level JSON values into strings: numbers in decimal form, booleans as "true" or
     * "false", and strings unchanged. Values of other kinds, such as nested objects, arrays and
     * JSON null, are dropped, so check_payload reports those keys as missing.
     */
    private HashMap<String, String> tomap(JSONObject json_obj) {
        HashMap<String, String> maps = new HashMap<String, String>();

        Iterator<String> keys = json_obj.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            Object value = json_obj.get(key);
            if (value instanceof BigDecimal) {
                String s = json_obj.getBigDecimal(key).toString();
                maps.put(key, s);
            } else if (value instanceof Long) {
                String s = String.valueOf(json_obj.getLong(key));
                maps.put(key, s);
            } else if (value instanceof Integer) {
                String s = String.valueOf(json_obj.getInt(key));
                maps.put(key, s);
            } else if (value instanceof String) {
                String s = json_obj.getString(key);
                maps.put(key, s);
            } else if (value instanceof Boolean) {
                if (json_obj.getBoolean(key)) {
                    maps.put(key, "true");
                } else {
                    maps.put(key, "false");
                }
            } else if (value instanceof Float) {
                String s = String.valueOf(json_obj.getFloat(key));
                maps.put(key, s);
            } 
        }

        return maps;
    }

    private void check_exp_nbf_iat(HashMap<String, String> payload, HashMap<String, String> check_list) {
        boolean check_exp = false;
        boolean check_nbf = false;
        boolean check_iat = false;

        if (check_list.containsKey("exp") == true) {
            check_exp = true;
        }

        if (check_list.containsKey("nbf") == true) {
            check_nbf = true;
        }

        if (check_list.containsKey("iat") == true){
            check_iat = true;
        }

        // -1 marks a missing claim. It cannot come from a real claim, because parsed values are
        // multiplied by 1000.
        long payload_exp = -1;
        long payload_nbf = -1;
        long payload_iat = -1;
        // Claims are parsed whenever present, even if unchecked, so a non-integer string such as
        // "1.5" throws NumberFormatException.
        if (payload.containsKey("exp") == true) {
            payload_exp = Long.parseLong(payload.get("exp"))*1000;
        }

        if (payload.containsKey("nbf") == true) {
            payload_nbf = Long.parseLong(payload.get("nbf"))*1000;
        }

        if (payload.containsKey("iat")) {
            payload_iat = Long.parseLong(payload.get("iat"))*1000;
        }

        if ((check_exp == true) && (payload_exp == -1)) {
            throw new JWTVerificationException("JWT verify failed");
        }

        if ((check_nbf == true) && (payload_nbf == -1)) {
            throw new JWTVerificationException("JWT verify failed");
        }

        // The iat check also needs exp, because it compares the two below.
        if ((check_iat == true) && ((payload_iat == -1) || (payload_exp == -1))) {
            throw new JWTVerificationException("JWT verify failed");
        }

        // Example: with now at 5,000,000 ms, exp "4000" becomes 4,000,000 and fails as expired.
        // nbf "6000" becomes 6,000,000 and fails as not yet valid. Equal values pass both checks.
        long now = Calendar.getInstance().getTimeInMillis();
        if ((check_exp == true) && (payload_exp < now)) {
            throw new TokenExpiredException("Token expired");
        }

        if ((check_nbf == true) && (now < payload_nbf)) {
            throw new TokenExpiredException("Token not before");
        }

        // iat must not lie in the future and must not come after exp.
        if (check_iat == true)
        {
            if (now < payload_iat) {
                throw new JWTVerificationException("Token issued at error");
            }

            if (payload_exp < payload_iat) {
                throw new JWTVerificationException("Token issued at error");   
            }
        }
    }

    /**
     * Every non-time entry must be present with an identical string, and extra payload claims are
     * ignored. Because tomap turns numbers into strings, an expected "1" matches a JSON integer 1.
     */
    private void check_payload(HashMap<String, String> payload, HashMap<String, String> check_list) {
        for (Map.Entry<String, String> entry : check_list.entrySet()) {
            String name  = entry.getKey();
            String value = entry.getValue();

            if (name.equals("exp") || name.equals("nbf") || name.equals("iat")) {
                continue;
            }

            if (payload.containsKey(name) == true) {
                if (payload.get(name).equals(value) == false) {
                    throw new JWTVerificationException("Payload value not match");
                }
            } else {
                // A missing claim is a decode error, while a differing one is a verification
                // error.
                throw new JWTDecodeException("Payload not contain " + name);
            }
        }
    }

    /**
     * Accepts typ JWT or SecJWT and alg HS256, HS384, HS512 or none, all case-insensitively.
     */
    public void check_header(String header) throws JSONException, JWTDecodeException {
        JSONObject json_obj = new JSONObject(header);
        if ((json_obj.has("typ") == false) || (json_obj.has("alg") == false)) {
            throw new JWTDecodeException("JWT Header format error");
        }

        String typ = json_obj.getString("typ").toLowerCase();
        if ((typ.equals("jwt") == false) && (typ.equals("secjwt") == false)) {
            throw new JWTDecodeException("JWT Header type not support");
        }

        String alg = json_obj.getString("alg").toLowerCase();
        if ((alg.equals("hs256") == false) && (alg.equals("hs384") == false) && (alg.equals("hs512")==false) && (alg.equals("none") == false)) {
            throw new JWTDecodeException("JWT Header alg not support");
        }
    }
}
