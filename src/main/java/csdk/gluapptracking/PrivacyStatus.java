package csdk.gluapptracking;

/**
 * The user's privacy flags, as the config seed, setCustomProperties or the event bus give them.
 */
public class PrivacyStatus {
    public final boolean gdprApplies;
    public final boolean underAgeUser;
    public final boolean teen;
    public final boolean eaTargetedMarketing;

    public PrivacyStatus(boolean gdprApplies, boolean underAgeUser, boolean teen, boolean eaTargetedMarketing) {
        this.gdprApplies = gdprApplies;
        this.underAgeUser = underAgeUser;
        this.teen = teen;
        this.eaTargetedMarketing = eaTargetedMarketing;
    }
}
