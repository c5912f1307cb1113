/*
 * Lists the two answers to a contact request, each paired with the lowercase string that
 * getResponse returns.
 */
package ch.dalnelin.privatalk.commons.data;

public enum CONTACT_REQUEST_RESPONSE {

    Accept("accept"),
    Decline("decline")
    ;

    private String response;

    CONTACT_REQUEST_RESPONSE(String response) {

        this.response = response;
    }

    public String getResponse() {

        return response;
    }
}
