package org.evriren.license.shared.signature;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * RSA signatures over licence data: SHA256withRSA over the JSON of every field but "signature",
 * with properties and map entries sorted by name.
 */
public class SignatureUtil {

    private static final String SIGNATURE_FIELD = "signature";
    private static final ObjectMapper OBJECT_MAPPER = JsonMapper.builder()
            .enable(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY)
            .enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS)
            .build();

    private SignatureUtil() {
    }

    public static PublicKey loadPublicKeyFromString(String pem) throws GeneralSecurityException {
        String base64 = pem.replaceAll("-----(BEGIN|END) PUBLIC KEY-----", "").replaceAll("\\s", "");
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }

    /**
     * Throws when the data carries no signature or the signature does not match.
     */
    public static void verify(PublicKey publicKey, Object data) throws GeneralSecurityException, IOException {
        JsonNode signature = OBJECT_MAPPER.valueToTree(data).path(SIGNATURE_FIELD);
        if (signature.isMissingNode() || signature.isNull()) {
            throw new SignatureException("Signature is missing!");
        }
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(publicKey);
        verifier.update(signedContent(data));
        if (!verifier.verify(signature.binaryValue())) {
            throw new SignatureException("Signature does not match!");
        }
    }

    /**
     * The bytes a signature covers: the data's JSON without its signature field.
     */
    static byte[] signedContent(Object data) throws IOException {
        ObjectNode node = OBJECT_MAPPER.valueToTree(data);
        node.remove(SIGNATURE_FIELD);
        return OBJECT_MAPPER.writeValueAsBytes(node);
    }

}
