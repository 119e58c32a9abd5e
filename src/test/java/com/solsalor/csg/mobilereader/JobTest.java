package com.solsalor.csg.mobilereader;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A job run as its user runs it: the app under Robolectric with the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
    protected AppDriver driver;

    @Before
    public void startDriver() throws Exception {
        driver = new AppDriver();
    }

    @After
    public void stopDriver() {
        driver.stop();
    }
}
