/*
 * Maps a server reply from JSON onto public fields whose names are the JSON keys exactly as sent,
 * and unknown keys are ignored.
 */
package app.reader.model;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * The server's answer to a balance inquiry or payment. ResponseCode "00" approves.
 */
public class PatronBalance {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public String Patron;
    public int PatronID;
    public String FormattedBalance;
    public String HostMessage;
    public String ResponseCode;

    /**
     * The JSON text "null" returns null, not an empty object, as the tests check.
     */
    public static PatronBalance deserialize(String json) throws IOException {
        return MAPPER.readValue(json, PatronBalance.class);
    }
}
