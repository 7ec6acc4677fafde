/*
 * Exposes the payload stored by the inherited Verify, either as raw JSON text or as a string map.
 * Both getters return null unless the most recent Verify call passed.
 */
import java.util.HashMap;

public class DecodedSecJWT extends SecJWTVerifier{
    public DecodedSecJWT() {
        super();
    }

    public DecodedSecJWT(String jwt_key) {
        super(jwt_key);
    }

    public DecodedSecJWT(String jwt_key, String jwt_encrypt_key) {
        super(jwt_key, jwt_encrypt_key);
    }

    public String getPayload() {
        if (isVerify()) {
            return DecodedPayload;
        } else {
            return null;
        }
    }

    public HashMap<String, String> getPayloadMap() {
        if (isVerify()) {
            return DecodedPayloadMap;
        } else {
            return null;
        }
    }
}
