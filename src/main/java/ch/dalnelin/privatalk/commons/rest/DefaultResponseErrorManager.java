/*
 * ResponseErrorManager fixed to the ResponseData body type, with the base checks unchanged.
 */
package ch.dalnelin.privatalk.commons.rest;

import ch.dalnelin.privatalk.commons.rest.data.response.ResponseData;

public class DefaultResponseErrorManager extends ResponseErrorManager<ResponseData> {
}
