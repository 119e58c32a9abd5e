package com.solsalor.csg.mobilereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.reader.model.TransactionSession;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver();
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void signInDownloadsSettingsAndOpensChooseScreen() throws Exception {
        ChooseTransactionActivity choose = driver.signIn();
        assertEquals("Settings updated", ShadowToast.getTextOfLatestToast());
        assertNotNull(TransactionSession.getInstance().getTransactionState());
        assertEquals(3, choose.getSupportActionBar().getTabCount());
        System.out.println(driver.screen());
    }
}
