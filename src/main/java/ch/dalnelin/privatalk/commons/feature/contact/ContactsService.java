/*
 * Retrofit interface for the contacts API. Every method POSTs to the root path, so only the
 * request body tells calls apart. Each contact request class passes the group "contacts" and an
 * action such as "list", "new", "delete" or "block" to its RequestData superclass. Action calls
 * return ResponseData, list returns a List of Contact, details returns one Contact, and smsQuery
 * returns an SMSQueryResponse.
 */
package ch.dalnelin.privatalk.commons.feature.contact;

import ch.dalnelin.privatalk.commons.data.contact.Contact;
import ch.dalnelin.privatalk.commons.data.sms.SMSQueryRequest;
import ch.dalnelin.privatalk.commons.data.sms.SMSQueryResponse;
import ch.dalnelin.privatalk.commons.feature.contact.data.ContactAddRequestData;
import ch.dalnelin.privatalk.commons.feature.contact.data.ContactBlockUnblockRequestData;
import ch.dalnelin.privatalk.commons.feature.contact.data.ContactDeleteRequestData;
import ch.dalnelin.privatalk.commons.feature.contact.data.ContactDetailsRequestData;
import ch.dalnelin.privatalk.commons.feature.contact.data.ContactListRequestData;
import ch.dalnelin.privatalk.commons.feature.contact.data.ContactRequestResponseData;
import ch.dalnelin.privatalk.commons.rest.data.response.ResponseData;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ContactsService {

    /**
     * Sends ContactRequestResponseData, whose action is "respond"; list and details are the only
     * calls here that return contact data.
     */
    @POST("/")
    Call<ResponseData> respond(@Body ContactRequestResponseData contactRequestResponseData);

    @POST("/")
    Call<List<Contact>> list(@Body ContactListRequestData contactListRequestData);

    @POST("/")
    Call<ResponseData> add(@Body ContactAddRequestData contactAddRequestData);

    @POST("/")
    Call<ResponseData> deleteContact(@Body ContactDeleteRequestData contactDeleteRequestData);

    @POST("/")
    Call<Contact> details(@Body ContactDetailsRequestData contactDetailsRequestData);

    @POST("/")
    Call<ResponseData> updateBlockFlag(@Body ContactBlockUnblockRequestData contactBlockUnblockRequestData);

    @POST("/")
    Call<SMSQueryResponse> smsQuery(@Body SMSQueryRequest smsQueryRequest);
}
