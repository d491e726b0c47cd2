/*
 * Tests SignatureUtil and EncryptionUtil. It checks that the client's built-in public key PEM
 * loads as an RSA key. It checks that verify accepts a signature made over signedContent after a
 * JSON round trip, and rejects the data once a plan value changes or the signature is null. It
 * checks that getSha3Hash gives the expected lowercase hex for "abc".
 */
package org.evriren.license.shared.signature;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;

import org.evriren.license.client.AbstractTbLicenseClient;
import org.evriren.license.shared.CheckInstanceResponse;
import org.evriren.license.shared.EncryptionUtil;
import org.evriren.license.shared.PlanData;
import org.evriren.license.shared.PlanItem;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SignatureUtilTest {

    @Test
    void builtInKeyLoadsAsRsa() throws Exception {
        // Reflection reads the private static PEM constant; get(null) works because the field is
        // static.
        Field pem = AbstractTbLicenseClient.class.getDeclaredField("SIGNATURE_KEY_PUB");
        pem.setAccessible(true);
        assertInstanceOf(RSAPublicKey.class, SignatureUtil.loadPublicKeyFromString((String) pem.get(null)));
    }

    @Test
    void verifyChecksSignatureOverTheOtherFields() throws Exception {
        // A new key pair on each run, of the provider's default RSA size.
        KeyPair keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        PlanData planData = new PlanData();
        planData.put("maxdevices", new PlanItem(10L, "Maximum number of Devices"));
        planData.put("edge", new PlanItem(true, "Edge Computing"));
        CheckInstanceResponse response = new CheckInstanceResponse();
        response.setInstanceId("instance-1");
        response.setPlanData(planData);
        response.setTs(42L);
        response.setEncodedPart(new byte[]{1, 2, 3});
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keyPair.getPrivate());
        // Signs exactly the bytes verify recomputes; signedContent is package-private, so this
        // test sits in the same package.
        signer.update(SignatureUtil.signedContent(response));
        response.setSignature(signer.sign());

        // As a client gets it: read back from JSON.
        ObjectMapper mapper = new ObjectMapper();
        // The plain ObjectMapper does not sort properties, but verify serialises with sorted
        // properties and map keys, so the signed bytes match after the round trip; byte arrays
        // travel as Base64 strings.
        CheckInstanceResponse received = mapper.readValue(mapper.writeValueAsBytes(response), CheckInstanceResponse.class);
        assertDoesNotThrow(() -> SignatureUtil.verify(keyPair.getPublic(), received));

        // One plan value changed after signing, so the recomputed content no longer matches the
        // signature.
        received.getPlanData().put("maxdevices", new PlanItem(1000000L, "Maximum number of Devices"));
        assertThrows(Exception.class, () -> SignatureUtil.verify(keyPair.getPublic(), received));

        response.setSignature(null);
        // A null byte array becomes a JSON null, which verify rejects as a missing signature.
        assertThrows(Exception.class, () -> SignatureUtil.verify(keyPair.getPublic(), response));
    }

    @Test
    void sha3HashIsHexOfSha3_256() {
        // 64 hex digits, the 32 bytes of a SHA3-256 digest, in lowercase.
        assertEquals("3a985da74fe225b2045c172d6bd390bd855f086e3e9d525b46bfe24511431532", EncryptionUtil.getSha3Hash("abc"));
    }

}
