package org.evriren.license.client;

import java.util.Optional;

import lombok.Builder;

import org.evriren.license.shared.PlanData;
import org.evriren.license.shared.PlanItem;
import org.evriren.license.shared.SubscriptionData;

/**
 * Serves a fixed plan built once in the constructor, so no license server is contacted for plan
 * data.
 */
public class NonProductionTbLicenseClient extends AbstractTbLicenseClient {

    private static final int NON_PRODUCTION_LICENSE_VERSION = 2;

    private final PlanData planData;
    private final long dataTs;

    @Builder
    public NonProductionTbLicenseClient(long releaseDate, TbLicenseClientListener listener) {
        super(listener, 0, false);
        // The release date is reported as the data timestamp for the lifetime of this client.
        this.dataTs = releaseDate;
        this.planData = buildNonProductionPlanData();
    }

    private static PlanData buildNonProductionPlanData() {
        PlanData data = new PlanData();
        data.put("licenseversion", new PlanItem(NON_PRODUCTION_LICENSE_VERSION, "License Version"));
        data.put("development", new PlanItem(true, "Development Mode"));
        data.put("maxdevices", new PlanItem(-1L, "Maximum number of Devices"));
        data.put("maxassets", new PlanItem(-1L, "Maximum number of Assets"));
        data.put("edge", new PlanItem(true, "Edge Computing"));
        data.put("maxedges", new PlanItem(-1L, "Maximum number of Edges"));
        data.put("whitelabeling", new PlanItem(false, "White-labeling"));
        data.put("trendz", new PlanItem(false, "Trendz Analytics"));
        data.put("maxaicredits", new PlanItem(0L, "Maximum AI Credit packs (1M credits each)"));
        return data;
    }

    @Override
    protected PlanItem getPlanItem(String key) {
        // Returns null for any key not put in buildNonProductionPlanData; use getPlanItemOpt when
        // absence must be handled.
        return planData.get(key);
    }

    @Override
    protected Optional<PlanItem> getPlanItemOpt(String key) {
        return Optional.ofNullable(planData.get(key));
    }

    @Override
    public PlanData getPlanData() {
        // The same mutable instance is returned on every call, so changes made by a caller alter
        // what later lookups return.
        return planData;
    }

    @Override
    protected void checkInstanceTask() {
    }

    @Override
    public SubscriptionData getSubscriptionData() {
        // A new empty object is returned on each call.
        return new SubscriptionData();
    }

    @Override
    public String getAiToken() {
        return null;
    }

    @Override
    public long getDataTs() {
        return dataTs;
    }

    @Override
    public String getLicenseServerEndpoint() {
        return TbLicenseClient.resolvePortalBaseUrl(null);
    }
}
