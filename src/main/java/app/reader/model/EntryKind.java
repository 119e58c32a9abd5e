package app.reader.model;

/**
 * The transaction types. TransactionSession stores the ordinal, so the order stays.
 */
public enum EntryKind {
    SVC("svc"),
    MEAL("meal"),
    ACTIVITY("activity");

    public static final String tag = "B6675103";

    private final String code;

    EntryKind(String code) {
        this.code = code;
    }

    // the accttype the server gets
    public String getCode() {
        return code;
    }

    // the "amt" the server gets: cents for SVC, one meal, or the chosen activity number
    public String valueFor(TransactionSession session) {
        switch (this) {
            case SVC:
                return Long.toString(session.getPaymentAmount());
            case ACTIVITY:
                return Integer.toString(session.getActivityNumber());
            default:
                return "1";
        }
    }
}
