/*
 * Keeps the state of the current card transaction in one process-wide instance. It turns that
 * state into the form fields sent to the server, or into ContentValues. init must run first: it
 * stores the application, sets the reader state to PRE_TRANSACTION, and restores the transaction
 * type and reader config from preferences. Later preference reads and writes depend on that stored
 * application. Fields are volatile so other threads see the latest value, and the pending
 * exception is handed over through synchronized set and take methods.
 */
package app.reader.model;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.location.Location;

import com.solsalor.csg.mobilereader.MobileReaderApplication;
import com.solsalor.csg.mobilereader.OfflineQueue;
import com.solsalor.csg.mobilereader.ReaderState;
import com.solsalor.csg.mobilereader.Utils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class TransactionSession {

    /**
     * getCode is sent as the mediaclass field, and contactless sends an empty code. Contactless
     * and hand entry share the label "Present".
     */
    public enum EntryMode {
        CONTACTLESS("Present", ""),
        MAGSTRIPE("Swipe", "020"),
        HANDENTRY("Present", "010");

        private String label;
        private String code;

        EntryMode(String label, String code) {
            this.label = label;
            this.code = code;
        }

        public String getCode() { return code; }
        public String getLabel() { return label; }
    }

    private static final TransactionSession INSTANCE = new TransactionSession();

    private static final String TRANSACTION_TYPE_PREF_KEY = "pref_transaction_type";
    private static final String WEB_SETTINGS_PREF_KEY = "pref_web_settings";

    public static final String OFFLINE_PREF_KEY = "pref_offline",
                        DEVICE_ID_KEY = "device_id";

    /**
     * Seconds per window in buildDuplicateCheckId.
     */
    private static final int TIME_STEP = 5;

    /**
     * The only keys buildFieldMap copies; they cover every field that buildRequestParams and
     * buildContentValues write.
     */
    public static final String TRANSACTION_FIELD_NAMES[] = {
        "action", "carddata", "trandate", "accttype", "mediaclass", "amt", "comment",
        "dupcheckid", "code", "lat", "lng", "acc", "location", "operatorid"
    };

    private volatile int activityNumber;

    private volatile Exception pendingException;

    private volatile PatronBalance result;

    /**
     * previousCardData starts as "" and changes only through rememberCardData or
     * clearPreviousCardData. reset leaves it alone, so duplicate checks span transactions.
     */
    private volatile String hashPrefix, cardData, previousCardData;
    private volatile int offlineCount = 0;
    private volatile long paymentAmount;
    private volatile EntryMode entryMode = EntryMode.CONTACTLESS;
    private volatile Location location;
    private volatile ReaderState readerState;
    private volatile EntryKind transactionType;
    private volatile ReaderConfig readerConfig;
    private OfflineQueue offlineQueue;
    private volatile MobileReaderApplication application;
    /**
     * Its empty CODE gives getIntegerCode 0, so with the default mapping no code field is sent.
     */
    private final TransactionCode defaultMapping = new TransactionCode();
    private volatile TransactionCode mapping = defaultMapping;
    private volatile String comment = "";

    private TransactionSession() {
        previousCardData = "";
    }

    /**
     * Saves the serialized config, or removes it when the config is null. Any exception, including
     * a failed serialize, returns false instead of throwing.
     */
    private boolean persistConfig(ReaderConfig state) {
        boolean success = true;
        try {
            SharedPreferences.Editor editor;
            if (state != null) {
                String stateValue = state.serialize();
                editor = application.getPreferences()
                                    .edit()
                                    .putString(WEB_SETTINGS_PREF_KEY, stateValue);
            }
            else {
                editor = application.getPreferences()
                                    .edit()
                                    .remove(WEB_SETTINGS_PREF_KEY);
            }
            editor.commit();
        }
        catch (Exception e) {
           success = false;
        }

        return success;
    }

    public static TransactionSession getInstance() {
        return INSTANCE;
    }

    /**
     * Builds the hex SHA-1 of hash prefix plus card data, followed by the decimal 5-second window,
     * so the same card paid twice within one window gets the same id. For example, 1,000,012,345
     * ms is 1,000,012 s, which is window 200,002. Two payments on either side of a window edge get
     * different ids even when only seconds apart.
     */
    private String buildDuplicateCheckId() {
        long timeframe = System.currentTimeMillis() / 1000 / TIME_STEP;
        String checkCard = getHashPrefix(), card = getCardData();
        String message = checkCard + card;

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.reset();
            digest.update(message.getBytes(Utils.ENCODING));
            // The BigInteger is positive, so toString(16) drops leading zero digits and the hash
            // part can be shorter than 40 characters.
            BigInteger bi = new BigInteger(1, digest.digest());
            return String.format(Locale.US, "%s%d", bi.toString(16), timeframe);
        }
        catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Used when SHA-1 or the charset is unavailable: hash prefix, up to four leading card
            // characters, then the window.
            String partialCard = card.substring(0, Math.min(4, card.length()));
            return String.format(Locale.US, "%s%s%d", checkCard, partialCard, timeframe);
        }
    }

    /**
     * Returns null when nothing is saved or the stored text fails to deserialize.
     */
    private ReaderConfig loadConfig() {
        ReaderConfig config = null;

        try {
            String savedState = application.getPreferences()
                    .getString(WEB_SETTINGS_PREF_KEY, null);
            if (savedState != null) {
                config = ReaderConfig.deserialize(savedState);
            }
        }
        catch (Exception e) {

        }

        return config;
    }

    public void rememberCardData() {
        previousCardData = cardData;
    }

    public void setActivityNumber(int activityNumber) {
        this.activityNumber = activityNumber;
    }

    public void setMapping(TransactionCode mapping) {
        // Rejecting null keeps getMapping non-null; useDefaultMapping is the way back to the
        // default.
        if (mapping == null) {
            throw new NullPointerException("mapping cannot be null");
        }
        this.mapping = mapping;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setResult(PatronBalance result) {
        this.result = result;
    }

    public void setHashPrefix(String hashPrefix) {
        this.hashPrefix = hashPrefix;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setCardData(String cardData) {
        this.cardData = cardData;
    }

    public void setOfflineCount(int offlineCount) {
        this.offlineCount = offlineCount;
    }

    public void setPaymentAmount(long paymentAmount) {
        this.paymentAmount = paymentAmount;
    }

    /**
     * Synchronized with takePendingException so a new value cannot slip in between that method's
     * read and its clear.
     */
    public synchronized void setPendingException(Exception pendingException) {
        this.pendingException = pendingException;
    }

    public void setEntryMode(EntryMode entryMode) {
        this.entryMode = entryMode;
    }

    public void setReaderState(ReaderState state) {
        if (state == null) {
            throw new IllegalArgumentException("state parameter cannot be null");
        }
        this.readerState = state;
    }

    /**
     * Saves the ordinal, so reordering EntryKind constants changes what a saved index restores to.
     * A null type throws at ordinal() after the field is already set.
     */
    public void setTransactionType(EntryKind transactionType) {
        this.transactionType = transactionType;
        application.getPreferences()
                   .edit()
                   .putInt(TRANSACTION_TYPE_PREF_KEY, transactionType.ordinal())
                   .commit();
    }

    /**
     * Stamps lastModified and drops the comment unless CommentsAllowed is 1. It then saves the
     * config and switches location tracking by Utils.canProceed on it. A null config clears the
     * comment and removes the saved config.
     */
    public void setReaderConfig(ReaderConfig state) {
        readerConfig = state;
        if (state != null) {
            // record the local time at which these settings were set
            state.lastModified = System.currentTimeMillis();
            if (state.CommentsAllowed != 1) {
                setComment("");
            }
        }
        else {
            setComment("");
        }
        persistConfig(state);
        application.setLocationTracking(Utils.canProceed(state));
    }

    public void setOfflineQueue(OfflineQueue offlineQueue) {
        this.offlineQueue = offlineQueue;
    }

    public void clearPreviousCardData() {
        previousCardData = "";
    }

    /**
     * Offline mode is on only when the preference holds the string "1"; a missing value counts as
     * "0".
     */
    public boolean isOfflineMode() {
        return application.getPreferences().getString(OFFLINE_PREF_KEY, "0").equals("1");
    }

    public TransactionCode useDefaultMapping() {
        mapping = defaultMapping;
        return mapping;
    }

    /**
    * Reset the comment to the empty string if PersistentComments is 0
    */
    public void clearCommentIfNotPersistent() {
        if (readerConfig != null && readerConfig.PersistentComments == 0) {
            comment = "";
        }
    }

    /**
     * Clears the per-attempt exception, result and card data, but keeps previousCardData, mapping,
     * comment and settings.
     */
    public void reset() {
        pendingException = null;
        result = null;
        cardData = null;
    }

    /**
     * Copies only the names in TRANSACTION_FIELD_NAMES whose values are non-null, ignoring any
     * other keys in values.
     */
    public HashMap<String, String> buildFieldMap(ContentValues values) {
        HashMap<String, String> fields = new HashMap<String, String>();

        for (String field : TRANSACTION_FIELD_NAMES) {
            String value = values.getAsString(field);
            if (value != null) {
                fields.put(field, value);
            }
        }

        return fields;
    }

    /**
     * Needs a transaction type, either set through setTransactionType or restored by init, or
     * transactionType.getCode() throws. For action "pay" it also adds the amount, any comment and
     * a duplicate check id.
     */
    public HashMap<String, String> buildRequestParams(String action) {
        EntryKind transactionType = getTransactionType();
        HashMap<String, String> params = new HashMap<String, String>();

        params.put("action", action);
        params.put("carddata", getCardData());
        params.put("trandate", Utils.timestamp());
        params.put("accttype", transactionType.getCode());
        params.put("mediaclass", getEntryMode().getCode());

        if (action.equals("pay")) {
            params.put("amt", transactionType.valueFor(this));
            String comment = getComment();
            if (comment.length() > 0) {
                params.put("comment", comment);
                // The clearing happens after the local copy was added, so this request still
                // carries the comment.
                clearCommentIfNotPersistent();
            }
            params.put("dupcheckid", buildDuplicateCheckId());
        }

        // only meal plan and stored value transactions
        // also transmit their mapped transaction code
        if (transactionType == EntryKind.MEAL || transactionType == EntryKind.SVC) {
            // Skips codes that parse to 0, are empty or are non-numeric, so the default mapping
            // sends no code.
            if (getMapping().getIntegerCode() != 0) {
                params.put("code", getMapping().CODE);
            }
        }

        Location location = getLocation();
        if (location != null) {
            params.put("lat", Double.toString(location.getLatitude()));
            params.put("lng", Double.toString(location.getLongitude()));
            params.put("acc", Double.toString(location.getAccuracy()));
        }

        return params;
    }

    /**
     * readerConfig must be non-null here, because its location and operator are added to the
     * request fields.
     */
    public ContentValues buildContentValues(String action) {
        HashMap<String, String> fields = buildRequestParams(action);
        ContentValues values = new ContentValues();

        for(Map.Entry<String, String> entry : fields.entrySet()) {
            values.put(entry.getKey(), entry.getValue());
        }

        // each transaction is tagged with the then-current
        // location and operator settings
        values.put("location", readerConfig.MobileReaderLocation);
        values.put("operatorid", readerConfig.MobileReaderPatron);

        return values;
    }

    public int getActivityNumber() {
        return activityNumber;
    }

    /**
     * Returns each pending exception at most once; a second call returns null until another is
     * set.
     */
    public synchronized Exception takePendingException() {
        Exception exception = pendingException;
        pendingException = null;
        return exception;
    }

    public TransactionCode getMapping() {
        return mapping;
    }

    public String getComment() {
        return comment;
    }

    public PatronBalance getResult() {
        return result;
    }

    public String getHashPrefix() {
        return hashPrefix;
    }

    public Location getLocation() {
        return location;
    }

    public String getCardData() {
        return cardData;
    }

    public int getOfflineCount() {
        return offlineCount;
    }

    public long getPaymentAmount() {
        return paymentAmount;
    }

    public EntryMode getEntryMode() {
        return entryMode;
    }

    public ReaderState getReaderState() {
        return readerState;
    }

    public EntryKind getTransactionType() {
        return transactionType;
    }

    public ReaderConfig getReaderConfig() {
        return readerConfig;
    }

    public OfflineQueue getOfflineQueue() {
        return offlineQueue;
    }

    public void init(MobileReaderApplication application) {
        this.application = application;
        // Each init resets the reader state to PRE_TRANSACTION. The transaction type is restored
        // only when the saved index is within EntryKind's range; otherwise it keeps its previous
        // value.
        this.readerState = ReaderState.PRE_TRANSACTION;
        int selectedIndex = application.getPreferences()
                                       .getInt(TRANSACTION_TYPE_PREF_KEY, -1);

        if (selectedIndex >= 0 && selectedIndex < EntryKind.values().length) {
            transactionType = EntryKind.values()[selectedIndex];
        }

        readerConfig = loadConfig();
    }

    /**
     * True only when the config forbids repeats and the card matches the remembered one;
     * readerConfig must be set.
     */
    public boolean isDuplicateCard(String cardData) {
        return readerConfig.AllowCardRepeats != 1
               && cardData.equals(previousCardData);
    }
}
