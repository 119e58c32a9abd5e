/*
 * Holds the reader settings parsed from server JSON, plus a local timestamp the server never
 * sends. deserialize and serialize share one mapper, so a saved copy round-trips every public
 * field, the timestamp included. equals compares the server fields only, so two copies that differ
 * only in lastModified are equal.
 */
package app.reader.model;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The reader's settings as the server's getinfo sends them. Flags are 0 or 1.
 */
public class ReaderConfig {
    /**
     * Ignoring unknown properties lets extra server keys pass through without a parse failure.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public int SvcAllowed, MealsAllowed, ActivitiesAllowed, CommentsAllowed, PersistentComments,
               AllowCardRepeats, CanWorkOffline, CanUploadOfflineTran, CanBringReaderOnline,
               HandEntryAllowed, AmountInputAllowed, RequiresVerification, RefundAllowed;
    public int MagstripeTrack;
    // tenths of a cent
    public int MaxOfflineTranAmount;
    // dollars
    public double DefaultAmount;
    public String MobileReaderLocation, MobileReaderPatron;
    /**
     * Initialized empty, so a reply without the Codes or Activities key leaves an empty list
     * rather than null.
     */
    public List<TransactionCode> Codes = new ArrayList<>();
    public List<ActivityItem> Activities = new ArrayList<>();
    // local time at which the settings were set, not sent by the server
    public long lastModified;

    public static ReaderConfig deserialize(String json) throws IOException {
        return MAPPER.readValue(json, ReaderConfig.class);
    }

    /**
     * Writes all public fields, lastModified too, so the local stamp survives a save and reload.
     */
    public String serialize() throws IOException {
        return MAPPER.writeValueAsString(this);
    }

    /**
     * lastModified is left out, so re-stamping a config does not make it differ; the two lists
     * compare element by element through List.equals.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ReaderConfig)) {
            return false;
        }
        ReaderConfig that = (ReaderConfig) o;
        return SvcAllowed == that.SvcAllowed && MealsAllowed == that.MealsAllowed
                && ActivitiesAllowed == that.ActivitiesAllowed && CommentsAllowed == that.CommentsAllowed
                && PersistentComments == that.PersistentComments && AllowCardRepeats == that.AllowCardRepeats
                && CanWorkOffline == that.CanWorkOffline && CanUploadOfflineTran == that.CanUploadOfflineTran
                && CanBringReaderOnline == that.CanBringReaderOnline && HandEntryAllowed == that.HandEntryAllowed
                && AmountInputAllowed == that.AmountInputAllowed && RequiresVerification == that.RequiresVerification
                && RefundAllowed == that.RefundAllowed && MagstripeTrack == that.MagstripeTrack
                && MaxOfflineTranAmount == that.MaxOfflineTranAmount && DefaultAmount == that.DefaultAmount
                && Objects.equals(MobileReaderLocation, that.MobileReaderLocation)
                && Objects.equals(MobileReaderPatron, that.MobileReaderPatron)
                && Objects.equals(Codes, that.Codes) && Objects.equals(Activities, that.Activities);
    }

    /**
     * Hashes a subset of the fields compared in equals, so equal configs always get equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(SvcAllowed, MealsAllowed, ActivitiesAllowed, Codes, Activities);
    }
}
