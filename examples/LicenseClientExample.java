/*
 * Runs three licence clients one after another, as an embedding program would: a non-production
 * client, a client that talks to the licence server at args[0] with secret args[1], and an offline
 * client if a licence file is given as args[2]. Each client goes through run(). It calls init,
 * prints plan values on success, prints the LicenseException's code and critical flag on refusal,
 * and always calls stop. Each client also gets a listener that prints the errors it reports. The
 * offline client keeps its instance registry in InMemoryLicenseCtx, a map keyed by service id.
 */
package org.evriren.license.example;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.evriren.license.client.AbstractTbLicenseClient;
import org.evriren.license.client.InstanceRegistry;
import org.evriren.license.client.NonProductionTbLicenseClient;
import org.evriren.license.client.OfflineTbLicenseClient;
import org.evriren.license.client.TbLicenseClient;
import org.evriren.license.client.TbLicenseClientListener;
import org.evriren.license.client.TbLicenseCtx;
import org.evriren.license.shared.exception.LicenseException;

/**
 * A caller of the three clients, as the platform embeds them.
 * Arguments: LICENSE_SERVER_ENDPOINT LICENSE_SECRET [OFFLINE_LICENSE_FILE]
 */
public class LicenseClientExample {

    public static void main(String[] args) throws Exception {
        // The same value goes to every client, and it is printed next to the non-production
        // client's data timestamp so the two can be compared.
        long releaseDate = System.currentTimeMillis();

        System.out.println("== Non-production client");
        // Needs no endpoint or secret; the non-production test expects fixed plan values from it,
        // such as licenseversion 2 and maxdevices -1.
        NonProductionTbLicenseClient nonProduction = NonProductionTbLicenseClient.builder()
                .releaseDate(releaseDate).listener(listener("non-production")).build();
        // The lambda runs only after init has returned normally, so the plan getters are never
        // called on a client whose init was refused.
        run(nonProduction, () -> {
            System.out.println("licenseversion = " + nonProduction.getPlanIntValue("licenseversion"));
            System.out.println("development = " + nonProduction.getPlanBooleanValue("development"));
            System.out.println("maxdevices = " + nonProduction.getPlanLongValue("maxdevices"));
            System.out.println("maxaicredits = " + nonProduction.getPlanDoubleValue("maxaicredits"));
            // getPlanStringValue also returns a non-string plan value as text; the non-production
            // test expects "false" for the boolean whitelabeling item.
            System.out.println("edge (as text) = " + nonProduction.getPlanStringValue("edge"));
            System.out.println("data timestamp = " + nonProduction.getDataTs() + " (release date " + releaseDate + ")");
            // The non-production test expects this getter to follow the tb.license.server system
            // property, even when the property is set after init.
            System.out.println("licence server endpoint = " + nonProduction.getLicenseServerEndpoint());
        });

        // args[0] and args[1] are required; without them this throws
        // ArrayIndexOutOfBoundsException after the non-production part has already run.
        System.out.println("== Licence server client against " + args[0]);
        // A fresh temporary folder means no stored data file exists yet, and the folder itself
        // does exist; the client test expects a data file in a missing folder to fail the build
        // with GENERAL_ERROR.
        Path dataFile = Files.createTempDirectory("license-example").resolve("instance-license.data");
        TbLicenseClient online = TbLicenseClient.builder()
                .licenseStatisticsService(Optional.empty())
                .licenseServerEndpoint(args[0]).licenseSecret(args[1])
                .licenseDataFilePath(dataFile.toString())
                .releaseDate(releaseDate).listener(listener("licence server")).build();
        run(online, () -> System.out.println("maxdevices = " + online.getPlanLongValue("maxdevices")));

        // The offline part runs only when a third argument is given.
        if (args.length > 2) {
            System.out.println("== Offline client with licence file " + args[2]);
            // trim drops surrounding whitespace such as a trailing newline; the offline test
            // expects text that is not Base64 to make build throw IllegalArgumentException.
            String encodedLicense = Files.readString(Path.of(args[2])).trim();
            OfflineTbLicenseClient offline = OfflineTbLicenseClient.builder()
                    .tbLicenseCtx(new InMemoryLicenseCtx())
                    .releaseDate(releaseDate).listener(listener("offline"))
                    .encodedLicenseData(encodedLicense).build();
            run(offline, () -> System.out.println("maxdevices = " + offline.getPlanLongValue("maxdevices")));
        }
    }

    /**
     * stop runs in finally, after a successful init, a refused init, or a failure inside
     * afterInit. An exception other than LicenseException still stops the client, then leaves
     * main, so the later clients are not run.
     */
    private static void run(AbstractTbLicenseClient client, Runnable afterInit) throws Exception {
        try {
            client.init();
            System.out.println("init succeeded");
            afterInit.run();
        } catch (LicenseException e) {
            // Prints the constant and its number, for example INVALID_LICENSE_SECRET (code 4).
            System.out.println("init refused: " + e.getErrorCode() + " (code " + e.getErrorCode().getErrorCode()
                    + "), critical=" + e.isCritical() + ", message: " + e.getMessage());
        } finally {
            client.stop();
        }
    }

    /**
     * The name tags each line so that messages from the three clients can be told apart in the
     * output.
     */
    private static TbLicenseClientListener listener(String name) {
        return error -> System.out.println("[" + name + " listener] " + error.getErrorCode()
                + ", critical=" + error.isCritical() + ": " + error.getMessage());
    }

    /**
     * The caller's own instance registry, kept in memory for one service of one cluster.
     */
    private static class InMemoryLicenseCtx implements TbLicenseCtx {

        /**
         * Keyed by service id, so the registry holds at most one entry per service.
         */
        private final Map<String, InstanceRegistry> registry = new ConcurrentHashMap<>();

        @Override
        public InstanceRegistry save(InstanceRegistry instanceRegistry) {
            // put replaces any earlier entry for the same service; a null service id throws
            // NullPointerException, because ConcurrentHashMap rejects null keys.
            registry.put(instanceRegistry.getServiceId(), instanceRegistry);
            return instanceRegistry;
        }

        @Override
        public InstanceRegistry findByServiceId(String serviceId) {
            // Returns null for an unknown service; a null id throws NullPointerException.
            return registry.get(serviceId);
        }

        @Override
        public List<InstanceRegistry> findAll() {
            // Returns a copy, so the caller can change the list without touching the map.
            return new ArrayList<>(registry.values());
        }

        @Override
        public void deleteByServiceId(String serviceId) {
            registry.remove(serviceId);
        }

        @Override
        public String getServiceId() {
            // Fixed, so every run of the example uses the same service id.
            return "example-service";
        }

        @Override
        public UUID getClusterId() {
            // Fixed, so every run of the example reports the same cluster id.
            return UUID.fromString("6f1c3a52-8b0e-4d7a-9c21-5e4f7a8b9d03");
        }

        @Override
        public boolean isServiceAvailable(String serviceId) {
            // True only for a service that has an entry saved.
            return registry.containsKey(serviceId);
        }
    }

}
