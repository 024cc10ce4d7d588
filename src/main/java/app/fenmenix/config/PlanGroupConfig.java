package app.fenmenix.config;

/**
 * The store group each calling plan is sold under, primary and alternative. Both start as the
 * plan's base group; the server's configuration may set others.
 */
public class PlanGroupConfig {
    private static final String PREFIX = "ar_group_mc_cm_and_iap_fenmenix_";
    private static final PlanGroupConfig instance = new PlanGroupConfig();

    public String plan01Group = PREFIX + "01";
    public String plan02Group = PREFIX + "02";
    public String plan03Group = PREFIX + "03";
    public String plan04Group = PREFIX + "04";
    public String plan06Group = PREFIX + "06";
    public String plan11Group = PREFIX + "11";
    public String plan01AltGroup = plan01Group;
    public String plan02AltGroup = plan02Group;
    public String plan03AltGroup = plan03Group;
    public String plan04AltGroup = plan04Group;
    public String plan06AltGroup = plan06Group;
    public String plan11AltGroup = plan11Group;

    public static PlanGroupConfig getInstance() {
        return instance;
    }
}
