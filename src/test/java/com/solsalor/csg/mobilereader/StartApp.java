package com.solsalor.csg.mobilereader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the stand-in campus card server on a free local port, then the app from its
 * launcher under Robolectric. Prints the server's address, the screen reached and its texts.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppDriver driver = new AppDriver();
        System.out.println("Stand-in campus card server: " + driver.server.getBaseUrl());
        driver.launch(SplashActivity.class);
        driver.settle();
        System.out.println("Screen: " + driver.screen());
        driver.stop();
    }
}
