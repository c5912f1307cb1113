/*
 * Holds the fixed keys, request codes, header names, size and time units and match patterns that
 * other classes read by name, so a sender and its receiver agree on exact strings. Keys are built
 * in three ways: plain literals, getApplicationId() plus a suffix (with a dot, or with none for
 * the EXTRA_ keys), and private sub-prefixes such as PROFILE_KEYS, HAWK_CONSTANTS and
 * HOME_ACTIVITY. A prefix field has to be declared above the keys that use it. Changing a key's
 * text leaves anything written under the old text out of reach.
 */
package ch.dalnelin.privatalk.commons.util;

import androidx.annotation.NonNull;

public final class Const {

    /**
     * Package-private, so only classes in this package read it; 443 is the standard HTTPS port.
     */
    static final int TUNNEL_PORT = 443;

    /**
     * Seconds per minute; HOUR and DAY below are built from it, so all three count seconds.
     */
    public static final int MINUTE = 60;

    /**
     * A SimpleDateFormat pattern in which 'T' and 'Z' are quoted literals, so no offset is parsed
     * or written; the digits are read in whatever time zone the formatter is given.
     */
    public static final String SERVER_TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    public static final String IS_COMPOSING = "<state>active</state>";

    public static final String IS_IDLE = "<state>idle</state>";

    public static final int PROFILE_PHOTO_HEIGHT = 512;

    public static final int PROFILE_PHOTO_WIDTH = 512;

    /**
     * Private prefix for the profile keys, e.g. PROFILE_NAME is "PROFILE_KEYS.NAME". Both parts
     * are literals, so these keys are compile-time constants and, unlike the app-id keys, can be
     * switch case labels.
     */
    private static final String PROFILE_KEYS = "PROFILE_KEYS";

    public static final String PROFILE_NAME = PROFILE_KEYS + ".NAME";

    public static final String PROFILE_SURNAME = PROFILE_KEYS + ".SURNAME";

    public static final String PROFILE_EMAIL = PROFILE_KEYS + ".EMAIL";

    public static final String PROFILE_PHOTO = PROFILE_KEYS + ".PHOTO";

    public static final String PROFILE_BIOMETRY = PROFILE_KEYS + ".BIOMETRY";

    public static final String PROFILE_PTM = PROFILE_KEYS + ".PTM";

    public static final String PROFILE_PRESENCE = PROFILE_KEYS + ".PRESENCE";

    public static final String PROFILE_AUTO_DOWNLOADS = PROFILE_KEYS + ".AUTO_DOWNLOADS";

    public static final String PROFILE_MESSAGE_LIFETIME = PROFILE_KEYS + ".MESSAGE_LIFETIME";

    public static final String PROFILE_CLEAR_CACHE = PROFILE_KEYS + ".CLEAR_CACHE";

    public static final String PROFILE_CLEAR_ALL_HISTORY = PROFILE_KEYS + ".CLEAR_ALL_HISTORY";

    /**
     * 0x65 is 101. The request codes in this class all differ, so a result can be matched to its
     * request by code alone.
     */
    public static final int REQUEST_PERMISSIONS = 0x65;

    public static final String KEY_PERMISSIONS_REQUESTED = "KEY_PERMISSIONS_REQUESTED";

    public static final String PREF_SIP_ID = "SIP_ID";
    public static final String PREF_SIP_PASSWORD = "SIP_PASSWORD";

    public static final int REQUEST_CAMERA_PHOTO = 1001;

    public static final int REQUEST_GALLERY_PHOTO = 1002;

    public static final int REQUEST_DOCUMENT = 1003;

    public static final int REQUEST_AUDIO = 1004;

    /**
     * Carries the charset parameter, so it is a full media type, not just "application/json".
     */
    public static final String CONTENT_TYPE_JSON = "application/json; charset=utf-8";

    public static final String HEADER_ACCEPT = "Accept";

    public static final String HEADER_CONTENT_TYPE = "Content-Type";

    public static final String HEADER_AUTHORIZATION = "Authorization";

    public static final String HEADER_FILE_SHARE_ID = "FileShareId";

    /**
     * GlideUtil.getUrl joins these two as "username:password" and sends them Base64-encoded in a
     * Basic Authorization header.
     */
    public static final String API_USERNAME = "serviceuser";

    public static final String API_PASSWORD = "API_PASSWORD_PLACEHOLDER";

    public static final String PRESENCE = "PRESENCE";

    public static final String SHARED_PREFERENCES = "SHARED_PREFERENCES";

    /**
     * The application-id prefix keeps these extras and actions apart from other apps' keys. For
     * example, CONTACT_ID is "ch.dalnelin.privatalk.CONTACT.ID".
     */
    public static final String CONTACT_ID = getApplicationId() + ".CONTACT.ID";

    /**
     * getApplicationId() is a method call, so this key and every other one built from it is
     * computed when the class is initialized instead of being inlined, and none of them can be a
     * switch case label.
     */
    public static final String CONTACT_REQUEST_MESSAGE = getApplicationId() + ".CONTACT.REQUEST.MESSAGE";

    public static final String CONTACT_RESPONSE_MESSAGE = getApplicationId() + ".CONTACT.RESPONSE.MESSAGE";

    public static final String NOTIFICATION_ID = getApplicationId() + ".NOTIFICATION.ID";

    public static final String CHAT_ID = getApplicationId() + ".CHAT.ID";

    public static final String CHAT_PENDING_ID = getApplicationId() + ".CHAT.PENDING_ID";

    public static final String CHAT_PENDING_CONTACTS = getApplicationId() + ".CHAT.PENDING_CONTACTS";

    /**
     * The value ends in ".CHAT.SHARE_URI", not in the field's name, so always refer to it through
     * the constant.
     */
    public static final String CHAT_SHARE_FILE = getApplicationId() + ".CHAT.SHARE_URI";

    public static final String CHAT_SHARE_TEXT = getApplicationId() + ".CHAT.SHARE_TEXT";

    public static final String CHAT_SHOW_DETAILS = getApplicationId() + ".CHAT_SHOW_DETAILS";

    public static final String ACTION_RESPONSE_CODE = getApplicationId() + ".ACTION.RESPONSE_CODE";

    public static final String ACTION_CHAT_EXTENDED = getApplicationId() + ".ACTION.CHAT_EXTENDED";

    /**
     * The EXTRA_ keys join the id with no dot, e.g. "ch.dalnelin.privatalkEXTRA.ACTION". Sender
     * and receiver both read the constant, so the value only has to stay the same on both sides.
     */
    public static final String EXTRA_RESPONSE_CODE = getApplicationId() + "EXTRA.RESPONSE_CODE";

    public static final String EXTRA_RESPONSE_DATA = getApplicationId() + "EXTRA.RESPONSE_DATA";

    public static final String EXTRA_ACTION = getApplicationId() + "EXTRA.ACTION";

    public static final String EXTRA_FROM = getApplicationId() + "EXTRA.FROM";

    public static final String EXTRA_NAME = getApplicationId() + "EXTRA.NAME";

    public static final String EXTRA_EMAIL = getApplicationId() + "EXTRA.EMAIL";

    public static final String EXTRA_PHONE = getApplicationId() + "EXTRA.PHONE";

    public static final String EXTRA_PHOTO = getApplicationId() + "EXTRA.PHOTO";

    public static final String EXTRA_CHAT_ID = getApplicationId() + "EXTRA.CHAT.ID";

    public static final String EXTRA_MESSAGE_ID = getApplicationId() + "EXTRA.MESSAGE.ID";

    public static final String EXTRA_MESSAGE_TYPE = getApplicationId() + "EXTRA.MESSAGE.TYPE";

    public static final String ACTION_LOGOUT = getApplicationId() + ".ACTION.LOGOUT";

    public static final String APSOULTE_FILE_PATH = getApplicationId() + ".APSOULTE_FILE_PATH";

    /**
     * This must stay declared above the keys that use it, because a simple-name forward reference
     * to a static field in an initializer does not compile. Derived keys read like
     * "ch.dalnelin.privatalk.SEC.PT_USERNAME".
     */
    private static final String HAWK_CONSTANTS = getApplicationId() + ".SEC";

    /**
     * Built from the id alone, so its key has no ".SEC" segment, unlike the keys below it.
     */
    public static final String FIRST_RUN = getApplicationId() + ".FIRST_RUN";

    public static final String SHOW_BLOCKED_CONTACTS = HAWK_CONSTANTS + ".SHOW_BLOCKED_CONTACTS";

    public static final String SHOW_PHONEBOOK_CONTACTS = HAWK_CONSTANTS + ".SHOW_PHONEBOOK_CONTACTS";

    /**
     * The value ends in ".SEC.AUTO_DOWNLOADS", which keeps it apart from PROFILE_AUTO_DOWNLOADS,
     * whose value is "PROFILE_KEYS.AUTO_DOWNLOADS".
     */
    public static final String AUTO_DOWNLOAD_FILES = HAWK_CONSTANTS + ".AUTO_DOWNLOADS";

    public static final String HOME_ACTIVE_FRAGMENT = HAWK_CONSTANTS + ".ACTIVE_FRAGMENT";

    public static final String PT_USERNAME = HAWK_CONSTANTS + ".PT_USERNAME";

    public static final String PT_PASSWORD = HAWK_CONSTANTS + ".PT_PASSWORD";

    /**
     * Public prefix without the app id; SETTINGS_FIRST_TIME_LANDED, for example, is
     * "SETTINGS.FIRST_TIME_LANDED".
     */
    public static final String SETTINGS = "SETTINGS";

    public static final String SETTINGS_FIRST_TIME_LANDED = SETTINGS + ".FIRST_TIME_LANDED";

    public static final String SETTINGS_BIOMETRY_ALLOWED = SETTINGS + ".BIOMETRY_ALLOWED";

    /**
     * Private prefix, so the fragment tags read "ch.dalnelin.privatalk.HOME.CHATS" and
     * "ch.dalnelin.privatalk.HOME.CONTACTS".
     */
    private static final String HOME_ACTIVITY = getApplicationId() + ".HOME";

    public static final String TAG_CHATS = HOME_ACTIVITY + ".CHATS";

    public static final String TAG_CONTACTS = HOME_ACTIVITY + ".CONTACTS";

    /**
     * Every app-id-based value in this class is distinct; BROADCAST_CONTACT, for example, ends in
     * ".CONTACT" and CONTACT_ID in ".CONTACT.ID". A new key has to keep that, or two uses would
     * share one string.
     */
    public static final String BROADCAST_PAYLOAD = getApplicationId() + ".PAYLOAD";

    public static final String BROADCAST_PENDING_ID = getApplicationId() + ".PENDING_ID";

    public static final String BROADCAST_PENDING_CONTACTS = getApplicationId() + ".PENDING_CONTACTS";

    public static final String BROADCAST_ERROR = getApplicationId() + ".ERROR";

    public static final String BROADCAST_REGISTRATION = getApplicationId() + ".REGISTRATION";

    public static final String BROADCAST_PRESENCE = getApplicationId() + ".PRESENCE";

    public static final String BROADCAST_CONTACT = getApplicationId() + ".CONTACT";

    public static final String BROADCAST_CONTACT_REQUEST = getApplicationId() + ".CONTACT_REQUEST";

    public static final String BROADCAST_CONTACT_RESPONSE = getApplicationId() + ".CONTACT_RESPONSE";

    public static final String BROADCAST_PROFILE_PHOTO = getApplicationId() + ".PROFILE_PHOTO";

    public static final String BROADCAST_MSG_LIFETIME = getApplicationId() + ".MSG_LIFETIME";

    public static final String BROADCAST_DELETE_CHATS = getApplicationId() + ".DELETE_CHATS";

    public static final String BROADCAST_COMPOSING = getApplicationId() + ".COMPOSING";

    public static final String BROADCAST_FILE_SHARE = getApplicationId() + ".FILE_SHARE";

    public static final String BROADCAST_MESSAGE_READ = getApplicationId() + ".MESSAGE_READ";

    public static final String BROADCAST_MESSAGE_DELETE = getApplicationId() + ".MESSAGE_DELETE";

    public static final String BROADCAST_MESSAGE = getApplicationId() + ".MESSAGE";

    public static final String BROADCAST_MESSAGE_ID = getApplicationId() + ".MESSAGE.ID";

    /**
     * The three BROADCAST_MESSAGE_REFRESH_ keys below extend this value's text with ".MSG_ID",
     * ".CHAT_ID" and ".CONTACT_ACCOUNT_ID", so each stays distinct from it.
     */
    public static final String BROADCAST_MESSAGE_REFRESH = getApplicationId() + ".MESSAGE.REFRESH";

    public static final String BROADCAST_MESSAGE_ITEM_FOCUSED = getApplicationId() + ".MESSAGE_ITEM_FOCUSED";

    public static final String BROADCAST_MESSAGE_REFRESH_MSG_ID = getApplicationId() + ".MESSAGE.REFRESH.MSG_ID";

    public static final String BROADCAST_MESSAGE_REFRESH_CHAT_ID = getApplicationId() + ".MESSAGE.REFRESH.CHAT_ID";

    public static final String BROADCAST_MESSAGE_REFRESH_CONTACT_ACCOUNT_ID = getApplicationId() + ".MESSAGE.REFRESH.CONTACT_ACCOUNT_ID";

    public static final String BROADCAST_CHAT = getApplicationId() + ".CHAT";

    public static final String BROADCAST_CHAT_REMOVE = getApplicationId() + ".CHAT.REMOVE";

    public static final String BROADCAST_CHAT_LIST_READY = getApplicationId() + ".CHAT.LIST_READY";

    public static final String BROADCAST_CHAT_LIST_ERROR = getApplicationId() + ".CHAT.LIST_ERROR";

    public static final String BROADCAST_CONNECTION_AVAILABILITY = getApplicationId() + ".CONN_AVAILABILITY";

    public static final String BROADCAST_REFRESH_CHATS = getApplicationId() + ".REFRESH_CHATS";

    /**
     * Nested the same way: the cause key adds ".CAUSE" to the refresh value, and the new-message
     * cause adds ".MESSAGE.NEW" to that.
     */
    public static final String BROADCAST_REFRESH_CHATS_CAUSE = getApplicationId() + ".REFRESH_CHATS.CAUSE";

    public static final String BROADCAST_REFRESH_CHATS_CAUSE_MESSAGE_NEW = getApplicationId() + ".REFRESH_CHATS.CAUSE.MESSAGE.NEW";

    public static final String BROADCAST_URL = getApplicationId() + ".BROADCAST_URL";

    public static final String BROADCAST_TOKEN_RENEWAL_FAILED = getApplicationId() + ".BROADCAST_TOKEN_RENEWAL_FAILED";

    public static final String BROADCAST_AUDIO_MESSAGE_STATE = getApplicationId() + ".AUDIO_MESSAGE_STATE";

    public static final String BROADCAST_QUIT = getApplicationId() + ".QUIT";

    public static final String BROADCAST_UPLOAD_ABORT_DIALOG = getApplicationId() + ".UPLOAD_ABORT_DIALOG";

    public static final String BROADCAST_UPLOAD_ABORT_CHAT_ID = getApplicationId() + ".UPLOAD_ABORT_CHAT_ID";

    public static final String BROADCAST_UPLOAD_ABORT_SHARE = getApplicationId() + ".BROADCAST_UPLOAD_ABORT_SHARE";

    public static final String BROADCAST_POPUP_CALL_FAIL = getApplicationId() + ".POPUP_CALL_FAIL";

    public static final String BROADCAST_POPUP_CALL_DROP = getApplicationId() + ".POPUP_CALL_DROP";

    public static final String BROADCAST_POPUP_LOGIN_FAILS = getApplicationId() + ".POPUP_LOGIN_FAILS";

    /**
     * Split over two lines only for length; the value is the app id followed by
     * ".POPUP_LOGIN_FAILS.WRONG_CREDENTIALS".
     */
    public static final String BROADCAST_POPUP_LOGIN_FAILS_CREDENTIALS = getApplicationId() +
            ".POPUP_LOGIN_FAILS.WRONG_CREDENTIALS";

    /**
     * Header names are plain literals with no app id and are matched as exact text. Four of them
     * (X_PT_CHAT_ALIAS, X_PT_CALL_PARTICIPANTS, X_PT_CONTACT_REQUEST, X_PT_CHAT_EXTEND) begin with
     * "X_PT-", not "X-PT-", so the prefix cannot be assumed.
     */
    public static final String X_PT_ADD_CONTACT = "X-PT-AddContact";

    public static final String X_PT_BLOCK_CONTACT = "X-PT-BlockContacts";

    public static final String X_PT_CHAT_ID = "X-PT-ChatId";

    public static final String X_PT_CHAT_ALIAS = "X_PT-ChatAlias";

    public static final String X_PT_DATE_READ = "X-PT-DateRead";

    public static final String X_PT_DECLINED_CONTACT = "X-PT-DeclineContact";

    public static final String X_PT_DEL_CHATS = "X-PT-DelChats";

    public static final String X_PT_DEL_CONTACTS = "X-PT-DelContacts";

    public static final String X_PT_DEL_MESSAGE = "X-PT-DelMessage";

    public static final String X_PT_DEVICE_ID = "X-PT-DeviceId";

    public static final String X_PT_FILE_SHARE = "X-PT-FileShare";

    public static final String X_PT_IS_COMPOSING = "X-PT-IsComposing";

    public static final String X_PT_LOGOUT = "X-PT-Logout";

    public static final String X_PT_MESSAGE_ID = "X-PT-MessageId";

    public static final String X_PT_MSG_LIFETIME = "X-PT-MsgLifetime";

    public static final String X_PT_ORIG = "X-PT-Orig";

    public static final String X_PT_ACCOUNT_ID = "X-PT-AccountId";

    public static final String X_PT_PRESENCE = "X-PT-Presence";

    public static final String X_PT_UNBLOCK_CONTACT = "X-PT-UnblockContacts";

    public static final String X_PT_CALL_PARTICIPANTS = "X_PT-CallParticipants";

    public static final String X_PT_CONTACT_REQUEST = "X_PT-AddContactRequest";

    public static final String X_PT_CHAT_EXTEND = "X_PT-ChatExtend";

    public static final String X_PT_CHAT_REDUCE = "X-PT-ChatReduce";

    /**
     * KB is a long, so MB (1,048,576) and GB (1,073,741,824) are computed in long arithmetic and
     * products such as 4 * GB stay exact where an int would pass 2,147,483,647.
     */
    public static final long KB = 1024;

    public static final long MB = KB * KB;

    public static final long GB = MB * KB;

    /**
     * Both factors are 60, so MINUTE * MINUTE gives 3600, the seconds in an hour; DAY then comes
     * to 86,400.
     */
    public static final int HOUR = MINUTE * MINUTE;

    public static final int DAY = 24 * HOUR;

    /**
     * One or more characters from a class that excludes control codes 0x00-0x1F, parentheses,
     * angle brackets, @, comma, semicolon, colon, backslash, double quote, dot, square brackets
     * and whitespace, followed by any number of dot-plus-run groups. Each ^ after the class's
     * first is a literal caret, so carets are excluded too. "mail.example.org", for example,
     * matches as three runs.
     */
    public static final String DOMAIN =
            "([^\\x00-\\x1F^\\(^\\)^\\<^\\>^\\@^\\,^\\;^\\:^\\\\^\\\"^\\.^\\[^\\]^\\s]+" +
                    "(\\." +
                    "[^\\x00-\\x1F^\\(^\\)^\\<^\\>^\\@^\\,^\\;^\\:^\\\\^\\\"^\\.^\\[^\\]^\\s]+)*";

    public static final String IP_DOMAIN = "\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\]";

    /**
     * The same class as in DOMAIN without the +, so it matches exactly one character.
     */
    public static final String ATOM = "[^\\x00-\\x1F^\\(^\\)^\\<^\\>^\\@^\\,^\\;^\\:^\\\\^\\\"^\\.^\\[^\\]^\\s]";

    public static final String CERTIFICATE_DOMAIN = "*.messenger.example";

    /**
     * Holds 19 names. X_PT_CHAT_ALIAS, X_PT_LOGOUT, X_PT_CONTACT_REQUEST and X_PT_CHAT_REDUCE are
     * not among them, so a search over this array alone will not find those four.
     */
    public static final String[] ALL_HEADERS = {
            X_PT_DEVICE_ID,
            X_PT_ACCOUNT_ID,
            X_PT_ADD_CONTACT,
            X_PT_DECLINED_CONTACT,
            X_PT_BLOCK_CONTACT,
            X_PT_CHAT_ID,
            X_PT_DATE_READ,
            X_PT_DEL_CHATS,
            X_PT_DEL_CONTACTS,
            X_PT_DEL_MESSAGE,
            X_PT_FILE_SHARE,
            X_PT_IS_COMPOSING,
            X_PT_MESSAGE_ID,
            X_PT_MSG_LIFETIME,
            X_PT_ORIG,
            X_PT_PRESENCE,
            X_PT_UNBLOCK_CONTACT,
            X_PT_CALL_PARTICIPANTS,
            X_PT_CHAT_EXTEND
    };

    /**
     * Each array below groups header names by the kind its own name gives. They are
     * package-private, so only this package reads them. A name can sit in several arrays;
     * X_PT_DEVICE_ID is in six.
     */
    static final String[] CONTACT_ACTION_NOTIFICATION_HEADERS = {
            X_PT_ADD_CONTACT,
            X_PT_DEL_CONTACTS,
            X_PT_BLOCK_CONTACT,
            X_PT_UNBLOCK_CONTACT
    };

    static final String[] MESSAGE_CONTACT_REQUEST_HEADERS = {
            X_PT_DEVICE_ID,
            X_PT_CONTACT_REQUEST
    };

    static final String[] MESSAGE_LOGOUT_HEADERS = {
            X_PT_DEVICE_ID,
            X_PT_LOGOUT
    };

    static final String[] MESSAGE_CONTACT_DECLINED_RESPONSE_HEADERS = {
            X_PT_DECLINED_CONTACT
    };

    static final String[] MESSAGE_LIFETIME_NOTIFICATION_HEADERS = {
            X_PT_ACCOUNT_ID,
            X_PT_MSG_LIFETIME
    };

    static final String[] CHAT_DELETE_NOTIFICATION_HEADERS = {
            X_PT_DEVICE_ID,
            X_PT_DEL_CHATS
    };

    static final String[] CHAT_RENAME_NOTIFICATION_HEADERS = {
            X_PT_CHAT_ID,
            X_PT_CHAT_ALIAS
    };

    static final String[] COMPOSING_NOTIFICATION_HEADERS = {
            X_PT_DEVICE_ID,
            X_PT_CHAT_ID,
            X_PT_IS_COMPOSING
    };

    static final String[] FILE_SHARE_NOTIFICATION_HEADERS = {
            X_PT_DEVICE_ID,
            X_PT_ACCOUNT_ID,
            X_PT_CHAT_ID,
            X_PT_FILE_SHARE,
            X_PT_MESSAGE_ID,
            X_PT_ORIG
    };

    static final String[] CHAT_REDUCE_HEADERS = {
            X_PT_CHAT_REDUCE
    };

    static final String[] MESSAGE_READ_NOTIFICATION_HEADERS = {
            X_PT_DATE_READ,
            X_PT_MESSAGE_ID
    };

    static final String[] MESSAGE_DELETE_NOTIFICATION_HEADERS = {
            X_PT_CHAT_ID,
            X_PT_DEL_MESSAGE
    };

    /**
     * Lists the same names as FILE_SHARE_NOTIFICATION_HEADERS minus X_PT_FILE_SHARE, in the same
     * order.
     */
    static final String[] MESSAGE_NOTIFICATION_HEADERS = {
            X_PT_DEVICE_ID,
            X_PT_ACCOUNT_ID,
            X_PT_CHAT_ID,
            X_PT_MESSAGE_ID,
            X_PT_ORIG
    };

    /**
     * Returns the same literal on every call, so every key built from it shares one prefix.
     */
    @NonNull
    private static String getApplicationId() {

        return "ch.dalnelin.privatalk";
    }

    private Const() {

        // Prevents initialization
    }
}
