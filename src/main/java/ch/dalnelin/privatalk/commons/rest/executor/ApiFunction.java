/*
 * Wraps a function name in an object and predefines one shared constant for each known operation,
 * from login and logout through chats, contacts and messages to regions.
 */
package ch.dalnelin.privatalk.commons.rest.executor;

public class ApiFunction {

    /**
     * These instances act as identities: ApiOperation compares functions with == and ApiFunction
     * keeps Object's equals and hashCode, so new ApiFunction("LOGIN") never matches this constant.
     */
    public static final ApiFunction LOGIN = new ApiFunction("LOGIN");

    public static final ApiFunction LOGOUT = new ApiFunction("LOGOUT");

    public static final ApiFunction LOGOUT_DEVICES = new ApiFunction("LOGOUT_DEVICES");

    public static final ApiFunction DELETE_CHAT = new ApiFunction("DELETE_CHAT");

    public static final ApiFunction OBTAIN_CHATS = new ApiFunction("OBTAIN_CHATS");

    public static final ApiFunction DELETE_ALL_CHATS = new ApiFunction("DELETE_ALL_CHATS");

    public static final ApiFunction OBTAIN_CHAT_DETAILS = new ApiFunction("OBTAIN_CHAT_DETAILS");

    public static final ApiFunction REMOVE_USER_FROM_CHAT = new ApiFunction("REMOVE_USER_FROM_CHAT");

    public static final ApiFunction ADD_CONTACT = new ApiFunction("ADD_CONTACT");

    public static final ApiFunction BLOCK_CONTACT = new ApiFunction("BLOCK_CONTACT");

    public static final ApiFunction DELETE_CONTACT = new ApiFunction("DELETE_CONTACT");

    public static final ApiFunction OBTAIN_CONTACT = new ApiFunction("OBTAIN_CONTACT");

    public static final ApiFunction OBTAIN_CONTACTS_WITH_BLOCKED = new ApiFunction("OBTAIN_CONTACTS_WITH_BLOCKED");

    public static final ApiFunction OBTAIN_CONTACTS_WITHOUT_BLOCKED = new ApiFunction("OBTAIN_CONTACTS_WITHOUT_BLOCKED");

    public static final ApiFunction PAGE_MESSAGES = new ApiFunction("PAGE_MESSAGES");

    public static final ApiFunction DELETE_MESSAGE = new ApiFunction("DELETE_MESSAGE");

    public static final ApiFunction OBTAIN_MESSAGES = new ApiFunction("OBTAIN_MESSAGES");

    public static final ApiFunction MARK_MESSAGE_AS_READ = new ApiFunction("MARK_MESSAGE_AS_READ");

    public static final ApiFunction OBTAIN_REGIONS = new ApiFunction("OBTAIN_REGIONS");

    private final String function;

    /**
     * Public and unchecked, so any string, null included, is stored and later returned by
     * getFunction.
     */
    public ApiFunction(String function) {
        this.function = function;
    }

    public String getFunction() {

        return function;
    }
}
