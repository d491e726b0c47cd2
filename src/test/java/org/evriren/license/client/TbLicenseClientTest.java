/*
 * Runs TbLicenseClient against a local HTTP server from LicenseServerStub, started once per class
 * on a free port. The server answers every activation and check with 403 INVALID_LICENSE_SECRET
 * and a message naming the secret or the instance id. The tests expect a refused init to be thrown
 * as critical rather than sent to the listener, and the data file to be absent afterwards. Stored
 * data that fails verification is expected to be dropped before activation is tried. An
 * unreachable endpoint is expected to give CONNECTION_ERROR, and a data file in a missing folder
 * to fail the build with GENERAL_ERROR.
 */
package org.evriren.license.client;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;

import org.evriren.license.shared.PlanData;
import org.evriren.license.shared.PlanItem;
import org.evriren.license.shared.exception.LicenseErrorCode;
import org.evriren.license.shared.exception.LicenseException;
import org.evriren.license.stub.LicenseServerStub;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TbLicenseClientTest {

    /**
     * The server echoes the secret in its activation refusal, so a message that contains it shows
     * that activation was refused, not a check.
     */
    private static final String SECRET = "test-secret";

    private static LicenseServerStub licenseServer;

    /**
     * JUnit gives each test its own new temporary folder, so no data file carries over between
     * tests.
     */
    @TempDir
    Path tempDir;

    private final List<LicenseException> told = new ArrayList<>();

    @BeforeAll
    static void startLicenseServer() throws Exception {
        // Port 0 lets the system choose a free port; getPort reads back the one chosen.
        licenseServer = new LicenseServerStub(0);
    }

    @AfterAll
    static void stopLicenseServer() {
        licenseServer.stop();
    }

    private TbLicenseClient client(String endpoint, Path dataFile) {
        return TbLicenseClient.builder()
                .licenseStatisticsService(Optional.empty())
                .licenseServerEndpoint(endpoint)
                .licenseSecret(SECRET)
                .licenseDataFilePath(dataFile.toString())
                .releaseDate(System.currentTimeMillis())
                .listener(told::add)
                .build();
    }

    /**
     * stop runs in finally, so the client is stopped even when init does not throw and the
     * assertion fails.
     */
    private LicenseException initFails(TbLicenseClient client) {
        try {
            return assertThrows(LicenseException.class, client::init);
        } finally {
            client.stop();
        }
    }

    private static String stubEndpoint() {
        return "http://127.0.0.1:" + licenseServer.getPort();
    }

    @Test
    void activationRefusedByLicenseServerIsCritical() {
        Path dataFile = tempDir.resolve("instance-license.data");
        LicenseException error = initFails(client(stubEndpoint(), dataFile));
        assertEquals(LicenseErrorCode.INVALID_LICENSE_SECRET, error.getErrorCode());
        assertTrue(error.isCritical());
        // The message is passed as the assertion message, so a failure shows what the server
        // actually said.
        assertTrue(error.getMessage().contains(SECRET), error.getMessage());
        // A failure of init is thrown to the caller; the test expects nothing sent to the
        // listener.
        assertTrue(told.isEmpty());
        assertFalse(Files.exists(dataFile));
    }

    @Test
    void storedDataThatDoesNotVerifyIsDroppedAndActivationTried() throws Exception {
        Path dataFile = tempDir.resolve("instance-license.data");

        writeUnverifiedDataFile(dataFile);
        LicenseException refused = initFails(client(stubEndpoint(), dataFile));
        assertEquals(LicenseErrorCode.INVALID_LICENSE_SECRET, refused.getErrorCode());
        // A check would be refused with the instance id "unverified-instance", so a message that
        // names the secret shows the stored data was dropped and activation was tried instead.
        assertTrue(refused.getMessage().contains(SECRET), "refusal of the activation, not of a check: " + refused.getMessage());
        assertFalse(Files.exists(dataFile));

        writeUnverifiedDataFile(dataFile);
        // A port that was bound and then released, so nothing listens there unless another process
        // takes it in between.
        LicenseException unreachable = initFails(client("http://127.0.0.1:" + closedPort(), dataFile));
        assertEquals(LicenseErrorCode.CONNECTION_ERROR, unreachable.getErrorCode());
        assertTrue(unreachable.isCritical());
        // The unverified file is expected to be gone even though the licence server could not be
        // reached.
        assertFalse(Files.exists(dataFile));
    }

    @Test
    void dataFileInMissingFolderFailsTheBuild() {
        // The failure is expected while the client is built, before init.
        LicenseException error = assertThrows(LicenseException.class,
                () -> client(stubEndpoint(), tempDir.resolve("missing").resolve("instance-license.data")));
        assertEquals(LicenseErrorCode.GENERAL_ERROR, error.getErrorCode());
    }

    /**
     * Same secret and a fresh timestamp, but a signature that no key made.
     */
    private static void writeUnverifiedDataFile(Path dataFile) throws Exception {
        PlanData planData = new PlanData();
        planData.put("maxdevices", new PlanItem(1000000L, "Maximum number of Devices"));
        InstanceData data = new InstanceData();
        data.setLicenseSecret(SECRET);
        data.setInstanceId("unverified-instance");
        data.setPlanData(planData);
        data.setTs(System.currentTimeMillis());
        data.setSignature(new byte[256]);
        // Written as Base64 text of plain JSON.
        Files.write(dataFile, Base64.getEncoder().encode(new ObjectMapper().writeValueAsBytes(data)));
    }

    /**
     * try-with-resources closes the socket before its port number is returned.
     */
    private static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

}
