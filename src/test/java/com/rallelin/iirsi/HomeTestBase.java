package com.rallelin.iirsi;

import org.junit.Before;

/** A test on the home screen of the signed-in user u1: started, and its start-up sync done, before each test. */
public abstract class HomeTestBase extends BackendTestBase {

    @Before
    public void startHomeAsU1() throws Exception {
        signIn("u1");
        startHome();
    }
}
