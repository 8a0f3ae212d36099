package com.brilavex.app.hornbill;

/**
 * Dispatcher that skips the catalog request and only performs the login.
 */

public class DummyDispatcher extends CatalogUIDispatcher {

    /**
     * Empty keyword and type 0; initiateCatalogRequest is empty, so no catalog request follows.
     */
    public DummyDispatcher() {
        super("", 0, null);
    }

    protected void initiateCatalogRequest() {
        // bypass request
    }


    /**
     * Pushes no state, so login shows no loading screen.
     */
    protected void prepareAsynchLookup() {
        // do nothing
    }

    /**
     * Logs in without a root category.
     */
    public void startLogin() {
        activeTransaction = client.logIn(
                this,
                null, application.getBookmarks(),
                application.getHistory());
    }
}
