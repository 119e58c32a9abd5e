/*
 * Checks the model and utility rules against fixed inputs: JSON parsing and comparison of configs
 * and balances, the value each entry kind sends, the order of config errors, amount and address
 * conversion, and seed-bound token encryption. Robolectric runs them on the JVM.
 */
package app.reader.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.solsalor.csg.mobilereader.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {
    /**
     * Includes an "Unknown" key to show unknown properties are ignored, and one code and one
     * activity for the list checks.
     */
    private static final String CONFIG = "{\"SvcAllowed\":1,\"MealsAllowed\":0,\"ActivitiesAllowed\":1,\"Unknown\":7,"
            + "\"DefaultAmount\":2.5,\"Codes\":[{\"CODE\":\"101\",\"DESCRIPTION\":\"Snack Bar\"}],"
            + "\"Activities\":[{\"ACTIVITYNUMBER\":4,\"DESCRIPTION\":\"Pool\"}]}";

    @Test
    public void readerConfigKeepsItsLocalStampAndComparesServerFieldsOnly() throws Exception {
        ReaderConfig config = ReaderConfig.deserialize(CONFIG);
        config.lastModified = 1234L;
        ReaderConfig restored = ReaderConfig.deserialize(config.serialize());
        assertEquals(1234L, restored.lastModified);
        assertEquals(4, restored.Activities.get(0).ACTIVITYNUMBER);

        // A different local stamp leaves the configs equal, while editing a code description makes
        // them differ.
        restored.lastModified = 99L;
        assertEquals(config, restored);
        restored.Codes.get(0).DESCRIPTION = "Cafe";
        assertNotEquals(config, restored);
    }

    @Test
    public void patronBalanceOfMissingResponseIsNull() throws Exception {
        assertNull(PatronBalance.deserialize("null"));
        assertEquals(101, PatronBalance.deserialize("{\"PatronID\":101,\"Extra\":1}").PatronID);
    }

    @Test
    public void entryKindSendsCentsOneMealOrTheActivityNumber() {
        TransactionSession session = TransactionSession.getInstance();
        // The negative amount shows SVC sends cents as is, sign included.
        session.setPaymentAmount(-350);
        session.setActivityNumber(4);
        assertEquals("-350", EntryKind.SVC.valueFor(session));
        assertEquals("1", EntryKind.MEAL.valueFor(session));
        assertEquals("4", EntryKind.ACTIVITY.valueFor(session));
    }

    @Test
    public void configErrorsAreReportedInOrder() throws Exception {
        // A null config asks for authentication; the sample config passes; allowing activities
        // with an empty list fails next; and with SVC and activities off and meals already 0, the
        // not-configured message comes back.
        assertEquals("You must authenticate to continue.", Utils.getConfigError(null));
        ReaderConfig config = ReaderConfig.deserialize(CONFIG);
        assertNull(Utils.getConfigError(config));
        config.Activities.clear();
        assertEquals(true, Utils.getConfigError(config).startsWith("Device is set up to do activities"));
        config.ActivitiesAllowed = 0;
        config.SvcAllowed = 0;
        assertEquals(true, Utils.getConfigError(config).startsWith("This user is not configured"));
    }

    @Test
    public void amountsAndAddressesAreConverted() {
        // 2.5 dollars gives 250 cents and -1.25 gives -125; the scheme is added or replaced, https
        // when true and http when false.
        assertEquals(250, Utils.toCents(2.5));
        assertEquals(-125, Utils.toCents(-1.25));
        assertEquals("$-1.50", Utils.formatCents(-150));
        assertEquals("https://host:8080", Utils.applyScheme("host:8080", true));
        assertEquals("http://host", Utils.applyScheme("https://host", false));
    }

    @Test
    public void storedTokensDecryptWithTheirSeedOnly() {
        // A different seed must not return the plain text.
        String stored = CipherUtil.encryptAes("seed-one", "token-value");
        assertEquals("token-value", CipherUtil.decryptAes("seed-one", stored));
        assertNotEquals("token-value", CipherUtil.decryptAes("seed-two", stored));
    }
}
